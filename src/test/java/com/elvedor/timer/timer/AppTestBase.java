/*
 * Base class for the Robolectric tests. It gives each test the application object, launches
 * whatever the manifest names as launcher, registers the end tone with the media shadow, gathers
 * analytics log lines and advances the paused main looper. After each test the static preference
 * cache in AppPrefs is cleared through reflection, so the next test's application starts with a
 * fresh cache.
 */
package com.elvedor.timer.timer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elvedor.timer.timer.i.AppPrefs;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: AppPrefs caches the default preferences statically, while each test gets a new
 * application, so the cache is dropped after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropCachedPrefs() throws Exception {
        // The reflection depends on the field being named prefs; renaming it makes every test fail
        // here with NoSuchFieldException.
        Field prefs = AppPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Starts the manifest's launcher activity, as the home screen icon does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked: if a caller asks for the wrong activity type, it only fails with
        // ClassCastException once get() is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** MediaPlayer.create finds the tone only once its source is known to Robolectric. */
    protected void registerTone() {
        // The tone is given a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.notification),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** What reached the FirebaseAnalytics stand-in, one event a line. */
    protected static String analytics() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    protected static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time and moves the clock
        // forward; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
