/*
 * Stages of one upload row, starting at PENDING and ending COMPLETED or FAILED.
 */
package lv.inbox.v2.webdav.data

enum class UploadStatus {
    PENDING,
    UPLOADING,
    COMPLETED,
    FAILED,
}
