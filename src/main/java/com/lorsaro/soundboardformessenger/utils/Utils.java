/*
 * Static helpers the app shares: string values kept in the default shared preferences, whole-file
 * text reads, copying one asset out to a file, and an OK/Cancel dialog. Each I/O helper catches
 * its own IOException, prints the stack trace and returns what it has (partial text, or false), so
 * callers see no exceptions and must check the result.
 */
package com.lorsaro.soundboardformessenger.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Returns the value stored under key in the app's preferences, or null when none is stored.
     */
    public static String getData(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a getData
     * call right after already sees the new value.
     */
    public static void setData(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns the whole text of the file, or what was read of it before an error.
     */
    public static String readFromFile(String path) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, is followed by '\n', so a file without a trailing
                // newline gains one; an empty or unreadable file gives "".
                text.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Copies one asset to toPath; returns false when it can't be read or written.
     */
    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            OutputStream out = new FileOutputStream(toPath);
            // read may fill less than the 8192-byte buffer and returns -1 only at the end, so only
            // the first read bytes of each pass are written.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // True only once both streams were closed without error.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // If the failure came after the output file was opened, whatever bytes were written
            // stay at toPath.
            return false;
        }
    }

    public static void alertWithCancelButton(Activity activity, String title, String message,
                                             DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnClickListener cancelListener) {
        // AlertDialog dismisses itself on either button, so a null listener just closes the
        // dialog; show() needs a live activity on the main thread.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }
}
