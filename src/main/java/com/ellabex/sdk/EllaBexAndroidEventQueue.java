/*
 * Buffers events in a local SQLite table and uploads them to a configured HTTP endpoint in
 * batches, through a static facade over one lazily created instance. All writes go through a
 * single storage thread. All uploads go through a single sender thread, which repeatedly loads the
 * oldest 50 rows, posts them as a gzip-compressed, XOR-transformed JSON body, and deletes them
 * after a 2xx reply. Flushes are triggered by a fixed-delay schedule, a row-count threshold,
 * configure, flush and the app start/end lifecycle events. initialize or configure must run first,
 * or the static calls return false, 0 or do nothing; stored rows stay untouched until both host
 * and deviceId are non-empty.
 */
package com.ellabex.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EllaBexAndroidEventQueue {
  private static final String TAG = "EllaBexEventQueue";
  private static final String DATABASE_NAME = "ellabex_events.db";
  private static final int DATABASE_VERSION = 1;
  private static final String TABLE_EVENTS = "events";
  private static final int SEND_BATCH_SIZE = 50;
  private static final String SESSION_ID_KEY = "session_id";
  /**
   * XOR key applied cyclically over the compressed request body by xorEncrypt.
   */
  private static final byte[] ENCRYPTION_KEY = "PLACEHOLDER_KEY".getBytes(StandardCharsets.UTF_8);
  /**
   * Guards creation of the singleton and the read-then-write swaps of currentSessionId.
   */
  private static final Object LOCK = new Object();
  private static EllaBexAndroidEventQueue instance;

  /**
   * An empty string means no active session; volatile so getCurrentSessionId can read it without
   * taking LOCK.
   */
  private static volatile String currentSessionId = "";

  private final EventDatabase database;
  private final ThreadPoolExecutor storageExecutor;
  private final ScheduledThreadPoolExecutor senderExecutor;
  /**
   * Serializes every database access, because inserts run on the storage thread while loadBatch
   * and deleteEvents run on the sender thread.
   */
  private final Object databaseLock = new Object();
  private volatile String host = "";
  private volatile String pid = "";
  private volatile String deviceId = "";
  /**
   * Copied unchanged into each payload as save_type; configureInternal replaces it.
   */
  private volatile int saveType = 2;
  /**
   * Row count at or above which enqueue triggers an immediate flush; configureInternal keeps it at
   * least 1.
   */
  private volatile int bufferMaxCount = 10;
  private volatile long bufferIntervalMs = 30000L;
  /**
   * Handle of the periodic flush, replaced only inside configureInternal under synchronized(this).
   */
  private ScheduledFuture<?> scheduledFlush;

  /**
   * The application context keeps the database helper from holding on to an Activity. Each
   * executor has exactly one thread, so storage work runs in submission order and flushes never
   * overlap.
   */
  private EllaBexAndroidEventQueue(Context context) {
    database = new EventDatabase(context.getApplicationContext());
    storageExecutor = new ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(),
        createThreadFactory("EllaBexStorage"));
    senderExecutor = new ScheduledThreadPoolExecutor(1, createThreadFactory("EllaBexSender"));
    // Lets the periodic task that configureInternal cancels leave the scheduler queue at once
    // instead of waiting for its next due time.
    senderExecutor.setRemoveOnCancelPolicy(true);
    storageExecutor.prestartAllCoreThreads();
    senderExecutor.prestartAllCoreThreads();
  }

  /**
   * Creates the instance only once; later calls, even with another Activity, reuse it and return
   * true. An exception while creating it returns false and leaves instance null, so a later call
   * retries.
   */
  public static boolean initialize(Activity activity) {
    if (activity == null) {
      return false;
    }

    try {
      synchronized (LOCK) {
        if (instance == null) {
          instance = new EllaBexAndroidEventQueue(activity.getApplicationContext());
        }
        return instance != null;
      }
    } catch (Exception exception) {
      Log.w(TAG, "initialize failed", exception);
      return false;
    }
  }

  /**
   * Every parameter except activity is applied on each call, so calling it again replaces the
   * endpoint, ids, thresholds and the periodic schedule.
   */
  public static boolean configure(
      Activity activity,
      String host,
      String pid,
      String deviceId,
      int saveType,
      int maxCount,
      long intervalMs,
      String lifecycleStartEventName,
      String lifecycleEndEventName) {
    if (!initialize(activity)) {
      return false;
    }

    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null) {
      return false;
    }
    sender.configureInternal(host, pid, deviceId, saveType, maxCount, intervalMs);
    // Runs only after configureInternal has set host and deviceId, so rows stored before
    // configuration can be uploaded right away.
    sender.requestFlushAfterPendingWrites();
    EllaBexLifecycleCallbacks.configureLifecycleEventParameters(
        lifecycleStartEventName,
        lifecycleEndEventName);
    return true;
  }

  /**
   * Returns a fresh 32-character UUID hex string with the dashes removed, replacing any current
   * session.
   */
  public static String beginSession() {
    synchronized (LOCK) {
      currentSessionId = UUID.randomUUID().toString().replace("-", "");
      return currentSessionId;
    }
  }

  /**
   * Returns the id that was active, or an empty string if none, and clears it in the same locked
   * step.
   */
  public static String endSession() {
    synchronized (LOCK) {
      String sessionId = currentSessionId;
      currentSessionId = "";
      return sessionId;
    }
  }

  public static String getCurrentSessionId() {
    return currentSessionId;
  }

  public static boolean startLifecycle(Activity activity) {
    // Short-circuits, so lifecycle registration is attempted only after the instance exists.
    return initialize(activity) && EllaBexLifecycleCallbacks.register(activity);
  }

  /**
   * Returns true once the work is queued, not once the row is stored, so a later insert failure or
   * duplicate id is only logged.
   */
  public static boolean enqueue(
      String eventId,
      String deviceId,
      String eventName,
      String parametersJson,
      long timestamp,
      String eventTime) {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null || isEmpty(eventId)) {
      return false;
    }

    try {
      sender.storageExecutor.execute(() -> {
        sender.insertEvent(
            eventId,
            deviceId,
            eventName,
            parametersJson,
            timestamp,
            eventTime);
        // Counted after the insert on the storage thread; with bufferMaxCount 10, the tenth stored
        // row queues a flush on the sender thread.
        if (sender.countEvents() >= sender.bufferMaxCount) {
          sender.senderExecutor.execute(sender::flushInternal);
        }
      });
      return true;
    } catch (RejectedExecutionException exception) {
      Log.w(TAG, "enqueue failed", exception);
      return false;
    }
  }

  /**
   * Unlike enqueue, this never checks bufferMaxCount, so rows added here wait for the next
   * scheduled or explicit flush.
   */
  public static boolean enqueueAndWait(
      String eventId,
      String deviceId,
      String eventName,
      String parametersJson,
      long timestamp,
      String eventTime) {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null || isEmpty(eventId)) {
      return false;
    }

    try {
      Future<Boolean> future = sender.storageExecutor.submit(() -> sender.insertEvent(
          eventId,
          deviceId,
          eventName,
          parametersJson,
          timestamp,
          eventTime));
      // Returns false on a duplicate event_id, an insert error or a timeout after 5 seconds; after
      // a timeout, the queued insert can still run later.
      return future.get(5, TimeUnit.SECONDS);
    } catch (Exception exception) {
      Log.w(TAG, "enqueueAndWait failed", exception);
      return false;
    }
  }

  /**
   * The stored row gets a new random id, the device id configured at call time and the event name
   * start.
   */
  public static boolean enqueueAppStartAndFlush(long timestamp, String parametersJson, String sessionId) {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null) {
      return false;
    }
    return sender.enqueueNativeLifecycleEvent(
        UUID.randomUUID().toString().replace("-", ""),
        "start",
        sender.createAppStartParameters(parametersJson, sessionId),
        timestamp);
  }

  /**
   * Same as the start variant, except event_time in the parameters is set from eventTimeMs.
   */
  public static boolean enqueueAppEndAndFlush(
      long timestamp,
      long eventTimeMs,
      String parametersJson,
      String sessionId) {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null) {
      return false;
    }
    return sender.enqueueNativeLifecycleEvent(
        UUID.randomUUID().toString().replace("-", ""),
        "end",
        sender.createAppEndParameters(parametersJson, eventTimeMs, sessionId),
        timestamp);
  }

  public static void flush() {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender != null) {
      sender.requestFlushAfterPendingWrites();
    }
  }

  /**
   * Runs on the storage thread, so rows queued before this call are deleted too, while rows queued
   * after it are kept.
   */
  public static void clear() {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender != null) {
      sender.storageExecutor.execute(sender::clearInternal);
    }
  }

  /**
   * Returns 0 when no instance exists, on a query error, or when the storage thread takes more
   * than 1 second, so 0 does not always mean empty.
   */
  public static int getCount() {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null) {
      return 0;
    }

    try {
      return sender.storageExecutor.submit(sender::countEvents).get(1, TimeUnit.SECONDS);
    } catch (Exception exception) {
      return 0;
    }
  }

  /**
   * Returns false on an empty name, a query error or a 1-second timeout, as well as when no stored
   * row has that name.
   */
  public static boolean hasEventName(String eventName) {
    EllaBexAndroidEventQueue sender = getInstance();
    if (sender == null || isEmpty(eventName)) {
      return false;
    }

    try {
      return sender.storageExecutor
          .submit(() -> sender.hasEventNameInternal(eventName))
          .get(1, TimeUnit.SECONDS);
    } catch (Exception exception) {
      return false;
    }
  }

  private static EllaBexAndroidEventQueue getInstance() {
    synchronized (LOCK) {
      return instance;
    }
  }

  /**
   * Clamps the thresholds, for example maxCount 0 becomes 1 and intervalMs 50 becomes 100, then
   * replaces the periodic flush. Fixed delay means each run starts intervalMs after the previous
   * one finished.
   */
  private void configureInternal(
      String host,
      String pid,
      String deviceId,
      int saveType,
      int maxCount,
      long intervalMs) {
    synchronized (this) {
      this.host = nullToEmpty(host);
      this.pid = nullToEmpty(pid);
      this.deviceId = nullToEmpty(deviceId);
      this.saveType = saveType;
      bufferMaxCount = Math.max(1, maxCount);
      bufferIntervalMs = Math.max(100L, intervalMs);
      if (scheduledFlush != null) {
        // Passing false lets a flush that is already running finish its current batch instead of
        // being interrupted.
        scheduledFlush.cancel(false);
      }
      scheduledFlush = senderExecutor.scheduleWithFixedDelay(
          this::flushInternal,
          bufferIntervalMs,
          bufferIntervalMs,
          TimeUnit.MILLISECONDS);
    }
  }

  // Queued on the storage thread so the flush runs after all earlier writes.
  private void requestFlushAfterPendingWrites() {
    try {
      // The inner execute moves the network work to the sender thread, so the storage thread is
      // never blocked by uploads.
      storageExecutor.execute(() -> senderExecutor.execute(this::flushInternal));
    } catch (RejectedExecutionException exception) {
      Log.w(TAG, "flush enqueue failed", exception);
    }
  }

  /**
   * Formats the event time and reads deviceId on the caller's thread, then stores the row and
   * flushes as soon as it is stored. A rejected insert is logged but still returns true.
   */
  private boolean enqueueNativeLifecycleEvent(
      String eventId,
      String eventName,
      String parametersJson,
      long timestamp) {
    String eventTime = formatEventTime(timestamp);
    String currentDeviceId = deviceId;
    try {
      storageExecutor.execute(() -> {
        boolean inserted = insertEvent(
            eventId,
            currentDeviceId,
            eventName,
            parametersJson,
            timestamp,
            eventTime);
        if (inserted) {
          senderExecutor.execute(this::flushInternal);
          Log.i(TAG, "lifecycle " + eventName + " saved; regular sender flush scheduled");
        }
      });
      return true;
    } catch (RejectedExecutionException exception) {
      Log.w(TAG, "lifecycle " + eventName + " enqueue failed", exception);
      return false;
    }
  }

  private String createAppStartParameters(String parametersJson, String sessionId) {
    try {
      // Malformed input JSON throws, and the fallback then builds a fresh object that keeps only
      // event_time and the session id.
      JSONObject parameters = isEmpty(parametersJson) ? new JSONObject() : new JSONObject(parametersJson);
      // An event_time already supplied by the caller is kept; otherwise 0 is stored.
      if (!parameters.has("event_time")) {
        parameters.put("event_time", 0L);
      }
      putSessionId(parameters, sessionId);
      return parameters.toString();
    } catch (Exception exception) {
      Log.w(TAG, "create app start parameters failed", exception);
      try {
        JSONObject fallback = new JSONObject();
        fallback.put("event_time", 0L);
        putSessionId(fallback, sessionId);
        return fallback.toString();
      } catch (Exception ignored) {
        return "{}";
      }
    }
  }

  private String createAppEndParameters(String parametersJson, long elapsedTime, String sessionId) {
    try {
      JSONObject parameters = isEmpty(parametersJson) ? new JSONObject() : new JSONObject(parametersJson);
      // Always overwritten and clamped at zero, so an elapsed time of -5 is stored as 0.
      parameters.put("event_time", Math.max(0L, elapsedTime));
      putSessionId(parameters, sessionId);
      return parameters.toString();
    } catch (Exception exception) {
      Log.w(TAG, "create app end parameters failed", exception);
      try {
        JSONObject fallback = new JSONObject();
        fallback.put("event_time", Math.max(0L, elapsedTime));
        putSessionId(fallback, sessionId);
        return fallback.toString();
      } catch (Exception ignored) {
        return "{}";
      }
    }
  }

  /**
   * An empty or null session id removes any session_id the caller put in the JSON instead of
   * sending an empty value.
   */
  private static void putSessionId(JSONObject parameters, String sessionId) throws Exception {
    if (isEmpty(sessionId)) {
      parameters.remove(SESSION_ID_KEY);
    } else {
      parameters.put(SESSION_ID_KEY, sessionId);
    }
  }

  private String formatEventTime(long timestamp) {
    // A new formatter is created on each call because SimpleDateFormat instances are not
    // thread-safe; it formats in the device's default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return formatter.format(new Date(timestamp));
  }

  // Sends stored batches until the table is empty or a send fails.
  private void flushInternal() {
    // Does nothing until configuration supplies both values, so stored rows are kept rather than
    // dropped.
    if (isEmpty(host) || isEmpty(deviceId)) {
      return;
    }

    while (true) {
      List<StoredEvent> batch = loadBatch();
      if (batch.isEmpty()) {
        return;
      }
      // A failed send leaves the batch stored, so it is retried whole on the next flush.
      if (!sendBatch(batch)) {
        return;
      }
      // Example: with 120 rows, the loop sends 50, 50 and 20, then stops when the next load comes
      // back empty.
      deleteEvents(batch);
    }
  }

  private boolean insertEvent(
      String eventId,
      String deviceId,
      String eventName,
      String parametersJson,
      long timestamp,
      String eventTime) {
    try {
      // Empty or null fields become empty strings and empty parameters become an empty JSON
      // object, to satisfy the table's NOT NULL columns.
      synchronized (databaseLock) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("device_id", nullToEmpty(deviceId));
        values.put("event_name", nullToEmpty(eventName));
        values.put(
            "parameters_json",
            isEmpty(parametersJson) ? "{}" : parametersJson);
        values.put("event_timestamp", timestamp);
        values.put("event_time", nullToEmpty(eventTime));
        // CONFLICT_IGNORE makes a repeated event_id return -1, so re-enqueueing the same id stores
        // nothing and reports false.
        return database.getWritableDatabase().insertWithOnConflict(
            TABLE_EVENTS,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE) != -1L;
      }
    } catch (Exception exception) {
      Log.w(TAG, "insert event failed", exception);
      return false;
    }
  }

  /**
   * Reads up to SEND_BATCH_SIZE rows, oldest first by the autoincrement sequence. On an error it
   * returns whatever rows were read, possibly none, which ends the flush loop.
   */
  private List<StoredEvent> loadBatch() {
    List<StoredEvent> rows = new ArrayList<>();
    Cursor cursor = null;
    try {
      synchronized (databaseLock) {
        cursor = database.getReadableDatabase().query(
            TABLE_EVENTS,
            new String[]{"event_id", "device_id", "event_name", "parameters_json", "event_timestamp", "event_time"},
          null,
          null,
          null,
          null,
          "sequence ASC",
          Integer.toString(SEND_BATCH_SIZE));
        while (cursor.moveToNext()) {
          rows.add(new StoredEvent(
              cursor.getString(0),
              cursor.getString(1),
              cursor.getString(2),
              cursor.getString(3),
              cursor.getLong(4),
              cursor.getString(5)));
        }
      }
    } catch (Exception exception) {
      // An empty list here is taken by flushInternal as nothing left to send.
      Log.w(TAG, "load batch failed", exception);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return rows;
  }

  /**
   * Builds a payload of the form {"pid", "save_type", "data": [[deviceId, eventName,
   * parametersJson, timestamp as a string, eventTime], ...]}. It then gzips the payload, XORs the
   * bytes and posts them; only a 2xx status counts as success.
   */
  private boolean sendBatch(List<StoredEvent> events) {
    HttpURLConnection connection = null;
    try {
      JSONObject payload = new JSONObject();
      payload.put("pid", pid);
      payload.put("save_type", saveType);
      JSONArray data = new JSONArray();
      for (StoredEvent event : events) {
        JSONArray row = new JSONArray();
        // A row stored with an empty device id is sent with the currently configured one.
        row.put(isEmpty(event.deviceId) ? deviceId : event.deviceId);
        row.put(event.eventName);
        row.put(event.parametersJson);
        row.put(Long.toString(event.timestamp));
        row.put(event.eventTime);
        data.put(row);
      }
      payload.put("data", data);

      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      byte[] compressedBody = gzip(body);
      // The order matters: gzip first, then XOR, and the receiver must undo them in reverse order.
      byte[] encryptedBody = xorEncrypt(compressedBody);
      connection = (HttpURLConnection) new URL(host).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "EllaBexSDK/1.0");
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("X-Encryption", "xor");
      // Fixed-length streaming sends a Content-Length header instead of buffering the whole body
      // inside the connection.
      connection.setFixedLengthStreamingMode(encryptedBody.length);

      try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
        output.write(encryptedBody);
      }

      // Reading the status code waits for the server's reply, so a 30-second read timeout throws
      // here and returns false.
      int responseCode = connection.getResponseCode();
      return responseCode >= 200 && responseCode < 300;
    } catch (Exception exception) {
      Log.w(TAG, "send batch failed", exception);
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Deletes by event_id in a single transaction, so either the whole batch is removed or none of
   * it is.
   */
  private void deleteEvents(List<StoredEvent> events) {
    synchronized (databaseLock) {
      SQLiteDatabase writable = database.getWritableDatabase();
      writable.beginTransaction();
      try {
        for (StoredEvent event : events) {
          writable.delete(TABLE_EVENTS, "event_id = ?", new String[]{event.eventId});
        }
        writable.setTransactionSuccessful();
      } finally {
        writable.endTransaction();
      }
    }
  }

  private void clearInternal() {
    synchronized (databaseLock) {
      database.getWritableDatabase().delete(TABLE_EVENTS, null, null);
    }
  }

  private int countEvents() {
    Cursor cursor = null;
    try {
      synchronized (databaseLock) {
        // Returns 0 when the query fails, which keeps enqueue from triggering a threshold flush.
        cursor = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null);
        return cursor.moveToFirst() ? cursor.getInt(0) : 0;
      }
    } catch (Exception exception) {
      return 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private boolean hasEventNameInternal(String eventName) {
    Cursor cursor = null;
    try {
      synchronized (databaseLock) {
        cursor = database.getReadableDatabase().query(
            TABLE_EVENTS,
            new String[]{"event_id"},
            "event_name = ?",
            new String[]{eventName},
            null,
            null,
            null,
            "1");
        // The query is limited to one row, so this only checks whether any row with the name
        // exists.
        return cursor.moveToFirst();
      }
    } catch (Exception exception) {
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static ThreadFactory createThreadFactory(String name) {
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // Non-daemon threads keep the process alive while an upload or write is in progress.
        thread.setDaemon(false);
        return thread;
      }
    };
  }

  private static byte[] gzip(byte[] value) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
      gzip.write(value);
    }
    return output.toByteArray();
  }

  /**
   * Byte i is XORed with key byte i modulo the key length; for a key of length n, byte n reuses
   * key byte 0.
   */
  private static byte[] xorEncrypt(byte[] value) {
    byte[] encrypted = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      encrypted[i] = (byte) (value[i] ^ ENCRYPTION_KEY[i % ENCRYPTION_KEY.length]);
    }
    return encrypted;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  private static String nullToEmpty(String value) {
    return value != null ? value : "";
  }

  /**
   * Snapshot of one stored row; eventId is kept so deleteEvents can remove exactly the rows that
   * were sent.
   */
  private static final class StoredEvent {
    final String eventId;
    final String deviceId;
    final String eventName;
    final String parametersJson;
    final long timestamp;
    final String eventTime;

    StoredEvent(
        String eventId,
        String deviceId,
        String eventName,
        String parametersJson,
        long timestamp,
        String eventTime) {
      this.eventId = eventId;
      this.deviceId = deviceId;
      this.eventName = eventName;
      this.parametersJson = parametersJson;
      this.timestamp = timestamp;
      this.eventTime = eventTime;
    }
  }

  private static final class EventDatabase extends SQLiteOpenHelper {
    EventDatabase(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The AUTOINCREMENT sequence gives loadBatch its insertion order, and UNIQUE event_id makes
      // duplicate inserts be ignored.
      db.execSQL(
          "CREATE TABLE " + TABLE_EVENTS + " ("
              + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "event_id TEXT NOT NULL UNIQUE,"
              + "device_id TEXT NOT NULL,"
              + "event_name TEXT NOT NULL,"
              + "parameters_json TEXT NOT NULL,"
              + "event_timestamp INTEGER NOT NULL,"
              + "event_time TEXT NOT NULL"
              + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
