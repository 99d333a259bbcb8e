/*
 * Hosts the sample server's screens, one fragment at a time, in the Activity's content area.
 * onCreate shows the overview only on the first launch. The options menu comes from R.menu.main,
 * and each of its five items puts a new instance of its fragment in place of the current one
 * through show. show commits at once, so the new screen's views exist as soon as it returns.
 */
package com.lantarex.androidsampleserver

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.lantarex.androidsampleserver.fragment.OverviewFragment
import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage1Fragment
import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage2Fragment
import com.lantarex.androidsampleserver.fragment.TutorialInitialSettingsPage3Fragment
import com.lantarex.androidsampleserver.fragment.TutorialStartScreenSharingFragment

/**
 * The sample server's start: opens on the overview; the options menu reaches the other screens.
 */
class MainActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // After a recreation, the fragment manager restores the screen that was showing; adding an
    // overview here would cover it up.
    if (savedInstanceState == null) {
      show(OverviewFragment.newInstance())
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.main, menu)
    // Returning true makes the inflated menu appear.
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Each pick makes a fresh fragment, so choosing the screen already shown resets it.
    when (item.itemId) {
      R.id.menu_overview -> show(OverviewFragment.newInstance())
      R.id.menu_start_screen_sharing -> show(TutorialStartScreenSharingFragment.newInstance())
      R.id.menu_initial_settings_1 -> show(TutorialInitialSettingsPage1Fragment.newInstance())
      R.id.menu_initial_settings_2 -> show(TutorialInitialSettingsPage2Fragment.newInstance())
      R.id.menu_initial_settings_3 -> show(TutorialInitialSettingsPage3Fragment.newInstance())
      else -> return super.onOptionsItemSelected(item)
    }
    // True tells the framework the item was handled here.
    return true
  }

  private fun show(fragment: Fragment) {
    // replace puts the new screen in place of whatever fragment is in the content view, and
    // commitNow runs the transaction before returning. With no back stack, Back leaves the
    // Activity instead of going to the previous screen.
    supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
  }
}
