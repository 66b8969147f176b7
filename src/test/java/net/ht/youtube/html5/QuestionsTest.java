/*
 * Checks the round trip of a question to the administrator. A message sent through the page's
 * android bridge reaches the server, and an answer is pushed back through the same Parse backend.
 * The questions screen opened from the menu then lists both: the user row hides the admin body,
 * and the admin row hides the user body. It also checks long-press copying and the relative-time
 * text from Util.diffOfNow.
 */
package net.ht.youtube.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.ht.youtube.Host;
import net.ht.youtube.IbWebViewer;
import net.ht.youtube.R;
import net.ht.youtube.UserQuestion;
import net.ht.youtube.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The questions screen, reached from the main screen's menu, after a message through the page bridge. */
public class QuestionsTest extends Host {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationWithTheAdmin() throws Exception {
        // The saved nickname is what the sent row later shows as its title.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putString("deviceName", "Tester").commit();
        IbWebViewer main = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        // Messages are tied to the installation's object id, which the server assigns after the
        // background save in YoutubeApplication.
        Host.await(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        // Counting from here lets the new question and answer be found at indexes before and
        // before + 1, whatever earlier tests left on the server.
        int before = server.messages.size();
        ((WebViewBridge) shadowOf(webView(main)).getJavascriptInterface("android")).sendMessage2Admin("Is there\nan update?");
        Host.await(() -> server.messages.size() > before);
        // the admin's side answers through the same backend
        ParseCloud.callFunction("sendPushToAppUser", Map.of("receiveUserId", ParseInstallation.getCurrentInstallation().getObjectId(),
                "packageName", "net.ht.youtube", "message", "Yes"));

        // Item 0 is the only menu item IbWebViewer adds, and it starts UserQuestion.
        shadowOf(main).clickMenuItem(0);
        UserQuestion screen = Robolectric.buildActivity(UserQuestion.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.question_list);
        Host.await(() -> list.getAdapter().getCount() == before + 2);

        View asked = list.getAdapter().getView(before, null, list);
        assertEquals(View.GONE, asked.findViewById(R.id.m_inquiry_admin_body).getVisibility());
        assertEquals("Tester", text(asked, R.id.m_inquiry_user_title));
        // A message sent moments ago falls in diffOfNow's seconds branch.
        assertTrue(text(asked, R.id.m_inquiry_user_time).endsWith("seconds ago"));
        assertEquals("Is there\nan update?", text(asked, R.id.m_inquiry_user_text));
        View answered = list.getAdapter().getView(before + 1, null, list);
        assertEquals(View.GONE, answered.findViewById(R.id.m_inquiry_user_body).getVisibility());
        assertEquals("Yes", text(answered, R.id.m_inquiry_admin_text));

        asked.findViewById(R.id.m_inquiry_user_text).performLongClick();
        // The copied text has the newline turned into <br>.
        assertEquals("Is there<br>an update?", screen.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void timeSinceAMessage() throws Exception {
        long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 10:00:00").getTime();
        // 5 minutes 59 seconds truncates to 5 minutes. Exactly 3 hours gives 3, and 50 hours
        // truncates to 2 days.
        assertEquals("5 minutes ago", Util.diffOfNow("2026-12-16 10:00:00", new Date(sent + 5 * 60_000 + 59_000)));
        assertEquals("3 hours ago", Util.diffOfNow("2026-12-16 10:00:00", new Date(sent + 3 * 3_600_000)));
        assertEquals("2 days ago", Util.diffOfNow("2026-12-16 10:00:00", new Date(sent + 50 * 3_600_000)));
    }
}
