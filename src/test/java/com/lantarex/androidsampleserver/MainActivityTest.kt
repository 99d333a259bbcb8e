/*
 * Drives MainActivity under Robolectric. For each test the activity is built and set up, and open
 * clicks a menu item, runs the main looper until idle, and returns the fragment then in the
 * content view. The tests check the start page's web view and title, the nine pages of the
 * screen-sharing tutorial, and the three initial-settings pages.
 */
package com.lantarex.androidsampleserver

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage1Fragment
import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage2Fragment
import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage3Fragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * Built for each test instance, so each test starts from a freshly created, started and resumed
   * activity.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun open(itemId: Int): Fragment? {
    // The assertion fails if the activity did not handle the item; the idle lets the fragment
    // transaction commit before the lookup.
    assertTrue(shadowOf(activity).clickMenuItem(itemId))
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.findFragmentById(android.R.id.content)
  }

  @Test
  fun overviewLoadsAssetPageAndSetsTitle() {
    val webView = activity.findViewById<WebView>(R.id.webview)
    // The start page is loaded from the app's assets when the activity is created.
    assertEquals("file:///android_asset/application_overview/index.html",
      shadowOf(webView).lastLoadedUrl)
    assertEquals("TID_5226", activity.title.toString())
  }

  @Test
  fun startScreenSharingTutorialShowsNinePages() {
    val tutorial = open(R.id.menu_start_screen_sharing)!!
    assertEquals("TID_5303", activity.title.toString())
    val pager = activity.findViewById<ViewPager2>(R.id.fragment_tutorial_launch_view_pager)
    // Pages are found by the tag f plus their position in the tutorial's child fragment manager;
    // the idle after each move lets the page be created first.
    assertEquals(9, pager.adapter!!.itemCount)
    for (position in 0 until 9) {
      pager.setCurrentItem(position, false)
      shadowOf(Looper.getMainLooper()).idle()
      val page = tutorial.childFragmentManager.findFragmentByTag("f$position")!!.requireView()
      val image = page.findViewById<ImageView>(R.id.fragment_tutorial_launch_page_image)
      val text = page.findViewById<TextView>(R.id.fragment_tutorial_launch_page_text)
      assertTrue(text.text.startsWith("TID_"))
      // The first page has no picture, so its image is invisible and empty, while every later page
      // shows one.
      if (position == 0) {
        assertEquals(View.INVISIBLE, image.visibility)
        assertNull(image.drawable)
      } else {
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
      }
    }
  }

  @Test
  fun initialSettingsPagesInflate() {
    val pages = mapOf(
      R.id.menu_initial_settings_1 to TutorialInitialSettingsPage1Fragment::class.java,
      R.id.menu_initial_settings_2 to TutorialInitialSettingsPage2Fragment::class.java,
      R.id.menu_initial_settings_3 to TutorialInitialSettingsPage3Fragment::class.java)
    // Each menu item must put a fragment of exactly the given class in place, with its view
    // attached to the window.
    for ((itemId, type) in pages) {
      val fragment = open(itemId)!!
      assertEquals(type, fragment.javaClass)
      assertTrue(fragment.requireView().isAttachedToWindow)
    }
  }
}
