/*
 * Loads a saved cache file into a live map on the worker thread and hands it to AudioCacheService
 * under the file's name. It then reports the outcome by local broadcast, so the requester learns
 * whether the map is now available.
 */
package com.garvedor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService. Broadcasts
 * AudioCacheLoader.broadcast LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with,
 * FILENAME and the MERGE_AND_DELETE flag among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");
        String result = "LOADED";

        try {
            // The map is registered only when the whole file parsed; after any exception nothing
            // is put.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException exc) {
            // FileNotFoundException is caught first because it is an IOException, and the later
            // clause would otherwise report a missing file as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException exc) {
            result = "ERROR";
        }

        final Intent broadcast = new Intent("com.garvedor.ahmad.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
