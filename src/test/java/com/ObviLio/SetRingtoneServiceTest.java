/*
 * Checks that SetRingtoneService copies an asset track into the public folder for the chosen sound
 * type and makes it that type's default, and that it refuses a live stream or a file it cannot
 * fetch. Each request is handled synchronously, and the service's outcome is read from the local
 * broadcasts it sends, collected in order into a list.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Robolectric gives each test a fresh application, so default sounds and receivers start empty
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    /**
     * Registered before each test so that both outcome actions are recorded in the order they were
     * sent.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Each call builds a new service and calls onHandleIntent on the test thread. It then idles
     * the main looper, where LocalBroadcastManager delivers, so the outcome is in actions when the
     * method returns.
     */
    private void setSound(String uri, AudioItem.TrackType type, int soundType) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "T", "", type))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, soundType);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the default sound's uri into a file by its path. It throws if no default is set for
     * that type.
     */
    private File defaultSound(int soundType) {
        return new File(RingtoneManager.getActualDefaultRingtoneUri(app, soundType).getPath());
    }

    @Test
    public void assetIsCopiedAndBecomesTheDefaultOfItsType() throws Exception {
        setSound("track1.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE);
        setSound("track2.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_RINGTONE_SET), actions);
        // The ringtone and the alarm each land in their own public folder under the track's file
        // name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "track1.mp3"), defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "track2.mp3"), defaultSound(RingtoneManager.TYPE_ALARM));
        // The copied alarm has the same length as the asset, so the whole file was copied.
        try (AssetFileDescriptor asset = app.getAssets().openFd("audio/track2.mp3")) {
            assertEquals(asset.getLength(), defaultSound(RingtoneManager.TYPE_ALARM).length());
        }
        // Setting the ringtone and the alarm leaves the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Both uris point at port 1 on loopback, where the test starts no server. Each request ends in
     * ACTION_ERROR and sets no default.
     */
    @Test
    public void liveStreamOrMissingCopyIsRefused() {
        setSound("http://127.0.0.1:1/live", AudioItem.TrackType.STREAM, RingtoneManager.TYPE_RINGTONE);
        setSound("http://127.0.0.1:1/a.mp3", AudioItem.TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR, SetRingtoneService.ACTION_ERROR),
                actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
