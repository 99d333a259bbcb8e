/*
 * Shows the application overview page by pointing the inherited WebViewFragment at a bundled asset
 * file and titling the host activity.
 */
package com.lantarex.androidsampleserver.fragment

import android.os.Bundle
import android.view.View

import com.lantarex.androidsampleserver.R

/**
 * This Fragment shows the application overview page.
 */
class OverviewFragment : WebViewFragment() {

  /**
   * The file name comes from a string resource, so each locale's resources can select a different
   * page in the same asset folder.
   */
  override fun getDisplayUrl(): String {

    return "file:///android_asset/application_overview/" +
        getString(R.string.application_overview)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    
    requireActivity().setTitle(R.string.TID_5226)
  }

  companion object {

    private const val TAG = "OverviewFragment"

    fun newInstance(): OverviewFragment {
      return OverviewFragment()
    }
  }
}
