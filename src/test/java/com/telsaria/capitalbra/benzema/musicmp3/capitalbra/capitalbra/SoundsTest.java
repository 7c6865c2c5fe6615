/*
 * Robolectric tests set a track as ringtone, notification or alarm sound through the activity's
 * item context menu. Menu groups 1-3 map to the three sound types via TYPES. Storage permission is
 * granted in setUp. Each test then removes a precondition: write-settings access, storage
 * permission, external storage or a phone. It checks the dialog, request or toast that follows,
 * and whether RingtoneManager's default URI was set. The last test starts SetRingtoneService
 * directly and listens for its local error broadcast.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    /** The sound type of each context-menu group 1-3. */
    private static final int[] TYPES = { 0, TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM };
    /**
     * Asset folder holding the list's tracks; both the menu tests and the service test read tracks
     * from it.
     */
    private static final String FOLDER = "Audio470084/playlist_899010_702461_470084";
    private Application app;
    private Audio470084 a;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Granted so the tests reach the sound-setting step; asksForStorage denies it again.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a = Host.launch().get();
    }

    /** Picks the row's entry of that group in the context menu the activity builds; false if it has none. */
    private boolean pick(int row, int group) {
        // Builds the menu the activity would show for that row without any view, so entries can be
        // found by group id.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is selected. Host.run then lets any service or
            // dialog it started finish.
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
                Host.run();
                return true;
            }
        }
        return false;
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail; MODE_ALLOWED lets it pass.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the shown confirm dialog's message and presses one of its buttons. */
    private void answer(int message, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        // Lets the request or service started by the button finish before the caller checks.
        Host.run();
    }

    private Uri sound(int type) {
        // Null while no sound of that type has been set, which tests use to show nothing was
        // written.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void setsSoundsFromContextMenu() throws IOException {
        byte[] track = app.getAssets().open(FOLDER + "/tone_a.wav").readAllBytes();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int group = 1; group <= 3; group++) {
            // Groups run in order 1 to 3, matching the number each copy is expected to end in
            // under the media URI.
            Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + group);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            resolver.registerOutputStream(copy, out);
            assertTrue(pick(0, group));
            assertEquals(copy, sound(TYPES[group]));
            // The copy must hold exactly the asset's bytes.
            assertArrayEquals(track, out.toByteArray());
        }
    }

    @Test
    public void asksForWriteSettings() {
        allowWriteSettings(false);
        pick(0, 2);
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // 50 is the request code whose result the activity uses to resume the pending change.
        assertEquals(50, started.requestCode);
        assertNull(sound(TYPE_NOTIFICATION));
        allowWriteSettings(true);
        // After access is allowed, the returned result resumes the change and the notification
        // sound gets set.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.run();
        assertNotNull(sound(TYPE_NOTIFICATION));

        allowWriteSettings(false);
        pick(0, 3);
        // Declining drops the pending change, so a later result with code 50 sets nothing.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        Host.run();
        assertNull(sound(TYPE_ALARM));
    }

    @Test
    public void asksForStorage() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Without storage permission the activity requests it, and a granted result resumes
        // setting the ringtone.
        pick(0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Host.run();
        assertNotNull(sound(TYPE_RINGTONE));

        // When a rationale should be shown, a dialog explaining it comes before the new request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(0, 2);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest second = shadowOf(a).getLastRequestedPermission();
        assertNotSame(request, second);
        // A denied result leaves the notification sound unset.
        a.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        Host.run();
        assertNull(sound(TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWhatCannotBeSet() {
        // Row 3 is a live stream, which is refused with a toast naming the ringtone type.
        pick(3, 1);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // With external storage removed, no copy can be written, so the alarm is refused and
        // neither sound changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, 3);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_RINGTONE));
        assertNull(sound(TYPE_ALARM));
        // With no phone, the row's menu has no group 1 entry, so pick returns false.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, 1));
    }

    @Test
    public void serviceReportsUnreadableTrack() {
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ERROR);
        // Needed so broadcasts sent with the default category pass the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // An asset item whose file is absent from the folder.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM));
        Host.run();
        assertEquals(1, errors.size());
        // The error broadcast carries back the sound type that was asked for.
        assertEquals(TYPE_ALARM, errors.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertNull(sound(TYPE_ALARM));
    }
}
