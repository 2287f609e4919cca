/*
 * Injects a draggable floating bubble into the activity's window that opens a panel for editing
 * selected entries of one SharedPreferences file. md runs first. It moves any buffered edits into
 * their real keys, seeds missing defaults, and builds the overlay. Each row's edits are written
 * only to a prefixed shadow key, and the restart button ends the process so those edits take
 * effect on the next md call. The type used to store each value comes from the value already
 * stored, except that keys in NUMERIC_STRINGS always stay strings.
 */
package com.an1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Floating overlay that edits the game's SharedPreferences.
 *
 *  - draggable bubble toggles the editor panel
 *  - +/- buttons step by 1,000,000
 *  - a ScrollView caps the list height once there are more than MAX_VISIBLE entries
 *  - numeric values listed in NUMERIC_STRINGS stay stored as strings
 *  - edits are buffered under a pending key and applied on the next load (restart required)
 */
public class ppp {

    // ---- Game-specific constants ----
    private static final String PREFS_NAME   = "com.withus.lifesimulation.v2.playerprefs";
    /**
     * Prepended to a real key to form its shadow key, for example
     * "_mdpending_ItemManager_ItemData_100". applyPending removes every key that starts with it.
     */
    private static final String PENDING_PREFIX = "_mdpending_";

    /**
     * Amount that one press of either +/- button adds or subtracts, for both typed numbers and
     * numeric strings.
     */
    private static final int    STEP         = 1_000_000;
    /**
     * The SeekBar range is 0..2*SLIDER_MAX, which is 2,000,000,000 and still fits in an int.
     * Progress p maps to the value p - SLIDER_MAX.
     */
    private static final long   SLIDER_MAX   = 1_000_000_000L;   // slider spans ±this
    /**
     * Compared with DEFAULTS.size(), not with the rows actually shown, to decide whether the list
     * gets a fixed scroll height.
     */
    private static final int    MAX_VISIBLE  = 5;
    /**
     * Lets the holder slide up to 30 px past every screen edge while it is dragged.
     */
    private static final int    EDGE_PAD     = 30;

    /**
     * Key → default value. The stored type follows the value's type
     * (Integer, Long, Float, Boolean, anything else → String).
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    static {
        // These defaults are strings, so seedDefaults stores them with putString.
        DEFAULTS.put("ItemManager_ItemData_100", "100000000");
        DEFAULTS.put("ItemManager_ItemData_200", "500000000");
    }

    /** Keys whose numeric values are stored as strings. */
    private static final Set<String> NUMERIC_STRINGS = new HashSet<>(Arrays.asList(
        "ItemManager_ItemData_200",
        "ItemManager_ItemData_100"
    ));

    /** Pretty labels — key is what's shown if not listed here. */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        // Keys missing from this map use the raw key as their label.
        LABELS.put("ItemManager_ItemData_100", "Money");
        LABELS.put("ItemManager_ItemData_200", "Gold");
    }

    // ---- Entry point ----
    public static void md(final Activity activity) {
        // The decor view is the parent of the overlay and also gives the bounds for dragging.
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final SharedPreferences prefs =
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // This runs before seedDefaults. A pending value for a key that does not exist yet creates
        // the key, and seeding then leaves it alone because it only fills keys that are absent.
        applyPending(prefs);   // re-apply saved edits on every load (incl. post-restart)
        seedDefaults(prefs);

        // The holder stacks the bubble above the panel. Dragging moves the whole holder by
        // changing its margins.
        final LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams hp =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                         FrameLayout.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.TOP | Gravity.START;
        hp.leftMargin = dp(activity, 16);
        hp.topMargin  = dp(activity, 120);
        holder.setLayoutParams(hp);

        // buildPanel stores the rows container as the panel's tag so the tap handler can rebuild
        // the rows later.
        final LinearLayout panel = buildPanel(activity, prefs);
        panel.setVisibility(View.GONE);

        final TextView bubble = new TextView(activity);
        bubble.setText("AN1");
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bubbleBg = new GradientDrawable();
        bubbleBg.setShape(GradientDrawable.OVAL);
        bubbleBg.setColor(0xFF68cb5b);
        bubble.setBackground(bubbleBg);
        int bubbleSize = dp(activity, 56);
        bubble.setLayoutParams(new LinearLayout.LayoutParams(bubbleSize, bubbleSize));

        // Drag via touch listener; single tap (under slop) toggles the panel.
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // dx/dy hold the offset from the finger to the holder's top-left corner. startX/startY
            // and moved tell a tap apart from a drag.
            float dx, dy, startX, startY;
            boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) holder.getLayoutParams();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: a touch at rawX 200 with leftMargin 50 gives dx 150, so moving
                        // to 260 sets the margin to 110 and the grab point stays under the finger.
                        dx = e.getRawX() - lp.leftMargin;
                        dy = e.getRawY() - lp.topMargin;
                        startX = e.getRawX(); startY = e.getRawY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int nx = (int) (e.getRawX() - dx);
                        int ny = (int) (e.getRawY() - dy);
                        int rootW = root.getWidth();
                        int rootH = root.getHeight();
                        // The holder's size includes the panel while it is open, so an open panel
                        // gets a smaller drag range.
                        int bubW  = holder.getWidth();
                        int bubH  = holder.getHeight();
                        // Example: a root width of 1080 and a holder width of 400 give maxX 710,
                        // so the left margin stays within -30..710.
                        int maxX  = rootW - bubW + EDGE_PAD;
                        int maxY  = rootH - bubH + EDGE_PAD;
                        lp.leftMargin = clamp(nx, -EDGE_PAD, maxX);
                        lp.topMargin  = clamp(ny, -EDGE_PAD, maxY);
                        holder.setLayoutParams(lp);
                        float mdx = e.getRawX() - startX;
                        float mdy = e.getRawY() - startY;
                        // More than 10 raw pixels of travel in either axis marks the gesture as a
                        // drag, and ACTION_UP then does not toggle the panel.
                        if (Math.abs(mdx) > 10 || Math.abs(mdy) > 10) moved = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            // Tap → toggle panel
                            boolean opening = panel.getVisibility() == View.GONE;
                            if (opening) {
                                // The rows are rebuilt each time the panel opens, so they show the
                                // latest stored or pending values.
                                addControls(activity, prefs, (LinearLayout) panel.getTag());
                                panel.setVisibility(View.VISIBLE);
                                bubble.setText("✕");
                            } else {
                                panel.setVisibility(View.GONE);
                                bubble.setText("AN1");
                            }
                        }
                        return true;
                }
                // Returning false for other actions such as ACTION_CANCEL leaves them unhandled,
                // and the moved flag is reset only on the next ACTION_DOWN.
                return false;
            }
        });

        holder.addView(bubble);
        holder.addView(panel);
        root.addView(holder);
    }

    // ---- Panel ----
    private static LinearLayout buildPanel(final Activity activity,
                                           final SharedPreferences prefs) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE202124);
        bg.setCornerRadius(dp(activity, 12));
        panel.setBackground(bg);
        int p = dp(activity, 12);
        panel.setPadding(p, p, p, p);
        LinearLayout.LayoutParams pp =
            new LinearLayout.LayoutParams(dp(activity, 290),
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(activity, 8);
        panel.setLayoutParams(pp);

        // Wrap rows in a ScrollView with a fixed height once there are more than MAX_VISIBLE entries.
        int visible = DEFAULTS.size();
        ScrollView sv = new ScrollView(activity);
        // With the two current defaults the height is WRAP_CONTENT. With six or more keys the list
        // becomes a 320dp scroll area.
        int svH = visible > MAX_VISIBLE ? dp(activity, 320) : LinearLayout.LayoutParams.WRAP_CONTENT;
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, svH));
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        sv.addView(rows);
        panel.addView(sv);
        // The tap handler in md reads this tag to find the container that addControls refills.
        panel.setTag(rows);

        // Fills the rows once while the panel is still hidden. The first tap rebuilds them again.
        addControls(activity, prefs, rows);

        // --- restart note ---
        TextView note = new TextView(activity);
        note.setText("To apply changes you must RESTART");
        note.setTextColor(0xFFFF5252);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        note.setTypeface(note.getTypeface(), Typeface.BOLD);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(activity, 10), 0, dp(activity, 8));
        panel.addView(note);

        // --- red restart button ---
        Button restart = new Button(activity);
        restart.setText("↻  RESTART");
        restart.setAllCaps(false);
        restart.setTextColor(Color.WHITE);
        restart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        restart.setTypeface(restart.getTypeface(), Typeface.BOLD);
        GradientDrawable redBg = new GradientDrawable();
        redBg.setColor(0xFFE53935);
        redBg.setCornerRadius(dp(activity, 10));
        restart.setBackground(redBg);
        LinearLayout.LayoutParams rp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                          dp(activity, 52));
        rp.topMargin = dp(activity, 4);
        restart.setLayoutParams(rp);
        restart.setOnClickListener(new View.OnClickListener() {
            // Pending edits are applied only by applyPending, so this button is the way to make
            // them take effect.
            public void onClick(View v) { restart(activity); }
        });
        panel.addView(restart);

        return panel;
    }

    /** Rebuild the rows into the given container (call before showing panel). */
    private static void addControls(Activity activity, SharedPreferences prefs,
                                    LinearLayout rows) {
        // Clearing first stops rows from being duplicated on each rebuild.
        rows.removeAllViews();
        Map<String, ?> current = prefs.getAll();
        for (String key : DEFAULTS.keySet()) {
            // Only keys listed in DEFAULTS and present in the file get a row. A default that
            // seedDefaults has not written yet is skipped.
            if (!current.containsKey(key)) continue;
            rows.addView(buildRow(activity, prefs, key, current.get(key)));
        }
    }

    /** Row = [label] [value field] [−][+]. */
    private static View buildRow(final Activity activity,
                                 final SharedPreferences prefs,
                                 final String key,
                                 final Object initial) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(activity, 6), 0, dp(activity, 6));

        // top line: label, value, +/-
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(activity);
        label.setText(LABELS.containsKey(key) ? LABELS.get(key) : key);
        label.setTextColor(0xFFCCCCCC);
        label.setLayoutParams(
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(label);

        // value — prefer the buffered (pending) unsaved value over the stored one
        Object pendingPref = prefs.getAll().get(PENDING_PREFIX + key);
        String initStr = pendingPref != null
            ? String.valueOf(pendingPref)            // show pending first
            : String.valueOf(initial);               // fall back to stored
        final EditText value = new EditText(activity);
        value.setText(initStr);
        value.setTextColor(Color.WHITE);
        value.setSingleLine(true);
        value.setLayoutParams(
            new LinearLayout.LayoutParams(dp(activity, 140), LinearLayout.LayoutParams.WRAP_CONTENT));
        line.addView(value);

        // These type flags come from the stored value, not the pending one, so the value's
        // existing type decides how edits are parsed and written.
        final boolean isInt    = initial instanceof Integer;
        final boolean isLong   = initial instanceof Long;
        final boolean isFloat  = initial instanceof Float;
        final boolean isBool   = initial instanceof Boolean;
        // The stored value must be a String and its key must be listed. A String key that is not
        // listed falls through to the free-text path.
        final boolean isNumStr = (initial instanceof String) && NUMERIC_STRINGS.contains(key);
        final boolean isNum    = isInt || isLong || isFloat;

        if (isNumStr) {
            // numeric-as-String: keep the string type, +/- = ±1e6.
            value.setInputType(InputType.TYPE_CLASS_NUMBER
                             | InputType.TYPE_NUMBER_FLAG_SIGNED
                             | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Button minus = mini(activity, "–");
            Button plus  = mini(activity, "+");
            minus.setOnClickListener(new View.OnClickListener() {
                // Changing the text fires the TextWatcher below, so a button press is also
                // buffered through queuePending.
                public void onClick(View v) { applyStepString(value, -STEP); }
            });
            plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { applyStepString(value, +STEP); }
            });
            line.addView(minus);
            line.addView(plus);
            row.addView(line);
            // typed edits are only buffered
            value.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                // Partial or invalid text is ignored by queuePending, so the last valid entry
                // stays buffered.
                public void afterTextChanged(Editable s) { queuePending(prefs, key, s.toString()); }
            });
            return row;
        }

        if (isNum) {
            // Only Float values accept a decimal point in the field.
            value.setInputType((isFloat ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
                             | InputType.TYPE_CLASS_NUMBER
                             | InputType.TYPE_NUMBER_FLAG_SIGNED);

            Button minus = mini(activity, "–");
            Button plus  = mini(activity, "+");
            minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { applyStep(value, -STEP, isFloat); }
            });
            plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { applyStep(value, +STEP, isFloat); }
            });
            line.addView(minus);
            line.addView(plus);
        }

        row.addView(line);

        // Integer, Long and Float values also get a slider that stays in sync with the field in
        // both directions.
        if (isNum) {
            double startD = ((Number) initial).doubleValue();
            final SeekBar slider = new SeekBar(activity);
            // 1,000,000,000L * 2 fits in an int, so the cast keeps 2,000,000,000.
            slider.setMax((int) (SLIDER_MAX * 2));
            slider.setProgress(toProgress(startD, SLIDER_MAX));
            slider.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(slider);
            // slider → field (carefully: a guard prevents feedback loops)
            final boolean[] guard = new boolean[] { false };
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Progress set in code by the text watcher arrives with fromUser false, so it
                    // never writes back to the field.
                    if (!fromUser) return;
                    // Example: progress 1,250,000,000 gives the value 250,000,000.
                    long l = progress - SLIDER_MAX;
                    guard[0] = true;
                    value.setText(isFloat ? String.valueOf((float) l) : String.valueOf(l));
                    // Setting the guard while the text changes tells the watcher this change came
                    // from the slider.
                    guard[0] = false;
                }
                public void onStartTrackingTouch(SeekBar sb) { }
                public void onStopTrackingTouch(SeekBar sb) { }
            });
            // typed edit → slider
            value.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                public void afterTextChanged(Editable s) {
                    // text set by the slider itself must not move the slider again
                    if (!guard[0]) {
                        try {
                            double d = Double.parseDouble(s.toString().trim());
                            // Text that does not parse leaves the slider where it is, but the text
                            // is still passed on to the buffering call below.
                            slider.setProgress(toProgress(d, SLIDER_MAX));
                        } catch (NumberFormatException ignored) { }
                    }
                    // This runs even while the guard is set, so values chosen with the slider are
                    // buffered too.
                    queuePendingPrimitive(prefs, key, s.toString(),
                                          isInt, isLong, isFloat, isBool);
                }
            });
        } else {
            // Boolean rows and free-text String rows have no buttons or slider. Every change to
            // their text is buffered.
            value.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                public void afterTextChanged(Editable s) {
                    queuePendingPrimitive(prefs, key, s.toString(),
                                          isInt, isLong, isFloat, isBool);
                }
            });
        }
        return row;
    }

    // ---- Reading / buffering / committing (string preserves long/float) ----

    /** Buffer the typed value, parsed to the given type, under the pending key. */
    private static void queuePendingPrimitive(SharedPreferences prefs, String key, String s,
                                              boolean isInt, boolean isLong,
                                              boolean isFloat, boolean isBool) {
        SharedPreferences.Editor ed = prefs.edit();
        String pk = PENDING_PREFIX + key;
        try {
            // The parse is done as a long and then clamped, so "3000000000" stores 2147483647.
            // Text that does not fit in a long throws, and nothing is written.
            if (isInt)       ed.putInt(pk, (int) Math.max(Integer.MIN_VALUE,
                                 Math.min(Integer.MAX_VALUE, Long.parseLong(s.trim()))));
            else if (isLong) ed.putLong(pk, Long.parseLong(s.trim()));
            else if (isFloat)ed.putFloat(pk, Float.parseFloat(s.trim()));
            else if (isBool) ed.putBoolean(pk, Boolean.parseBoolean(s.trim()));
            else             ed.putString(pk, s);
            // commit writes synchronously, so the value is on disk before a restart can end the
            // process.
            ed.commit();
        } catch (NumberFormatException ignored) { }
    }

    /** Buffer a valid numeric string, trimmed, under the pending key. */
    private static void queuePending(SharedPreferences prefs, String key, String raw) {
        // Trimming also sets what is stored, so " 120 " is buffered as "120".
        String t = raw.trim();
        // This rejects empty text and partial inputs typed on the way to a number. In those cases
        // any earlier pending value stays in place.
        if (t.isEmpty() || t.equals("-") || t.equals(".") || t.equals("-.")) return;
        try {
            Double.parseDouble(t);          // validate, keep the original string
            // The validated text is stored as typed, not re-formatted from the parsed double.
            prefs.edit().putString(PENDING_PREFIX + key, t).commit();
        } catch (NumberFormatException ignored) { }
    }

    /**
     * The value is rounded, clamped to ±sliderMax, then shifted to be non-negative. Example: 3.6
     * gives progress 1,000,000,004, and 5e9 is clamped to give 2,000,000,000.
     */
    private static int toProgress(double d, long sliderMax) {
        long l = Math.round(d);
        l = Math.max(-sliderMax, Math.min(sliderMax, l));
        return (int) (l + sliderMax);
    }

    private static void applyStep(EditText f, long step, boolean isFloat) {
        // Empty text counts as 0. Text that does not parse, such as a decimal in an integer field,
        // makes the press do nothing.
        String s = f.getText().toString().trim();
        try {
            if (isFloat) {
                float cur = s.isEmpty() ? 0f : Float.parseFloat(s);
                cur += step;
                f.setText(String.valueOf(cur));
            } else {
                long cur = s.isEmpty() ? 0 : Long.parseLong(s);
                cur += step;
                f.setText(String.valueOf(cur));
            }
        } catch (NumberFormatException ignored) { }
    }

    /** ±step for numeric-as-String values — keeps the string type. */
    private static void applyStepString(EditText f, long step) {
        String s = f.getText().toString().trim();
        try {
            // Decimals are truncated toward zero. Example: "12.7" becomes 12, and +STEP gives
            // "1000012".
            long cur = s.isEmpty() ? 0 : (long) Double.parseDouble(s);
            cur += step;
            // Setting the text fires the row's watcher, which buffers the new value.
            f.setText(String.valueOf(cur));   // format as int, no e-notation
        } catch (NumberFormatException ignored) { }
    }

    // ---- Helpers ----
    private static int clamp(int v, int lo, int hi) {
        // When the holder is larger than the root, hi falls below lo. Raising hi to lo pins the
        // holder at -EDGE_PAD instead of returning an inverted range.
        if (hi < lo) hi = lo;
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Converts dp to pixels using the screen density and truncates. Example: 16dp at density 2.75
     * gives 44.
     */
    private static int dp(Activity a, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, a.getResources().getDisplayMetrics());
    }

    private static void seedDefaults(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        boolean changed = false;
        for (Map.Entry<String, Object> e : DEFAULTS.entrySet()) {
            String k = e.getKey();
            // Existing keys are never overwritten, so seeding only fills keys that are missing.
            if (prefs.contains(k)) continue;
            Object v = e.getValue();
            if      (v instanceof Integer) ed.putInt(k, (Integer) v);
            else if (v instanceof Long)    ed.putLong(k, (Long) v);
            else if (v instanceof Float)   ed.putFloat(k, (Float) v);
            else if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v);
            else                           ed.putString(k, String.valueOf(v));
            changed = true;
        }
        // apply updates the in-memory map at once, so the prefs.getAll call in addControls during
        // the same md call already sees the seeded keys.
        if (changed) ed.apply();
    }

    private static void applyPending(SharedPreferences prefs) {
        // The loop reads this snapshot while the editor collects changes, so the map is not
        // modified while it is being iterated.
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor ed = prefs.edit();
        boolean dirty = false;
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(PENDING_PREFIX)) continue;
            String real = k.substring(PENDING_PREFIX.length());
            Object v = e.getValue();
            // put back with the proper type — never lossy
            if (NUMERIC_STRINGS.contains(real)) ed.putString(real, String.valueOf(v));
            else if (v instanceof Integer)     ed.putInt(real, (Integer) v);
            else if (v instanceof Long)        ed.putLong(real, (Long) v);
            else if (v instanceof Float)       ed.putFloat(real, (Float) v);
            else if (v instanceof Boolean)     ed.putBoolean(real, (Boolean) v);
            else                               ed.putString(real, String.valueOf(v));
            // Removing the shadow key ensures each buffered edit is applied only once.
            ed.remove(k);
            dirty = true;
        }
        // Commits synchronously so the real keys are updated before seedDefaults and the UI read
        // them.
        if (dirty) ed.commit();
    }

    // ---- Restart ----
    private static void restart(Activity activity) {
        // The launch intent starts the app's main activity in a fresh task that replaces the
        // current one.
        Intent intent = activity.getPackageManager()
            .getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        // The process exits even when no launch intent is found. In the new process the next md
        // call applies the pending edits.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Builds a narrow 42dp button with no padding for the +/- controls.
     */
    private static Button mini(Activity a, String text) {
        Button b = new Button(a);
        b.setText(text);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(dp(a, 42), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(a, 2);
        b.setLayoutParams(lp);
        b.setPadding(0, 0, 0, 0);
        return b;
    }
}
