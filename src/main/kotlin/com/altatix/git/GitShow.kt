package com.altatix.git

/**
 * A shown commit: its metadata and, for [path], its [diff]. [tooLarge] flags a diff that is too
 * large.
 */
data class GitShow(
  val sha: String,
  val author: String,
  val time: Long,
  val subject: String,
  val body: String,
  val path: String,
  val diff: String?,
  val tooLarge: Boolean = false,
)
