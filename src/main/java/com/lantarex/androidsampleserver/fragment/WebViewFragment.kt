/*
 * Abstract base fragment that shows a web page in a WebView, with a progress bar and an error view
 * swapped by visibility as loading goes on. Subclasses supply the address through getDisplayUrl
 * and may react through three open hooks, which the WebViewClient calls after its own handling.
 * The client keeps an isFailure flag that links its callbacks. The flag is reset when a page
 * starts, set by a main-frame error and read when the page finishes, to choose between the error
 * view and the WebView.
 */
package com.lantarex.androidsampleserver.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.lantarex.androidsampleserver.R

abstract class WebViewFragment : Fragment() {
    companion object {
        private const val TAG = "WebViewFragment"
    }

    /**
     * These views are null until onCreateView assigns them from the inflated layout.
     */
    private var progressBar: ProgressBar? = null
    private var errorView: View? = null
    private var webView: WebView? = null

    /**
     * Called on each onCreateView, and its result goes straight to loadUrl.
     */
    abstract fun getDisplayUrl() : String
    protected open fun onPageStarted(view: WebView) {}
    protected open fun onPageFinished(view: WebView) {}
    protected open fun onReceivedError(view: WebView) {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        progressBar = view.findViewById(R.id.progressbar)
        errorView = view.findViewById(R.id.errorview)
        webView = view.findViewById(R.id.webview)
        webView?.loadUrl(getDisplayUrl())

        webView?.apply {
            webViewClient = object : WebViewClient() {
                // True only when an error hit the main frame since the latest page start; each
                // created view gets its own client and flag.
                private var isFailure = false
                override fun onPageStarted(view: WebView, url: String,
                                           favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    isFailure = false
                    // While loading, only the progress bar is shown. The !! calls need
                    // onCreateView to have assigned the views first.
                    progressBar!!.visibility = View.VISIBLE
                    webView!!.visibility = View.INVISIBLE
                    errorView!!.visibility = View.INVISIBLE

                    this@WebViewFragment.onPageStarted(view)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // For example, a failed image inside the page leaves isFailure false, so the
                    // WebView is still shown. A failed main document sets it, and the error view
                    // takes the WebView's place.
                    if (isFailure) {
                        errorView?.visibility = View.VISIBLE
                        webView?.visibility = View.INVISIBLE
                    } else {
                        errorView?.visibility = View.INVISIBLE
                        webView?.visibility = View.VISIBLE
                    }
                    // The progress bar is hidden whichever outcome is shown.
                    progressBar?.visibility = View.INVISIBLE

                    this@WebViewFragment.onPageFinished(view)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    // Subresource errors do not change the flag, but the subclass hook below is
                    // still called for them.
                    if (request.isForMainFrame) {
                        isFailure = true
                    }

                    this@WebViewFragment.onReceivedError(view)
                }
            }
        }

        return view
    }
}
