package lv.inbox.mailapp.sync.calendar.syncadapter

object CalendarSyncService {
    /** Sync extra: the account's calendar sync was changed in the settings. */
    const val CHANGE_SYNC = "change_sync"
}
