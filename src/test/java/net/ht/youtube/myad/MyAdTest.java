package net.ht.youtube.myad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import net.ht.youtube.Host;
import net.ht.youtube.IbWebViewer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyAdTest extends Host {
    private static String shownImage(MyAd ad) {
        return shadowOf(((BitmapDrawable) ad.adImageView.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static void tick(MyAd ad) throws Exception {
        int shown = ad.currentIndex;
        new AdTimerTask(ad).run();
        Host.await(() -> ad.currentIndex != shown);
    }

    @Test
    public void bannerShowsEachDownloadedAdInTurn() throws Exception {
        int fetches = server.adFetches;
        MyAd ad = myAd(Robolectric.buildActivity(IbWebViewer.class).setup().get());
        Host.await(() -> ad.adList.size() == 2);
        // the timer's next run, 10 s after the first
        Host.await(() -> ad.currentIndex == 0);
        assertTrue(shownImage(ad).endsWith("/ad1"));
        tick(ad);
        assertEquals(1, ad.currentIndex);
        assertTrue(shownImage(ad).endsWith("/ad2"));
        assertEquals(fetches + 1, server.adFetches);

        Robolectric.buildActivity(IbWebViewer.class).setup();
        Thread.sleep(500);
        assertEquals("fetched again within the hour", fetches + 1, server.adFetches);
    }

    @Test
    public void clickOpensTheLinkAndIsRecorded() throws Exception {
        IbWebViewer activity = Robolectric.buildActivity(IbWebViewer.class).setup().get();
        MyAd ad = myAd(activity);
        ad.adImageView.performClick();
        assertEquals("https://channel.example/c/default", shadowOf(activity).getNextStartedActivity().getDataString());

        Host.await(() -> ad.adList.size() == 2);
        tick(ad);
        int clicks = server.clicks.getOrDefault("1", 0);
        ad.adImageView.performClick();
        assertEquals("https://example.com/blue", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.await(() -> server.clicks.getOrDefault("1", 0) == clicks + 1);

        tick(ad);
        ad.adImageView.performClick();
        assertEquals(View.GONE, ad.adImageView.getVisibility());
    }
}
