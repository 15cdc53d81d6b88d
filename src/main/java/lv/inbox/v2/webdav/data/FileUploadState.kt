package lv.inbox.v2.webdav.data

import java.util.UUID

/**
 * One row of the upload-progress sheet. filePath is a local file path or a content:// uri;
 * error "FILE_ALREADY_EXISTS" marks an upload that waits for an overwrite.
 */
data class FileUploadState(
    val id: String,
    val fileName: String,
    val filePath: String,
    val destinationPath: String,
    val progress: Double = 0.0,
    val status: UploadStatus = UploadStatus.PENDING,
    val error: String? = null,
    val mimeType: String? = null,
    val accountName: String? = null,
    val workId: UUID? = null,
)
