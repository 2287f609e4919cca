/*
 * Turns app-wide foreground and background changes into start and end events on the event queue. A
 * single shared callback object is registered once per Application. It counts started activities,
 * so only the first start opens a session and enqueues an app-start event. Only the stop that
 * brings the count back to zero enqueues an app-end event with the time spent in the foreground
 * and closes the session. Event names configured beforehand are attached as a small JSON parameter
 * string.
 */
package com.ellabex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;

final class EllaBexLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
  private static final Object LOCK = new Object();
  private static final EllaBexLifecycleCallbacks INSTANCE = new EllaBexLifecycleCallbacks();
  /**
   * Read and written only under LOCK; a repeated call with the same Application skips
   * registration, so callbacks are never added twice for it.
   */
  private static Application registeredApplication;
  private static volatile String startEventName = "";
  private static volatile String endEventName = "";

  private int startedActivities;
  private long foregroundSince;

  private EllaBexLifecycleCallbacks() {
  }

  static void configureLifecycleEventParameters(String startEventName, String endEventName) {
    EllaBexLifecycleCallbacks.startEventName = startEventName != null ? startEventName : "";
    EllaBexLifecycleCallbacks.endEventName = endEventName != null ? endEventName : "";
  }

  static boolean register(Activity activity) {
    if (activity == null) {
      return false;
    }
    synchronized (LOCK) {
      Application application = activity.getApplication();
      if (registeredApplication != application) {
        application.registerActivityLifecycleCallbacks(INSTANCE);
        registeredApplication = application;
      }
      return true;
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Post-increment: only the step from 0 to 1 fires. Going from one activity to another
    // typically runs 1→2→1, with no event.
    if (startedActivities++ == 0) {
      foregroundSince = System.currentTimeMillis();
      String sessionId = EllaBexAndroidEventQueue.beginSession();
      EllaBexAndroidEventQueue.enqueueAppStartAndFlush(
          foregroundSince,
          createParameters(startEventName),
          sessionId);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // The guard keeps the count from going negative when a stop comes without a counted start, as
    // for an activity started before registration.
    if (startedActivities > 0 && --startedActivities == 0) {
      long now = System.currentTimeMillis();
      EllaBexAndroidEventQueue.enqueueAppEndAndFlush(
          now,
          now - foregroundSince,
          createParameters(endEventName),
          EllaBexAndroidEventQueue.endSession());
    }
  }

  private static String createParameters(String eventName) {
    // An empty name gives null parameters instead of a JSON object; the setter above turns null
    // names into empty ones.
    if (eventName.length() == 0) {
      return null;
    }
    try {
      return new JSONObject().put("event_name", eventName).toString();
    } catch (Exception exception) {
      return null;
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
