/*
 * Orders the file browser offers: name, date, size or type.
 */
package lv.inbox.v2.webdav.data

enum class FileSortType {
    NAME_ASC,
    NAME_DESC,
    DATE_NEW,
    DATE_OLD,
    SIZE_LARGE,
    SIZE_SMALL,
    TYPE,
}
