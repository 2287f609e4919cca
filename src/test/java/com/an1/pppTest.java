/*
 * Robolectric tests for ppp.md, which GameActivity.onCreate calls. They check that it seeds two
 * preference keys with defaults and adds a draggable bubble over the window, and that a tap
 * toggles a panel of editable rows. Edits are buffered under a prefixed key and moved onto the
 * real key at the next start. The helpers find every view by its position in the injected layout,
 * so the tests depend on that order.
 */
package com.an1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.game.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class pppTest {
  /**
   * Edits never go to these keys directly; they are written under PENDING + key until the next
   * start applies them.
   */
  private static final String MONEY = "ItemManager_ItemData_100";
  private static final String GOLD = "ItemManager_ItemData_200";
  private static final String PENDING = "_mdpending_";

  /**
   * This is the same preferences file the injected code reads and writes. Robolectric gives each
   * test a fresh application, so it starts empty.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(
        "com.withus.lifesimulation.v2.playerprefs", Context.MODE_PRIVATE);
  }

  private static Activity startGame() {
    return Robolectric.buildActivity(GameActivity.class).setup().get();
  }

  /**
   * The injected holder must be the decor view's last child; anything added to the decor view
   * after it would break every lookup here.
   */
  private static LinearLayout holder(Activity game) {
    ViewGroup root = (ViewGroup) game.getWindow().getDecorView();
    return (LinearLayout) root.getChildAt(root.getChildCount() - 1);
  }

  private static TextView bubble(Activity game) {
    return (TextView) holder(game).getChildAt(0);
  }

  /**
   * The panel view holds its list of rows in its tag, which row() reads.
   */
  private static View panel(Activity game) {
    return holder(game).getChildAt(1);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /**
   * A down and an up at the same point, with no move between them, count as a tap. A move in
   * between counts as a drag instead.
   */
  private static void tap(Activity game) {
    touch(bubble(game), MotionEvent.ACTION_DOWN, 100, 100);
    touch(bubble(game), MotionEvent.ACTION_UP, 100, 100);
  }

  /** A row of the panel: its line [label, value, –, +], then a slider for int, long and float values. */
  private static LinearLayout row(Activity game, int index) {
    return (LinearLayout) ((LinearLayout) panel(game).getTag()).getChildAt(index);
  }

  /**
   * This taps once, so call it only while the panel is closed; a second call would close it again.
   */
  private static LinearLayout openRow(Activity game, int index) {
    tap(game);
    return row(game, index);
  }

  private static LinearLayout line(LinearLayout row) {
    return (LinearLayout) row.getChildAt(0);
  }

  private static EditText field(LinearLayout row) {
    return (EditText) line(row).getChildAt(1);
  }

  @Test
  public void injectSeedsDefaultsAndAddsTheBubble() {
    Activity game = startGame();
    assertEquals("AN1", bubble(game).getText().toString());
    assertEquals(View.GONE, panel(game).getVisibility());
    // Absent keys are seeded as strings. In the second start, an existing int 7 is left as it is
    // and only the missing key is seeded.
    assertEquals("100000000", prefs().getAll().get(MONEY));
    assertEquals("500000000", prefs().getAll().get(GOLD));

    prefs().edit().clear().putInt(MONEY, 7).commit();
    startGame();
    assertEquals(7, prefs().getAll().get(MONEY));
    assertEquals("500000000", prefs().getAll().get(GOLD));
  }

  @Test
  public void dragMovesTheBubbleWithinTheWindowAndIsNoTap() {
    Activity game = startGame();
    LinearLayout holder = holder(game);
    View root = game.getWindow().getDecorView();
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.getLayoutParams();
    int left = lp.leftMargin;
    int top = lp.topMargin;

    touch(bubble(game), MotionEvent.ACTION_DOWN, 100, 100);
    touch(bubble(game), MotionEvent.ACTION_MOVE, 130, 150);
    touch(bubble(game), MotionEvent.ACTION_UP, 130, 150);
    // The drag of (30, 50) moves the margins by the same amount, and because it moved, the up does
    // not open the panel.
    assertEquals(left + 30, lp.leftMargin);
    assertEquals(top + 50, lp.topMargin);
    assertEquals(View.GONE, panel(game).getVisibility());

    touch(bubble(game), MotionEvent.ACTION_DOWN, 100, 100);
    touch(bubble(game), MotionEvent.ACTION_MOVE, 10000, 10000);
    // The margins are clamped to between -30 and the window size minus the holder size plus 30, so
    // up to 30 pixels of the holder may pass each edge.
    assertEquals(root.getWidth() - holder.getWidth() + 30, lp.leftMargin);
    assertEquals(root.getHeight() - holder.getHeight() + 30, lp.topMargin);
    touch(bubble(game), MotionEvent.ACTION_MOVE, -10000, -10000);
    assertEquals(-30, lp.leftMargin);
    assertEquals(-30, lp.topMargin);
  }

  @Test
  public void tapTogglesThePanel() {
    Activity game = startGame();
    tap(game);
    assertEquals(View.VISIBLE, panel(game).getVisibility());
    // While the panel is open, the bubble shows a close mark instead of its label.
    assertEquals("✕", bubble(game).getText().toString());
    assertEquals(2, ((LinearLayout) panel(game).getTag()).getChildCount());
    assertEquals("Money", ((TextView) line(row(game, 0)).getChildAt(0)).getText());
    assertEquals("Gold", ((TextView) line(row(game, 1)).getChildAt(0)).getText());

    tap(game);
    assertEquals(View.GONE, panel(game).getVisibility());
    assertEquals("AN1", bubble(game).getText().toString());
  }

  @Test
  public void numericStringEditsAreBufferedOnlyWhenNumbers() {
    Activity game = startGame();
    LinearLayout money = openRow(game, 0);
    field(money).setText("123456");
    // The live key keeps its old string; only the pending copy takes the typed number.
    assertEquals("123456", prefs().getString(PENDING + MONEY, null));
    assertEquals("100000000", prefs().getString(MONEY, null));

    EditText gold = field(row(game, 1));
    // An empty string, a lone sign, a lone dot and letters all fail to parse, so no pending entry
    // appears.
    for (String text : new String[] {"", "-", ".", "abc"}) {
      gold.setText(text);
      assertFalse(text, prefs().contains(PENDING + GOLD));
    }
  }

  @Test
  public void minusAndPlusStepByAMillion() {
    Activity game = startGame();
    LinearLayout money = openRow(game, 0);
    // Child 3 is plus and child 2 is minus. 100,000,000 + 1,000,000 gives 101,000,000, then two
    // minus clicks give 99,000,000, and the pending copy follows the field.
    line(money).getChildAt(3).performClick();
    assertEquals("101000000", field(money).getText().toString());
    line(money).getChildAt(2).performClick();
    line(money).getChildAt(2).performClick();
    assertEquals("99000000", field(money).getText().toString());
    assertEquals("99000000", prefs().getString(PENDING + MONEY, null));
  }

  @Test
  public void typedValuesGetASliderAndKeepTheirType() {
    // An int and a float are stored, so both rows get a slider, and pending values keep the Java
    // type of the stored ones.
    prefs().edit().putInt(MONEY, 5).putFloat(GOLD, 1.5f).commit();
    Activity game = startGame();
    LinearLayout money = openRow(game, 0);
    SeekBar slider = (SeekBar) money.getChildAt(1);

    field(money).setText("2000");
    // The slider is offset so that progress 1,000,000,000 means 0. Typing 2000 gives
    // 1,000,002,000, and progress 1,000,000,007 maps back to 7.
    assertEquals(1_000_002_000, slider.getProgress());
    assertEquals(2000, prefs().getAll().get(PENDING + MONEY));
    shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1_000_000_007, true);
    assertEquals("7", field(money).getText().toString());
    assertEquals(7, prefs().getAll().get(PENDING + MONEY));
    field(money).setText("-2000000000");
    // -2,000,000,000 lies below the offset range, so the progress is clamped to 0.
    assertEquals(0, slider.getProgress());

    LinearLayout gold = row(game, 1);
    assertTrue(gold.getChildAt(1) instanceof SeekBar);
    field(gold).setText("2.5");
    assertEquals(2.5f, prefs().getAll().get(PENDING + GOLD));

    // A boolean row has only its line, with no slider, and the text "false" is buffered as a
    // boolean.
    prefs().edit().clear().putBoolean(MONEY, true).commit();
    LinearLayout flag = openRow(startGame(), 0);
    assertEquals(1, flag.getChildCount());
    field(flag).setText("false");
    assertEquals(false, prefs().getAll().get(PENDING + MONEY));
  }

  @Test
  public void nextLoadAppliesPendingValues() {
    prefs().edit().putInt(GOLD, 1).commit();
    Activity game = startGame();
    LinearLayout money = openRow(game, 0);
    field(money).setText("123456");
    field(row(game, 1)).setText("77");
    assertEquals(77, prefs().getAll().get(PENDING + GOLD));
    // This pending entry is for a key the panel never shows; it is still applied at the next
    // start.
    prefs().edit().putInt(PENDING + "level", 3).commit();

    // The next start moves every pending entry onto its key and removes the pending keys.
    startGame();
    assertEquals("123456", prefs().getAll().get(MONEY));
    assertEquals("77", prefs().getAll().get(GOLD));
    assertEquals(3, prefs().getAll().get("level"));
    assertFalse(prefs().contains(PENDING + MONEY));
    assertFalse(prefs().contains(PENDING + GOLD));
    assertFalse(prefs().contains(PENDING + "level"));
  }

  @Test
  public void restartRelaunchesTheGameAndExits() {
    Activity game = startGame();
    tap(game);
    ViewGroup panel = (ViewGroup) panel(game);
    Button restart = (Button) panel.getChildAt(panel.getChildCount() - 1);
    final int[] exitStatus = {-1};
    // This manager turns System.exit into an exception, so the test keeps running and records the
    // status.
    System.setSecurityManager(new SecurityManager() {
      // Every other permission is allowed, so installing and later removing this manager is not
      // refused.
      @Override public void checkPermission(Permission permission) { }
      @Override public void checkExit(int status) {
        exitStatus[0] = status;
        throw new SecurityException("exit " + status);
      }
    });
    try {
      restart.performClick();
    } catch (SecurityException expected) {
      // the exit was asked for
    } finally {
      // Removed in finally so later tests run without it, even if the click throws something else.
      System.setSecurityManager(null);
    }
    assertEquals(0, exitStatus[0]);
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(started);
    assertEquals("stub.game.GameActivity", started.getComponent().getClassName());
    // Clear-task together with new-task means the relaunched activity starts in a fresh task.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
        started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
