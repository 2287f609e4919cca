/*
 * Runs the event queue against a local collector. The tests cover refused ids, batch order,
 * keeping events when a send fails, automatic sends by count and by interval, session ids and
 * lifecycle events. Each test builds a fresh collector and game activity and then clears the
 * queue. This matters because the queue is process-wide and would otherwise keep events from
 * earlier tests.
 */
package com.ellabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.game.EventCollector;
import stub.game.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class EllaBexAndroidEventQueueTest {
  private EventCollector collector;
  private GameActivity game;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port.
    collector = new EventCollector(0);
    // GameActivity.onCreate reads this property, so it must be set before the activity is built.
    System.setProperty("collector.url", collector.url());
    game = Robolectric.buildActivity(GameActivity.class).create().get();
    EllaBexAndroidEventQueue.clear();
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  // Configuring asks for a flush; it is let run before the test goes on.
  private void configure(String host, String deviceId, int maxCount, long intervalMs)
      throws InterruptedException {
    assertTrue(EllaBexAndroidEventQueue.configure(
        game, host, "pid", deviceId, 2, maxCount, intervalMs, "app_start", "app_end"));
    // This is a fixed pause, not a wait on a condition; a flush slower than 300 ms would run into
    // the test's next step.
    Thread.sleep(300);
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms for up to 10 seconds and fails the test on timeout.
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(50);
    }
  }

  private JSONArray sent(int post) throws Exception {
    // In each posted event array, index 0 is the device id, 1 the event name and 2 the parameter
    // JSON.
    return new JSONObject(collector.received.get(post)).getJSONArray("data");
  }

  @Test
  public void enqueueCountsAndRefusesRepeatedOrEmptyIds() throws Exception {
    assertTrue(EllaBexAndroidEventQueue.enqueue("id1", "device", "first", "{}", 1L, "t"));
    assertTrue(EllaBexAndroidEventQueue.enqueueAndWait("id2", "device", "second", "{}", 2L, "t"));
    // A repeated or empty id is refused, so only id1 and id2 are counted, and a refused event's
    // name is not found.
    assertFalse(EllaBexAndroidEventQueue.enqueueAndWait("id2", "device", "again", "{}", 3L, "t"));
    assertFalse(EllaBexAndroidEventQueue.enqueueAndWait("", "device", "empty", "{}", 4L, "t"));
    assertFalse(EllaBexAndroidEventQueue.enqueue(null, "device", "empty", "{}", 4L, "t"));
    assertEquals(2, EllaBexAndroidEventQueue.getCount());
    assertTrue(EllaBexAndroidEventQueue.hasEventName("first"));
    assertFalse(EllaBexAndroidEventQueue.hasEventName("again"));

    EllaBexAndroidEventQueue.clear();
    assertEquals(0, EllaBexAndroidEventQueue.getCount());
  }

  @Test
  public void flushPostsOldestFirstInBatchesOfFifty() throws Exception {
    // A batch count of 100 and a 30-second interval keep automatic sends from firing, so only the
    // explicit flush sends.
    configure(collector.url(), "device", 100, 30000L);
    for (int i = 0; i < 51; i++) {
      assertTrue(EllaBexAndroidEventQueue.enqueueAndWait("id" + i, "", "e" + i, "{}", i, "t"));
    }
    EllaBexAndroidEventQueue.flush();
    waitFor(() -> EllaBexAndroidEventQueue.getCount() == 0);

    assertEquals(2, collector.received.size());
    JSONObject payload = new JSONObject(collector.received.get(0));
    assertEquals("pid", payload.getString("pid"));
    assertEquals(2, payload.getInt("save_type"));
    assertEquals(50, sent(0).length());
    // The event was enqueued with an empty device id, yet the post carries the configured one.
    assertEquals("device", sent(0).getJSONArray(0).getString(0));
    assertEquals("e0", sent(0).getJSONArray(0).getString(1));
    assertEquals("e49", sent(0).getJSONArray(49).getString(1));
    assertEquals(1, sent(1).length());
    assertEquals("e50", sent(1).getJSONArray(0).getString(1));
  }

  @Test
  public void eventsStayWhenNothingIsSentOrTheServerFails() throws Exception {
    // No post is made with an empty configured device id, with an empty host, or to a stopped
    // server, and in all three cases the event stays queued.
    configure(collector.url(), "", 100, 30000L);
    assertTrue(EllaBexAndroidEventQueue.enqueueAndWait("id", "device", "kept", "{}", 1L, "t"));
    EllaBexAndroidEventQueue.flush();
    Thread.sleep(300);
    configure("", "device", 100, 30000L);
    EventCollector gone = new EventCollector(0);
    gone.stop();
    configure(gone.url(), "device", 100, 30000L);
    assertTrue(collector.received.isEmpty());
    assertEquals(1, EllaBexAndroidEventQueue.getCount());

    collector.status = 500;
    // A 500 answer still delivers the body, so the collector holds one post while the event stays
    // queued. After the status becomes 200, the same event is sent again.
    configure(collector.url(), "device", 100, 30000L);
    waitFor(() -> collector.received.size() == 1);
    collector.status = 200;
    EllaBexAndroidEventQueue.flush();
    waitFor(() -> EllaBexAndroidEventQueue.getCount() == 0);
    assertEquals(2, collector.received.size());
    assertEquals("kept", sent(1).getJSONArray(0).getString(1));
  }

  @Test
  public void sendsByItselfAtTheBatchCountAndEveryInterval() throws Exception {
    // With a batch count of 3, the third enqueue alone sends all three events without a flush.
    configure(collector.url(), "device", 3, 30000L);
    for (int i = 0; i < 3; i++) {
      assertTrue(EllaBexAndroidEventQueue.enqueue("id" + i, "device", "e" + i, "{}", i, "t"));
    }
    waitFor(() -> EllaBexAndroidEventQueue.getCount() == 0);
    assertEquals(3, sent(0).length());

    // With a 200 ms interval, a single event is sent without reaching the count.
    configure(collector.url(), "device", 100, 200L);
    assertTrue(EllaBexAndroidEventQueue.enqueueAndWait("id3", "device", "timed", "{}", 3L, "t"));
    waitFor(() -> EllaBexAndroidEventQueue.getCount() == 0);
    assertEquals("timed", sent(1).getJSONArray(0).getString(1));
  }

  @Test
  public void sessionsBeginAndEnd() {
    String session = EllaBexAndroidEventQueue.beginSession();
    // Session ids are 32 characters long and new on each begin. End returns the current id and
    // clears it, and ending with no session returns an empty string.
    assertEquals(32, session.length());
    assertEquals(session, EllaBexAndroidEventQueue.getCurrentSessionId());
    assertNotEquals(session, EllaBexAndroidEventQueue.beginSession());
    assertEquals(EllaBexAndroidEventQueue.getCurrentSessionId(), EllaBexAndroidEventQueue.endSession());
    assertEquals("", EllaBexAndroidEventQueue.getCurrentSessionId());
    assertEquals("", EllaBexAndroidEventQueue.endSession());
  }

  @Test
  public void gameStartAndStopRecordLifecycleEvents() throws Exception {
    // setup() starts the activity, so the start callback has already begun a session.
    ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
    String session = EllaBexAndroidEventQueue.getCurrentSessionId();
    assertFalse(session.isEmpty());
    controller.pause().stop();
    waitFor(() -> collector.received.size() == 2 && EllaBexAndroidEventQueue.getCount() == 0);

    JSONArray start = sent(0).getJSONArray(0);
    JSONObject startParameters = new JSONObject(start.getString(2));
    assertEquals("start", start.getString(1));
    // The start event's parameters carry event_time 0, while the end event's carry a value of at
    // least 0. Both carry the same session id and the configured names.
    assertEquals(0L, startParameters.getLong("event_time"));
    assertEquals(session, startParameters.getString("session_id"));
    assertEquals("app_start", startParameters.getString("event_name"));

    JSONArray end = sent(1).getJSONArray(0);
    JSONObject endParameters = new JSONObject(end.getString(2));
    assertEquals("end", end.getString(1));
    assertTrue(endParameters.getLong("event_time") >= 0);
    assertEquals(session, endParameters.getString("session_id"));
    assertEquals("app_end", endParameters.getString("event_name"));
    assertEquals("", EllaBexAndroidEventQueue.getCurrentSessionId());
  }
}
