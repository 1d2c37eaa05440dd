/*
 * Pairs a list of file name strings with a list of member paths.
 */
package com.altatix.git.scope

import java.nio.file.Path

internal data class MetaManifests(val files: List<String>, val members: List<Path>)
