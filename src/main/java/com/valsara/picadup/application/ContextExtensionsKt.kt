/*
 * Adds Context shortcuts for the typed application object and for formatting byte counts as
 * megabytes.
 */
@file:JvmName("ContextExtensionsKt")

package com.valsara.picadup.application

import android.content.Context
import com.valsara.picadup.R

val Context.appApplication: AppApplication
    get() = applicationContext as AppApplication

fun Context.inMegaBytes(length: Long): String {
    val formatMB = resources.getString(R.string.FormatMB)
    // 1.0 forces decimal division: 1572864 bytes gives 1.5.
    return String.format(formatMB, 1.0 * length / (1024 * 1024))

}
