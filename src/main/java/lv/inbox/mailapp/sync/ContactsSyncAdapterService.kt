package lv.inbox.mailapp.sync

object ContactsSyncAdapterService {
    /** Sync extra: the account's contacts changed on the device. */
    const val CHANGE_SYNC = "change_sync"
}
