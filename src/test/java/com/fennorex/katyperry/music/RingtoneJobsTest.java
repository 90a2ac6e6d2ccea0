/*
 * Checks setting a track as ringtone, notification or alarm sound from the list's context menu,
 * through the permission steps and SetRingtoneService, and also the menu's share entry. setUp
 * mounts external storage and registers Media under the "media" authority, so MediaStore inserts
 * land in its rows map. It also records every RINGTONE_SET or ERROR broadcast in said. launch sets
 * the write-settings app op and the granted permissions before the activity starts; choose, text,
 * click, item and entry come from TrackInfoJobsTest. assertSet checks a result in three places:
 * the copied file, the MediaStore row behind the default URI, and the last broadcast.
 */
package com.fennorex.katyperry.music;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.fennorex.katyperry.music.TrackInfoJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Media media = new Media();
    private final List<String> said = new ArrayList<>();

    /** Stands in for the system's MediaStore: keeps rows and answers their MIME type. */
    static class Media extends ContentProvider {
        /**
         * Each inserted row's values, keyed by the row URI that insert returned.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Row ids count from 1 by the map's size, so the first insert gets /1; with refuse
            // set, insert returns null and stores nothing.
            Uri row = refuse ? null : ContentUris.withAppendedId(uri, rows.size() + 1);
            if (row != null) rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) {
            // Answers the MIME type stored with the row; an unknown URI gives null.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MIME_TYPE) : null;
        }
        @Override public int delete(Uri uri, String where, String[] args) { return rows.remove(uri) == null ? 0 : 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // "media" is MediaStore's authority, so the app's resolver calls reach this object.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { said.add(intent.getAction()); }
        }, filter);
    }

    private Audio619854 launch(boolean canWrite, String... grants) {
        canWrite(canWrite);
        // With no names given, no permission is granted.
        shadowOf(app).grantPermissions(grants);
        return Host.launch().get();
    }

    /** The user's "modify system settings" switch for the app. */
    private void canWrite(boolean allowed) {
        // MODE_ALLOWED or MODE_ERRORED for OPSTR_WRITE_SETTINGS on this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage request as the system's permission screen would. */
    private static void answer(Audio619854 a, int result) {
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        // Expects request code 3, asking for the storage permission alone.
        assertEquals(3, ask.requestCode);
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {STORAGE}, names);
        // The grant result travels back in EXTRA_REQUEST_PERMISSIONS_RESULTS on the returned
        // intent.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, ask.intent
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        Host.pump();
    }

    /** The first track is the default sound of the type, in the type's folder and MediaStore row. */
    private void assertSet(int type) throws Exception {
        // The file goes to the public folder for the type, under the asset's file name.
        File file = new File(getExternalStoragePublicDirectory(type == TYPE_RINGTONE ? DIRECTORY_RINGTONES
                : type == TYPE_NOTIFICATION ? DIRECTORY_NOTIFICATIONS : DIRECTORY_ALARMS), "tone_a.wav");
        try (InputStream in = app.getAssets().open("Audio619854/playlist_1067251_872899_619854/tone_a.wav")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The row is found through the default URI that RingtoneManager now holds for the type, so
        // this also proves the default was set.
        ContentValues row = media.rows.get(getActualDefaultRingtoneUri(app, type));
        assertEquals(file.getPath(), row.getAsString(DATA));
        assertTrue(row.getAsBoolean(type == TYPE_RINGTONE ? IS_RINGTONE : type == TYPE_NOTIFICATION ? IS_NOTIFICATION : IS_ALARM));
        assertEquals(SetRingtoneService.RINGTONE_SET, said.get(said.size() - 1));
    }

    @Test
    public void withBothGrantsEachSoundIsSetFromItsOwnFolder() throws Exception {
        Audio619854 a = launch(true, STORAGE);
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // Menu groups 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, at index
        // group - 1.
        for (int group = 1; group <= 3; group++) {
            choose(a, group);
            Host.pump();
            assertSet(types[group - 1]);
        }
        assertEquals(3, said.size());
    }

    /** Comes back from the write-settings screen; a late grant finds no request left. */
    private void comeBack(Audio619854 a, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Expects request code 50, opening the write-settings screen for this app's package.
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + a.getPackageName(), request.intent.getDataString());
        // The first setting decides the real result. The direct call that follows has write access
        // on, but finds the request already used. Switching back to false leaves nothing granted.
        canWrite(granted);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        canWrite(true);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        canWrite(false);
        Host.pump();
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
        Audio619854 a = launch(false, STORAGE);
        choose(a, 2);
        // Without write access a dialog explains the request before anything else happens.
        assertEquals(a.getString(R.string.write_settings_permission_request), text(android.R.id.message));
        click(-2); // Cancel
        // After Cancel no request is pending, so even a result with write access on sets nothing;
        // said is still empty at the later check.
        canWrite(true);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        canWrite(false);
        choose(a, 2);
        click(-1); // OK
        comeBack(a, false);
        assertTrue(said.isEmpty());
        choose(a, 2);
        click(-1);
        comeBack(a, true);
        assertEquals(1, said.size());
        assertSet(TYPE_NOTIFICATION);
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantSetsTheSound() throws Exception {
        Audio619854 a = launch(true);
        choose(a, 3);
        // A denial broadcasts nothing and sets no sound.
        answer(a, PackageManager.PERMISSION_DENIED);
        assertTrue(said.isEmpty());
        // where Android asks for a rationale, it comes first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(a, 3);
        assertEquals(a.getString(R.string.file_save_permission_request), text(android.R.id.message));
        click(-1);
        // The grant is made before the answer, so any permission check after it passes.
        shadowOf(app).grantPermissions(STORAGE);
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_ALARM);
    }

    @Test
    public void refusalsToastAndSetNothing() {
        Audio619854 a = launch(true, STORAGE);
        // With storage removed the toast names the sound type and nothing starts.
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        choose(a, 2);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // A live-stream track is refused with its own toast.
        item(a, 0).type = AudioItem.Type.LIVE_STREAM;
        choose(a, 3);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        item(a, 0).type = AudioItem.Type.ASSET;
        // With no phone radio, entry returns null for the ringtone item, and a direct ringtone
        // pick only toasts.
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
        Audio619854 a = launch(true, STORAGE);
        String uri = item(a, 0).uri;
        // A missing asset makes the copy fail; afterwards a refusing provider makes the insert
        // fail. Each broadcasts ERROR, no default is set and no file is left in the ringtones
        // folder.
        item(a, 0).uri = "missing.wav";
        choose(a, 1);
        Host.pump();
        item(a, 0).uri = uri;
        media.refuse = true;
        choose(a, 1);
        Host.pump();
        assertEquals(List.of(SetRingtoneService.ERROR, SetRingtoneService.ERROR), said);
        assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        File[] left = getExternalStoragePublicDirectory(DIRECTORY_RINGTONES).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void failedCopyKeepsTheSoundSetEarlier() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers 404 with a length of -1,
        // meaning no body.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        Audio619854 a = launch(true, STORAGE);
        choose(a, 3);
        Host.pump();
        // the same file name, now from a server that answers 404
        item(a, 0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_a.wav";
        item(a, 0).type = AudioItem.Type.URL;
        choose(a, 3);
        Host.pump();
        server.stop(0);
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), said);
        // Drops the ERROR so assertSet's last-broadcast check sees the earlier RINGTONE_SET; the
        // file and row from the first set must still be there.
        said.remove(1);
        assertSet(TYPE_ALARM);
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio619854 a = launch(true);
        // Group 4 is the share entry; it needs no permission, so launch grants none.
        choose(a, 4);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.getString(R.string.listening_to, item(a, 0).title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
