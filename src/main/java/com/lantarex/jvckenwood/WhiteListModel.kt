package com.lantarex.jvckenwood

/**
 * The white list model
 */
data class WhiteListModel(
        val applicationId: String = "",
        val packageName: String = "",
        val level: Int = 0
)
