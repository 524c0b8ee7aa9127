package com.lanrovio.detransport.ext

import android.content.Context
import android.util.TypedValue

/** Whole pixels for a size in dp, from the display metrics. */
fun Context.dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

/** Pixels for a text size in sp, from the display metrics. */
fun Context.sp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
