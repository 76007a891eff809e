/*
 * Tests the audio ad as the game drives it through DgadPlugin, with the base class supplying the
 * activity, the server and the reset statics. init sets the token and the listeners and waits for
 * the download result, and show plays the audio and runs the main looper. The tests then follow
 * the progress overlay, the MediaPlayer held by AdState.audioManager and the AudioResult events.
 * They cover a normal end, the close button, prepare and play errors, low volume, a showing video
 * and a show called before the download.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AudioTest extends DgadTestBase {

    AudioManager audio;

    /**
     * The volume is raised to the maximum before each test so that the warning for volume below a
     * fifth of the maximum stays out of tests that don't set it.
     */
    @Before
    public void loud() {
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /** The game's calls before it shows the audio; waits for the download's outcome. */
    void init() {
        plugin.dgad_initAudio("abc123");
        plugin.dgad_setOnAvailableAudioListener();
        plugin.dgad_setOnAudioDownloadCompleteListener();
        plugin.dgad_setOnAudioResultListener();
        // The load is asynchronous, so init returns only after OnAudioDownload has reported
        // something, whether a download or no download.
        until(() -> results("OnAudioDownload").size() > 0);
    }

    void show() {
        plugin.dgad_showAudio();
        // The overlay and the player are set up by work posted to the main thread, so the looper
        // is idled before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenersReportNoAudioThenTheAudioOfANewLoad() {
        // An empty ad list yields onNotAvailable and onNotDownload. Passing null afterwards
        // returns the server to the answer that carries an audio.
        server.answer("audio_receive.php", "{\"r\":1,\"a\":[]}");
        init();
        server.answer("audio_receive.php", null);
        // Setting the listeners again starts a second load, which produces the second entry in
        // each result list.
        plugin.dgad_setOnAvailableAudioListener();
        plugin.dgad_setOnAudioDownloadCompleteListener();
        until(() -> results("OnAudioDownload").size() == 2);
        assertEquals("[onNotAvailable, onAvailable]", results("OnAvailableAudio").toString());
        assertEquals("[onNotDownload, onDownload]", results("OnAudioDownload").toString());
        // The request carries the token, the app's package, type 0, id -1 and test 0.
        assertTrue(requested("audio_receive.php token=abc123&package=com.Pelnevex.TV_Manager&type=0&id=-1&test=0"));
    }

    @Test
    public void audioPlaysWithItsOverlayToItsEndAndTheCloseButtonStopsIt() {
        init();
        show();
        AudioAdManager am = AdState.audioManager;
        // The overlay is added to the activity's content view. Its first child is the circular
        // progress view, and its second child is the close button clicked below.
        ViewGroup overlay = am.progressContainer;
        assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
        assertTrue(overlay.getChildAt(0) instanceof CircleProgressView);
        assertTrue(am.mediaPlayer.isPlaying());
        // The base class gives every media file 3000 ms, and looping the clock past that end
        // reports onAudioOK and detaches the overlay.
        until(() -> results("AudioResult").size() == 1 && overlay.getParent() == null);
        assertEquals("[onAudioOK]", results("AudioResult").toString());
        assertFalse(AdState.audioPlaying);
        show();
        // Closing early counts as a failure, and the player is released to null.
        am.progressContainer.getChildAt(1).performClick();
        until(() -> am.progressContainer.getParent() == null);
        assertEquals("[onAudioOK, onAudioFailed]", results("AudioResult").toString());
        assertNull(am.mediaPlayer);
        assertFalse(AdState.audioPlaying);
    }

    @Test
    public void audioThatFailsToPrepareOrToPlayGivesFailedAndFreesThePlayer() {
        init();
        AudioAdManager am = AdState.audioManager;
        // A null media info makes the shadow player fail to prepare, so the show reports
        // onAudioFailed and frees the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        show();
        ViewGroup overlay = am.progressContainer;
        until(() -> overlay.getParent() == null);
        assertEquals("[onAudioFailed]", results("AudioResult").toString());
        assertNull(am.mediaPlayer);
        assertFalse(AdState.audioPlaying);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        show();
        // This simulates an error during playback, which takes the same path as the prepare
        // failure.
        shadowOf(am.mediaPlayer).invokeErrorListener(1, 0);
        until(() -> am.progressContainer.getParent() == null);
        assertEquals("[onAudioFailed, onAudioFailed]", results("AudioResult").toString());
        assertNull(am.mediaPlayer);
        assertFalse(AdState.audioPlaying);
    }

    @Test
    public void belowAFifthOfTheMaxVolumeItWarnsAndWhileAVideoShowsNothingPlays() {
        init();
        // The division is integer division. For example, with a maximum of 15 the threshold is 3:
        // a volume of 2 warns and a volume of 3 plays.
        int fifth = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, fifth - 1, 0);
        show();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(AdState.audioManager.mediaPlayer);
        // The dialog record is reset so that the final null check proves the later shows raised no
        // warning.
        ShadowAlertDialog.reset();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, fifth, 0);
        // While a video is showing, show starts no player. Clearing the flag lets the next show
        // play.
        AdState.videoShowing = true;
        show();
        assertNull(AdState.audioManager.mediaPlayer);
        AdState.videoShowing = false;
        show();
        assertTrue(AdState.audioManager.mediaPlayer.isPlaying());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showAudioBeforeTheDownloadPlaysItOnceDownloaded() {
        plugin.dgad_initAudio("abc123");
        plugin.dgad_setOnAudioResultListener();
        show();
        // Because the audio is not downloaded yet, the show is held as a pending action and runs
        // once the download finishes.
        assertNotNull(AdState.audioManager.pendingAction);
        until(() -> results("AudioResult").size() == 1);
        assertEquals("[onAudioOK]", results("AudioResult").toString());
    }
}
