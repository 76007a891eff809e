import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.Pelnevex.TV_Manager.RunnerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServer;

/**
 * The start. The GameMaker runner can't be had, so this plays its part under Robolectric: it creates
 * RunnerActivity, starts the ad server stand-in with the JVM's proxy pointed at it, and runs the game
 * calls of the file named by -Dcalls, one a line:
 * <pre>
 *   DgadPlugin dgad_initVideo abc123   an extension class, its function and the arguments
 *   wait 3                             run the main looper for 3 s
 *   back                               press back on the top window
 *   click X                            click the view of id X, or else of text X, in the top window
 *   view ir.pelravik.AdView            add that view to the runner activity, as a game layout would
 * </pre>
 * It prints each return value, each async event, each activity started and each dialog shown. As
 * Android would, it launches an activity of the app that the code starts; as the device would, it
 * plays a started video or audio (MEDIA_MS long) to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final int MEDIA_MS = 5000;

    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<String, Object> extensions = new HashMap<>();
    final List<VideoView> prepared = new ArrayList<>();
    int dialogsSeen;

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        AdServer server = new AdServer();
        server.start();
        server.proxy();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3, 0);
        activities.add(Robolectric.buildActivity(RunnerActivity.class).setup());
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                if (words[0].equals("wait"))
                    waitFor(Double.parseDouble(rest));
                else if (words[0].equals("back"))
                    back();
                else if (words[0].equals("click"))
                    click(rest);
                else if (words[0].equals("view"))
                    RunnerActivity.CurrentActivity.addContentView((View) Class.forName(rest).getConstructor(Context.class)
                            .newInstance(RunnerActivity.CurrentActivity), new ViewGroup.LayoutParams(-2, -2));
                else
                    call(words[0], rest);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            step(0);
        }
        server.stop();
    }

    /** Calls the function by name, as the runner does: an argument is a real where the function takes a double. */
    void call(String extension, String rest) throws Exception {
        Object target = extensions.get(extension);
        if (target == null) {
            target = Class.forName("com.Pelnevex.TV_Manager." + extension).getConstructor().newInstance();
            extensions.put(extension, target);
        }
        String[] words = rest.split(" ", 2);
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(words[0]))
                continue;
            Class<?>[] types = method.getParameterTypes();
            String[] given = words.length > 1 ? words[1].split(" ", Math.max(types.length, 1)) : new String[0];
            if (given.length != types.length)
                continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                args[i] = types[i] == double.class ? (Object) Double.parseDouble(given[i]) : given[i];
            System.out.println("returned: " + method.invoke(target, args));
            return;
        }
        throw new NoSuchMethodException(extension + "." + rest);
    }

    void waitFor(double seconds) throws Exception {
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(40);
            step(100);
        }
    }

    /** Runs the main looper for ms, plays the media on, and reports activities and dialogs. */
    void step(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (VideoView video : videos(top().getWindow().getDecorView(), new ArrayList<>())) {
            ShadowVideoView shadow = shadowOf(video);
            if (!prepared.contains(video) && shadow.getOnPreparedListener() != null && shadow.getVideoPath() != null) {
                prepared.add(video);
                shadow.setDuration(MEDIA_MS);
                shadow.getOnPreparedListener().onPrepared(null);
            } else if (video.isPlaying()) {
                video.seekTo(video.getCurrentPosition() + ms);
                if (video.getCurrentPosition() >= MEDIA_MS)
                    shadow.getOnCompletionListener().onCompletion(null);
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started + (started.getData() != null ? " data " + started.getData() : ""));
            if (started.getComponent() != null) {
                try {
                    activities.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("no such activity here");
                }
            }
        }
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                System.out.println("activity finished: " + activities.get(i).get().getClass().getSimpleName());
                activities.remove(i).pause().stop().destroy();
            }
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < shown.size(); dialogsSeen++) {
            Dialog dialog = shown.get(dialogsSeen);
            System.out.println("dialog shown: " + dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    void back() {
        if (topDialog() != null)
            topDialog().onBackPressed();
        else
            top().onBackPressed();
    }

    void click(String name) {
        View root = topDialog() != null ? topDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = find(root, name);
        while (view != null && !view.hasOnClickListeners())
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null)
            throw new IllegalArgumentException("nothing to click: " + name);
        view.performClick();
    }

    View find(View view, String name) {
        if (name.matches("\\d+") ? view.getId() == Integer.parseInt(name)
                : view instanceof TextView && name.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null)
                return found;
        }
        return null;
    }

    List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    List<VideoView> videos(View view, List<VideoView> videos) {
        if (view instanceof VideoView && view.getVisibility() == View.VISIBLE)
            videos.add((VideoView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            videos(((ViewGroup) view).getChildAt(i), videos);
        return videos;
    }
}
