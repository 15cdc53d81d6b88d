/*
 * Adds up the sizes of all files under the app's internal and external cache directories,
 * subfolders included; a missing external cache directory is skipped.
 */
package lv.inbox.v2.settings.ui

import android.content.Context
import java.io.File

/** Bytes of every file in the app's internal and external cache directories. */
fun getCacheSize(context: Context): Long =
    listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dirSize(it) }

private fun dirSize(dir: File): Long =
    dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
