/*
 * Defines the data shapes of folder sync: server answers with a folder's highestmodseq and
 * uidvalidity, the flag changes and vanished UIDs since a modseq, UID listings, and the bodies of
 * the envelope fetch and the search. Two Room entities keep each folder's position and its known
 * UIDs per account. Serializable types give defaults to missing fields, so an absent delta reads
 * as no vanished UIDs and no flag changes.
 */
package lv.inbox.v2.messagelist.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.serialization.Serializable

/** A folder's sync position on the server. */
@Serializable
data class FolderSyncState(
    val highestmodseq: Long = 0,
    val uidvalidity: Long = 0,
)

/**
 * One message's whole flag int after the change; it is 0 when the field is absent.
 */
@Serializable
data class FlagChange(
    val msguid: Long,
    val flags: Int = 0,
)

/**
 * A null list and an empty one both mean nothing vanished.
 */
@Serializable
data class VanishedUids(
    val msguids: List<Long>? = null,
)

@Serializable
data class FolderDelta(
    val vanished: VanishedUids? = null,
    val flagChanges: List<FlagChange> = emptyList(),
)

/** The `_qsync` answer: the folder's state and what changed since the asked modseq. */
@Serializable
data class FolderDeltaModel(
    val state: FolderSyncState = FolderSyncState(),
    val delta: FolderDelta = FolderDelta(),
)

/** The `msguids` listing of a folder. */
@Serializable
data class MsgUIDSetApiModel(
    val msguids: List<Long>,
    val state: FolderSyncState = FolderSyncState(),
)

/**
 * Not serializable, and its state has no default, so both fields must be given when it is built.
 */
data class QsyncUids(
    val msguids: List<Long>,
    val state: FolderSyncState,
)

/** Body of the envelope fetch: the UIDs wanted; `recent` is true for new or missing mail. */
@Serializable
data class MsgUIDSetRequest(
    val msguids: List<Long>,
    val recent: Boolean,
)

@Serializable
data class EnvelopeListResponse(
    val messages: List<EnvelopeModel>? = null,
)

@Serializable
data class SearchQueryValue(
    val value: String,
)

@Serializable
data class SearchQueryRequest(
    val query: Map<String, SearchQueryValue>,
)

/**
 * Keyed by account and folder, so each account keeps one row per folder.
 */
@Entity(tableName = "folder_state", primaryKeys = ["account", "folder"])
data class FolderStateModel(
    val account: String,
    val folder: String,
    val highestmodseq: Long,
    val uidvalidity: Long,
)

/**
 * The msguids column holds a single UID per row, so a folder's listing becomes one row per UID,
 * and a repeated UID maps to the same key.
 */
@Entity(tableName = "msguids", primaryKeys = ["msguids", "folderName", "account"])
data class MsgUIDSetRepoModel(
    @ColumnInfo(name = "msguids") val msgUid: Long,
    @ColumnInfo(name = "folderName") val folder: String,
    @ColumnInfo(name = "account") val account: String,
)
