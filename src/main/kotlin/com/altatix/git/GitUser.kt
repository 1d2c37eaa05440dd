package com.altatix.git

/** git user identity */
data class GitUser(val name: String, val email: String)
