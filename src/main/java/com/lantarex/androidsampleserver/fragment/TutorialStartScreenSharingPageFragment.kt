/*
 * Shows one tutorial page: a message text and, optionally, an image, both passed in as resource
 * IDs through the fragment arguments. newInstance stores the IDs in the arguments Bundle, along
 * with a flag telling whether an image was supplied. onCreateView inflates the layout, mirrors it
 * in right-to-left layouts, then reads the Bundle back and either sets the image or hides the
 * image view.
 */
package com.lantarex.androidsampleserver.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lantarex.androidsampleserver.R
import com.lantarex.jvckenwood.util.LayoutUtility

class TutorialStartScreenSharingPageFragment : Fragment() {
    companion object {
        private const val ARGS_MESSAGE_ID = "ArgsMessageId"
        private const val ARGS_IMAGE_ID = "ArgsImageId"
        private const val ARGS_IS_IMAGE_DISPLAY = "ArgsIsImageDisplay"

        /**
         * A null imageId means the page has no image, so only the flag is stored and the image key
         * is left out of the Bundle.
         */
        fun newInstance(messageId: Int, imageId: Int? = null) =
            TutorialStartScreenSharingPageFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARGS_MESSAGE_ID, messageId)
                    if (imageId == null) {
                        putBoolean(ARGS_IS_IMAGE_DISPLAY, false)
                    } else {
                        putBoolean(ARGS_IS_IMAGE_DISPLAY, true)
                        putInt(ARGS_IMAGE_ID, imageId)
                    }
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_tutorial_start_screen_sharing_page, container, false)
        // Rotating 180 degrees around the Y axis mirrors the whole page horizontally when
        // LayoutUtility reports right-to-left.
        if (LayoutUtility.isRTL()) {
            view.rotationY = 180f
        }

        // With no arguments, the inflated layout is returned without setting the text or the
        // image.
        arguments?.let {
            val messageId = it.getInt(ARGS_MESSAGE_ID)
            // When no image was given this key is absent and getInt returns 0, but the value is
            // only used when the flag below is true.
            val imageId = it.getInt(ARGS_IMAGE_ID)
            val isImageDisplay = it.getBoolean(ARGS_IS_IMAGE_DISPLAY)
            view.findViewById<TextView>(R.id.fragment_tutorial_launch_page_text)
                .setText(messageId)
            if (isImageDisplay) {
                view.findViewById<ImageView>(R.id.fragment_tutorial_launch_page_image)
                    .setImageResource(imageId)
            } else {
                // INVISIBLE, unlike GONE, still reserves the image view's space in the layout.
                view.findViewById<ImageView>(R.id.fragment_tutorial_launch_page_image)
                    .visibility = View.INVISIBLE
            }

        }
        return view
    }
}
