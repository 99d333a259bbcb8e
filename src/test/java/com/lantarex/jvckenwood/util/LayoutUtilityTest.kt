/*
 * Checks that LayoutUtility.isRTL follows the default locale when given none and the given locale
 * otherwise. It changes the JVM default and restores it after each test.
 */
package com.lantarex.jvckenwood.util

import java.util.Locale

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutUtilityTest {

  /**
   * Captured when the test instance is built, before the test changes the default, so restore puts
   * back what was there.
   */
  private val saved = Locale.getDefault()

  @After
  fun restore() = Locale.setDefault(saved)

  @Test
  fun rightToLeftFollowsTheDefaultLocale() {
    // Arabic script and Hebrew are the two right-to-left directionalities.
    for (tag in listOf("ar", "he")) {
      Locale.setDefault(Locale.forLanguageTag(tag))
      assertTrue(tag, LayoutUtility.isRTL())
    }
    Locale.setDefault(Locale.forLanguageTag("en-US"))
    assertFalse(LayoutUtility.isRTL())
    // Asked of another locale, the answer is that locale's, whatever the default.
    assertTrue(LayoutUtility.isRTL(Locale.forLanguageTag("ar")))
    // ROOT, which has no language, counts as left to right.
    assertFalse(LayoutUtility.isRTL(Locale.ROOT))
  }
}
