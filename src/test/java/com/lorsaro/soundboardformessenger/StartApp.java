/*
 * Builds the screen the manifest's launch intent names, with AsyncTask work held on a paused
 * executor that is then drained and followed by an idle main looper, so the sound list is loaded
 * before anything is read. It then walks the list's adapter and prints the action bar title and
 * each row's title text.
 */
package com.lorsaro.soundboardformessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android does, from the manifest's launcher intent, under Robolectric, and
 * prints the screen's title and its rows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so whatever activity the manifest
        // marks as launcher is the one built; the cast on the next line fails if that is not the
        // sound list screen.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ListSoundActivity activity = (ListSoundActivity) Robolectric.buildActivity(screen, launch).setup().get();
        // setup() only queues the load; runAll runs it and idle() delivers its result to the list
        // before the rows are read.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Each row is built new from the adapter with no recycled view, so its title is read as
        // the adapter sets it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            System.out.println("  " + title.getText());
        }
    }
}
