/*
 * Runs a nine-page swipeable tutorial in which each page is a
 * TutorialStartScreenSharingPageFragment built from one DisplayData entry holding a message string
 * and an optional image. onCreateView inflates the layout, then connects a ViewPager2, its adapter
 * and a TabLayout. The adapter is an inner class that reads the page table in the companion. The
 * activity title is set again on every resume.
 */
package com.lantarex.androidsampleserver.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lantarex.androidsampleserver.R
import com.lantarex.jvckenwood.util.LayoutUtility

class TutorialStartScreenSharingFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?): View? {

    val view = inflater.inflate(
      R.layout.fragment_tutorial_start_screen_sharing, container, false)

    // Wiring happens before the view is returned, so the pager and tabs are ready when the
    // fragment is first shown.
    initViewPager(view)

    return view
  }

  override fun onResume() {
    super.onResume()

    // Setting the title in onResume restores it whenever this fragment comes back to the front;
    // the title is skipped if the fragment is detached.
    activity?.let {
      it.title = getString(R.string.TID_5303)
    }
  }

  private fun initViewPager(view: View) {
    val viewPager = view.findViewById<ViewPager2>(
      R.id.fragment_tutorial_launch_view_pager)
    // Passing this fragment ties page-fragment lifecycles to it rather than to the activity.
    viewPager?.adapter = PagerAdapter(this)

    //Invert layout display for right to left languages
    if (LayoutUtility.isRTL()) {
      viewPager?.rotationY = 180F
    }

    val tabs = view.findViewById<TabLayout>(R.id.fragment_tutorial_launch_tab_layout)

    // The !! operators throw if either view is missing from the layout. The empty lambda leaves
    // the tabs without text, and attach keeps the selected tab and the current page in step.
    TabLayoutMediator(tabs!!, viewPager!!) { tab, position -> }.attach()
  }

  private inner class PagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * The count comes from TOTAL_PAGES rather than the array size, so the two must stay equal; a
     * larger count would index past the array.
     */
    override fun getItemCount(): Int = TOTAL_PAGES
    override fun createFragment(position: Int): Fragment {
      // ViewPager2 asks only for positions below the item count, so normally this branch runs; for
      // example, position 3 yields TID_5400 with tutorial_launch_4.
      return if (position < TOTAL_PAGES) {
        TutorialStartScreenSharingPageFragment
          .newInstance(DisplayDataInfo[position].messageId,
            DisplayDataInfo[position].imageId)
      } else {
        TutorialStartScreenSharingPageFragment
          .newInstance(
            DisplayDataInfo[0].messageId,
            DisplayDataInfo[0].imageId
          )
      }
    }
  }

  companion object {

    private const val TOTAL_PAGES = 9
    /**
     * The order here is the swipe order; the first page carries text with no image.
     */
    private val DisplayDataInfo = arrayOf(
      DisplayData(messageId = R.string.TID_5404, imageId = null),
      DisplayData(messageId = R.string.TID_5397, imageId = R.mipmap.tutorial_launch_1),
      DisplayData(messageId = R.string.TID_5398, imageId = R.mipmap.tutorial_launch_2),
      DisplayData(messageId = R.string.TID_5400, imageId = R.mipmap.tutorial_launch_4),
      DisplayData(messageId = R.string.TID_5401, imageId = R.mipmap.tutorial_launch_5),
      DisplayData(messageId = R.string.TID_5550, imageId = R.mipmap.tutorial_launch_6),
      DisplayData(messageId = R.string.TID_5402, imageId = R.mipmap.tutorial_launch_7),
      DisplayData(messageId = R.string.TID_5549, imageId = R.mipmap.tutorial_launch_8),
      DisplayData(messageId = R.string.TID_5399, imageId = R.mipmap.tutorial_launch_3)
    )

    fun newInstance(): TutorialStartScreenSharingFragment {
      return TutorialStartScreenSharingFragment()
    }

    /**
     * imageId is nullable so that a page can show its message without a picture.
     */
    data class DisplayData(val messageId: Int, val imageId: Int?)
  }
}
