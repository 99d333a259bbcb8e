package com.lantarex.androidsampleserver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun overviewSetsTitle() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("TID_5226", activity.title.toString())
  }
}
