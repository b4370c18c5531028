/*
 * Drives PBStatusActivity under Robolectric with a local NasServer, a temporary phone tree and a
 * stored login. The tree holds one camera photo and one Trip photo. Host, built on the
 * application, advances the app between steps: tap clicks a view and then runs Host for 200 ms,
 * and waitFor repeats such runs up to 100 times. The tests check what the screen shows, the
 * PBConfig settings that taps change, the dialogs and toasts they raise, and the files that reach
 * the NAS or leave the phone. tearDown takes the activity through pause, stop and destroy before
 * it calls destroyAll on Host and stops the server.
 */
package com.zalvono.moments.photobackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zalvono.moments.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import media.MediaStoreStandIn;
import nas.NasServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class PBStatusActivityTest {
    private NasServer mNas;
    private Host mHost;
    private File mCamera;
    private File mTrip;
    private ActivityController<PBStatusActivity> mController;
    private PBStatusActivity mActivity;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("screen").toFile();
        mNas = new NasServer(new File(dir, "nas"), Arrays.asList("alice:secret:100000000"));
        int port = mNas.start(0);
        File phone = new File(dir, "phone");
        mCamera = new File(phone, "DCIM/Camera");
        mTrip = new File(phone, "Pictures/Trip");
        mCamera.mkdirs();
        mTrip.mkdirs();
        Files.write(new File(mCamera, "IMG_1.jpg").toPath(), "camera one".getBytes());
        Files.write(new File(mTrip, "beach.jpg").toPath(), "beach".getBytes());

        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted here, and one test denies it again before enabling backup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.register(phone);
        Host.storeLogin(app, "127.0.0.1:" + port, "alice", "secret");
        mHost = new Host(app);
        // setup runs the activity through create, start and resume before any test step.
        mController = Robolectric.buildActivity(PBStatusActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mHost.destroyAll();
        mNas.stop();
    }

    private void tap(int id) throws Exception {
        mActivity.findViewById(id).performClick();
        // 200 ms of Host time lets the work a click set off take effect before the next check.
        mHost.run(Duration.ofMillis(200));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 200 ms, then one final check that fails with "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            mHost.run(Duration.ofMillis(200));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void waitForBackup(String nasPath) throws Exception {
        waitFor(() -> Files.exists(mNas.home("alice").resolve(nasPath))
                && text(R.id.tv_upload_status).equals("All photos and videos are backed up"));
    }

    @Test
    public void opensWithBackupOffAndTheEnableButtonBacksUpThenDisableStops() throws Exception {
        // Backup starts off, with the empty view and the off text showing.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Backup is off", text(R.id.tv_upload_status));

        tap(R.id.photo_backup_enable);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.activated_view).getVisibility());
        waitForBackup("DCIM/IMG_1.jpg");
        // With no folders chosen, enabling backs up only the camera folder, shown as "Camera".
        assertEquals("Camera", text(R.id.src_config));
        assertTrue(text(R.id.tv_progress).startsWith("Last backup: "));

        tap(R.id.photo_backup_disable);
        assertFalse(PBConfig.getBackupActivatedpref());
        // Disabling turns the setting off and leaves no running PBService.
        assertEquals(null, mHost.getService(PBService.class.getName()));
        assertEquals("Backup is off", text(R.id.tv_upload_status));
    }

    @Test
    public void eachCheckboxAndItsRowKeepTheirSetting() throws Exception {
        // A row and its checkbox toggle the same setting: the wifi row, the photo checkbox and the
        // charge row turn all three on.
        tap(R.id.upload_only_wifi);
        tap(R.id.cb_upload_only_photo);
        tap(R.id.upload_only_charge);
        assertTrue(PBConfig.getUploadWifipref() && PBConfig.getUploadPhotoOnlyPref() && PBConfig.getUploadChargeOnlyPref());
        // The wifi checkbox and the photo row then turn those two off, and charge-only stays on.
        tap(R.id.cb_upload_only_wifi);
        tap(R.id.upload_only_photo);
        assertFalse(PBConfig.getUploadWifipref() || PBConfig.getUploadPhotoOnlyPref());
    }

    @Test
    public void choosingFoldersShowsThemAndBacksThemUp() throws Exception {
        tap(R.id.photo_backup_enable);
        waitForBackup("DCIM/IMG_1.jpg");
        tap(R.id.choose_folder_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 in the folder list is checked and then confirmed with the positive button.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(Duration.ofMillis(200));
        // Chosen folders are listed separated by commas, and Trip then gets backed up.
        assertEquals("Camera, Trip", text(R.id.src_config));
        waitFor(() -> Files.exists(mNas.home("alice").resolve("Trip/beach.jpg")));
    }

    @Test
    public void freeingUpSpaceDeletesTheBackedUpFilesAfterAConfirmation() throws Exception {
        tap(R.id.photo_backup_enable);
        waitForBackup("DCIM/IMG_1.jpg");
        tap(R.id.release_space_layout);
        // Cancelling keeps the backed-up file on the phone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(mCamera, "IMG_1.jpg").exists());

        tap(R.id.release_space_layout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Confirming deletes only IMG_1.jpg, the one backed-up file; Trip's beach.jpg was never in
        // the set, so it stays.
        assertEquals("1 files deleted from this phone", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mCamera, "IMG_1.jpg").exists());
        assertTrue(new File(mTrip, "beach.jpg").exists());
    }

    @Test
    public void theStatusDescriptionAsksForTheStoragePermissionInThatError() throws Exception {
        // Without read permission, the status shows the error text and icon.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(R.id.photo_backup_enable);
        waitFor(() -> text(R.id.tv_upload_status).equals("Backup needs permission to read your photos and videos."));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.iv_backup_error).getVisibility());

        tap(R.id.backup_status_description);
        // Tapping the description asks for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theDuplicateRowShowsTheRule() throws Exception {
        // The row names the duplicate rule, and tapping it opens a dialog saying such files are
        // not uploaded again.
        assertEquals("Skip files already backed up", text(R.id.tv_upload_with_duplicate_file));
        tap(R.id.backup_with_duplicate_file_layout);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not uploaded again"));
    }
}
