package com.altatix.git

/** A line-range edit between `base` and `head`. */
data class LineEdit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)
