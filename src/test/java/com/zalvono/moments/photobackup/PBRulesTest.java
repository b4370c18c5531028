/*
 * Checks photo backup rules that need no server. The tests cover how PBTaskManager merges and
 * dequeues tasks and which files a folder contributes. They also cover what BackupRecordsUtil
 * answers about its entries, how PBConfig adopts new source folders and how PBUtils reads paths.
 * The folder test writes a temporary phone tree and registers it before any query. It then seeds
 * two records, one for a file that exists and one for a file that does not.
 */
package com.zalvono.moments.photobackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import media.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PBRulesTest {
    private static final PBUtils.MediaStoreSource IMAGE = PBUtils.MediaStoreSource.EXTERNAL_IMAGE;

    @Test
    public void aMergeQueuesOnlyNewTasks() {
        PBTaskManager manager = PBTaskManager.getInstance(RuntimeEnvironment.getApplication());
        PBTask a = new PBTask("/p/DCIM/a.jpg", IMAGE);
        // A task new to the queue counts 1.
        assertEquals(1, manager.mergeJob(Collections.singletonList(a)));
        // The same path and source as a is not counted again, but the same path with the video
        // source is, so the count is 1 and task identity includes the source.
        assertEquals(1, manager.mergeJob(Arrays.asList(new PBTask("/p/DCIM/a.jpg", IMAGE),
                new PBTask("/p/DCIM/a.jpg", PBUtils.MediaStoreSource.EXTERNAL_VIDEO))));
        // Marking a as done leaves only the video task, so poll returns it and the queue is then
        // empty.
        manager.hasDoneUpload(a, 0);
        assertEquals(PBUtils.MediaStoreSource.EXTERNAL_VIDEO, manager.poll().getSource());
        assertNull(manager.peek());
    }

    @Test
    public void aFolderListsItsOwnUnrecordedFilesAndTheRecordsKnowTheirTimes() throws Exception {
        File phone = Files.createTempDirectory("phone").toFile();
        File camera = new File(phone, "DCIM/Camera");
        new File(camera, "sub").mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg", "sub/c.jpg", "notes.txt"}) {
            Files.write(new File(camera, name).toPath(), name.getBytes());
        }
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.register(phone);
        BackupRecordsUtil records = BackupRecordsUtil.getInstance();
        // The fourth arguments, 200 and 150, and the second arguments, 100 and 300, feed the max
        // queries below.
        records.addEntry(new File(camera, "a.jpg").getPath(), 100, 5000, 200, "MD5A", PBUtils.MediaStoreSourceToInt(IMAGE));
        records.addEntry(new File(camera, "x.jpg").getPath(), 300, 5000, 150, "MD5X", PBUtils.MediaStoreSourceToInt(IMAGE));

        List<PBTask> tasks = PBTaskManager.getInstance(app).getUploadJobListForFolder(camera.getPath(), app, IMAGE);
        // a.jpg is recorded, sub/c.jpg lies in a subfolder and notes.txt is left out, so b.jpg is
        // the only task.
        assertEquals(Collections.singletonList(new PBTask(new File(camera, "b.jpg").getPath(), IMAGE)), tasks);

        // The MD5 lookup also finds the record whose file is absent.
        assertTrue(records.queryMD5Exist("MD5X"));
        assertFalse(records.queryMD5Exist("MD5B"));
        // 200 is the larger of the fourth arguments, 200 and 150; there are no video records, so
        // the video query gives 0.
        assertEquals(200, records.queryMaxModifiedTime(IMAGE, camera.getPath()));
        assertEquals(0, records.queryMaxAddedTime(PBUtils.MediaStoreSource.EXTERNAL_VIDEO, camera.getPath()));

        assertEquals(0, PBUtils.getLastUploadTime());
        // camera folders, new to the sets, are taken into the backup set
        assertEquals(2, PBConfig.updateUploadSourceList(IMAGE).size());
        assertTrue(PBConfig.getBackupFolderSetExternal().contains(camera.getPath()));
        // A second update finds nothing new.
        assertEquals(0, PBConfig.updateUploadSourceList(IMAGE).size());
        // After the updates, the last upload time is the larger second argument, 300 rather than
        // 100, times 1000.
        assertEquals(300 * 1000L, PBUtils.getLastUploadTime());
    }

    @Test
    public void pathsGiveTheirFolderNamesAndMigratedPaths() {
        assertEquals("DCIM", PBUtils.getFolderNameOfFilePath("/a/DCIM/x.jpg"));
        assertEquals("DCIM", PBUtils.getFolderNameOfFolderPath("/a/DCIM/"));
        assertEquals("IMG_1", PBUtils.getFileNameNoExtensionFromPath("/a/DCIM/IMG_1.jpg"));
        // DCIM must be a whole path segment, so DCIMx does not count.
        assertTrue(PBUtils.isDCIMPath("/a/DCIM/Camera") && !PBUtils.isDCIMPath("/a/Pictures/DCIMx"));
        // A path on the primary volume keeps only its part from the volume root.
        assertEquals("/DCIM/Camera", PBUtils.getMigratedCustomizedPath("/storage/emulated/0/DCIM/Camera"));
        // A secondary volume gives its name in lower case, then a colon, then the path from its
        // root.
        assertEquals("1a2b-3c4d:/DCIM", PBUtils.getMigratedCustomizedPath("/storage/1A2B-3C4D/DCIM"));
        // A path outside /storage lies on no volume and gives null.
        assertNull(PBUtils.getMigratedCustomizedPath("/data/photos"));
    }
}
