package net.ht.youtube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

/**
 * The host's part of a device, under Robolectric: a connected network and a signing certificate on the
 * app's own package. And the stand-in server in stubs/, started once, on the port that strings.xml names.
 */
public class Host {
    static StubServer server;

    public static StubServer prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        info.signatures = new Signature[] {new Signature(Host.class.getResourceAsStream("/signer.der").readAllBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        if (server == null) {
            server = new StubServer(Uri.parse(app.getString(R.string.server_address)).getPort(),
                    Arrays.asList(System.getProperty("stop", "").split(",")));
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
