/*
 * Lists bundled sound clips and plays one when a row is tapped. On creation it makes the app
 * folder on external storage and starts LoadSoundPlayer. If a sound version is already stored, the
 * list is rebuilt from a JSON file in internal storage. Otherwise each .wav asset under "audio" is
 * copied to the external sounds folder, the list is built from the asset names, and that JSON is
 * written for later starts. A single static MediaPlayer is shared by the click listener, its
 * completion callback and onPause, so at most one clip plays at a time.
 */
package com.lorsaro.soundboardformessenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsaro.soundboardformessenger.adapter.ListSoundAdapter;
import com.lorsaro.soundboardformessenger.model.Sound;
import com.lorsaro.soundboardformessenger.utils.Constant;
import com.lorsaro.soundboardformessenger.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the list, this screen handles a Messenger pick intent, sends analytics screen views and
 * offers an options menu that links to the store.
 */
public class ListSoundActivity extends ActionBarActivity {

    public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1;
    /**
     * Null means nothing is playing. Being static, it outlives this instance and is shared by
     * every instance of the activity.
     */
    public static MediaPlayer mp = null;
    /**
     * Set to true only when the activity is started with ACTION_PICK. It is static, so it stays
     * set across instances.
     */
    public static Boolean mPicking = false;
    /**
     * Holds the thread parameters from a pick intent and stays null for any other launch.
     */
    private MessengerThreadParams mThreadParams;
    /**
     * Filled off the main thread by LoadSoundPlayer before the adapter is built. Row positions
     * index straight into it.
     */
    ArrayList<Sound> arr_sound = new ArrayList<>();
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it run on the UI thread.
     */
    Handler mHandler = new Handler();
    ListView lvSounds;
    ListSoundAdapter adapter;

    /**
     * Fills arr_sound in the background while a blocking progress dialog is shown, then attaches
     * the adapter on the main thread.
     */
    private class LoadSoundPlayer extends AsyncTask<Void, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts and dismissed in onPostExecute on both success
            // and failure.
            progressDialog = ProgressDialog.show(ListSoundActivity.this, "", "Loading Music, Please Wait...", true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Starts false, so an exception thrown in either branch makes the task report failure.
            Boolean is_copied = false;
            String audioVersion = Utils.getData(ListSoundActivity.this, Constant.key_audio_version);
            try {
                // Any non-null stored version takes the load branch. Otherwise the copy branch
                // runs, which writes both the sound files and the JSON that the load branch later
                // reads.
                if (audioVersion != null || audioVersion == Constant.AUDIO_VERSION){
                    loadAudioSounds();//Load Json locally and created objects are returned.
                    is_copied = true;// the sounds were copied at an earlier start
                }
                else{
                    AssetManager mngr = getApplication().getAssets();
                    // Same folder the click listener plays from: external storage root, then
                    // APP_FOLDER_NAME, then "sounds".
                    String root = Environment.getExternalStorageDirectory().toString() + "/" + Constant.APP_FOLDER_NAME + "/sounds";
                    is_copied = copyAssetFolder(mngr, "audio", root);//copy the entire folder (in assets) to the app's sounds folder
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return is_copied;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A failed or thrown copy returns false, so "v1" stays unstored and the next start
            // copies again.
            if (result){
                // The version is stored only after a successful copy or load, which routes later
                // starts to the JSON load branch.
                Utils.setData(ListSoundActivity.this, Constant.key_audio_version, Constant.AUDIO_VERSION);
                // Built only on success, so the list stays without an adapter after a failure.
                adapter = new ListSoundAdapter(ListSoundActivity.this, arr_sound);
                lvSounds.setAdapter(adapter);
            }
            else{
                Toast.makeText(ListSoundActivity.this, "An error occured while fetching the sounds, Try again!", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }  
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_list);
        lvSounds = (ListView) findViewById(R.id.list);
        getSupportActionBar().setTitle("Dub Videos for Messenger");

        Intent intent =  getIntent();
        // ACTION_PICK marks a launch from Messenger. Only then are thread params read and picking
        // mode set.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            mThreadParams =  MessengerUtils.getMessengerThreadParamsForIntent(intent);
            mPicking =  true;
        }
		// Runs before the task starts so the external sounds folder exists when files are copied
		// into it.
		CreateFolderApp();

        lvSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position matches arr_sound because the adapter wraps that same list.
				Sound item = arr_sound.get(position);
				// A non-null player means a clip is playing, so taps are ignored until it finishes
				// or the activity pauses.
				if (mp == null) {
					try {
                        final ImageView imgPlay = (ImageView) view.findViewById(R.id.icon_play);
                        final RelativeLayout relativeLayoutRow = (RelativeLayout)view.findViewById(R.id.relativeLayoutRow);

						// If creation fails, create returns null and the next call throws. The
						// catch logs it and mp stays null, so a later tap can try again.
						mp = MediaPlayer.create(ListSoundActivity.this, Uri.parse(Environment.getExternalStorageDirectory().toString() + "/" + Constant.APP_FOLDER_NAME + "/sounds/" + item.getPath()));

						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.start();
                        imgPlay.setImageResource(R.drawable.ic_sound_activate);
                        relativeLayoutRow.setBackgroundColor(getResources().getColor(R.color.pink));
                        // Restores the tapped row's icon and background, then releases the player
                        // and clears mp so the next tap can start a new clip.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                imgPlay.setImageResource(R.drawable.ic_sound);
                                relativeLayoutRow.setBackgroundColor(getResources().getColor(R.color.transparent));
                                mp.release();
                                mp = null;
                            }
                        });
					}
                    catch(Exception ex){
                        ex.printStackTrace();
					}
				}
            }
        });

        new LoadSoundPlayer().execute();
    }

    /**
     * Parses the JSON only when the list is empty, so a repeat call does not add duplicates. It
     * returns the shared list.
     */
    private ArrayList<Sound> loadAudioSounds() {

        if (arr_sound.size() == 0) {
            JSONObject jsonObject;
            // This file name, "sounds_" plus the version plus ".json" in the internal files dir,
            // is the one the copy methods write.
            String jsonTxt = Utils.readFromFile(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");

            try {
                jsonObject = new JSONObject(jsonTxt);
                JSONArray objArr = jsonObject.getJSONArray("mediasounds");

                // Each entry needs "path" and "title". A missing key throws JSONException, which
                // ends the loop but keeps the entries already added.
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject vObj = objArr.getJSONObject(i);
                    Sound mysound = new Sound(vObj.getString("path"), vObj.getString("title"));
                    arr_sound.add(mysound);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr_sound;
    }

    /**
     * Builds the shape loadAudioSounds reads. For one Sound with title "Big Laugh" and path
     * "big-laugh.wav", the result is {"mediasounds":[{"title":"Big
     * Laugh","path":"big-laugh.wav"}]}.
     */
    public JSONObject makJsonObject(ArrayList<Sound> arr) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("title", arr.get(i).getTitle());
                obj.put("path", arr.get(i).getPath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(obj);
        }

        JSONObject finalobject = new JSONObject();
        finalobject.put("mediasounds", jsonArray);
        return finalobject;
    }
	
    /**
     * Makes the app folder and its "sounds" subfolder on external storage. The results of mkdirs
     * are ignored.
     */
    private void CreateFolderApp() {
		
		File appFolder = new File(Environment.getExternalStorageDirectory() + "/" + Constant.APP_FOLDER_NAME);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
		File soundsFolder = new File(Environment.getExternalStorageDirectory() + "/" + Constant.APP_FOLDER_NAME + "/" + "sounds");
        if (!soundsFolder.exists()) {
            soundsFolder.mkdirs();
        }
    }

    /**
     * Copies one clip from the assets when it is missing and always returns the absolute path
     * built from the sound argument.
     */
    public static String checkIfSoundExist(String sound, String title, Context context) {
        File soundFolder = new File(Environment.getExternalStorageDirectory() + "/" + Constant.APP_FOLDER_NAME, "sounds");
        if (!soundFolder.exists()) {
            soundFolder.mkdirs();
        }
        String audioFolder = Environment.getExternalStorageDirectory().toString() + "/" + Constant.APP_FOLDER_NAME + "/sounds/";
        File myaudio = new File(audioFolder + sound);
        if (!myaudio.exists()) {
            // The asset is read as "audio/" plus the title plus ".wav" and saved under a
            // lowercased, dash-joined name. For example, the title "Big Laugh" becomes
            // "big-laugh.wav".
            String newfilename = title.replace(" ", "-").toLowerCase() + ".wav";
            AssetManager mngr = context.getAssets();
            Utils.copyAsset(mngr, "audio/" + title + ".wav", audioFolder + newfilename);
        }
        return audioFolder + sound;
    }

    /**
     * Builds the list from the fields of R.raw by reflection and writes the same JSON file as the
     * asset methods. It returns true even when writing fails.
     */
    private boolean readFromRawFolder() throws IllegalAccessException, IllegalArgumentException {
        Field[] fields = R.raw.class.getFields();

        // read and get all resource ids of R.raw
        for (int count = 0; count < fields.length; count++) {
            // The field is static, so getInt ignores its argument and returns the resource id. The
            // id, as a string, becomes the Sound path.
            int rid = fields[count].getInt(fields[count]);
            String filename = fields[count].getName();
            if (filename != null) {
                filename = filename.replace("_", " ");
            }

            // Field names containing "analytics" are skipped, so only sound resources are listed.
            if (!filename.contains("analytics")) {
                Sound sound = new Sound(String.valueOf(rid), filename);
                arr_sound.add(sound);
            }
        }

        try {
            JSONObject obj = makJsonObject(arr_sound);

            //Check if the json exist, if not create it (once).
            File myJsonFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");

            // An existing file is truncated by opening and closing a PrintWriter on it. A missing
            // file is created first.
            if (!myJsonFile.exists()) {
                myJsonFile.createNewFile();
            }
            else{
                PrintWriter writer = new PrintWriter(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");
                writer.close();
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(myJsonFile, false));//true = append
            out.write(obj.toString());
            out.close();
        }
        catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Lists the .wav assets and writes the JSON the same way copyAssetFolder does, but copies no
     * files. It returns false only when listing or building fails.
     */
    private boolean readFromAssetFolder(AssetManager assetManager, String fromAssetPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            for (String filename : files) {
                if (filename.contains(".wav")) {
                    String newfilename = filename.replace(" ", "-").toLowerCase();
                    String title = filename.replace(".wav", "");//remove wav from the name
                    Sound sound = new Sound(newfilename, title);
                    arr_sound.add(sound);
                }
            }//for

            JSONObject obj = null;
            try {
                obj = makJsonObject(arr_sound);

                //Check if the json exist, if not create it (once).
                File myJsonFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");

                if (!myJsonFile.exists()) {
                    myJsonFile.createNewFile();
                }
                else{
                    PrintWriter writer = new PrintWriter(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");
                    writer.close();
                }
                BufferedWriter out = new BufferedWriter(new FileWriter(myJsonFile, false));//true = append
                out.write(obj.toString());
                out.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies every .wav asset under fromAssetPath into toPath, adds a Sound for each and writes
     * the JSON index. The result is false if any copy or the listing fails.
     */
    private boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            String[] files = assetManager.list(fromAssetPath);
            new File(toPath).mkdirs();

            boolean res = true;
            for (String filename : files) {
                if (filename.contains(".wav")) {
                    // For example, "Big Laugh.wav" is copied as "big-laugh.wav" and listed with
                    // the title "Big Laugh".
                    String newfilename = filename.replace(" ", "-").toLowerCase();
                    File iFile = new File(fromAssetPath + "/" + filename);
                    if (!iFile.exists()) {
                        // The &= keeps copying the remaining files after one fails, while still
                        // recording the failure in res.
                        res &= Utils.copyAsset(assetManager, fromAssetPath + "/" + filename, toPath + "/" + newfilename);
                    }
                    String title = filename.replace(".wav", "");//remove wav from the name
                    Sound sound = new Sound(newfilename, title);
                    // A Sound is added even when its copy failed, so the JSON and the list name
                    // every .wav asset.
                    arr_sound.add(sound);
                }
            }//for

            JSONObject obj = null;
            try {
                obj = makJsonObject(arr_sound);

                //Check if the json exist, if not create it (once).
                File myJsonFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");

                if (!myJsonFile.exists()) {
                        myJsonFile.createNewFile();
                }
                else{
                    PrintWriter writer = new PrintWriter(getApplicationContext().getFilesDir().getAbsolutePath() + "/sounds_" + Constant.AUDIO_VERSION + ".json");
                    writer.close();
                }
                BufferedWriter out = new BufferedWriter(new FileWriter(myJsonFile, false));//true = append
                out.write(obj.toString());
                out.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts notifyDataSetChanged to the main thread through mHandler. The adapter must already
     * exist, which holds only after a successful load.
     */
    public void updateListView() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

	/**
	 * Stops and releases only a clip that is still playing. After completion, the callback has
	 * already set mp to null.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);

        try{
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
	}

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Sends a screen view for this activity through the app tracker. onStop sends the same hit.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
        t.setScreenName("List Sound Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
        t.setScreenName("List Sound Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sound_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The add-sounds item opens a confirm dialog, and Home closes this activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
			case R.id.action_add_sounds:
				// The first listener opens Constant.APP_MARKET with ACTION_VIEW, and the second
				// only dismisses the dialog.
				Utils.alertWithCancelButton(this,getString(R.string.alert_add_sounds_title),getString(R.string.alert_add_sounds_text),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.APP_MARKET));
						startActivity(intent);
					}
				},new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				} );
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Both handled items end here and report the event as consumed.
		return true;
	}
}
