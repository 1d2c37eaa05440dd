/*
 * Pairs base and head strings with a reason; equality compares all three.
 */
package com.altatix.git

data class GitRange(val base: String, val head: String, val reason: String)
