package lv.inbox.v2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runtime permissions: whether each group is granted, and the requests the screens make.
 * MainActivity collects [permissionRequests], asks the system, and reports back through [refresh].
 */
@HiltViewModel
class PermissionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _calendarPermissionGranted = MutableStateFlow(false)
    private val _contactPermissionGranted = MutableStateFlow(false)
    private val _storagePermissionGranted = MutableStateFlow(false)
    private val _cameraPermissionGranted = MutableStateFlow(false)
    val calendarPermissionGranted: StateFlow<Boolean> = _calendarPermissionGranted.asStateFlow()
    val contactPermissionGranted: StateFlow<Boolean> = _contactPermissionGranted.asStateFlow()
    val storagePermissionGranted: StateFlow<Boolean> = _storagePermissionGranted.asStateFlow()
    val cameraPermissionGranted: StateFlow<Boolean> = _cameraPermissionGranted.asStateFlow()

    private val _permissionRequests = MutableSharedFlow<List<String>>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val permissionRequests: SharedFlow<List<String>> = _permissionRequests.asSharedFlow()

    init {
        refresh()
    }

    fun requestPermission(permissions: List<String>) {
        _permissionRequests.tryEmit(permissions)
    }

    /** Reads the granted state of every group again. */
    fun refresh() {
        _calendarPermissionGranted.value = granted(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        _contactPermissionGranted.value = granted(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        _storagePermissionGranted.value = granted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        _cameraPermissionGranted.value = granted(Manifest.permission.CAMERA)
    }

    private fun granted(vararg permissions: String) = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
