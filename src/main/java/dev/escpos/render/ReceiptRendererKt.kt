@file:JvmName("ReceiptRendererKt")

package dev.escpos.render

import kotlin.jvm.JvmName

/** Default number of dots fed after the content, before the cut. */
public const val DEFAULT_FEED_DOTS_AFTER_CONTENT: Int = 60
