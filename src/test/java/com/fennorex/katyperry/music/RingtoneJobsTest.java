package com.fennorex.katyperry.music;

import static com.fennorex.katyperry.music.TrackInfoJobsTest.choose;
import static com.fennorex.katyperry.music.TrackInfoJobsTest.click;
import static com.fennorex.katyperry.music.TrackInfoJobsTest.entry;
import static com.fennorex.katyperry.music.TrackInfoJobsTest.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SETTINGS = Manifest.permission.WRITE_SETTINGS;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Media media = new Media();
    private final List<String> said = new ArrayList<>();

    /** Stands in for the system's MediaStore: keeps rows and answers their MIME type. */
    static class Media extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            if (!refuse) rows.put(row, values);
            return refuse ? null : row;
        }
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(uri);
            return row == null ? null : row.getAsString(AudioColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return rows.remove(uri) == null ? 0 : 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { said.add(intent.getAction()); }
        }, filter);
    }

    private Audio619854 launch(String... grants) {
        shadowOf(app).grantPermissions(grants);
        return Host.launch().get();
    }

    private void assertSet(int type, String folder, String flag) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "tone_a.wav");
        byte[] asset = new byte[(int) app.getAssets().openFd("Audio619854/playlist_1067251_872899_619854/tone_a.wav").getLength()];
        assertEquals(asset.length, Files.readAllBytes(file.toPath()).length);
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(file.getPath(), row.getAsString(AudioColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        assertEquals(SetRingtoneService.RINGTONE_SET, said.get(said.size() - 1));
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withBothGrantsEachSoundIsSetFromItsOwnFolder() throws Exception {
        Audio619854 a = launch(STORAGE, SETTINGS);
        choose(a, 1);
        Host.pump();
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE);
        choose(a, 2);
        Host.pump();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION);
        choose(a, 3);
        Host.pump();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM);
        assertEquals(3, said.size());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
        Audio619854 a = launch(STORAGE);
        choose(a, 2);
        assertEquals(a.getString(R.string.write_settings_permission_request), message());
        click(-1); // OK
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + a.getPackageName(), request.intent.getDataString());
        shadowOf(app).grantPermissions(SETTINGS);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.pump();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void cancelOrComingBackWithoutWriteSettingsDropsTheRequest() {
        Audio619854 a = launch(STORAGE);
        choose(a, 2);
        click(-2); // Cancel
        shadowOf(app).grantPermissions(SETTINGS);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        shadowOf(app).denyPermissions(SETTINGS);
        choose(a, 2);
        click(-1);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(app).grantPermissions(SETTINGS);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        Host.pump();
        assertTrue(said.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantSetsTheSound() throws Exception {
        Audio619854 a = launch(SETTINGS);
        choose(a, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Host.pump();
        assertTrue(said.isEmpty());
        // where Android asks for a rationale, it comes first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(a, 3);
        assertEquals(a.getString(R.string.file_save_permission_request), message());
        click(-1);
        assertFalse(request == shadowOf(a).getLastRequestedPermission());
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.pump();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsToastAndSetNothing() {
        Audio619854 a = launch(STORAGE, SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(a, 2);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        item(a, 0).type = AudioItem.Type.LIVE_STREAM;
        choose(a, 3);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        item(a, 0).type = AudioItem.Type.ASSET;
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(a, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        a.onContextItemSelected(ringtone);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        Host.pump();
        assertTrue(said.isEmpty());
    }

    @Test
    public void copyOrMediaStoreFailureBroadcastsErrorAndSetsNothing() {
        Audio619854 a = launch(STORAGE, SETTINGS);
        String uri = item(a, 0).uri;
        item(a, 0).uri = "missing.wav";
        choose(a, 1);
        Host.pump();
        item(a, 0).uri = uri;
        media.refuse = true;
        choose(a, 1);
        Host.pump();
        assertEquals(List.of(SetRingtoneService.ERROR, SetRingtoneService.ERROR), said);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        File[] left = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio619854 a = launch();
        choose(a, 4);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.getString(R.string.listening_to, item(a, 0).title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
