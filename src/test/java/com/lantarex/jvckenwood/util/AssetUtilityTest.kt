/*
 * Checks that AssetUtility reads a bundled asset whole, from its doctype to the closing html tag,
 * with no context handed in, and throws IOException for an asset that does not exist.
 */
package com.lantarex.jvckenwood.util

import java.io.IOException

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetUtilityTest {

  @Test
  fun readsAnAssetThroughTheAppContext() {
    val text = AssetUtility.readFileAsString("application_overview/index.html")
    // The text read is the failure message, so a mismatch shows what came back.
    assertTrue(text, text.startsWith("<!DOCTYPE html>") && text.trimEnd().endsWith("</html>"))
    assertThrows(IOException::class.java) { AssetUtility.readFileAsString("missing.txt") }
  }
}
