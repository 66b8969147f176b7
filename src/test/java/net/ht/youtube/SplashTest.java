/*
 * Drives Splash under Robolectric against the test server and checks three paths. In a normal run
 * the install report carries the package name and the signer subject, and the main screen opens.
 * When the package is on the server's stop list, an exit toast appears and no main screen starts.
 * Offline, nothing is sent and the main screen still opens.
 */
package net.ht.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends Host {
    private Splash start() throws Exception {
        // Counting first lets await tell this launch's install report apart from those left by
        // earlier tests.
        int before = server.installs.size();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Host.await(() -> server.installs.size() > before);
        // Three seconds of looper time covers the two-second splash delay, so the delayed start
        // has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void startLogsTheInstallAndOpensTheMainScreen() throws Exception {
        Splash splash = start();

        assertEquals("net.ht.youtube", server.installs.get(server.installs.size() - 1).get("log_eng_name"));
        // Subject of the signing certificate that Host.prepare attaches to the package.
        assertEquals("CN=HT Developer, OU=Mobile, O=HT", server.installs.get(server.installs.size() - 1).get("log_signinfo"));
        assertEquals(IbWebViewer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void remoteStopClosesTheAppBeforeTheMainScreen() throws Exception {
        // finally removes the entry so later tests in the same server run are not stopped too.
        server.stopList.add("net.ht.youtube");
        try {
            Splash splash = start();

            assertEquals(splash.getString(R.string.msg_exit_app), ShadowToast.getTextOfLatestToast());
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.stopList.remove("net.ht.youtube");
        }
    }

    @Test
    public void offlineSendsNothingAndStillOpensTheMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int before = server.installs.size();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // A real sleep gives any background send time to reach the server before the count is
        // compared, since nothing should arrive.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(before, server.installs.size());
        assertEquals(IbWebViewer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
