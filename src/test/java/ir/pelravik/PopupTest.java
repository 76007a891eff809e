/*
 * Tests the popup ads, namely the app wall, the full ad and the random popup, through the game's
 * popup listener. show sets the listener, starts one kind of popup and waits for a given result.
 * The tests then read the dialog's texts, click views, check the request lines the server recorded
 * and check the intents the application started. They cover targeting rules, install reports after
 * a click, test mode, loading into the app's own ImageView, redirects, the maximum ad count,
 * failures and click answers.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PopupTest extends DgadTestBase {

    /**
     * This is the request path for the random popup, whose answer several tests replace.
     */
    static final String POPUP = "appwall_receive.php?type=3";

    /**
     * Shows a popup (type 1 the app wall, 2 the full ad through the game's call, 3 the random popup)
     * with the game's listener, and waits for the outcome; gives the latest dialog.
     */
    Dialog show(int type, String outcome) {
        // The listener is set again on every call, so results("Popup") keeps collecting across the
        // shows in one test.
        plugin.dgad_setPopupListener();
        if (type == 1) Dgad.showAppWall(activity);
        else if (type == 2) plugin.dgad_fullAd();
        else Dgad.showRandomPopup(activity);
        // The caller names the result to wait for, so tests expecting AdFailed can use show as
        // well.
        until(() -> results("Popup").contains(outcome));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the tree depth-first and collects every non-empty TextView's text in layout order.
     */
    static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    /**
     * Takes the next activity the application started, or null when none is left.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appWallShowsTargetedAdsAndAClickOpensTheStore() {
        Dialog dialog = show(1, "AdShow");
        // checkRules: an installed app's ad is dropped and reported ("r":1), one for other devices dropped
        assertEquals("[Space Game, Fly to the stars, Music Box, Songs for the road]",
                texts(dialog.getWindow().getDecorView(), new ArrayList<>()).toString());
        // The token is empty because the base class clears it, and the list holds this app's own
        // package.
        assertTrue(requested("installed.php token=&package=com.Pelnevex.TV_Manager&list=[\"com.Pelnevex.TV_Manager\"]"));
        dialog.findViewById(56).performClick(); // the first ad's row
        until(() -> results("Popup").contains("AdClick"));
        // The click request carries the ad's key wall_game, id 101 and type 5.
        assertTrue(requested("click.php token=&package=com.Pelnevex.TV_Manager&key=wall_game&id=101&type=5&test=0"));
        Intent intent = started();
        assertEquals("bazaar://details?id=com.example.game", intent.getDataString());
        assertEquals("com.farsitel.bazaar", intent.getPackage());
        // A click closes the dialog after the store opens.
        assertFalse(dialog.isShowing());
        assertEquals("[AdReq, AdShow, AdClick]", results("Popup").toString());
        // the click registered the package receiver: the app's install is reported
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // After the package is installed, a package-added broadcast reaches the receiver that the
        // click registered, which reports the new package.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        until(() -> requested("list=[\"com.example.game\"]"));
    }

    @Test
    public void fullAdInTestModeShowsItsImageAndBackCancels() {
        // Test mode shows up as test=1 in the ad request and as testMode in the image request.
        plugin.dgad_setTest(1);
        Dialog dialog = show(2, "AdShow");
        assertTrue(requested("appwall_receive.php token=&package=com.Pelnevex.TV_Manager&type=2&id=false@true&test=1"));
        assertTrue(requested("get_banner.php?key=full_ad&type=1&testMode&wall"));
        until(() -> AdState.fullAdManager.fullImageView.getDrawable() != null);
        // Pressing back gives AdCancel rather than a failure.
        dialog.onBackPressed();
        until(() -> results("Popup").contains("AdCancel"));
        assertEquals("[AdReq, AdShow, AdCancel]", results("Popup").toString());
    }

    @Test
    public void loadFullAdThenShowItInTheAppsImageView() {
        plugin.dgad_setPopupListener();
        List<Boolean> loaded = new ArrayList<>();
        // The callback gets true once the full ad is loaded; nothing is shown yet.
        Dgad.loadFullAd(activity, true, false, loaded::add);
        until(() -> loaded.size() > 0);
        assertEquals("[true]", loaded.toString());
        ImageView view = new ImageView(activity);
        Dgad.showFullAd(activity, false, view, true);
        until(() -> view.getDrawable() != null && results("Popup").contains("AdShow"));
        // The ad goes into the given ImageView, so no dialog is opened.
        assertNull(ShadowDialog.getLatestDialog());
        view.performClick();
        until(() -> results("Popup").contains("AdClick"));
        assertTrue(requested("click.php token=&package=com.Pelnevex.TV_Manager&key=full_ad&id=201&type=6"));
        // This ad's link is a web address, so the intent carries it in place of a store page.
        assertEquals("http://shop.example/sale", started().getDataString());
    }

    @Test
    public void redirectIsFollowedAndMaxAdsCutsTheList() {
        // The "red" answer sends the request again to the given URL, as a POST.
        server.answer(POPUP, "{\"red\":\"http://red.example/v2/appwall_receive.php\"}");
        Dialog dialog = show(3, "AdShow");
        assertTrue(requested("POST http://red.example/v2/appwall_receive.php token="));
        assertEquals("[Quiz Night, Questions with friends]", texts(dialog.getWindow().getDecorView(), new ArrayList<>()).toString());
        dialog.onBackPressed();
        until(() -> results("Popup").contains("AdCancel"));
        // "m":1 caps the list at one ad, so only the first of the two is shown.
        server.answer(POPUP, "{\"m\":1,\"a\":[[\"1\",\"k1\",\"One\",\"First\",\"\",\"\",0],[\"2\",\"k2\",\"Two\",\"Second\",\"\",\"\",0]]}");
        Dgad.showRandomPopup(activity);
        // Five results make AdReq, AdShow and AdCancel from the first popup, then AdReq and AdShow
        // from this one.
        until(() -> results("Popup").size() == 5);
        assertEquals("[One, First]", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).toString());
    }

    @Test
    public void failedRequestsAndUntargetedAdsGiveAdFailed() {
        // A redirect to a path the server lacks makes the request fail, and the result is
        // AdFailed.
        server.answer(POPUP, "{\"red\":\"http://red.example/v2/missing.php\"}");
        show(3, "AdFailed");
        // the only ad's app is installed; without "r" it isn't reported
        server.answer(POPUP, "{\"m\":5,\"a\":[[\"1\",\"k1\",\"One\",\"First\",\"com.Pelnevex.TV_Manager\",\"\",0]]}");
        Dgad.showRandomPopup(activity);
        until(() -> results("Popup").size() == 4);
        assertEquals("[AdReq, AdFailed, AdReq, AdFailed]", results("Popup").toString());
        // No installed report is sent because the answer has no "r".
        assertFalse(requested("installed.php"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void clickAnswersZeroFailsAndEmptyOpensNothing() {
        // A click answered with "0" reports AdFailed.
        server.answer("click.php", "[\"0\"]");
        show(3, "AdShow").findViewById(56).performClick();
        until(() -> results("Popup").contains("AdFailed"));
        // An "empty" answer still reports AdClick, but, per the final check, starts no activity.
        server.answer("click.php", "[\"empty\"]");
        Dgad.showRandomPopup(activity);
        until(() -> results("Popup").size() == 5);
        ShadowDialog.getLatestDialog().findViewById(56).performClick();
        until(() -> results("Popup").contains("AdClick"));
        assertEquals("[AdReq, AdShow, AdFailed, AdReq, AdShow, AdClick]", results("Popup").toString());
        assertNull(started());
    }
}
