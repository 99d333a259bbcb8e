/*
 * On each scroll change, checks whether the top offset plus the visible height reaches the full
 * vertical scroll range and, if so, tells the registered listener.
 */
package com.lantarex.jvckenwood.controls

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that notifies a listener when its content has been scrolled to the end.
 */
class WebViewCustom : WebView {
    constructor(context: Context): super(context)
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, style: Int): super(context, attributeSet, style)

    interface ScrollListener {
        fun onScrolledEnd()
    }

    private var scrollListener: ScrollListener? = null

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    fun setScrollListener(scrollListener: ScrollListener) {
        this.scrollListener = scrollListener
    }

    @Override
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (this.scrollListener != null) {
            // Range 2000, extent 800, t 1200: 2000 <= 2000, so it fires, and fires again on each
            // later scroll event while at the end.
            if (this.computeVerticalScrollRange() <= t + this.computeVerticalScrollExtent()) {
                scrollListener!!.onScrolledEnd()
            }
        }
    }
}
