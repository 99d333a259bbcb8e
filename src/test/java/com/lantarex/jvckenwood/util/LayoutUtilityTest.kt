package com.lantarex.jvckenwood.util

import java.util.Locale

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutUtilityTest {

  private val saved = Locale.getDefault()

  @After
  fun restore() = Locale.setDefault(saved)

  @Test
  fun rightToLeftFollowsTheDefaultLocale() {
    for (tag in listOf("ar", "he", "fa")) {
      Locale.setDefault(Locale.forLanguageTag(tag))
      assertTrue(tag, LayoutUtility.isRTL())
    }
    for (tag in listOf("en-US", "ja", "ru")) {
      Locale.setDefault(Locale.forLanguageTag(tag))
      assertFalse(tag, LayoutUtility.isRTL())
    }
  }
}
