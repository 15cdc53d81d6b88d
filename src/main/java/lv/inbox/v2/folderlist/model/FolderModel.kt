package lv.inbox.v2.folderlist.model

import androidx.room.Entity
import kotlinx.serialization.Serializable

/** One mail folder of an account, as the folder list sends it and the folder table keeps it. */
@Serializable
@Entity(tableName = "folders", primaryKeys = ["account", "fullname"])
data class FolderModel(
    val fullname: String,
    val name: String = fullname.substringAfterLast("/"),
    val recent: Long = 0,
    val unseen: Long = 0,
    val total: Long = 0,
    val account: String = "",
)
