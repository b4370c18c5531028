/*
 * Runs PBService under Robolectric against a local NasServer and a temporary phone tree. The tree
 * holds two photos in DCIM/Camera, plus a photo and a video in Pictures/Trip. Setup grants read
 * permission, registers the tree, stores the login and turns backup on for both folders. Each test
 * then sets its own conditions before it starts the service. The tests poll the service status
 * through its binder and the files under the account's NAS home while advancing the main looper.
 * They also check the backup records that BackupRecordsUtil keeps.
 */
package com.zalvono.moments.photobackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import media.MediaStoreStandIn;
import nas.NasServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class PBServiceTest {
    private NasServer mNas;
    private File mPhone;
    private File mCamera;
    private File mTrip;
    private ServiceController<PBService> mService;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("pb").toFile();
        mNas = new NasServer(new File(dir, "nas"), Arrays.asList("alice:secret:100000000"));
        int port = mNas.start(0);
        mPhone = new File(dir, "phone");
        mCamera = new File(mPhone, "DCIM/Camera");
        mTrip = new File(mPhone, "Pictures/Trip");
        write(new File(mCamera, "IMG_1.jpg"), "camera one");
        write(new File(mCamera, "IMG_2.jpg"), "camera two");
        write(new File(mTrip, "beach.jpg"), "beach");
        write(new File(mTrip, "waves.mp4"), "waves video");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn.register(mPhone);
        Host.storeLogin(app, "127.0.0.1:" + port, "alice", "secret");
        PBConfig.setBackupActivatedpref(true);
        // Both folders start in the external backup set, and one test narrows it to the camera
        // folder.
        PBConfig.setBackupFolderSetExternal(new HashSet<>(Arrays.asList(mCamera.getPath(), mTrip.getPath())));
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the service itself.
        if (mService != null) {
            mService.destroy();
        }
        mNas.stop();
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper's clock by 500 ms and
     * sleeps 50 ms so that background threads can run. A miss fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private Path nas(String path) {
        return mNas.home("alice").resolve(path);
    }

    private String status() throws Exception {
        // Reads the status name through the IPBService interface of the binder that onBind
        // returns.
        return IPBService.Stub.asInterface(mService.get().onBind(new Intent())).getServiceStatusName();
    }

    private void startService() {
        // Uses startId 1; tests that send a further command use 2.
        mService = Robolectric.buildService(PBService.class).create().startCommand(0, 1);
    }

    private void waitForStatus(String status) throws Exception {
        waitFor(() -> {
            try {
                return status().equals(status);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private long nasFileCount() throws Exception {
        // The home folder exists only once something is stored in it, so the count is 0 until
        // then.
        if (!Files.exists(mNas.home("alice"))) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(mNas.home("alice"))) {
            // Counts regular files at any depth, so folders themselves are not counted.
            return files.filter(Files::isRegularFile).count();
        }
    }

    private static boolean recorded(File file) {
        return BackupRecordsUtil.getInstance().queryPathExist(file.getPath());
    }

    private boolean allRecorded() {
        // Checks only the files present now, so a deleted file drops out of the check.
        return Stream.concat(Stream.of(mCamera.listFiles()), Stream.of(mTrip.listFiles())).allMatch(PBServiceTest::recorded);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given network type the active, connected network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private static void setPlugged(int plugged, String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The sticky battery broadcast carries the plug state, so later reads of it see this
        // value; the optional plain broadcast, such as ACTION_POWER_CONNECTED, announces the
        // change.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        if (action != null) {
            app.sendBroadcast(new Intent(action));
        }
    }

    @Test
    public void backsUpEachFolderIntoItsNasFolderOnce() throws Exception {
        // An empty IMG_0.jpg; the final count of 4 shows it is not uploaded.
        write(new File(mCamera, "IMG_0.jpg"), "");
        startService();
        // Camera files land in the NAS folder DCIM, and Trip files in Trip.
        waitFor(() -> Stream.of("DCIM/IMG_1.jpg", "DCIM/IMG_2.jpg", "Trip/beach.jpg", "Trip/waves.mp4")
                .allMatch(path -> Files.exists(nas(path))));
        waitForStatus("WAITING");
        assertArrayEquals("camera one".getBytes(), Files.readAllBytes(nas("DCIM/IMG_1.jpg")));
        assertArrayEquals("beach".getBytes(), Files.readAllBytes(nas("Trip/beach.jpg")));
        assertTrue(BackupRecordsUtil.getInstance().queryPathExist(new File(mCamera, "IMG_1.jpg").getPath()));

        mService.destroy();
        startService();
        // After a restart the service gets 7 s of main-looper time, and the count stays at 4, so
        // recorded files are not sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitForStatus("WAITING");
        assertEquals(4, nasFileCount());
    }

    @Test
    public void disablingStopsTheServiceAndDropsItsQueue() throws Exception {
        // Charge-only with no charger fills the queue but holds back uploads.
        PBConfig.setUploadChargeOnlyPref(true);
        setPlugged(0, null);
        // Records the threads alive before start, so the new uploader can be told apart from any
        // earlier thread with the same name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startService();
        waitForStatus("NO_CHARGE");
        assertTrue(PBTaskManager.getInstance(RuntimeEnvironment.getApplication()).peek() != null);
        Thread uploader = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("PhotosUploader") && !before.contains(thread)).findFirst().get();

        // Turning backup off, sending another command and then destroying the service must empty
        // the queue, upload nothing and let the PhotosUploader thread end within 5 s.
        PBConfig.setBackupActivatedpref(false);
        mService.startCommand(0, 2);
        mService.destroy();
        // The service is already destroyed here, so tearDown must not destroy it again.
        mService = null;
        assertEquals(null, PBTaskManager.getInstance(RuntimeEnvironment.getApplication()).peek());
        assertEquals(0, nasFileCount());
        uploader.join(5000);
        assertFalse(uploader.isAlive());
    }

    @Test
    public void aQueuedFileDeletedBeforeItsUploadLeavesTheQueue() throws Exception {
        PBConfig.setUploadChargeOnlyPref(true);
        setPlugged(0, null);
        startService();
        waitForStatus("NO_CHARGE");
        // Deletes the file of the task at the head of the queue while uploads wait for the
        // charger.
        assertTrue(new File(PBTaskManager.getInstance(RuntimeEnvironment.getApplication()).peek().getPath()).delete());

        setPlugged(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        waitFor(this::allRecorded);
        waitForStatus("WAITING");
        // Only the three remaining files reach the NAS.
        assertEquals(3, nasFileCount());
    }

    @Test
    public void withWifiOnlyItWaitsForWifi() throws Exception {
        PBConfig.setUploadWifipref(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startService();
        // On mobile data with wifi-only set, the status is NO_WIFI and nothing uploads.
        waitForStatus("NO_WIFI");
        assertEquals(0, nasFileCount());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast lets the service notice the wifi and resume.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> Files.exists(nas("Trip/waves.mp4")) && Files.exists(nas("DCIM/IMG_2.jpg")));
    }

    @Test
    public void withChargingOnlyItWaitsForTheCharger() throws Exception {
        PBConfig.setUploadChargeOnlyPref(true);
        setPlugged(0, null);
        startService();
        waitForStatus("NO_CHARGE");
        assertEquals(0, nasFileCount());

        // Plugging in through the sticky state and ACTION_POWER_CONNECTED resumes the uploads.
        setPlugged(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        waitFor(() -> Files.exists(nas("Trip/waves.mp4")) && Files.exists(nas("DCIM/IMG_2.jpg")));
    }

    @Test
    public void withPhotosOnlyAVideoIsRecordedNotUploaded() throws Exception {
        PBConfig.setUploadPhotoOnlyPref(true);
        startService();
        // With photos only set, the video still gets a record but no NAS copy.
        waitFor(() -> recorded(new File(mTrip, "waves.mp4")) && Files.exists(nas("Trip/beach.jpg")));
        waitForStatus("WAITING");
        assertFalse(Files.exists(nas("Trip/waves.mp4")));
    }

    @Test
    public void aCopyOfABackedUpPhotoIsNotUploadedAgain() throws Exception {
        // Same bytes as IMG_1.jpg, under another name.
        write(new File(mCamera, "IMG_1 copy.jpg"), "camera one");
        startService();
        waitFor(this::allRecorded);
        waitForStatus("WAITING");
        // The copy is recorded but not uploaded, so the NAS keeps four files.
        assertEquals(4, nasFileCount());
    }

    @Test
    public void aNewFolderIsOfferedAndItsAddBacksItUp() throws Exception {
        PBConfig.setBackupFolderSetExternal(new HashSet<>(Arrays.asList(mCamera.getPath())));
        startService();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With Trip outside the set, the service posts one notification and uploads nothing from
        // Trip.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        waitForStatus("WAITING");
        assertFalse(Files.exists(nas("Trip")));

        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's big text names the folder in quotes.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("\"Trip\""));
        // The intent saved in the second action is the add request, and it goes back to the
        // service as a new command.
        Intent add = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        mService.withIntent(add).startCommand(0, 2);
        waitFor(() -> Files.exists(nas("Trip/waves.mp4")));
        assertTrue(PBConfig.getAllExternalSourceSet().contains(mTrip.getPath()));
        // Adding puts Trip in the source set, uploads it and removes the notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void afterAConnectionFailureItReconnectsAndResumesOnceTheNasIsBack() throws Exception {
        // Starting and stopping the server yields a port where nothing listens, so the service's
        // first connection fails.
        int port = mNas.start(0);
        mNas.stop();
        Host.storeLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "alice", "secret");
        startService();
        waitForStatus("RECONNECTING");
        // The server comes back on the same port, but idling and a short sleep do not bring the
        // next try forward.
        mNas.start(port);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // the next try waits PBService.RETRY_DELAY_START
        assertEquals("RECONNECTING", status());

        // The later retry then uploads files from both folders.
        waitFor(() -> Files.exists(nas("Trip/waves.mp4")) && Files.exists(nas("DCIM/IMG_2.jpg")));
    }
}
