/*
 * Adapts the backup library's upload manager to the app's ConnectionManager singleton, which
 * performs the upload, cancels it and reports the current task. Each queued photo is uploaded and,
 * on success, the returned image and unit IDs are recorded in ImageModel together with the item's
 * URI and modified time, linking the server copy to its local file.
 */
package com.zalvono.moments.photobackup.impl

import com.zalvono.moments.App
import com.zalvono.moments.model.ImageModel
import com.zalvono.moments.network.ConnectionManager
import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.util.PBUtils

class MyBackupUploadManager : BackupUploadManager() {

    override fun cancelCurrentTask() {
        ConnectionManager.getInstance().cancelPhotoBackup()
    }

    override fun doPhotoBackup(backupTask: BackupQueueTable): PhotoBackupResult {
        // DCIM paths upload under the fixed name "DCIM"; other paths use a folder name taken from
        // the path by the app's own PBUtils, not the imported one.
        val photoUploadResult = if (PBUtils.isDCIMPath(backupTask.path)) {
            ConnectionManager.getInstance().doPhotoBackup("DCIM", backupTask)
        } else {
            val folderName = com.zalvono.moments.photobackup.PBUtils.getFolderNameOfFolderPath(backupTask.path)
            ConnectionManager.getInstance().doPhotoBackup(folderName, backupTask)
        }

        if (photoUploadResult.result == BackupResult.SUCCESS) {
            ImageModel.getInstance().addLocalPath(
                photoUploadResult.imageId.toInt(),
                photoUploadResult.unitId.toInt(),
                backupTask.uri.toString(),
                backupTask.getATMTime(App.getContext()).modifiedTime
            )
        }

        return photoUploadResult
    }

    override fun isCurrentTaskVideo(): Boolean {
        val currentTaskInfo = ConnectionManager.getInstance().currentPBTaskInfo
        return currentTaskInfo.isForVideo()
    }
}
