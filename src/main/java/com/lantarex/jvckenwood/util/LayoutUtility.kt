package com.lantarex.jvckenwood.util

import java.util.Locale

object LayoutUtility {
    // Determine the direction of text used by default from the system locale.
    fun isRTL(): Boolean {
        val l = Locale.getDefault()
        return isRTL(l)
    }

    fun isRTL(locale: Locale): Boolean {
        // Only the first character of the locale's display name decides. That name is rendered in
        // the current default locale, so the result can depend on it.
        val directionality: Byte = Character.getDirectionality(locale.displayName[0])
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toByte()
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toByte()
    }

}
