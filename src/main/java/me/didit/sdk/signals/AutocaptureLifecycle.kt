package me.didit.sdk.signals

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import android.view.Window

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

/**
 * Feeds [activity]'s touches to [engine]: a press starts a gesture and counts as an action, and
 * each position is sampled for direction. The window callback is wrapped only once.
 */
internal fun observeTouches(activity: Activity, engine: AutocaptureEngine) {
  val window = activity.window ?: return
  val callback = window.callback ?: return
  if (callback is TouchObserver) return
  window.callback = TouchObserver(callback, engine)
}

private class TouchObserver(
  private val wrapped: Window.Callback,
  private val engine: AutocaptureEngine,
) : Window.Callback by wrapped {
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        engine.gestureStarted()
        engine.action()
        engine.move(event.x, event.y)
      }
      MotionEvent.ACTION_MOVE -> engine.move(event.x, event.y)
    }
    return wrapped.dispatchTouchEvent(event)
  }
}
