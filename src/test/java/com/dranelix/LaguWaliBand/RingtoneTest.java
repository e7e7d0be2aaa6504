/*
 * Exercises setting a row's track as ringtone, notification or alarm sound from its context menu,
 * through SetRingtoneService. That service's RINGTONE_SET and ERROR broadcasts are recorded into
 * seen. The path needs write-settings access, granted on the system settings screen, and then
 * storage permission. Tests fake both with Robolectric shadows and call the activity's result
 * callbacks by hand. Refused cases end in a toast, and no service is started.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Only broadcasts that start with this and are sent after setUp's record call end up in seen.
     */
    private static final String PREFIX = "com.dranelix.LaguWaliBand.SetRingtoneService.";

    private BandServer server;
    private AppHost host;
    private Audio557984 activity;
    private List<String> seen;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new AppHost();
        activity = host.launch();
        seen = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    @After
    public void tearDown() {
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    /** Gives or takes the write-settings access that the system screen grants. */
    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check report denied, and MODE_ALLOWED makes it
        // report granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * With both steps granted, a context choice goes straight to the service with no dialog or
     * permission request.
     */
    private void allowAll() {
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Does not settle, so each test decides when queued work runs and can check state before it
     * does.
     */
    private void choose(int row, int group) {
        activity.onContextItemSelected(AppHost.contextItem(activity, row, group));
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        allowAll();

        // Item 1 on row 0 sets the ringtone. The copy behind the new default URI must hold exactly
        // the intro asset's bytes.
        choose(0, 1);
        host.settle();

        assertEquals(List.of("RINGTONE_SET"), seen);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = host.app.getAssets().open("audio/intro.wav");
             InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionLeadToTheSound() {
        setCanWrite(false);
        // With access denied, the notification item (2) first asks for confirmation. The positive
        // button then opens the manage-write-settings screen for a result.
        choose(0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWrite(true);
        // Result code 0 still moves on, because access was granted in the meantime. Storage
        // permission is then requested with code 2.
        activity.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertEquals(List.of("RINGTONE_SET"), seen);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        allowAll();

        // Row 3 is the live stream, and it is refused as an alarm sound (item 3) before any
        // service starts.
        choose(3, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With storage unmounted, even an asset row is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deviceWithoutTelephonySetsNoRingtone() {
        setCanWrite(true);
        choose(0, 1);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is set to none only after the first choice, so the check happens when the
        // storage result (code 1) arrives. Afterwards row 0 no longer offers the ringtone item.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("This device can't ring, so no ringtone is set", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(AppHost.contextItem(activity, 0, 1));
    }

    @Test
    public void aFailedCopyIsReported() {
        allowAll();
        // With the server gone, copying remote row 2 fails. The service broadcasts ERROR, and no
        // notification sound is set.
        server.stop();
        server = null;

        choose(2, 2);
        host.settle();

        assertEquals(List.of("ERROR"), seen);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
