/*
 * Keeps the running Application in a static field, so code without a context of its own can get
 * the application context.
 */
package com.lantarex.androidsampleserver

import android.app.Application
import android.content.Context

/**
 * The sample server's Application; it hands its context to code that has none of its own.
 */
class VncServerApp : Application() {

  override fun onCreate() {
    super.onCreate()
    // Before onCreate has run, getContext returns null.
    instance = this
  }

  companion object {

    private var instance: VncServerApp? = null

    @JvmStatic
    fun getContext(): Context? = instance?.applicationContext
  }
}
