package net.ht.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
    }

    @Test
    public void startLogsTheInstallAndOpensTheMainScreen() throws Exception {
        int before = server.installs.size();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Host.await(() -> server.installs.size() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("net.ht.youtube", server.installs.get(before).get("log_eng_name"));
        assertTrue(server.installs.get(before).get("log_signinfo").contains("CN=HT Developer"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IbWebViewer.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
