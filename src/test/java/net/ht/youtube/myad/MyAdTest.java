/*
 * Robolectric tests of the ad banner that an IbWebViewer activity builds. Each test starts the
 * activity, gets its MyAd, and checks which image is shown, what a click opens, how often the ad
 * list is fetched, and what MyAdDb stores. Offline is simulated by clearing the active network
 * info. The two helpers read where a shown bitmap came from and move the banner on by one timer
 * step. Expected paths and links follow from stubs/ads.json, which the changed-ad test also loads
 * directly.
 */
package net.ht.youtube.myad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ht.youtube.Host;
import net.ht.youtube.IbWebViewer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MyAdTest extends Host {
    /**
     * Returns the path Robolectric recorded when the shown bitmap was decoded from a file. A
     * bitmap not made from a file gives null.
     */
    private static String shownImage(MyAd ad) {
        return shadowOf(((BitmapDrawable) ad.adImageView.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /**
     * Runs one timer step on the calling thread instead of waiting for the timer, then waits for
     * currentIndex to move so the caller sees the next ad in place; a step that leaves the index
     * unchanged never satisfies the wait.
     */
    private static void tick(MyAd ad) throws Exception {
        int shown = ad.currentIndex;
        new AdTimerTask(ad).run();
        Host.await(() -> ad.currentIndex != shown);
    }

    @Test
    public void bannerShowsEachDownloadedAdInTurn() throws Exception {
        // The fetch count is read first and only its increase is asserted, since the count can
        // already be above zero when this test starts.
        int fetches = server.adFetches;
        MyAd ad = myAd(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        Host.await(() -> ad.adList.size() == 2);
        // the timer's next run, 10 s after the first
        Host.await(() -> ad.currentIndex == 0);
        assertTrue(shownImage(ad).endsWith("/ad1"));
        tick(ad);
        assertEquals(1, ad.currentIndex);
        assertTrue(shownImage(ad).endsWith("/ad2"));
        // Exactly one ad-list request was made: showing both ads in turn needed no further fetch.
        assertEquals(fetches + 1, server.adFetches);

        Robolectric.buildActivity(IbWebViewer.class).setup();
        // The pause gives a second activity time to request the list, so the unchanged count below
        // shows it reused the stored ads.
        Thread.sleep(500);
        assertEquals("fetched again within the hour", fetches + 1, server.adFetches);
    }

    @Test
    public void offlineFetchesNothingAndShowsTheLogo() throws Exception {
        int fetches = server.adFetches;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MyAd ad = myAd(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        assertEquals("The network is not connected", ShadowToast.getTextOfLatestToast());
        Host.await(() -> ad.adImageView.getDrawable() != null);
        // A null creation path means the drawable was not decoded from a downloaded file, which is
        // how the built-in logo is told apart from an ad.
        assertNull(shadowOf(((BitmapDrawable) ad.adImageView.getDrawable()).getBitmap()).getCreatedFromPath());
        assertEquals(fetches, server.adFetches);
    }

    @Test
    public void changedAdWaitsForItsNewImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MyAd ad = myAd(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        MyAdDb db = new MyAdDb(RuntimeEnvironment.getApplication());
        JSONArray ads = new JSONArray(Files.readString(Path.of("stubs/ads.json")));
        db.updateAd(ads);
        db.downloadComplete(1, "/files/ad1");
        db.downloadComplete(2, "/files/ad2");
        ads.getJSONObject(0).put("update_date", "2026121700");
        db.updateAd(ads);
        AdImageDownloadTask failed = new AdImageDownloadTask(ad, "/img/none.png", "/files/ad1", 1);
        // Calling doInBackground and then onPostExecute directly keeps the failed download on this
        // thread, so its effect is in the database before the query. /img/none.png has no file
        // under stubs, so the download cannot succeed.
        failed.onPostExecute(failed.doInBackground());

        db.open();
        Cursor cursor = db.queryDb("SELECT adinfo_srno, ad_change, logo FROM Ad_Info ORDER BY adinfo_srno");
        cursor.moveToFirst();
        // The first ad, whose update_date changed and whose new download failed, holds the server
        // image path with ad_change 0. The untouched second ad keeps its local file with ad_change
        // 1.
        assertEquals("0 /img/ad1.png", cursor.getString(1) + " " + cursor.getString(2));
        cursor.moveToNext();
        assertEquals("1 /files/ad2", cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
        assertEquals(new SimpleDateFormat("yyyyMMddHH").format(new Date()), db.getCommonCode("AD", "GET_DATE"));
        // A code that is not stored reads as an empty string, not null.
        assertEquals("", db.getCommonCode("AD", "NONE"));
    }

    @Test
    public void clickOpensTheLinkAndIsRecorded() throws Exception {
        IbWebViewer activity = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        MyAd ad = myAd(activity);
        // Before any ad has loaded, a click opens the default channel link.
        ad.adImageView.performClick();
        assertEquals("https://channel.example/c/default", shadowOf(activity).getNextStartedActivity().getDataString());

        Host.await(() -> ad.adList.size() == 2);
        tick(ad);
        int clicks = server.clicks.getOrDefault("1", 0);
        ad.adImageView.performClick();
        assertEquals("https://example.com/blue", shadowOf(activity).getNextStartedActivity().getDataString());
        // The click is posted to the server apart from opening the link, so the count is awaited
        // rather than checked at once.
        Host.await(() -> server.clicks.getOrDefault("1", 0) == clicks + 1);

        tick(ad);
        ad.adImageView.performClick();
        // Clicking this ad hides the banner instead of starting an activity.
        assertEquals(View.GONE, ad.adImageView.getVisibility());

        // the list is reloaded with fewer ads than the shown one's place
        ad.adDb.deleteAd();
        ad.setAdInfo();
        ad.adImageView.performClick();
        // A currentIndex past the end of the reloaded list falls back to the default channel link
        // instead of failing.
        assertEquals("https://channel.example/c/default", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
