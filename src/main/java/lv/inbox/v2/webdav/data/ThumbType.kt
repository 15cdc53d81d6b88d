/*
 * Kinds of entry a Thumb can show; Unknown covers the rest.
 */
package lv.inbox.v2.webdav.data

enum class ThumbType {
    Folder,
    Pdf,
    Image,
    Video,
    Audio,
    Archive,
    Document,
    Spreadsheet,
    Presentation,
    Text,
    Unknown,
}
