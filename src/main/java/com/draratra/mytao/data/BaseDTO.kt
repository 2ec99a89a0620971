package com.draratra.mytao.data

import android.content.Context

/**
 * A model wrapped for display, with the context its texts are read from.
 */
open class BaseDTO<T>(val context: Context, val model: T)
