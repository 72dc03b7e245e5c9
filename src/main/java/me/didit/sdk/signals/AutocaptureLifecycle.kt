package me.didit.sdk.signals

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

// Tracks the foreground activity and, while the engine is active, observes its
// touches and reports a screen appearance on each resume.
internal class AutocaptureLifecycle(private val engine: AutocaptureEngine) : Application.ActivityLifecycleCallbacks {
  /**
   * A weak reference, so a finished activity is not kept in memory here.
   */
  private var resumed: WeakReference<Activity>? = null

  fun resumedActivity(): Activity? = resumed?.get()

  /** Register an activity as foreground without emitting a screen view. */
  fun inFront(activity: Activity) {
    resumed = WeakReference(activity)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {
    // Starting any activity resets the engine, so isActive is false until a new touch begins.
    engine.cameToForeground()
  }

  override fun onActivityResumed(activity: Activity) {
    resumed = WeakReference(activity)
    if (!engine.isActive) return
    observeTouches(activity, engine)
    engine.screenAppeared(screenNameOf(activity::class.java))
  }

  override fun onActivityPaused(activity: Activity) {
    forget(activity)
  }

  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {
    forget(activity)
  }

  private fun forget(activity: Activity) {
    // Only clears when the same activity is still recorded. A late pause of an older activity
    // leaves the newer one in place.
    if (resumed?.get() === activity) resumed = null
  }
}
