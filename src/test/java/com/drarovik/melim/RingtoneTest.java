/*
 * Drives the activity's track context menu under Robolectric to set a bundled track as ringtone,
 * notification or alarm sound, and checks the gates in front of that: the system write-settings
 * right, the storage permission with its rationale dialog, and the refusal for a live stream.
 * setUp gives every test mounted external storage, a GSM phone type and a write-settings mode of
 * MODE_DEFAULT. Each test starts the activity, picks a menu item through pick, answers dialogs
 * through answer, and checks what was started, broadcast or stored. The success test listens on
 * LocalBroadcastManager for SetRingtoneService's success or error action, then compares the stored
 * ringtone's MediaStore row and bytes with the bundled asset.
 */
package com.drarovik.melim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A track set as ringtone, notification sound or alarm from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The runtime permission asked for after the write-settings gate; liveStreamIsRefused grants
     * it up front instead.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Application context, set in setUp and used for system services, the content resolver and
     * string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // The success test expects the saved file under a /Ringtones/ folder, so every test starts
        // with external storage marked mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(AppOpsManager.MODE_DEFAULT); // a fresh install may not change system settings
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
        // A list rather than a set, so that a second broadcast of any kind makes the equality
        // check on exactly one action fail.
        final List<String> results = new ArrayList<>();
        // Both success and error actions are registered, so a failure shows up as a wrong list
        // instead of as a timeout.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this also lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        final Audio572679 activity = start();

        // Row 0, group 1: the first track as ringtone.
        pick(activity, 0, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The settings screen must be opened for a result, on a package: URI that names this app.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there and comes back
        // The result code is RESULT_CANCELED even though the mode is now allowed, so the flow only
        // goes on if the activity rechecks the mode rather than trusting the result.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(activity, true);

        // Waits for the first broadcast; the extra pump then lets any later broadcast arrive
        // before the list is checked for exactly one action.
        assertTrue(Host.pumpUntil(() -> !results.isEmpty(), 10000));
        Host.pump();
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), results);
        // The new default ringtone URI must name a MediaStore row titled Morning, flagged as
        // ringtone and not as music, whose file lies in a /Ringtones/ folder.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)));
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)).contains("/Ringtones/"));
        }
        // The stored file must hold the same bytes as the bundled track1.wav asset.
        assertArrayEquals(bytes(app.getAssets().open("Audio572679/track1.wav")), bytes(app.getContentResolver().openInputStream(uri)));
        // Only the ringtone slot is set; the alarm slot stays empty.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        // Both gates are passed beforehand, so the refusal comes from the live-stream check alone.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        final Audio572679 activity = start();

        // Row 3, group 3: the fourth track as alarm sound.
        pick(activity, 3, 3);

        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // No service may have been started for the refused request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void declinedPermissionSetsNothing() {
        final Audio572679 activity = start();

        // The user declines to go to the system's settings screen, then goes but allows nothing.
        pick(activity, 0, 2);
        // Declining the first dialog must not open the settings screen.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(activity, 0, 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The mode is still MODE_DEFAULT when the settings screen returns, so the dialog must be
        // closed and no storage permission asked for.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With that right, Android says to explain the storage permission: declined, then refused.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the next pick must first show the explanation dialog whose
        // message is file_save_permission_request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(activity, 0, 2);
        assertEquals(app.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining the explanation must not lead to a permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pick(activity, 0, 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        Host.answerPermissions(activity, false);

        // Nothing is started after the refusal, and after pumping the notification slot is still
        // empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * setup() takes the activity through create, start and resume before the queue is pumped.
     */
    private Audio572679 start() {
        final Audio572679 activity = Robolectric.buildActivity(Audio572679.class).setup().get();
        Host.pump();
        return activity;
    }

    /**
     * Sets the app-ops mode of OP_WRITE_SETTINGS for this app's uid and package; the tests flip it
     * between steps to open or shut the write-settings gate.
     */
    private void writeSettings(final int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses the row and picks the item of the group (1 ringtone, 2 notification, 3 alarm). */
    private static void pick(final Activity activity, final int row, final int group) {
        // The row is built fresh with no convertView and is never attached to the list, so its
        // menu items must come from the row view itself rather than from the list.
        final ListView list = activity.findViewById(R.id.recycler);
        final View view = list.getAdapter().getView(row, null, list);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        // Selects the first item whose group id matches; any later items in that group are never
        // reached.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                Host.pump();
                return;
            }
        }
        // Fails the test when the row's menu has no item in the requested group.
        throw new AssertionError("no menu group " + group);
    }

    private static void answer(final int button) {
        // Clicks the given button on the latest dialog, then pumps so that whatever the click
        // starts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.pump();
    }

    private static byte[] bytes(final InputStream in) throws Exception {
        // try-with-resources closes the stream even if reading fails; readAllBytes needs Java 9 or
        // later.
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
