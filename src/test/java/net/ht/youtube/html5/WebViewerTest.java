/*
 * Exercises the main screen's HTML5WebView through the clients and bridge it installs, by calling
 * their callbacks as the WebView would. Each test starts from a fresh IbWebViewer built in open().
 * popup() opens a child window through the chrome client's onCreateWindow, as a page's window.open
 * would. Assertions read the activity's started intents, toasts, dialogs, the views in the parent
 * layout, and the results list.
 */
package net.ht.youtube.html5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import com.parse.ParseInstallation;

import net.ht.youtube.Host;
import net.ht.youtube.IbWebViewer;
import net.ht.youtube.R;
import net.ht.youtube.youtube.YoutubePlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewerTest extends Host {
    IbWebViewer activity;
    HTML5WebView web;
    HTML5ChromeClient chrome;
    /**
     * JsResult, geolocation, upload and custom-view callbacks append here, so both the answers and
     * their order can be asserted.
     */
    List<String> results = new ArrayList<>();

    @Before
    public void open() {
        activity = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        web = webView(activity);
        chrome = (HTML5ChromeClient) shadowOf(web).getWebChromeClient();
    }

    private JsResult jsResult() {
        // The receiver runs when the result is answered either way, so each answered JsResult adds
        // one "confirm" entry. Whether it was a cancel is read from the shadow's wasCancelled.
        return new JsResult(r -> results.add("confirm"));
    }

    private WebView popup() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The message's obj is the transport. The chrome client stores the new child view in it,
        // and the child is read back on the next line.
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    @Test
    public void browsing() {
        assertEquals(activity.getString(R.string.main_url), shadowOf(web).getLastLoadedUrl());

        // Case and a query string do not hide a video: ".MP4?t=1" still opens an activity typed
        // video/mp4.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://site.example/clip.MP4?t=1");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", video.getType());
        // A non-http scheme starts an ACTION_VIEW activity with the raw URL as its data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0101234");
        assertEquals(Uri.parse("tel:0101234"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://site.example/next");
        assertEquals("https://site.example/next", shadowOf(web).getLastLoadedUrl());
        // The web link above loaded in place and started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Progress below 100 shows the bar at that value, and 100 hides it.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        assertEquals(40, web.progressBar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, web.progressBar.getVisibility());

        chrome.onReceivedTitle(web, "Page title");
        // Page titles become the activity title.
        assertEquals("Page title", activity.getTitle());
        chrome.onGeolocationPermissionsShowPrompt("https://site.example", (origin, allow, retain) -> results.add(origin + allow));
        // No answer is given until one of the prompt's buttons is pressed.
        assertEquals(List.of(), results);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> results.add(origin + allow));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the posted callbacks run, the positive button has allowed the first origin and the
        // negative button has refused the second.
        assertEquals(List.of("https://site.example" + true, "https://other.example" + false), results);

        shadowOf(web).setCanGoBack(true);
        // With history the back key calls goBack once. Without history it falls through to
        // finishing the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupWindows() {
        WebView child = popup();
        // A popup is a second view in the parent layout, and the main view at index 0 is hidden
        // beneath it.
        assertEquals(2, web.getViewCount());
        assertEquals(View.GONE, web.parentLayout.getChildAt(0).getVisibility());
        // Popups get built-in zoom controls.
        assertTrue(child.getSettings().getBuiltInZoomControls());

        // a nested popup closes itself, then back closes the topmost one
        chrome.onCloseWindow(popup());
        assertSame(child, web.parentLayout.getChildAt(1));
        popup();
        activity.onBackPressed();
        // Back removed only the newest popup, leaving the first child at index 1.
        assertSame(child, web.parentLayout.getChildAt(1));

        chrome.onCloseWindow(child);
        // Closing the last popup makes the main view visible again.
        assertEquals(1, web.getViewCount());
        assertEquals(View.VISIBLE, web.parentLayout.getChildAt(0).getVisibility());
        chrome.onCloseWindow(web);
        // onCloseWindow on the main view removes nothing, so the count stays at 1.
        assertEquals(1, web.getViewCount());

        popup();
        activity.onBackPressed();
        assertEquals(1, web.getViewCount());
        // onBackPressed checks getViewCount() > 1 before history and super, so a popup is closed
        // without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fullScreenVideo() {
        View video = new View(activity);
        chrome.onProgressChanged(web, 50);
        chrome.onShowCustomView(video, () -> results.add("hidden"));
        // At 50% loading, the full-screen request is refused with a toast and no custom view is
        // shown.
        assertEquals("Loading. Please wait", ShadowToast.getTextOfLatestToast());
        assertFalse(web.inCustomView());

        chrome.onProgressChanged(web, 100);
        chrome.onShowCustomView(video, () -> results.add("hidden"));
        // Once loading reaches 100, the video goes into contentFrame, which becomes visible while
        // the web view is hidden.
        assertSame(web.contentFrame, video.getParent());
        assertEquals(View.VISIBLE, web.contentFrame.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        activity.onBackPressed();
        // Back handles the custom view first: its callback runs once and the web view comes back.
        assertEquals(List.of("hidden"), results);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, web.contentFrame.getVisibility());
        assertFalse(activity.isFinishing());
        // The default poster is 64 pixels wide, and the loading view is a ProgressBar.
        assertEquals(64, chrome.getDefaultVideoPoster().getWidth());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
    }

    @Test
    public void pageDialogs() {
        chrome.onJsAlert(web, "", "Saved", jsResult());
        // Alerts appear as toasts, not dialogs.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        chrome.onJsConfirm(web, "", "Delete?", jsResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult leave = jsResult();
        chrome.onJsConfirm(web, "", "Leave?", leave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(leave).wasCancelled());
        // One entry each for the OK answer and the Cancel answer, and the second is marked
        // cancelled.
        assertEquals(List.of("confirm", "confirm"), results);

        // Clearing here means a dialog from the earlier confirms cannot be mistaken for a new one.
        ShadowAlertDialog.reset();
        JsResult install = jsResult();
        chrome.onJsConfirm(web, "", "최신 tv팟앱을 설치하면\nHD 화질로 재생이 가능합니다.\n다운로드 하시겠습니까?", install);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A confirm with this exact message text is cancelled at once, without showing any dialog.
        assertTrue(shadowOf(install).wasCancelled());
    }

    @Test
    public void downloadsFromTheMainViewAndPopups() {
        // The name comes from the Content-Disposition filename with its path part dropped, so
        // "../report.pdf" is saved as report.pdf under Download.
        shadowOf(web).getDownloadListener().onDownloadStart("https://site.example/get?id=7", "UA",
                "attachment; filename=\"../report.pdf\"; size=10", "application/pdf", 10);
        // Without a disposition, the name is the last path segment of the URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://site.example/files/movie.zip", "UA", null,
                "application/zip", 10);
        // Popups get the same download handling as the main view.
        shadowOf(popup()).getDownloadListener().onDownloadStart("https://site.example/files/movie.zip", "UA", null,
                "application/zip", 10);

        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // One DownloadManager request is queued per download, three in all.
        assertEquals(3, shadowOf(dm).getRequestCount());
        DownloadManager.Request report = shadowOf(dm).getRequest(0);
        assertEquals("report.pdf", shadowOf(report).getTitle());
        assertTrue(shadowOf(report).getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("movie.zip", shadowOf(shadowOf(dm).getRequest(1)).getTitle());
        assertEquals("movie.zip", shadowOf(shadowOf(dm).getRequest(2)).getTitle());
    }

    @Test
    public void imageUpload() {
        // The chooser starts an activity for result. Answering its intent with RESULT_OK and an
        // image URI goes through IbWebViewer.onActivityResult to the page's callback.
        chrome.openFileChooser(uri -> results.add(String.valueOf(uri)), "image/*", "");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                IbWebViewer.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/5")));
        assertEquals(List.of("content://media/images/5"), results);
        // The callback field is cleared after delivery, so a second result cannot reach it.
        assertNull(web.mUploadMessage);
    }

    @Test
    public void bridgeOpensVideoEncodingAndMap() {
        WebViewBridge bridge = (WebViewBridge) shadowOf(web).getJavascriptInterface("android");
        bridge.callYoutube("abc123");
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Building YoutubePlayer from the started intent loads the embed URL followed by the
        // contentsId passed through the bridge.
        YoutubePlayer player = Robolectric.buildActivity(YoutubePlayer.class, play).setup().get();
        assertEquals(activity.getString(R.string.youtube_embed_url) + "abc123", shadowOf(webView(player)).getLastLoadedUrl());

        bridge.changeEncoding("EUC-KR");
        bridge.openGoogleMap("Seoul");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EUC-KR", web.getSettings().getDefaultTextEncodingName());
        // changeEncoding sets the default text encoding and reloads the page once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // openGoogleMap opens a maps query URL built from the place text.
        assertEquals(Uri.parse("http://maps.google.com/?q=Seoul"), shadowOf(activity).getNextStartedActivity().getData());

        // another site's page has no bridge
        web.loadUrl("https://other.example/");
        bridge.openGoogleMap("Seoul");
        shadowOf(Looper.getMainLooper()).idle();
        // The same bridge object does nothing once the loaded page is on another host.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void messageToTheAdmin() throws Exception {
        WebViewBridge bridge = (WebViewBridge) shadowOf(web).getJavascriptInterface("android");
        // With no saved nickname, this first message opens the nickname dialog.
        bridge.sendMessage2Admin("Hello");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Tester");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A newly built activity reads the saved name back from preferences.
        assertEquals("Tester", Robolectric.buildActivity(IbWebViewer.class).setup().get().deviceName);

        int before = server.messages.size();
        // The empty message sends nothing. Only "Hello" arrives, at index before, and the count
        // ends at before + 1.
        bridge.sendMessage2Admin("");
        bridge.sendMessage2Admin("Hello");
        Host.await(() -> server.messages.size() > before);
        // The sender id is compared only after the installation has its object id.
        Host.await(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        JSONObject sent = server.messages.get(before);
        assertEquals("Tester", sent.getString("sendUserNick"));
        assertEquals(ParseInstallation.getCurrentInstallation().getObjectId(), sent.getString("sendUserId"));
        assertEquals("Hello", sent.getString("message"));
        assertEquals(before + 1, server.messages.size());

        bridge.PushToAdmin(activity, "", "Tester");
        // A direct PushToAdmin call with an empty message shows a toast saying the message is
        // required.
        Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("message are required"));
    }
}
