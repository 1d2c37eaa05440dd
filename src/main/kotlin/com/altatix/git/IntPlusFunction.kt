/*
 * Adds two Ints as a reusable function object; an overflowing sum wraps around.
 */
package com.altatix.git

internal object IntPlusFunction : (Int, Int) -> Int {
    override fun invoke(p0: Int, p1: Int): Int = p0 + p1
}
