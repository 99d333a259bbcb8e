/*
 * Supplies the first page of the initial-settings tutorial. It inflates a fixed layout, and for
 * right-to-left locales it mirrors the whole page horizontally. The companion's newInstance is the
 * only factory and takes no arguments.
 */
package com.lantarex.androidsampleserver.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.lantarex.androidsampleserver.R
import com.lantarex.jvckenwood.util.LayoutUtility

class TutorialInitialSettingsPage1Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Passing false for attachToRoot uses the container only for layout parameters; the
        // fragment manager adds the returned view itself.
        val view = inflater.inflate(
            R.layout.fragment_tutorial_initial_settings_page1, container, false
        )

        //Invert layout display for right to left languages
        if (LayoutUtility.isRTL()) {
            // A 180° turn around the Y axis flips the view left to right; if a parent is flipped
            // the same way, the two turns cancel.
            view.rotationY = 180F
        }

        return view
    }

    companion object {
        private const val TAG = "TutorialStartScreenSharingPage2Fragment"

        fun newInstance(): TutorialInitialSettingsPage1Fragment {
            return TutorialInitialSettingsPage1Fragment()
        }
    }
}
