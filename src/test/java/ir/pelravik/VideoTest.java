/*
 * Drives the video ad through the plugin's game-facing calls under Robolectric, against the stub
 * ad server, and checks the game callbacks the plugin raises and the URLs it requests. show()
 * loads an ad, waits for its download, shows it and builds the started VideoActivity. play() then
 * stands in for the player getting ready, and at() seeks and advances the main looper clock, so
 * tests call them in that order. The fields video, quiz and intent carry this state between the
 * helpers and the assertions.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

public class VideoTest extends DgadTestBase {

    /**
     * Server path whose answer a test replaces with server.answer to give its own list of ads.
     */
    static final String VIDEO = "video_receive.php";
    VideoActivity video;
    VideoQuizController quiz;
    Intent intent;

    /** Loads the ad through the game's calls, shows it, and starts its activity as Android would. */
    void show() {
        plugin.dgad_initVideo("abc123");
        plugin.dgad_setOnAvailableVideoListener();
        plugin.dgad_setOnVideoDownloadCompleteListener();
        until(() -> results("OnVideoDownload").size() > 0);
        plugin.dgad_showVideo();
        // Cleared so that started() looks for the activity this show starts rather than one found
        // by an earlier show.
        intent = null;
        until(this::started);
        // Built from the intent the plugin started, so the activity gets that intent's extras.
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        quiz = video.videoActivityH;
        // Runs the tasks the activity posted while it was being set up.
        idle(0);
    }

    boolean started() {
        // getNextStartedActivity removes the entry it returns, so the first intent found is kept
        // in the field, and later polls return true without looking again.
        return intent != null || (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
    }

    /** Plays the device's part: the video is 5 s long and starts. */
    ShadowVideoView play() {
        ShadowVideoView view = shadowOf(quiz.videoView);
        // The duration is set before onPrepared so that the controller sees a 5 s video when
        // preparation is reported.
        view.setDuration(5000);
        view.getOnPreparedListener().onPrepared(null);
        return view;
    }

    /** Seeks to ms and runs the main looper a second on. */
    void at(int ms) {
        quiz.videoView.seekTo(ms);
        // The looper clock moves one second on, so tasks due in that second run and see the new
        // position.
        idle(1000);
    }

    static void idle(int ms) {
        // Runs the paused main looper's tasks that are due within ms; zero runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle(0);
    }

    @Test
    public void videoPlayedToItsEndThenClosedGivesOk() {
        show();
        assertEquals("[onAvailable]", results("OnAvailableVideo").toString());
        assertEquals("[onDownload]", results("OnVideoDownload").toString());
        // The second call is the one checked, after the looper has run whatever the first one
        // posted.
        plugin.dgad_isReadyVideoToShow();
        idle(0);
        assertEquals(1, plugin.dgad_isReadyVideoToShow(), 0);
        ShadowVideoView view = play();
        // The type=1 report goes out once playback has started.
        until(() -> requested("video_callback.php key=video_ad&type=1"));
        at(5000);
        view.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, quiz.htmlView.getVisibility());
        // length=5 is the watched time in seconds: the 5000 ms the video was seeked to.
        until(() -> requested("video_callback.php token=abc123&key=video_ad&package=com.Pelnevex.TV_Manager&type=2&version=5&length=5"));
        quiz.closeButton.performClick();
        assertTrue(video.isFinishing());
        assertEquals("[OK]", results("VideoResult").toString());
    }

    @Test
    public void showBeforeReadyWaitsAndNoAdsGiveNotAvailableAndFailed() {
        plugin.dgad_initVideo("abc123");
        plugin.dgad_showVideo();
        idle(0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        until(this::started);
        assertFalse(wait.isShowing());
        // The static state of the first ad is cleared so the next initVideo loads again, this time
        // from the empty list.
        AdState.videoManager = null;
        AdState.videoShowing = false;
        server.answer(VIDEO, "{\"a\":[]}");
        plugin.dgad_initVideo("abc123");
        plugin.dgad_setOnAvailableVideoListener();
        plugin.dgad_setOnVideoDownloadCompleteListener();
        until(() -> results("OnVideoDownload").size() > 0);
        assertEquals("[onNotAvailable]", results("OnAvailableVideo").toString());
        assertEquals("[onNotDownload]", results("OnVideoDownload").toString());
        // a wait that ends with no video gives Failed
        plugin.dgad_showVideo();
        until(() -> results("VideoResult").contains("Failed"));
    }

    @Test
    public void atPartsGiveCancelableSecondCacheTimeAndStoreLink() {
        // The key "k@3" makes the close button appear at second 3. The media link's "@7200" is a
        // cache time in seconds, and the store link carries its package after "@".
        server.answer(VIDEO, "{\"a\":[[\"k@3\",\"http://api.adserver.example/v2/media.php?f=video1@7200\",\"http://shop.example/x@com.example.shop\",\"\",\"\"]]}");
        show();
        AdData ad = AdState.videoManager.videos.get(0);
        assertEquals("k", ad.key);
        // Expiry is 90% of the 7200 s cache time from now, 6480 s, with a 2 s margin.
        assertEquals(System.currentTimeMillis() / 1000 + 6480, ad.expireTime, 2);
        ShadowVideoView view = play();
        at(2000);
        // At 2 s the close button is still hidden; by 3 s it shows.
        assertEquals(View.GONE, quiz.closeButton.getVisibility());
        at(3000);
        assertEquals(View.VISIBLE, quiz.closeButton.getVisibility());
        at(5000);
        view.getOnCompletionListener().onCompletion(null);
        // the replay icon plays it again
        quiz.volumeIcon.performClick();
        assertTrue(quiz.videoView.isPlaying());
        assertEquals(View.GONE, quiz.htmlView.getVisibility());
        view.getOnCompletionListener().onCompletion(null);
        // a touch on the end banner opens the store link with its package
        long now = SystemClock.uptimeMillis();
        quiz.htmlView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://shop.example/x", store.getDataString());
        assertEquals("com.example.shop", store.getPackage());
        // A click on the banner is reported as type=3 with the key parsed from "k@3".
        until(() -> requested("key=k&package=com.Pelnevex.TV_Manager&type=3"));
        assertEquals("[OK]", results("VideoResult").toString());
    }

    @Test
    public void expiredVideoIsReloaded() {
        // A cache time of 1 s makes the video expire at once, so the readiness check loads the
        // list a second time.
        server.answer(VIDEO, "{\"a\":[[\"k\",\"http://api.adserver.example/v2/media.php?f=video1@1\",\"\",\"\",\"\"]]}");
        plugin.dgad_initVideo("abc123");
        plugin.dgad_setOnVideoDownloadCompleteListener();
        until(() -> results("OnVideoDownload").size() > 0);
        plugin.dgad_isReadyVideoToShow();
        until(() -> server.requests.stream().filter(r -> r.contains(VIDEO)).count() == 2);
        assertEquals(0, plugin.dgad_isReadyVideoToShow(), 0);
    }

    @Test
    public void cancelDialogAnswers() {
        show();
        // With cancelable set to 1, back asks this question before leaving.
        plugin.dgad_cancelableVideo(1, "Leave the video?");
        idle(0);
        play();
        video.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertFalse(quiz.videoView.isPlaying());
        // No resumes the paused video.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(quiz.videoView.isPlaying());
        // yes when the close button showed meanwhile ends the video as watched
        quiz.videoView.seekTo(2000);
        video.onBackPressed();
        idle(1000);
        assertEquals(View.VISIBLE, quiz.closeButton.getVisibility());
        // The close button showed before this click, so yes ends playback and shows the end banner
        // instead of closing.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, quiz.htmlView.getVisibility());
        assertFalse(video.isFinishing());
        // the report shares the manager's request with the reload that the next show starts: let it out first
        until(() -> requested("length=2"));
        // back at the end closes with OK; yes before the close button cancels
        video.onBackPressed();
        show();
        play();
        video.onBackPressed();
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Leave the video?", shadowOf((AlertDialog) second).getMessage().toString());
        click(second, AlertDialog.BUTTON_POSITIVE);
        // OK comes from back on the end banner; Canceled comes from yes before the close button
        // showed.
        assertEquals("[OK, Canceled]", results("VideoResult").toString());
    }

    @Test
    public void mobilePromptClosedWithBackOrConfirmedEndsTheVideoOnce() {
        // A "mob" field makes back at the end ask for a number with this text.
        server.answer(VIDEO, "{\"mob\":\"Your number?\",\"a\":[[\"video_ad\",\"http://api.adserver.example/v2/media.php?f=video1@3600\",\"\",\"\",\"\"]]}");
        show();
        play().getOnCompletionListener().onCompletion(null);
        video.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Your number?", shadowOf((AlertDialog) prompt).getMessage().toString());
        // Canceling the prompt closes the activity with OK and sends no number.
        prompt.cancel();
        idle(0);
        assertTrue(video.isFinishing());
        assertEquals("[OK]", results("VideoResult").toString());
        until(() -> requested("&type=2&version=5&length="));
        show();
        play().getOnCompletionListener().onCompletion(null);
        video.onBackPressed();
        quiz.phoneInput.setText("09120000000");
        // The negative button sends the typed number as a type=8 report.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(video.isFinishing());
        assertEquals("[OK, OK]", results("VideoResult").toString());
        until(() -> requested("type=8&mobile=09120000000"));
    }

    @Test
    public void failedPlaybackGivesFailedAndBackIsIgnoredWhenNotCancelable() {
        show();
        ShadowVideoView view = play();
        // Without cancelable, back neither closes nor pauses.
        video.onBackPressed();
        assertFalse(video.isFinishing());
        assertTrue(quiz.videoView.isPlaying());
        // A playback error followed by completion ends with Failed, and the report gives length=0.
        view.getOnErrorListener().onError(null, 1, 0);
        view.getOnCompletionListener().onCompletion(null);
        video.onBackPressed();
        assertEquals("[Failed]", results("VideoResult").toString());
        until(() -> requested("type=2&version=5&length=0"));
    }

    @Test
    public void pollShowsItsQuestionsOneByOneAndSendsTheAnswers() {
        // "p":1 makes the ad a poll, and the text after "@" in the key is the start screen's
        // question.
        server.answer(VIDEO, "{\"p\":1,\"a\":[[\"quiz_ad@Ready?\",\"http://api.adserver.example/v2/poll.php?key=quiz_ad\"]]}");
        show();
        until(() -> requested("video_callback.php key=quiz_ad&type=4"));
        assertEquals(View.GONE, quiz.scrollView.getVisibility());
        assertEquals("Ready?", ((TextView) video.findViewById(111)).getText().toString());
        ((View) quiz.startLayout.getChildAt(1)).performClick();
        assertEquals(View.VISIBLE, quiz.scrollView.getVisibility());
        assertEquals("Which colour is the sky?", quiz.questionText.getText().toString());
        assertEquals(2, quiz.answersLayout.getChildCount());
        quiz.answersLayout.getChildAt(1).performClick();
        assertEquals("How many wheels has a bike?", quiz.questionText.getText().toString());
        // The counter shows the question number and the total, here 2 and 2.
        assertEquals("2 از 2", quiz.counterText.getText().toString());
        assertEquals(3, quiz.answersLayout.getChildCount());
        quiz.answersLayout.getChildAt(2).performClick();
        assertTrue(video.isFinishing());
        assertEquals("[OK]", results("VideoResult").toString());
        // Answers are sent 1-based and joined by "|": child 1 gives 2 and child 2 gives 3.
        until(() -> requested("key=quiz_ad&package=com.Pelnevex.TV_Manager&type=5&version=5&result=2|3"));
    }
}
