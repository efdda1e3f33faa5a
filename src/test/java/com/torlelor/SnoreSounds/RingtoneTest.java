/*
 * Drives setting a track as ringtone, notification or alarm sound from the screen's context menu,
 * through the settings access check, the storage permission request and the service that copies
 * the sound and reports by local broadcast. setUp opens the screen and then records each service
 * broadcast in results, keyed by the action's part after SERVICE. Tests choose an action with
 * select(), answer dialogs and permission results by hand, and call host.run() before checking
 * MediaStore inserts, system sound settings or copied files. Inserts are read back from the
 * statements the content resolver records.
 */
package com.torlelor.SnoreSounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions; stripping it leaves RINGTONE_SET or ERROR in
     * results.
     */
    private static final String SERVICE = "com.torlelor.SnoreSounds.SetRingtoneService.";

    private Host host;
    /**
     * Broadcast results in arrival order, kept across every selection within one test.
     */
    private final List<String> results = new ArrayList<>();
    private Audio225689 activity;
    private ShadowApplication application;

    @Before
    public void setUp() {
        // Robolectric's media provider refuses _data as scoped storage (target 29+) does; this
        // app targets 27. Without a provider the resolver records the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Storage starts mounted; one test unmounts it to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio225689.class).setup().get();
        application = shadowOf(activity.getApplication());
        host.run();
        // Registered after setup and host.run(), so nothing sent while the screen opened lands in
        // results.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void withoutSettingsAccessExplainsOpensSettingsAndGoesOnToStorageCheck() {
        // With settings writes refused, choosing ringtone shows an explanation whose OK opens the
        // system settings screen under request code 50.
        setSettingsAccess(AppOpsManager.MODE_ERRORED);
        select(1);
        clickOk(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setSettingsAccess(AppOpsManager.MODE_ALLOWED);
        // Once access is allowed and that screen returns, the flow goes on to the storage
        // permission request with the group's code, 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedStoragePermissionSetsEachKindOfSoundToTheCopiedTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] kinds = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION,
                AudioColumns.IS_ALARM};
        // Turning the rationale on puts the explanation dialog before the first permission
        // request.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Group numbers 1 to 3 index the types, folders and kinds arrays at group - 1.
        for (int group = 1; group <= 3; group++) {
            select(group);
            if (group == 1) {
                // Asked for after the rationale dialog; once granted, it is not asked again.
                clickOk(R.string.file_save_permission_request);
                assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
                application.grantPermissions(WRITE_EXTERNAL_STORAGE);
                answerPermissionRequest(1, PackageManager.PERMISSION_GRANTED);
            }
            host.run();

            // Each setting must name the row just added; e.g. group 2 is the second insert, so its
            // URI ends in /2.
            ContentValues row = assertSoundSetToNewRow(types[group - 1]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]),
                    "snore_soft.wav");
            assertEquals(copy.getPath(), row.getAsString(Media.DATA));
            for (String kind : kinds) {
                // Only the flag for this group's kind is true; the other two are false.
                assertEquals(kind.equals(kinds[group - 1]), row.getAsBoolean(kind));
            }
            // The copy keeps the asset's file name and every byte of it.
            assertArrayEquals(readAsset("snore_soft.wav"), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void refusalsShowTheirToastAndDeniedPermissionSetsNothing() {
        application.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 0 becomes a live stream, which cannot be an alarm; the refusal names the alarm
        // sound.
        firstTrack().type = AudioItem.TrackType.LIVE_STREAM;
        select(3);
        assertToast(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)));
        firstTrack().type = AudioItem.TrackType.ASSET;

        // A device with no phone type refuses ringtones with the Wi-Fi message.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        // Unmounted storage refuses a notification sound and names it in the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A denied storage permission asks again with request code 3 for alarm; answering denied
        // sets nothing, so no broadcast arrives in the whole test.
        application.denyPermissions(WRITE_EXTERNAL_STORAGE);
        select(3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionRequest(3, PackageManager.PERMISSION_DENIED);
        host.run();
        assertEquals(List.of(), results);
    }

    @Test
    public void remoteTrackIsDownloadedAndFailedDownloadBroadcastsError() throws Exception {
        byte[] sound = readAsset("snore_deep.wav");
        // Port 0 lets the system choose a free port, read back below to build the track URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/deep.wav", exchange -> {
            // The length sent in the header matches the body written.
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            application.grantPermissions(WRITE_EXTERNAL_STORAGE);
            AudioItem track = firstTrack();
            track.type = AudioItem.TrackType.REMOTE_FILE;
            track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/deep.wav";
            select(3);
            host.run();
            File copy = new File(assertSoundSetToNewRow(RingtoneManager.TYPE_ALARM)
                    .getAsString(Media.DATA));
            // The copy is named after the URI's last path segment.
            assertEquals("deep.wav", copy.getName());
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));

            // No context serves /missing.wav, so the download fails and ERROR follows the earlier
            // success.
            track.uri = track.uri.replace("deep", "missing");
            select(1);
            host.run();
            assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    /** Picks a context menu action on track 0: group 1 ringtone, 2 notification, 3 alarm. */
    private void select(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void clickOk(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks this is the expected dialog before pressing OK, then runs host so the step it
        // starts completes.
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void setSettingsAccess(int mode) {
        // Sets the write-settings app op for this app's own uid and package.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    private void answerPermissionRequest(int requestCode, int result) {
        activity.onRequestPermissionsResult(requestCode, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{result});
    }

    /** The sound setting names the row just inserted into MediaStore; returns that row. */
    private ContentValues assertSoundSetToNewRow(int type) {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // Here the N-th recorded insert is expected at EXTERNAL_CONTENT_URI/N, so the setting must
        // point at the latest insert.
        assertEquals(Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private AudioItem firstTrack() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tests change type and uri on this item before selecting.
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
    }

    private void assertToast(String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private byte[] readAsset(String name) throws Exception {
        // Reads the bundled asset so copies can be compared byte for byte.
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
