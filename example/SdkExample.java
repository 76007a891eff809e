/*
 * Drives the SDK calls an app makes itself, under Robolectric, and prints each result. It sets a
 * Dgad listener and adds an AdView to a RunnerActivity, then loads a full ad and shows it into an
 * ImageView. It then writes rows to PackagesModel and AdStatModel on one DatabaseHandler and reads
 * them back. Async callbacks set flags in one-element arrays, and waitFor polls those flags while
 * it advances the main looper. The AdServer is started before the activity and stopped after the
 * Dgad part, so the database part runs without it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Pelnevex.TV_Manager.RunnerActivity;
import com.dallero.sdk.db.DatabaseHandler;
import com.dallero.sdk.db.packages.PackageTableItem;
import com.dallero.sdk.db.packages.PackagesModel;
import com.dallero.sdk.db.stats.AdStat;
import com.dallero.sdk.db.stats.AdStatModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import ir.pelravik.AdView;
import ir.pelravik.Dgad;
import ir.pelravik.DgadListener;

/**
 * The parts of the bundled SDKs that an app calls itself, run under Robolectric with the ad server
 * stand-in as Start does: the Dgad banner and full ad, and the Dallero database layer. It prints what
 * each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        server.start();
        server.proxy();
        // setup() takes the activity through create, start and resume, so it has a window for
        // addContentView.
        Activity activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();

        System.out.println("> Dgad.setListener, then an AdView in the activity");
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals; the callback writes the flag that waitFor reads.
        boolean[] shown = new boolean[1];
        Dgad.setListener(new DgadListener() {
            // AdShow and AdFailed both set the flag, so the wait ends on either outcome; AdReq and
            // AdClick only print.
            public void AdShow() { System.out.println("banner: AdShow"); shown[0] = true; }
            public void AdReq() { System.out.println("banner: AdReq"); }
            public void AdFailed() { System.out.println("banner: AdFailed"); shown[0] = true; }
            public void AdClick() { System.out.println("banner: AdClick"); }
        });
        activity.addContentView(new AdView(activity), new ViewGroup.LayoutParams(-2, -2));
        // If neither callback fires, waitFor gives up after its 200 rounds and the run goes on to
        // the full ad.
        waitFor(() -> shown[0]);

        System.out.println("> Dgad.loadFullAd");
        boolean[] loaded = new boolean[1];
        Dgad.loadFullAd(activity, true, false, result -> {
            System.out.println("full ad loaded: " + result);
            loaded[0] = true;
        });
        waitFor(() -> loaded[0]);
        System.out.println("> Dgad.showFullAd into the app's ImageView");
        ImageView image = new ImageView(activity);
        Dgad.showFullAd(activity, false, image, true);
        // A null drawable after this wait means the time ran out, so the line below prints none.
        waitFor(() -> image.getDrawable() != null);
        Drawable drawable = image.getDrawable();
        System.out.println("image: " + (drawable == null ? "none" : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()));
        server.stop();

        DatabaseHandler db = new DatabaseHandler(activity);
        System.out.println("> PackagesModel");
        PackagesModel packages = new PackagesModel(db);
        for (String name : new String[] {"com.example.game", "com.example.quiz"}) {
            PackageTableItem item = new PackageTableItem();
            item.setPackageName(name);
            // Each adv id is the name's length; both names have 16 characters, so both rows get
            // 16.
            item.setAdvId(name.length());
            System.out.println("insertItem " + name + ": " + packages.insertItem(item));
        }
        PackageTableItem found = packages.findByPackageName("com.example.quiz");
        System.out.println("findByPackageName com.example.quiz: id " + found.getItemId() + ", adv " + found.getAdvId());
        packages.markInstalled(found.getItemId());
        // findNextUnsent is printed after each mark, so the output shows how each mark changes the
        // row it returns.
        System.out.println("markInstalled, findNextUnsent: " + name(packages.findNextUnsent()));
        packages.markInstallSent(found.getItemId());
        System.out.println("markInstallSent, findNextUnsent: " + name(packages.findNextUnsent()));

        System.out.println("> AdStatModel");
        AdStatModel stats = new AdStatModel(db);
        AdStat stat = new AdStat();
        stat.setUnitCode("unit-1");
        stat.setAdvId(7);
        stat.setAdToken("token-1");
        // The returned row id is the key of every later call on this stat.
        long id = stats.insert(stat);
        System.out.println("insert: id " + id);
        stats.updateProgress(id, 75, 2, 4500);
        stats.incrementStopCount(id);
        stats.incrementStopCount(id);
        AdStat read = stats.findById(id);
        System.out.println("findById: unit " + read.getUnitCode() + ", token " + read.getAdToken() + ", viewed "
                + read.getViewPercent() + "% to " + read.getPositionViewed() + " ms, action " + read.getActionCode()
                + ", stops " + read.getStopCount());
    }

    static String name(PackageTableItem item) {
        return item == null ? "none" : item.getPackageName();
    }

    /** Runs the main looper, with short sleeps for the network threads, until done holds (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a flag that is already set returns at
        // once. Each round sleeps 20 ms of real time for the network threads, then runs the looper
        // 50 ms ahead, so 200 rounds make the 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
