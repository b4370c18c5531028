/*
 * Runs ConnectionManager under Robolectric against a local NasServer with one account, whose login
 * is stored through Host before the manager is fetched. Each test starts a fresh server on a
 * temporary folder and stops it afterwards. Files to upload are written into that same folder and
 * wrapped as BackupItem objects. The tests check the integer that doPhotoBackup returns and the
 * bytes the server stored. The first test runs a session test before any upload, and again after
 * the server drops its sessions.
 */
package com.zalvono.moments.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.moments.photobackup.BackupFileBody;
import com.zalvono.moments.photobackup.BackupItem;
import com.zalvono.sylib.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nas.NasServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class NasConnectionTest {
    private NasServer mNas;
    private int mPort;
    private File mDir;

    @Before
    public void startNas() throws Exception {
        // The temporary folder holds both the server's data, under "data", and the files that item
        // writes for upload.
        mDir = Files.createTempDirectory("nas").toFile();
        mNas = new NasServer(new File(mDir, "data"), Arrays.asList("alice:secret:5000:Locked"));
        // The port that start returns is the one in use, and each login builds its address from it
        // rather than from the 0 passed in.
        mPort = mNas.start(0);
    }

    @After
    public void stopNas() {
        mNas.stop();
    }

    private ConnectionManager login(String password) throws Exception {
        // The login is stored before getInstance, and the first test checks that the manager then
        // reports this address; only the password varies between tests.
        Host.storeLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:" + mPort, "alice", password);
        return ConnectionManager.getInstance();
    }

    private BackupItem item(String name, int size, BackupFileBody.OnProgressChange progress) throws Exception {
        File file = new File(mDir, name + ".jpg");
        byte[] bytes = new byte[size];
        // Fills all size bytes with the name's length, 5 for "IMG_1", so the file is exactly size
        // bytes long.
        Arrays.fill(bytes, (byte) name.length());
        Files.write(file.toPath(), bytes);
        // The stored name comes from the item's name and extension: IMG_1 and jpg land as
        // IMG_1.jpg under the target folder.
        return new BackupItem(new BackupFileBody(file, file.toURI().toString(), size, file.getPath(), progress), name, "jpg");
    }

    @Test
    public void aPhotoUploadsIntoItsFolderWithProgressAfterTheSessionIsTested() throws Exception {
        ConnectionManager connectionManager = login("secret");
        assertEquals("127.0.0.1:" + mPort, connectionManager.getAddress());
        // The session test runs first; after it, the user settings hold the server's date format.
        connectionManager.testSession(true).blockingAwait();
        assertEquals("yyyy-MM-dd", connectionManager.getUserSettings().getData().getDateFormat());

        final List<Integer> progress = new ArrayList<>();
        BackupItem item = item("IMG_1", 1200, new BackupFileBody.OnProgressChange() {
            @Override
            public void onProgressChange(int position) {
                progress.add(position);
            }
        });
        // 0 is the success code, and the file then sits at Trip/IMG_1.jpg in the account's home
        // with the same bytes.
        assertEquals(0, connectionManager.doPhotoBackup("Trip", item));
        assertArrayEquals(Files.readAllBytes(item.getFileBody().getFile().toPath()),
                Files.readAllBytes(mNas.home("alice").resolve("Trip/IMG_1.jpg")));
        // Success also sets a positive image id and drives progress to a last report of 100.
        assertTrue(item.getImageId() > 0);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("IMG_1.jpg", connectionManager.getItemList().get(0).getFileName());

        // Each refused upload returns its own nonzero code: 7 for the Locked folder, 5 for the
        // 4000-byte file and 3 for the folder name "..".
        assertEquals(7, connectionManager.doPhotoBackup("Locked", item("IMG_2", 10, position -> { })));
        assertEquals(5, connectionManager.doPhotoBackup("Trip", item("IMG_3", 4000, position -> { })));
        assertEquals(3, connectionManager.doPhotoBackup("..", item("IMG_4", 10, position -> { })));

        // a session that is gone: the upload says connection failed, and a test logs in again
        mNas.dropSessions();
        assertEquals(2, connectionManager.doPhotoBackup("Trip", item("IMG_5", 10, position -> { })));
        connectionManager.testSession(true).blockingAwait();
        // Once the session test has logged in again, the same IMG_5 uploads with code 0.
        assertEquals(0, connectionManager.doPhotoBackup("Trip", item("IMG_5", 10, position -> { })));

        // cancelled as it goes: it returns and nothing lands
        final ConnectionManager cm = connectionManager;
        // The progress callback cancels the very upload it is reporting on.
        assertEquals(2, connectionManager.doPhotoBackup("Trip", item("IMG_6", 1000, position -> cm.cancelPhotoBackup())));
        assertFalse(Files.exists(mNas.home("alice").resolve("Trip/IMG_6.jpg")));

        connectionManager.logout();
        // Logout clears the account to an empty string.
        assertEquals("", connectionManager.getAccount());
    }

    @Test
    public void aWrongStoredPasswordFailsTheSessionTest() throws Exception {
        ConnectionManager connectionManager = login("wrong");
        // With a wrong password the session test ends in an error, which blockingGet returns
        // rather than throws.
        Throwable error = connectionManager.testSession(true).blockingGet();
        // The error is a WorkException, and getFirstNonWorkException yields a NotLoginException.
        assertTrue(((WorkException) error).getFirstNonWorkException() instanceof NotLoginException);
        // Without a session the upload returns 2, the same code as after dropped sessions.
        assertEquals(2, connectionManager.doPhotoBackup("Trip", item("IMG_1", 10, position -> { })));
    }
}
