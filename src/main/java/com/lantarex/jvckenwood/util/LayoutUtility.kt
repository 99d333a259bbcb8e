package com.lantarex.jvckenwood.util

import java.util.Locale

object LayoutUtility {
    // Determine the direction of text used by default from the system locale.
    fun isRTL(): Boolean {
        return isRTL(Locale.getDefault())
    }

    fun isRTL(locale: Locale): Boolean {
        // Only the first character of the locale's display name decides. That name is rendered in
        // the locale itself, so it is in the locale's own script; an empty name (the root locale)
        // counts as left to right.
        val name = locale.getDisplayName(locale)
        if (name.isEmpty()) return false
        val directionality: Byte = Character.getDirectionality(name[0])
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toByte()
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toByte()
    }

}
