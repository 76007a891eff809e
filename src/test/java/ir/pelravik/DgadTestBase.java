package ir.pelravik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Pelnevex.TV_Manager.DgadPlugin;
import com.Pelnevex.TV_Manager.RunnerActivity;
import com.yoyogames.runner.RunnerJNILib;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The Dgad SDK's tests run the game's calls through DgadPlugin against the ad server stand-in. The
 * SDK keeps its state in statics, which live on from test to test here, so each test starts clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DgadTestBase {

    AdServer server = new AdServer();
    RunnerActivity activity;
    DgadPlugin plugin;

    @Before
    public void startRunner() {
        server.start();
        server.proxy();
        AdState.testMode = false;
        AdState.token = null;
        AdState.popupShowing = AdState.videoShowing = AdState.audioPlaying = false;
        AdState.fullAdManager = null;
        AdState.videoManager = null;
        AdState.audioManager = null;
        AdPopupManager.staticListener = null;
        AdView.listener = null;
        AdView.disabled = false;
        RunnerJNILib.events.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        // The game has one runner activity; DgadPlugin keeps the first test's in a static.
        ReflectionHelpers.setStaticField(DgadPlugin.class, "mActivity", activity);
        plugin = new DgadPlugin();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, with short sleeps for the network threads, until done holds (10 s at most). */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The results of the events of this type that the game got, in order. */
    static List<String> results(String type) {
        List<String> results = new ArrayList<>();
        synchronized (RunnerJNILib.class) {
            for (Map<String, String> event : RunnerJNILib.events)
                if (type.equals(event.get("type")))
                    results.add(event.get("result"));
        }
        return results;
    }

    /** Whether the server got a request whose line contains text. */
    boolean requested(String text) {
        synchronized (server.requests) {
            for (String request : server.requests)
                if (request.contains(text))
                    return true;
        }
        return false;
    }
}
