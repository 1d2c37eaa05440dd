package com.altatix.git

/** One replaced (or inserted/deleted) line range, expressed in both trees: the base side is what
 * the diff removes and the head side what it adds. */
data class LineEdit(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
