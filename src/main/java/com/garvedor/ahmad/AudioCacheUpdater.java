/*
 * Records a finished download in a cache file that may not be the one in use. It prefers the map
 * AudioCacheService has registered for that file, so memory and file stay in step. Otherwise it
 * reads the file, or starts empty, then edits and writes; such a map is never registered.
 */
package com.garvedor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action com.garvedor.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED: records a download that
 * finished after AudioCacheService switched to another cache file. The uri KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, through its registered map, or else the
 * file's contents (a new map when there is no file), and the file is written. Broadcasts
 * AudioCacheUpdater.broadcast SAVED or ERROR with all the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);

        final String filename =
                intent.getStringExtra("com.garvedor.ahmad.extra.AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra("com.garvedor.ahmad.extra.KEY");
        String result = "ERROR";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            // A missing file starts a new map, while any other read failure, such as a malformed
            // line, ends in ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException exc) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path element is kept, since the map rebuilds paths from its folder: a
            // PATH ending in /AudioCache/1_a.mp3 stores 1_a.mp3.
            map.setFilename(uri,
                    new File(intent.getStringExtra("com.garvedor.ahmad.extra.PATH")).getName());
            // setFilename has already added the uri if it was new.
            map.setDownloaded(uri, true);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException exc) {
            // ERROR is broadcast
        }

        final Intent broadcast = new Intent("com.garvedor.ahmad.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
