package lv.inbox.v2.settings.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity a composition's context stands for, through any wrappers around it. */
internal tailrec fun Context.findActivity(): Activity =
    this as? Activity ?: (this as ContextWrapper).baseContext.findActivity()
