/*
 * Checks that WebViewCustom calls its scroll listener on every scroll that leaves the view at its
 * end, not only on the first.
 */
package com.lantarex.jvckenwood.controls

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewCustomTest {

  @Test
  fun listenerHearsEveryScrollAtTheEnd() {
    val view = WebViewCustom(RuntimeEnvironment.getApplication())
    // This scroll comes before any listener is set, so it counts for nothing.
    view.scrollTo(0, 10)
    var ends = 0
    view.setScrollListener(object : WebViewCustom.ScrollListener {
      override fun onScrolledEnd() {
        ends++
      }
    })
    // Robolectric's WebView has a scroll range and extent of 0: the end is any top offset >= 0.
    view.scrollTo(0, -5)
    assertEquals(0, ends)
    view.scrollTo(0, 0)
    // Both 0 and 5 are at the end, so each of the two calls is heard.
    view.scrollTo(0, 5)
    assertEquals(2, ends)
  }
}
