/*
 * Binds a list of Sound items to rows inflated from row_sound, each showing a title, a play icon,
 * a share icon and a Messenger button. Playback uses one MediaPlayer held in the static
 * ListSoundActivity.mp: a click starts a sound only while that field is null, and the completion
 * listener releases it and clears it again, so only one sound plays at a time. Before playing, the
 * file is looked up under the app folder on external storage, and a bundled asset is copied there
 * when it is absent. The share and Messenger clicks both get a path from
 * ListSoundActivity.checkIfSoundExist and then either open a chooser intent or hand the file to
 * Messenger.
 */
package com.lorsaro.soundboardformessenger.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.lorsaro.soundboardformessenger.ListSoundActivity;
import com.lorsaro.soundboardformessenger.R;
import com.lorsaro.soundboardformessenger.model.Sound;
import com.lorsaro.soundboardformessenger.utils.Constant;
import com.lorsaro.soundboardformessenger.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ListSoundAdapter extends ArrayAdapter<Sound> {
    // Define Context object
    private Activity context;

    /**
     * Assigned, not copied, so changes the caller makes to this list appear after the adapter is
     * notified; getCount, getItem and getView all read from it.
     */
    private ArrayList<Sound> soundArrayList;

    private String assetsPath = "file:///android_asset/audio/";

    // Constructor
    public ListSoundAdapter(Activity context, ArrayList<Sound> arraySoundList) {
        // Only the layout id goes to the superclass; rows come from soundArrayList through the
        // overrides below, not from ArrayAdapter's own item storage.
        super(context, R.layout.row_sound);
        this.context = context;
        this.soundArrayList = arraySoundList;
    }

    @Override
    public int getCount() {
        return soundArrayList.size();
    }

    @Override
    public Sound getItem(int position) {
        return soundArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a sound only while the list order
        // is unchanged.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        View rowView = view;
        // A null view means there is no recycled row to reuse; inflating with attachToRoot false
        // leaves attaching the row to the parent list.
        if (rowView == null) {
            // Get a new instance of the row layout view
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_sound, parent, false);

            // Hold the view objects in an object, that way they don't need to be "re-  initialized"
            holder = new ViewHolder();
            holder.txtTitle = (TextView) rowView.findViewById(R.id.title);
            // Fetch the imageView from row_sound.xml
            holder.imgPlay = (ImageView) rowView
                    .findViewById(R.id.icon_play);
            // Fetch the imageView from row_sound.xml
            holder.imgShare = (ImageView) rowView
                    .findViewById(R.id.icon_share);
            // Fetch the imageView from row_sound.xml
            holder.imgFbMessenger = (ImageView) rowView
                    .findViewById(R.id.messenger_send_button);
            // Fetch the RelativeLayout from row_sound.xml
            holder.relativeLayoutRow = (RelativeLayout) rowView
                    .findViewById(R.id.relativeLayoutRow);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // These finals are captured by the click listeners. All three listeners are set again on
        // every getView call, so a recycled row always acts on the item at its current position.
        final ImageView iconPlay = holder.imgPlay;
        final RelativeLayout relativeLayoutRowFinal = holder.relativeLayoutRow;
        // Sound shown in this row
        final Sound item = soundArrayList.get(position);

        // Set the sound's title in the row
        holder.txtTitle.setText(item.getTitle());
        // Play the sound when the play icon is clicked
        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while any sound is playing, because mp stays non-null until
                // the completion listener clears it.
                if (ListSoundActivity.mp == null) {
                    try {
                        // Creates the sounds folder under the app folder on first use, so the copy
                        // below has a target directory.
                        final File file = new File(Environment.getExternalStorageDirectory() + "/" + Constant.APP_FOLDER_NAME, "sounds");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String dir = Environment.getExternalStorageDirectory().toString()
                                + "/" + Constant.APP_FOLDER_NAME + "/sounds/";
                        // The file is found by item.getPath() relative to that folder; for
                        // example, a path "bark.wav" gives <external
                        // storage>/SoundBoardForMessenger/sounds/bark.wav.
                        String newFilePath = dir + item.getPath();
                        File myaudio = new File(newFilePath);
                        // Copy the bundled asset to external storage if it is missing
                        if (!myaudio.exists()
                                ) {
                            // The copy's name comes from the title: "Big Bark" becomes
                            // "big-bark.wav". The asset it is read from keeps the raw title, so it
                            // is audio/Big Bark.wav.
                            String newfilename = item.getTitle()
                                    .replace(" ", "-")
                                    .toLowerCase() + ".wav";
                            AssetManager mngr = context.getAssets();
                            Utils.copyAsset(mngr, "audio/" + item.getTitle() + ".wav", dir + newfilename);
                        }
                        // Create a new MediaPlayer

                        ListSoundActivity.mp = MediaPlayer.create(
                                context,
                                Uri.parse(Environment.getExternalStorageDirectory().toString()
                                        + "/" + Constant.APP_FOLDER_NAME + "/sounds/"
                                        + item.getPath()));
                        // Plays on the music stream, so the media volume controls it.
                        ListSoundActivity.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        ListSoundActivity.mp.start();
                        iconPlay
                                .setImageResource(R.drawable.ic_sound_activate);
                        // While the sound plays, the row shows the active icon and a pink
                        // background; both are reset on completion or on failure.
                        relativeLayoutRowFinal.setBackgroundColor(context.getResources().getColor(R.color.pink));
                        // When the MediaPlayer is finished
                        ListSoundActivity.mp
                                .setOnCompletionListener(new OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer arg0) {
                                        iconPlay
                                                .setImageResource(R.drawable.ic_sound);
                                        relativeLayoutRowFinal.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                                        // Releasing and nulling the shared player reopens the
                                        // guard above, so the next play click in any row can start
                                        // a new sound.
                                        ListSoundActivity.mp.release();
                                        ListSoundActivity.mp = null;
                                    }
                                });
                    } catch (Exception e) {
                        // Any failure while copying, creating or starting the player is only
                        // logged, and the row's look is put back to idle.
                        e.printStackTrace();
                        iconPlay
                                .setImageResource(R.drawable.ic_sound);
                        relativeLayoutRowFinal.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    }
                }
            }
        });
        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resolved path is used directly as the stream URI for the share intent.
                String currentPath = ListSoundActivity.checkIfSoundExist(item.getPath(), item.getTitle(), context);
                Intent ShareIntent = new Intent();
                ShareIntent.setAction(Intent.ACTION_SEND);
                ShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(currentPath));
                ShareIntent.putExtra(Intent.EXTRA_TEXT, "Share via soundapp.example");
                ShareIntent.setType("audio/mpeg");
                context.startActivity(Intent.createChooser(ShareIntent, "Share the Sound using"));
            }
        });

        holder.imgFbMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPath = ListSoundActivity.checkIfSoundExist(item.getPath(), item.getTitle(), context);
                // Messenger receives a file URI built from the same resolved path, tagged as
                // audio/mpeg.
                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(Uri.fromFile(new File(currentPath)), "audio/mpeg")
                                .setMetaData("{ \"audio\" : \"test\" }")
                                .build();

                // When ListSoundActivity.mPicking is set, the share completes the picking flow
                // through finishShareToMessenger. Otherwise it starts a new share that carries
                // REQUEST_CODE_SHARE_TO_MESSENGER.
                if (ListSoundActivity.mPicking) {
                    // Sharing from image picking flow.
                    MessengerUtils.finishShareToMessenger(context, shareToMessengerParams);
                } else {
                    // Sharing outside of image picking flow.
                    MessengerUtils.shareToMessenger(
                            context,
                            ListSoundActivity.REQUEST_CODE_SHARE_TO_MESSENGER,
                            shareToMessengerParams);
                }
            }

        });
        return rowView;
    }

    // Create ViewHolder class for caching row views
    private static class ViewHolder {
        /**
         * The views of one inflated row, looked up once and reused each time that row is recycled.
         */
        ImageView imgPlay;
        ImageView imgShare;
        TextView txtTitle;
        RelativeLayout relativeLayoutRow;
        ImageView imgFbMessenger;

    }
}
