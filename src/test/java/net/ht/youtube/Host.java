package net.ht.youtube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.ht.youtube.html5.HTML5WebView;
import net.ht.youtube.myad.MyAd;

import stub.StubServer;

/**
 * The host's part of a device, under Robolectric: a connected network and a signing certificate on the
 * app's own package. And the stand-in server in stubs/, started once, before the first application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(Arrays.asList(System.getProperty("stop", "").split(",")));
        }
    }

    @Before
    public void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Host.class.getResourceAsStream("/signer.der").readAllBytes())};
    }

    protected static HTML5WebView webView(IbWebViewer activity) {
        return activity.webView;
    }

    protected static MyAd myAd(IbWebViewer activity) {
        return activity.myAd;
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
