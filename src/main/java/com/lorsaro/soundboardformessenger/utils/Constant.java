/*
 * Shared constants; APP_FOLDER_NAME names the external storage folder under which the adapter
 * copies and plays sound files.
 */
package com.lorsaro.soundboardformessenger.utils;

public class Constant {

    public static final String AUDIO_VERSION = "v1";
    public static final String APP_FOLDER_NAME = "SoundBoardForMessenger";
    public static final String APP_MARKET = "market://details?id=com.lorsaro.soundboardformessenger";
    public static final String key_audio_version = "audioversion";
}
