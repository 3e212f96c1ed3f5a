/*
 * Sorts strings longest first, and strings of equal length compare equal, so a stable sort keeps
 * their input order.
 */
package com.quameren.recorder.tools

class ByLengthDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int = b.length.compareTo(a.length)
}
