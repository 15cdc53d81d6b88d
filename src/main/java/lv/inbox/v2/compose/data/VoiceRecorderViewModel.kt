/*
 * Runs one voice recording at a time. start builds an AAC-in-MPEG-4 recorder that writes a
 * timestamped file in the cache directory and launches a once-a-second counter. stop tears both
 * down and returns the file's path. The recorder, file and timer fields carry the session between
 * the two calls, and the two StateFlows let the UI show progress.
 */
package lv.inbox.v2.compose.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Records a voice note into the app's cache and counts the seconds while it records. */
@HiltViewModel
class VoiceRecorderViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var timer: Job? = null

    private val _seconds = MutableStateFlow(0)
    val seconds: StateFlow<Int> get() = _seconds

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> get() = _isRecording

    fun start() {
        val target = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        try {
            // The Context constructor exists only from API 31; older devices use the deprecated
            // no-argument one.
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(target.path)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // On a setup failure none of file, seconds or isRecording is set, so the UI stays idle
            // and a later stop returns null.
            Log.e("VoiceRecorder", "Recording failed", e)
            recorder?.release()
            recorder = null
            return
        }
        file = target
        _seconds.value = 0
        _isRecording.value = true
        // Counts whole seconds since start; after 75 ticks the UI shows 1:15. The loop ends only
        // when stop cancels it or viewModelScope ends.
        timer = viewModelScope.launch {
            while (true) {
                delay(1000)
                _seconds.value += 1
            }
        }
    }

    /** Stops recording; returns the recorded file's path, or null when nothing was recorded. */
    fun stop(): String? {
        timer?.cancel()
        _isRecording.value = false
        val current = recorder ?: return null
        recorder = null
        // MediaRecorder.stop throws when no valid data was recorded, for example after a very
        // short press. The file is then deleted and the call returns null.
        runCatching { current.stop() }.onFailure { file?.delete(); file = null }
        current.release()
        // Only a file that exists and is non-empty is returned. file is cleared in either case.
        return file?.takeIf { it.exists() && it.length() > 0 }?.path.also { file = null }
    }

    /**
     * Releases the recorder if the screen goes away mid-recording. When nothing is recording, stop
     * returns early.
     */
    override fun onCleared() {
        stop()
    }
}
