/*
 * Drives the playlist activity under Robolectric through a track's context menu to set it as
 * ringtone, notification or alarm sound, then checks the outcome through local broadcasts, the
 * default ringtone settings and the media store. start() mounts external storage, allows
 * write-settings and the storage permission, builds the activity and registers a receiver that
 * records each RINGTONE_SET or ERROR action in heard. Each test then takes away one precondition
 * or answers a dialog through choose, button and answerPermission, each of which ends with
 * host.run(), and reads the result back with assertSet or assertNothingSet. Tests depend on list
 * order: rows 0 and 1 hold morning_tone.mp3 and evening_tone.mp3, and row 3 is a live stream.
 */
package com.soltenia.jefactorymp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
     * Compared with each menu item's toString(), so these must match the menu text exactly; a
     * label that is not shown makes find return -1.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound",
            ALARM = "Set as alarm sound";

    /**
     * Broadcast actions in arrival order; assertSet looks only at the last entry, while
     * assertNothingSet rejects a RINGTONE_SET anywhere in the list.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private Audio495781 screen;

    @Before
    public void start() {
        host = new Host();
        // Storage is mounted and both permissions are granted before the activity is built, so by
        // default each choice succeeds; each failure test removes one of these afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(Audio495781.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Only the two actions in the filter reach this receiver.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Track 0 is used twice and each sound goes to its own folder; because assertSet checks only
     * the latest broadcast, each assertSet must directly follow the choose it checks.
     */
    @Test
    public void eachKindOfSoundIsCopiedAndMadeTheDefault() throws Exception {
        choose(0, RINGTONE);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.mp3",
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(1, NOTIFICATION);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_tone.mp3",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(0, ALARM);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_tone.mp3",
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /**
     * With write-settings refused, a dialog appears first; its positive button opens the system
     * screen with request code 50. The grant is switched on before the result returns, so the
     * result handler finds write access and finishes setting the alarm.
     */
    @Test
    public void writeSettingsGrantedOnTheSystemScreenGoesOn() throws Exception {
        canWrite(false);
        choose(0, ALARM);
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_tone.mp3",
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void cancelOrBackForgetsTheWriteSettingsRequest() {
        // First pass uses the negative button, second pass cancels the dialog as Back would; both
        // must leave no pending request.
        for (boolean back : new boolean[] {false, true}) {
            canWrite(false);
            choose(0, ALARM);
            if (back)
                ShadowDialog.getLatestDialog().cancel();
            else
                button(DialogInterface.BUTTON_NEGATIVE);
            host.run();
            // A grant arriving later finds no request.
            canWrite(true);
            // Same request code 50 that the system settings screen is started with in the test
            // above.
            screen.onActivityResult(50, Activity.RESULT_OK, null);
            host.run();
        }
        assertNothingSet();
    }

    @Test
    public void storagePermissionGrantedAfterTheRationaleSetsTheSound() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(1, NOTIFICATION);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        button(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_tone.mp3",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storagePermissionDeniedSetsNothing() {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(0, RINGTONE);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNothingSet();
    }

    @Test
    public void setSoundRefusesStreamsMissingStorageAndPhonelessRingtones() {
        choose(3, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The menu was opened while the device still had a phone.
        showMenu(0);
        shadowOf(screen.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(RINGTONE);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened after the phone type became none has no ringtone item at all.
        assertEquals(-1, find(showMenu(0), RINGTONE));
        assertNothingSet();
    }

    @Test
    public void remoteTrackIsReadFromItsAddressAndAnUnreadableOneSetsNothing() throws Exception {
        byte[] audio = screen.getAssets().open("morning_tone.mp3").readAllBytes();
        // Port 0 takes any free port; only paths under /morning_tone.mp3 are served, so
        // /missing.mp3 gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/morning_tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            RecyclerView list = screen.findViewById(R.id.recycler);
            AudioItem remote = ((AudioListAdapter) list.getAdapter()).playlist.getItem(2);
            // Overwrites the uri on the adapter's own playlist item, so the next menu choice reads
            // this address.
            remote.uri = "http://localhost:" + server.getAddress().getPort() + "/missing.mp3";
            choose(2, ALARM);
            // List equality means ERROR is the only action heard, with no RINGTONE_SET before or
            // after it.
            assertEquals(List.of(SetRingtoneService.ERROR), heard);
            assertNothingSet();
            remote.uri = remote.uri.replace("missing", "morning_tone");
            choose(2, ALARM);
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_tone.mp3",
                    MediaStore.Audio.AudioColumns.IS_ALARM);
        } finally {
            // Stopped in finally so the port is released even when an assert fails.
            server.stop(0);
        }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package; MODE_ERRORED stands for
     * refusal.
     */
    private void canWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int track, String label) {
        showMenu(track);
        pick(label);
    }

    /**
     * Opens the context menu of a row and returns the menu's items.
     */
    private ListAdapter showMenu(int track) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A fixed 1080x1920 layout makes the RecyclerView create its row views; getChildAt(track)
        // then assumes row n is child n, which holds only while the list is unscrolled and the row
        // is laid out.
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.getChildAt(track).showContextMenu());
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
    }

    /**
     * Acts on the latest alert dialog, so it must come right after showMenu.
     */
    private void pick(String label) {
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(find(menu.getListView().getAdapter(), label));
        host.run();
    }

    /**
     * Linear search by label; returns -1 when no item matches.
     */
    private static int find(ListAdapter items, String label) {
        for (int n = 0; n < items.getCount(); n++)
            if (label.equals(items.getItem(n).toString()))
                return n;
        return -1;
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.run();
    }

    /**
     * Fails unless the last request asked for exactly WRITE_EXTERNAL_STORAGE, then answers it with
     * the same request code and a single result.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        host.run();
    }

    /**
     * Checks that the last broadcast was RINGTONE_SET, then follows the default uri for the given
     * type to its media row. For example, TYPE_RINGTONE must lead to a file directly inside the
     * external storage's ringtones folder, with IS_RINGTONE equal to 1 and the same bytes as the
     * asset.
     */
    private void assertSet(int type, String folder, String asset, String flag) throws Exception {
        assertEquals(SetRingtoneService.RINGTONE_SET, heard.get(heard.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
                InputStream audio = screen.getAssets().open(asset)) {
            // False here means the default uri points at no media row.
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(audio.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Checks that nothing was set anywhere: no RINGTONE_SET broadcast, all three defaults null and
     * an empty external audio table, so even a file that was copied but never made default fails.
     */
    private void assertNothingSet() {
        assertFalse(heard.contains(SetRingtoneService.RINGTONE_SET));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
