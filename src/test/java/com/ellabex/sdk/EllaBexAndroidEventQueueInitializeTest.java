/*
 * Checks that every queue call made before initialize answers false or zero, and that calls
 * succeed once initialize has been given a created activity. Configure with an empty host is
 * accepted too, and an event enqueued with a wait is then counted.
 */
package com.ellabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.game.GameActivity;

// Its own class, so its own JVM: the queue is a process-wide singleton.
@RunWith(RobolectricTestRunner.class)
public class EllaBexAndroidEventQueueInitializeTest {
  @Test
  public void callsBeforeInitializeAnswerFalseOrZero() {
    assertFalse(EllaBexAndroidEventQueue.enqueue("a", "d", "n", "{}", 1L, "t"));
    assertFalse(EllaBexAndroidEventQueue.enqueueAndWait("a", "d", "n", "{}", 1L, "t"));
    assertFalse(EllaBexAndroidEventQueue.enqueueAppStartAndFlush(1L, null, "s"));
    assertFalse(EllaBexAndroidEventQueue.hasEventName("n"));
    assertEquals(0, EllaBexAndroidEventQueue.getCount());
    // Configure and startLifecycle also refuse a null activity at this point.
    assertFalse(EllaBexAndroidEventQueue.configure(null, "h", "p", "d", 2, 10, 30000L, "s", "e"));
    assertFalse(EllaBexAndroidEventQueue.startLifecycle(null));

    // Only create() runs, so the lifecycle start callback does not fire and no start event joins
    // the count.
    GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
    assertTrue(EllaBexAndroidEventQueue.initialize(game));
    assertTrue(EllaBexAndroidEventQueue.configure(game, "", "p", "d", 2, 10, 30000L, "s", "e"));
    assertTrue(EllaBexAndroidEventQueue.enqueueAndWait("a", "d", "n", "{}", 1L, "t"));
    // With an empty host nothing is sent, so the single event stays queued.
    assertEquals(1, EllaBexAndroidEventQueue.getCount());
  }
}
