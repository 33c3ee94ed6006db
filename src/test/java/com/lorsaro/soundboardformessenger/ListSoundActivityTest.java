/*
 * Robolectric tests that drive the sound list screen through its real lifecycle: first start
 * copying the bundled sounds and writing sounds_v1.json, later starts reading that JSON, tapping
 * rows to play, the share, Messenger and menu actions, and the analytics hits. AsyncTask work goes
 * to a paused executor, so a test can look at the screen before the background load runs; start()
 * then drains it and idles the main looper so the result reaches the list. Static player and
 * picking state on the activity outlive a test, so setUp clears them before each one.
 */
package com.lorsaro.soundboardformessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsaro.soundboardformessenger.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListSoundActivityTest {

    /**
     * Category the screen's pick intent filter has to match; the Messenger pick test checks that
     * the intent resolves to the activity before starting it.
     */
    private static final String PICK_CATEGORY = "com.facebook.orca.category.PLATFORM_THREAD_20150314";

    /**
     * Holds queued AsyncTask work until runAll, so the loading dialog can be seen while the load
     * is still pending.
     */
    private PausedExecutorService executor;
    private Context context;
    private File sounds;
    /**
     * Raised by the create listener for each MediaPlayer made; JUnit makes a new test instance per
     * test, so it starts at 0 every time.
     */
    private int playersCreated;

    @Before
    public void setUp() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        context = RuntimeEnvironment.getApplication();
        // Folder the sounds are copied into on external storage; the JSON paths are file names
        // inside it.
        sounds = new File(Environment.getExternalStorageDirectory(), "SoundBoardForMessenger/sounds");
        // Static fields survive from one test to the next in the same process, so a player or pick
        // mode left by an earlier test would change this one.
        ListSoundActivity.mp = null;
        ListSoundActivity.mPicking = false;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> playersCreated++);
    }

    /**
     * The launcher intent from the manifest, the same one a home screen would send.
     */
    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private ActivityController<ListSoundActivity> start(Intent intent) {
        // setup() runs create, start and resume; the load is only queued, so runAll runs it and
        // idle() then delivers its result and any posted work.
        ActivityController<ListSoundActivity> controller = Robolectric.buildActivity(ListSoundActivity.class, intent).setup();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Builds a new row view from the adapter with no view to recycle, so it shows the state the
     * adapter has at that moment.
     */
    private View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * ShadowMediaPlayer can prepare only sources it has info for: this one lasts 300 ms and
     * prepares with no delay. A file without info fails to prepare, which the unplayable-row test
     * relies on.
     */
    private void playable(String fileName) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(new File(sounds, fileName).getPath())),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private void assertRowShows(View row, int icon, int colour) {
        // getCreatedFromResId tells which drawable resource the play icon was made from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon_play)).getDrawable()).getCreatedFromResId());
        assertEquals(context.getResources().getColor(colour),
                ((ColorDrawable) row.findViewById(R.id.relativeLayoutRow).getBackground()).getColor());
    }

    /**
     * Setting the version key and writing its JSON file makes the activity take the later-start
     * path instead of copying.
     */
    private void storeList(String json) throws Exception {
        Utils.setData(context, "audioversion", "v1");
        FileWriter out = new FileWriter(new File(context.getFilesDir(), "sounds_v1.json"));
        out.write(json);
        out.close();
    }

    @Test
    public void firstStartCopiesTheBundledSoundsAndListsThemByTitle() throws Exception {
        ActivityController<ListSoundActivity> controller = Robolectric.buildActivity(ListSoundActivity.class, launcher()).setup();
        // Read before the executor is drained, so the dialog is still up while the load waits.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading Music, Please Wait...", shadowOf(loading).getMessage().toString());
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        ListSoundActivity activity = controller.get();
        assertFalse(loading.isShowing());
        assertEquals("Dub Videos for Messenger", activity.getSupportActionBar().getTitle());
        String[] titles = {"Air Horn", "Cow Bell", "Drum Roll"};
        assertEquals(titles.length, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
            // The file name comes from the title, e.g. "Air Horn" gives "air-horn.wav".
            assertTrue(new File(sounds, titles[i].replace(" ", "-").toLowerCase() + ".wav").exists());
        }
        String json = Utils.readFromFile(context.getFilesDir() + "/sounds_v1.json");
        // The JSON is passed as the message so a failure prints what was stored.
        assertTrue(json, json.contains("\"path\":\"air-horn.wav\"") && json.contains("\"title\":\"Air Horn\""));
        assertEquals("v1", Utils.getData(context, "audioversion"));
    }

    @Test
    public void firstStartThatCannotCopyASoundIsRetriedAtTheNextStart() {
        // A directory at the sound's path makes opening it for writing fail, so that copy fails on
        // first start.
        File blocked = new File(sounds, "air-horn.wav");
        assertTrue(blocked.mkdirs());

        start(launcher());
        assertEquals("An error occured while fetching the sounds, Try again!", ShadowToast.getTextOfLatestToast());
        // With no version stored the next start treats itself as the first and copies again.
        assertNull(Utils.getData(context, "audioversion"));

        // delete() works here only because the blocking directory is empty.
        assertTrue(blocked.delete());
        ListSoundActivity activity = start(launcher()).get();
        assertEquals(3, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        // isFile proves the second start wrote a real file where the directory was.
        assertTrue(blocked.isFile());
        assertEquals("v1", Utils.getData(context, "audioversion"));
    }

    @Test
    public void laterStartListsTheStoredJsonWithoutCopying() throws Exception {
        storeList("{\"mediasounds\":[{\"title\":\"Stored\",\"path\":\"stored.wav\"}]}");

        ListSoundActivity activity = start(launcher()).get();

        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Stored", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        // No copied file shows that the stored list was used without copying.
        assertFalse(new File(sounds, "air-horn.wav").exists());
    }

    @Test
    public void brokenJsonListsNothingButStillOpens() throws Exception {
        // Truncated JSON that cannot be parsed; the screen must still open with an empty list.
        storeList("{\"mediasounds\":[");

        ListSoundActivity activity = start(launcher()).get();

        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void tapOnRowPlaysOneSoundAtATimeUntilItCompletes() {
        ListSoundActivity activity = start(launcher()).get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        View first = row(activity, 0);
        playable("air-horn.wav");
        playable("cow-bell.wav");

        // performItemClick takes the row view, its position and its id.
        list.performItemClick(first, 0, 0);
        MediaPlayer playing = ListSoundActivity.mp;
        assertTrue(playing.isPlaying());
        assertEquals(1, playersCreated);
        assertRowShows(first, R.drawable.ic_sound_activate, R.color.pink);
        // A tap while a sound plays keeps the same player instead of starting another.
        list.performItemClick(row(activity, 1), 1, 1);
        assertSame(playing, ListSoundActivity.mp);

        // 400 ms passes the 300 ms duration, so completion fires, clears the player and resets the
        // first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ListSoundActivity.mp);
        assertRowShows(first, R.drawable.ic_sound, R.color.transparent);
    }

    @Test
    public void tapOnUnplayableRowLeavesNoPlayerSoALaterTapCanPlay() {
        ListSoundActivity activity = start(launcher()).get();
        ListView list = (ListView) activity.findViewById(R.id.list);

        // No media info yet, so preparation fails and no player is left behind to block the next
        // tap.
        list.performItemClick(row(activity, 0), 0, 0);
        assertNull(ListSoundActivity.mp);

        playable("air-horn.wav");
        list.performItemClick(row(activity, 0), 0, 0);
        assertTrue(ListSoundActivity.mp.isPlaying());
    }

    @Test
    public void playIconCopiesAMissingSoundPlaysItAndPauseStopsIt() {
        ActivityController<ListSoundActivity> controller = start(launcher());
        View first = row(controller.get(), 0);
        File airHorn = new File(sounds, "air-horn.wav");
        // The file is deleted so the tap on the play icon must copy it back before playing.
        assertTrue(airHorn.delete());
        playable("air-horn.wav");

        first.findViewById(R.id.icon_play).performClick();

        assertTrue(airHorn.exists());
        assertTrue(ListSoundActivity.mp.isPlaying());
        assertEquals(1, playersCreated);
        assertRowShows(first, R.drawable.ic_sound_activate, R.color.pink);
        // Pausing the screen releases the player.
        controller.pause();
        assertNull(ListSoundActivity.mp);
    }

    @Test
    public void playIconWithoutAPlayableSoundResetsTheRow() {
        // No media info was added, so nothing can play and the row must go back to its idle icon
        // and colour.
        View first = row(start(launcher()).get(), 0);

        first.findViewById(R.id.icon_play).performClick();

        assertNull(ListSoundActivity.mp);
        assertRowShows(first, R.drawable.ic_sound, R.color.transparent);
    }

    @Test
    public void shareIconRestoresTheSoundAndOpensTheChooser() {
        ListSoundActivity activity = start(launcher()).get();
        File airHorn = new File(sounds, "air-horn.wav");
        // Deleting the file checks that sharing copies the sound back first.
        assertTrue(airHorn.delete());

        row(activity, 0).findViewById(R.id.icon_share).performClick();

        assertTrue(airHorn.exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the Sound using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        // The stream extra is compared as text with the sound's file path.
        assertEquals(airHorn.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void messengerButtonOpensMessengersStorePageWhereItIsNotInstalled() {
        ListSoundActivity activity = start(launcher()).get();

        // Messenger is not installed here, so the button opens its store page and the screen stays
        // open.
        row(activity, 0).findViewById(R.id.messenger_send_button).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.facebook.orca", store.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messengerButtonReturnsTheSoundWhenMessengerPicks() {
        // The thread token sits in an "extras" bundle inside the app link data; the activity must
        // copy it into its result.
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        Intent pick = new Intent(Intent.ACTION_PICK).addCategory(Intent.CATEGORY_DEFAULT).addCategory(PICK_CATEGORY)
                .setPackage(context.getPackageName()).putExtra("al_applink_data", appLinkData);
        // Confirms the manifest filter matches this pick intent, so the test starts the screen the
        // way Messenger would reach it.
        assertEquals(ListSoundActivity.class.getName(),
                context.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        ListSoundActivity activity = start(pick).get();
        // Starting from the pick intent turns on pick mode, which makes the Messenger button
        // return a result instead.
        assertTrue(ListSoundActivity.mPicking);

        row(activity, 0).findViewById(R.id.messenger_send_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(new File(sounds, "air-horn.wav")), result.getData());
        assertEquals("audio/mpeg", result.getType());
        assertEquals("thread-1", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
    }

    @Test
    public void addSoundsAsksBeforeOpeningTheStoreAndHomeCloses() {
        ListSoundActivity activity = start(launcher()).get();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_add_sounds));

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_sounds)));
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_add_sounds_text), shadowOf(cancelled).getMessage().toString());
        // Cancel only closes the dialog; no activity may be started.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_sounds));
        AlertDialog accepted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_add_sounds_title), shadowOf(accepted).getTitle().toString());
        // OK opens this app's own store page.
        accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.lorsaro.soundboardformessenger", store.getDataString());

        // The home (up) button finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAndStopReportTheScreenThroughOneAppTracker() {
        ActivityController<ListSoundActivity> controller = start(launcher());
        GoogleTracks app = (GoogleTracks) controller.get().getApplication();
        // Two calls return the same tracker, so it is made once and cached in the application.
        assertSame(app.getTracker(GoogleTracks.TrackerName.APP_TRACKER), app.getTracker(GoogleTracks.TrackerName.APP_TRACKER));
        // Starting the screen logs one screen view; pause and stop log a second.
        assertEquals(1, screenViews());

        controller.pause().stop();

        assertEquals(2, screenViews());
    }

    /**
     * Tracker.send logs each hit under the GAv4 tag with the screen name as &cd and the hit type
     * as &t; this counts the screen views of this screen.
     */
    private static int screenViews() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("&cd=List Sound Activity") && item.msg.contains("&t=screenview")) {
                count++;
            }
        }
        return count;
    }
}
