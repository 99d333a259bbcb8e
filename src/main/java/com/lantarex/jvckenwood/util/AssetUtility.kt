/*
 * Reads a whole asset file into a string via VncServerApp's context.
 */
package com.lantarex.jvckenwood.util

import com.lantarex.androidsampleserver.VncServerApp
import java.io.IOException

object AssetUtility {

    @Throws(IOException::class)
    fun readFileAsString(filename: String): String {
        VncServerApp.getContext()?.resources?.assets?.let {
            it.open(filename).bufferedReader().use {
                return it.readText()
            }
        }
        // Reached when no context or assets exist; a missing file throws instead.
        return ""
    }
}
