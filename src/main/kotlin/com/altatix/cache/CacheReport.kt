package com.altatix.cache

/**
 * What one registered cache holds at the moment it is asked: [entries], their [bytes] where they
 * are weighed, and how often a lookup was answered ([hits]) or had to load ([misses]).
 */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Int,
    val hits: Long = 0,
    val misses: Long = 0,
    val bytes: Long = 0,
    val freedBy: String = "",
)
