/*
 * Persists a registered cache map on a worker thread while the service runs in the foreground. It
 * takes the map from AudioCacheService by file name and writes it under the map's lock, so
 * main-thread changes wait. It then announces the result by local broadcast.
 */
package com.garvedor.ahmad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. Started as a
 * foreground service, it shows its notification first. Broadcasts AudioCacheSaver.broadcast SAVED
 * with FILENAME, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * An id of its own: with the id of AudioCacheService's download notification, the end of a
     * save would remove that notification while the download goes on.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Makes the service foreground on the "audio_cache" channel that AudioCacheService creates.
     */
    static void showNotification(Service service) {
        // startForeground needs a non-zero id; AudioCacheUpdater shows the same notification
        // through this method.
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shown before any work, so a service started with startForegroundService makes its
        // foreground call promptly.
        showNotification(this);

        final String filename = intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // With no registered map there is nothing to write, and ERROR is sent without touching the
        // file.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException exc) {
                // ERROR is broadcast
            }
        }

        final Intent broadcast = new Intent("com.garvedor.ahmad.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is attached, whereas the loader and the updater pass on every extra they
        // got.
        broadcast.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
