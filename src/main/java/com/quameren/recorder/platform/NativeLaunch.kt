/*
 * Turns a failed native-helper launch into a message a person can act on, chosen by the error code
 * found in the IOException text.
 */
package com.quameren.recorder.platform

import java.io.IOException

/** Turns the raw CreateProcess failure into something the person can act on. */
object NativeLaunch {

    /**
     * Captures the first run of digits that follows "error=" in the message.
     */
    private val WINDOWS_ERROR = Regex("""error=(\d+)""")

    fun explain(helper: String, e: IOException): String {
        // For a message containing "error=1260" this gives 1260. With no match, a null message or
        // digits too large for Int, the code is null, so the generic else message is used.
        val code = WINDOWS_ERROR.find(e.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
        return when (code) {
            1260 -> "Windows blocked $helper: a policy set by your organisation does not allow it. Ask your IT team to allow Ipek."
            4551 -> "Windows blocked $helper (Smart App Control or an application control policy). Ask your IT team to allow Ipek, or turn off Smart App Control in Windows Security."
            225, 226 -> "Your antivirus blocked $helper. Allow Ipek in its settings, then try again."
            5 -> "Windows denied access to $helper. Check that your antivirus or an IT policy is not blocking Ipek."
            2, 3 -> "$helper is missing from this installation. Reinstall Ipek."
            else -> "Could not start $helper: ${e.message}"
        }
    }
}
