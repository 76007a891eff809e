/*
 * Tests the banner that an AdView added to the runner activity creates. A listener records its
 * events, and the server's recorded request lines are counted. run advances the main looper's
 * clock in 100 ms steps for refresh timing, and until from the base class waits on conditions. The
 * tests cover text and image ads, the click path to the store, the refresh cycle, disabling, rule
 * matching, failure limits, retried image downloads, re-attaching and the one-day image cache.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the plain shadow defined below for ViewAnimator, so the TextSwitcher in the banner can
 * advance.
 */
@Config(shadows = BannerTest.DeviceViewAnimator.class)
public class BannerTest extends DgadTestBase {

    /**
     * Robolectric's ShadowViewAnimator keeps the shown child apart from the one that
     * ViewSwitcher.getNextView reads, so a TextSwitcher never shows its next text; without it
     * ViewAnimator runs its own code, as on a device.
     */
    @Implements(ViewAnimator.class)
    public static class DeviceViewAnimator extends ShadowViewGroup {
    }

    /**
     * These are the listener's callbacks in order, and several tests compare the full list.
     */
    final List<String> events = new ArrayList<>();
    AdBanner banner;

    /** Places a banner in the runner activity, as a game layout would, with a listener keeping its events. */
    void placeBanner() {
        Dgad.setListener(new DgadListener() {
            public void AdShow() { events.add("AdShow"); }
            public void AdReq() { events.add("AdReq"); }
            // A failure reported off the main thread is recorded under a different string, so any
            // test counting "AdFailed" would catch it.
            public void AdFailed() { events.add(Looper.myLooper() == Looper.getMainLooper() ? "AdFailed" : "AdFailed off the main thread"); }
            public void AdClick() { events.add("AdClick"); }
        });
        AdView view = new AdView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(-2, -2));
        // adViewPrivate is the banner object whose views the tests inspect.
        banner = view.adViewPrivate;
    }

    /** Runs the main looper for seconds of its clock, giving the network threads time. */
    static void run(int seconds) throws InterruptedException {
        // Each step advances the clock by 100 ms, so seconds * 10 steps cover that many seconds.
        // For example, run(58) makes 580 steps and sleeps about 1.7 s of real time.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    long requests(String text) {
        // The server's threads add to the list, so reads lock the same list.
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains(text)).count();
        }
    }

    @Test
    public void bannerShowsClicksThroughRefreshesAndStopsWhenDisabled() throws Exception {
        placeBanner();
        until(() -> events.contains("AdShow"));
        assertEquals("Space Game", banner.titleView.getText().toString());
        assertEquals(0xFFFFF8E1, ((ColorDrawable) banner.bannerLayout.getBackground()).getColor());
        // The switcher shows its second line only after the first, so the test waits until it
        // changes.
        until(() -> ((TextView) banner.textSwitcher.getCurrentView()).getText().toString().equals("Free on the store"));
        // the title has its share of the column, beside the icon
        assertTrue(banner.titleView.getHeight() > 0 && banner.bannerImage.getWidth() < banner.adView.getWidth() / 2);

        banner.adView.performClick();
        until(() -> events.contains("AdClick"));
        // The click is sent with the ad's key and id.
        assertTrue(requested("click.php") && requested("key=banner_text&id=11"));
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("bazaar://details?id=com.example.game", link.getDataString());
        // the next ad, an image, follows the click
        until(() -> Collections.frequency(events, "AdShow") == 2 && banner.imageView.getDrawable() != null);
        // A later request names ad 11.
        assertTrue(requested("id=11&test"));

        run(58);
        // With 58 seconds of clock passed, there are still only two ad requests; the third show
        // comes after a little more time.
        assertEquals(2, requests("banner_receive.php"));
        until(() -> Collections.frequency(events, "AdShow") == 3);
        assertEquals("[AdReq, AdShow, AdClick, AdReq, AdShow, AdReq, AdShow]", events.toString());
        // the text ad hid the image by fading the whole banner out, which must not stay
        assertNull(banner.adView.getAnimation());

        // Disabling the banner stops requests: 130 seconds pass and the count stays at the three
        // made before.
        plugin.dgad_setDisabled(1);
        run(130);
        assertEquals(3, requests("banner_receive.php"));
    }

    @Test
    public void firstAdWithoutRulesOrWithItsRulesMetIsShown() throws Exception {
        // This app (com.Pelnevex.TV_Manager) is installed: the ad for it is passed over and reported
        // installed, and so is the one for those without it.
        String own = "[\"1\",\"k\",2,\"Own\",\"\",\"\",\"\",\"com.example.none@com.Pelnevex.TV_Manager\",\"\"]";
        String without = "[\"2\",\"k\",2,\"Without\",\"\",\"\",\"\",\"\",\"!com.Pelnevex.TV_Manager\"]";
        String with = "[\"3\",\"k\",2,\"With\",\"\",\"\",\"\",\"com.example.none\",\"com.Pelnevex.TV_Manager\"]";
        String open = "[\"4\",\"k\",2,\"Open\",\"\",\"\",\"\",null,null]";
        // The "r":1 in this answer is what sends the installed report asserted below.
        server.answer("banner_receive.php", "{\"r\":1,\"a\":[" + String.join(",", own, without, with, open) + "]}");
        placeBanner();
        until(() -> events.contains("AdShow") && requested("installed.php"));
        assertEquals("With", banner.titleView.getText().toString());
        assertTrue(requested("list=[\"com.Pelnevex.TV_Manager\"]"));

        // This answer has no "r", and the order changes. Per the assert, the first ad whose rules
        // pass, "Open", is shown, and "Without" is passed over again.
        server.answer("banner_receive.php", "{\"a\":[" + String.join(",", without, open, with) + "]}");
        run(60);
        until(() -> Collections.frequency(events, "AdShow") == 2);
        assertEquals("Open", banner.titleView.getText().toString());
    }

    @Test
    public void noAdIsReportedOnceAndRequestsStopAfterTheThirdFailure() throws Exception {
        // An empty list fails every time. Across 70 seconds it is reported once, and requests stop
        // at three.
        server.answer("banner_receive.php", "{\"a\":[]}");
        placeBanner();
        run(70);
        assertEquals(1, Collections.frequency(events, "AdFailed"));
        assertEquals(3, requests("banner_receive.php"));
    }

    @Test
    public void failedImageDownloadIsReportedAndRetried() throws Exception {
        // The refused image download turns a received ad into AdFailed. Passing null afterwards
        // restores the normal answer, and the retry shows the ad.
        server.refuse("get_banner.php?type=1");
        placeBanner();
        until(() -> events.contains("AdFailed"));
        server.answer("get_banner.php?type=1", null);
        until(() -> events.contains("AdShow"));
        // the next ad's image, at the refresh
        server.refuse("get_banner.php?type=1");
        // A refresh is needed to bring the next ad, whose image is refused again.
        run(60);
        until(() -> Collections.frequency(events, "AdFailed") == 2);
        server.answer("get_banner.php?type=1", null);
        until(() -> Collections.frequency(events, "AdShow") == 2);
    }

    @Test
    public void bannerPutBackInItsLayoutHoldsOneLayout() {
        placeBanner();
        ViewGroup parent = (ViewGroup) banner.adView.getParent();
        parent.removeView(banner.adView);
        // Removing the view and adding it back would attach the banner a second time; the count
        // checks that there is still only one layout inside.
        parent.addView(banner.adView);
        assertEquals(1, banner.adView.getChildCount());
    }

    @Test
    public void cachedImageIsUsedForADay() throws Exception {
        server.answer("banner_receive.php", "{\"a\":[[\"11\",\"banner_image\",1]]}");
        // The cache is keyed by ad id: the image file is .img/.ad11, and the "Dgad" preference
        // "11" holds its time in seconds.
        File image = new File(activity.getCacheDir(), ".img/.ad11");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1});
        SharedPreferences prefs = activity.getSharedPreferences("Dgad", 0);
        long now = System.currentTimeMillis() / 1000;
        // 86500 s is just over a day (86400 s), so the cached image is stale and a type=1 download
        // is requested.
        prefs.edit().putLong("11", now - 86500).commit();
        placeBanner();
        until(() -> events.contains("AdShow"));
        assertTrue(requested("key=banner_image&type=1"));

        // 86300 s is under a day, so at the refresh the cached file is used. No second type=1
        // request is made, and only a type=2 request is seen.
        prefs.edit().putLong("11", now - 86300).commit();
        run(60);
        until(() -> Collections.frequency(events, "AdShow") == 2);
        assertEquals(1, requests("type=1"));
        assertTrue(requested("key=banner_image&type=2"));
    }
}
