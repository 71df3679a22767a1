/*
 * Builds a panel of touch buttons over a game view, restyles them from a packed state integer, and
 * turns taps into calls on an Actions callback. The constructor loads saved settings and creates
 * the panel, header, scrolling grid and collapse tab. rebuildUi then fills the grid from the
 * enabled entries of ALL_SHORTCUTS. The host feeds insets through setSafeInsets and state through
 * updateState, which shows or hides the panel and recolors buttons when the state changes.
 * Settings dialogs change fields, persist them with savePrefs and call rebuildUi, while activeMods
 * and lastHudState carry modifier and last-state data across taps and rebuilds.
 */
package org.jalsafen.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * On-screen shortcut HUD.
 *
 * The panel can be a vertical rail anchored at the left edge or a floating
 * draggable panel. Buttons stay a fixed size and are arranged into a
 * GridLayout so they do not stretch.
 *
 *   - Group buttons C1-C0 report taps and long presses through
 *     {@link Actions#onGroupTap} and {@link Actions#onGroupHold}.
 *   - Modifier buttons (CTRL/ALT/SHIFT) toggle a bitmask that is reported
 *     through {@link Actions#onOrderModsChanged}.
 *   - Gameplay shortcut buttons report their code through
 *     {@link Actions#onHotkey}.
 */
final class ShortcutHudOverlay {

  /**
   * The three masks use disjoint bits, so activeMods can hold any mix and XOR toggles one without
   * touching the others. A CTRL tap then a SHIFT tap gives 0x0C ^ 0x03 = 0x0F, and a second CTRL
   * tap leaves 0x03.
   */
  static final int MOD_CTRL  = 0x0C;  // 12
  static final int MOD_ALT   = 0x30;  // 48
  static final int MOD_SHIFT = 0x03;  // 3

  /**
   * The kind decides how an entry's code is read and which callback a tap reaches.
   */
  private static final int KIND_GROUP = 1;
  private static final int KIND_MOD   = 2;
  private static final int KIND_HOTKEY = 3;

  /**
   * One HUD entry. The id is the key in enabledIds, in the view maps and in saved prefs; keyLabel
   * and subLabel are the two lines drawn on the button, and menuLabel appears in the picker
   * dialog. code is a group index 0–9 for KIND_GROUP, a modifier mask for KIND_MOD and the index
   * passed to onHotkey for KIND_HOTKEY. defaultOn decides membership on first run and after a
   * reset.
   */
  private static final class ShortcutDef {
    final String id;
    final String keyLabel;
    final String subLabel;
    final String menuLabel;
    final int    kind;
    final int    code;
    final boolean defaultOn;
    ShortcutDef(String id, String keyLabel, String subLabel, String menuLabel,
                int kind, int code, boolean defaultOn) {
      this.id        = id;
      this.keyLabel  = keyLabel;
      this.subLabel  = subLabel;
      this.menuLabel = menuLabel;
      this.kind      = kind;
      this.code      = code;
      this.defaultOn = defaultOn;
    }
  }

  /**
   * Array order sets both the button order in the grid and the row order in the picker, whose
   * checkbox index is used directly as an index into this array. Ids must stay unique and
   * unchanged, or saved selections stop matching. refreshButtonStyles recognises the pause entry
   * by its hotkey code 20.
   */
  private static final ShortcutDef[] ALL_SHORTCUTS = new ShortcutDef[] {
    new ShortcutDef("hk_esc", "ESC", "MENU", "ESC — Open In-Game Menu", KIND_HOTKEY, 29, true),

    // Control groups 1-0.
    new ShortcutDef("c1",  "C1",  "GRP", "C1 — Control Group 1", KIND_GROUP, 0, true),
    new ShortcutDef("c2",  "C2",  "GRP", "C2 — Control Group 2", KIND_GROUP, 1, true),
    new ShortcutDef("c3",  "C3",  "GRP", "C3 — Control Group 3", KIND_GROUP, 2, true),
    new ShortcutDef("c4",  "C4",  "GRP", "C4 — Control Group 4", KIND_GROUP, 3, true),
    new ShortcutDef("c5",  "C5",  "GRP", "C5 — Control Group 5", KIND_GROUP, 4, true),
    new ShortcutDef("c6",  "C6",  "GRP", "C6 — Control Group 6", KIND_GROUP, 5, true),
    new ShortcutDef("c7",  "C7",  "GRP", "C7 — Control Group 7", KIND_GROUP, 6, true),
    new ShortcutDef("c8",  "C8",  "GRP", "C8 — Control Group 8", KIND_GROUP, 7, true),
    new ShortcutDef("c9",  "C9",  "GRP", "C9 — Control Group 9", KIND_GROUP, 8, true),
    new ShortcutDef("c0",  "C0",  "GRP", "C0 — Control Group 0", KIND_GROUP, 9, true),

    // Modifiers toggle bits of the active order-modifier mask.
    new ShortcutDef("mod_ctrl",  "QUE", "CTRL", "CTRL — Queue Waypoints / Chained Rally", KIND_MOD, MOD_CTRL,  true),
    new ShortcutDef("mod_alt",   "AMV", "ALT",  "ALT — Attack-Move Modifier",               KIND_MOD, MOD_ALT,   true),
    new ShortcutDef("mod_shift", "RUN", "SHF",  "SHIFT — Run / Walk Toggle",                KIND_MOD, MOD_SHIFT, true),

    // Common gameplay shortcuts.
    new ShortcutDef("hk_b",   "B",    "GEAR", "B — Toggle Battle Gear",        KIND_HOTKEY, 1,  true),
    new ShortcutDef("hk_f",   "F",    "FRCE", "F — Force Attack",              KIND_HOTKEY, 2,  true),
    new ShortcutDef("hk_g",   "G",    "GRD",  "G — Guard",                     KIND_HOTKEY, 3,  true),
    new ShortcutDef("hk_s",   "S",    "STOP", "S — Stop",                      KIND_HOTKEY, 4,  true),
    new ShortcutDef("hk_n",   "N",    "HOLD", "N — Stand Ground",              KIND_HOTKEY, 5,  true),
    new ShortcutDef("hk_o",   "O",    "PASV", "O — Passive Stance",            KIND_HOTKEY, 6,  false),
    new ShortcutDef("hk_d",   "D",    "DSMT", "D — Dismount Horse",            KIND_HOTKEY, 7,  false),
    new ShortcutDef("hk_r",   "R",    "REP",  "R — Repair Building",            KIND_HOTKEY, 8,  true),
    new ShortcutDef("hk_w",   "W",    "WTR",  "W — Water Rice",                KIND_HOTKEY, 9,  true),
    new ShortcutDef("hk_i",   "I",    "IDLE", "I — Cycle Idle Peasant",        KIND_HOTKEY, 10, true),
    new ShortcutDef("hk_ci",  "CI",   "ALLI", "Ctrl+I — Select All Idle Peasants", KIND_HOTKEY, 11, false),
    new ShortcutDef("hk_h",   "H",    "HUT",  "H — Cycle Peasant Huts",        KIND_HOTKEY, 12, true),
    new ShortcutDef("hk_sa",  "SA",   "ALL",  "Shift+A — All Units on Screen", KIND_HOTKEY, 13, true),
    new ShortcutDef("hk_sc",  "SC",   "CMBT", "Shift+C — All Combat on Screen",KIND_HOTKEY, 14, true),
    new ShortcutDef("hk_m",   "M",    "ALRT", "M — Combat Alert",              KIND_HOTKEY, 15, true),
    new ShortcutDef("hk_e",   "E",    "FIRE", "E — Fire Alert",                KIND_HOTKEY, 16, false),
    new ShortcutDef("hk_spc", "SPC",  "MSG",  "Space — Last Message Alert",    KIND_HOTKEY, 17, false),
    new ShortcutDef("hk_ctr", "CTR",  "CAM",  "Bksp — Center Selected",        KIND_HOTKEY, 18, true),
    new ShortcutDef("hk_t",   "T",    "TECH", "T — Tech Tree",                 KIND_HOTKEY, 19, false),
    new ShortcutDef("hk_p",   "P",    "PAUS", "P — Pause Game",                KIND_HOTKEY, 20, true),
    new ShortcutDef("hk_v",   "V",    "AUTO", "V — Auto Peasant Creation",     KIND_HOTKEY, 21, false),
    new ShortcutDef("hk_u",   "U",    "CNCL", "U — Cancel Training",           KIND_HOTKEY, 22, false),
    new ShortcutDef("hk_sd",  "SD",   "DEMO", "Shift+D — Demolish Building",   KIND_HOTKEY, 23, false),
    // Technique shortcuts, default-off.
    new ShortcutDef("hk_q",   "Q",    "TC1",  "Q — Buy Technique 1",           KIND_HOTKEY, 26, false),
    new ShortcutDef("hk_a",   "A",    "TC2",  "A — Buy Technique 2",           KIND_HOTKEY, 27, false),
    new ShortcutDef("hk_z",   "Z",    "TC3",  "Z — Buy Technique 3",           KIND_HOTKEY, 28, false),
    new ShortcutDef("hk_qs",  "QS",   "SAVE", "Shift+S — Quick Save",          KIND_HOTKEY, 24, false),
    new ShortcutDef("hk_ql",  "QL",   "LOAD", "Shift+L — Quick Load",          KIND_HOTKEY, 25, false),
  };

  /**
   * Every setting lives in one private preferences file; the static loadMapRotationEnabled reads
   * the same file and key, so the rotation flag can be read without an instance.
   */
  private static final String PREFS = "recomp_hud_prefs";
  private static final String KEY_ENABLED_IDS = "enabled_ids";
  private static final String KEY_FLOATING    = "floating_mode";
  private static final String KEY_COLUMNS     = "columns";
  private static final String KEY_SIZE        = "btn_size";
  private static final String KEY_OPACITY     = "opacity_idx";
  private static final String KEY_FLOAT_X     = "float_x";
  private static final String KEY_FLOAT_Y     = "float_y";
  private static final String KEY_COLLAPSED   = "collapsed";
  private static final String KEY_MAP_ROTATION = "map_rotation";
  /**
   * Once this is true, loadPrefs stops adding hk_esc; savePrefs writes true on every save, so the
   * migration only affects sets stored before any save that wrote this flag.
   */
  private static final String KEY_MIGRATED_ESC = "migrated_esc_v1";

  /**
   * Callbacks out of the HUD. Group taps and holds pass the code 0–9, and onHotkey passes a hotkey
   * entry's code. onOrderModsChanged passes the whole current mask, not the bit that changed.
   * onMapRotationChanged passes the setting each time it is loaded, toggled or reset.
   */
  interface Actions {
    void onGroupTap(int id);
    void onGroupHold(int id);
    void onHotkey(int langKeyIndex);
    void onOrderModsChanged(int activeMods);
    void onMapRotationChanged(boolean enabled);
  }

  private final Activity   activity;
  private final FrameLayout root;
  private final Actions    actions;
  private final SharedPreferences prefs;

  private final LinearLayout panel;
  private final LinearLayout headerRow;
  private final ScrollView scrollView;
  private final GridLayout buttonGrid;
  private final TextView   collapseTab;

  /**
   * Keyed by ShortcutDef id and holding only enabled buttons; rebuildUi clears and refills them,
   * so an id missing here means the button is hidden and refresh code skips it.
   */
  private final Map<String, View>     buttonViews    = new HashMap<>();
  private final Map<String, TextView> keyTextViews   = new HashMap<>();
  private final Map<String, TextView> subTextViews   = new HashMap<>();
  /**
   * Ids of the buttons to show; loaded by loadPrefs and replaced by the dialogs and resetDefaults.
   */
  private final Set<String> enabledIds = new HashSet<>();

  /**
   * columns only takes effect in floating mode and is clamped to 1–3 where it is used; sizeIdx and
   * opacityIdx index three-step tables and stay in 0–2.
   */
  private int  columns    = 1;
  private int  sizeIdx    = 1;
  private int  opacityIdx = 1;
  /**
   * -1 marks no stored floating position; applyLayoutPosition then picks a default spot near the
   * top-left of the safe area.
   */
  private float floatX    = -1f;
  private float floatY    = -1f;

  private int     safeLeft, safeTop, safeRight, safeBottom;
  /**
   * Order-modifier bits toggled by the mod buttons; cleared and reported as 0 whenever the world
   * view goes away.
   */
  private int     activeMods = 0;
  private boolean worldVisible = false;
  private boolean collapsed = false;
  private boolean floatingMode = false;
  private boolean mapRotationEnabled = true;
  /**
   * Integer.MIN_VALUE means no state has arrived yet, so restyling falls back to defaults until
   * the first updateState.
   */
  private int     lastHudState = Integer.MIN_VALUE;

  /**
   * Reads the rotation flag straight from preferences with the same true default as loadPrefs, so
   * it can be queried before any overlay is built.
   */
  static boolean loadMapRotationEnabled(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MAP_ROTATION, true);
  }

  ShortcutHudOverlay(Activity activity, FrameLayout root, Actions actions) {
    this.activity = activity;
    this.root     = root;
    this.actions  = actions;
    this.prefs    = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // Must run before the views are built, because rebuildUi and the initial layout read the
    // loaded fields.
    loadPrefs();

    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    // The panel stays hidden until updateState reports the world bit; applyVisibility decides when
    // it is shown.
    panel.setVisibility(View.GONE);
    panel.setPadding(dp(3), dp(3), dp(3), dp(3));

    headerRow = new LinearLayout(activity);
    headerRow.setOrientation(LinearLayout.VERTICAL);
    headerRow.setGravity(Gravity.CENTER_HORIZONTAL);

    scrollView = new ScrollView(activity);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    buttonGrid = new GridLayout(activity);
    // The grid sits inside a ScrollView so a long rail can scroll once applyLayoutPosition caps
    // its height.
    scrollView.addView(buttonGrid, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    headerLp.gravity = Gravity.CENTER_HORIZONTAL;
    panel.addView(headerRow, headerLp);

    LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    scLp.gravity = Gravity.CENTER_HORIZONTAL;
    scLp.topMargin = dp(3);
    panel.addView(scrollView, scLp);

    collapseTab = new TextView(activity);
    collapseTab.setText("▶");
    collapseTab.setTextColor(0xFFE8C67A);
    collapseTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    collapseTab.setTypeface(Typeface.DEFAULT_BOLD);
    collapseTab.setGravity(Gravity.CENTER);
    collapseTab.setVisibility(View.GONE);
    // Tapping the tab expands the panel again and persists collapsed=false.
    collapseTab.setOnClickListener((v) -> {
      collapsed = false;
      savePrefs();
      applyVisibility();
    });

    // The panel and the tab are siblings in root rather than nested, so hiding the panel does not
    // hide the tab.
    root.addView(panel,       new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(collapseTab, new FrameLayout.LayoutParams(dp(24), dp(48)));

    // Fills the grid and positions everything with the loaded settings; the callback after it
    // hands the loaded rotation flag to the host once at startup.
    rebuildUi();
    actions.onMapRotationChanged(mapRotationEnabled);
  }

  /**
   * Insets are pixel margins kept clear on each edge; the rail, the tab and the floating clamp all
   * offset by them, so layout is redone at once.
   */
  void setSafeInsets(int left, int top, int right, int bottom) {
    this.safeLeft   = left;
    this.safeTop    = top;
    this.safeRight  = right;
    this.safeBottom = bottom;
    applyLayoutPosition();
  }

  /**
   * combined packs several fields: the top bit is read as the world view being shown, and
   * 0x00200000 as modal here and as paused in refreshButtonStyles. Its low 10 bits mark occupied
   * groups, and bits 12–15 hold the selected group plus one. Visibility follows the world bit, and
   * button colors are redrawn only when the whole value changes.
   */
  void updateState(int combined) {
    final boolean world = (combined & 0x80000000) != 0;
    final boolean modal = (combined & 0x00200000) != 0;
    // In the world view, a modal state force-expands a collapsed panel without saving, so the
    // saved collapsed choice returns on the next start.
    if (world && modal && collapsed) {
      collapsed = false;
      applyVisibility();
    }
    if (world != worldVisible) {
      worldVisible = world;
      // Leaving the world view drops any armed modifiers and tells the host, so modifiers do not
      // carry over to the next time the world view is shown.
      if (!worldVisible && activeMods != 0) {
        activeMods = 0;
        actions.onOrderModsChanged(0);
      }
      applyVisibility();
    }
    // Outside the world view the value is only recorded; because its top bit is clear, a world
    // value arriving after it always differs and triggers a full restyle.
    if (!world) {
      lastHudState = combined;
      return;
    }
    if (combined != lastHudState) {
      lastHudState = combined;
      refreshButtonStyles(combined);
    }
  }

  /**
   * Outside the world view, both the panel and the tab are gone. Inside it, exactly one of them is
   * visible, chosen by collapsed.
   */
  private void applyVisibility() {
    if (!worldVisible) {
      panel.setVisibility(View.GONE);
      collapseTab.setVisibility(View.GONE);
      return;
    }
    if (collapsed) {
      panel.setVisibility(View.GONE);
      collapseTab.setVisibility(View.VISIBLE);
    } else {
      collapseTab.setVisibility(View.GONE);
      panel.setVisibility(View.VISIBLE);
    }
    // Relaying out after each visibility change rechecks the scroll height cap and the floating
    // clamp against the view just shown.
    applyLayoutPosition();
  }

  /**
   * Rebuilds everything that depends on settings: alpha, backgrounds, header buttons, grid columns
   * and the buttons themselves. All button views are recreated, so earlier styles and any flash in
   * progress are lost and then restored at the end from lastHudState.
   */
  private void rebuildUi() {
    // opacityIdx 0, 1 and 2 give alpha 0.48, 0.74 and 0.92. The tab is 0.12 more opaque with a cap
    // of 0.9, so at index 2 it gets 0.9 rather than 1.04.
    final float alpha = (opacityIdx == 0) ? 0.48f : (opacityIdx == 2) ? 0.92f : 0.74f;
    panel.setAlpha(alpha);
    collapseTab.setAlpha(Math.min(0.9f, alpha + 0.12f));

    final GradientDrawable panelBg = new GradientDrawable();
    panelBg.setColor(0xD80E1016);
    panelBg.setCornerRadius(dp(8));
    panelBg.setStroke(dp(1), 0x88C8A252);
    panel.setBackground(panelBg);

    final GradientDrawable tabBg = new GradientDrawable();
    tabBg.setColor(0xCC12141C);
    // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
    // right corners are rounded, fitting a tab that sticks out from the left edge.
    tabBg.setCornerRadii(new float[] {
      0, 0, dp(8), dp(8), dp(8), dp(8), 0, 0,
    });
    tabBg.setStroke(dp(1), 0xAAC8A252);
    collapseTab.setBackground(tabBg);

    // The rail always uses one column. Floating mode clamps columns to 1–3, so a stored 0 shows as
    // 1 and a stored 5 as 3.
    final int effectiveColumns = floatingMode ? Math.max(1, Math.min(3, columns)) : 1;

    headerRow.removeAllViews();
    final int headerBtnSize = dp(sizeIdx == 0 ? 20 : 23);
    final int headerBtnGap  = dp(2);

    LinearLayout headerInner = new LinearLayout(activity);
    headerInner.setOrientation(LinearLayout.HORIZONTAL);
    headerInner.setGravity(Gravity.CENTER);

    TextView btnCollapse = makeHeaderButton("◀", (v) -> {
      collapsed = true;
      savePrefs();
      applyVisibility();
    });
    headerInner.addView(btnCollapse, makeHeaderLp(headerBtnSize, headerBtnGap));

    // With two or more columns the header has room for a drag handle between the collapse and
    // customize buttons. A one-column panel instead gets a separate bar below the header, as wide
    // as two header buttons plus the gap.
    if (floatingMode && effectiveColumns >= 2) {
      TextView drag = makeHeaderButton("✥", null);
      attachDragListener(drag);
      headerInner.addView(drag, makeHeaderLp(headerBtnSize, headerBtnGap));
    }

    TextView btnCustomize = makeHeaderButton("⚙", (v) -> showCustomizeDialog());
    headerInner.addView(btnCustomize, makeHeaderLp(headerBtnSize, 0));

    headerRow.addView(headerInner, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    if (floatingMode && effectiveColumns == 1) {
      TextView dragBar = makeHeaderButton("✥", null);
      attachDragListener(dragBar);
      LinearLayout.LayoutParams dragLp = new LinearLayout.LayoutParams(
          headerBtnSize * 2 + headerBtnGap, dp(20));
      dragLp.topMargin = dp(2);
      dragLp.gravity = Gravity.CENTER_HORIZONTAL;
      headerRow.addView(dragBar, dragLp);
    }

    // The three maps are cleared together with the grid because createShortcutButton refills the
    // text maps and the loop below refills buttonViews; leftover entries would point at detached
    // views.
    buttonGrid.removeAllViews();
    buttonViews.clear();
    keyTextViews.clear();
    subTextViews.clear();
    buttonGrid.setColumnCount(effectiveColumns);

    final int   baseWidth        = (sizeIdx == 0) ? dp(36) : (sizeIdx == 2) ? dp(50) : dp(42);
    final int   baseHeight       = (sizeIdx == 0) ? dp(32) : (sizeIdx == 2) ? dp(44) : dp(38);
    // Each button gets half the gap on every side, so neighbours end up a full gap apart. At
    // density 2, dp(3) is 6 px, giving 3 px per side; integer division drops the odd pixel when
    // dp(3) is odd.
    final int   gridMargin       = dp(3);
    // Iterating the array rather than the set keeps the on-screen order fixed, whatever order the
    // HashSet holds.
    for (ShortcutDef d : ALL_SHORTCUTS) {
      if (!enabledIds.contains(d.id)) continue;
      View btn = createShortcutButton(d, baseWidth, baseHeight);
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      lp.width  = baseWidth;
      lp.height = baseHeight;
      lp.setMargins(gridMargin / 2, gridMargin / 2, gridMargin / 2, gridMargin / 2);
      buttonGrid.addView(btn, lp);
      buttonViews.put(d.id, btn);
    }
    applyLayoutPosition();
    // New buttons carry the default style, so the last real state is reapplied; before any state
    // arrives they keep the defaults.
    if (lastHudState != Integer.MIN_VALUE) refreshButtonStyles(lastHudState);
  }

  private LinearLayout.LayoutParams makeHeaderLp(int size, int rightMargin) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
    lp.rightMargin = rightMargin;
    return lp;
  }

  /**
   * A null listener leaves the view without a click handler; the drag handles pass null and get a
   * touch listener instead.
   */
  private TextView makeHeaderButton(String label, View.OnClickListener listener) {
    TextView tv = new TextView(activity);
    tv.setText(label);
    tv.setTextColor(0xFFE8C67A);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setGravity(Gravity.CENTER);
    final GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF1C202B);
    bg.setCornerRadius(dp(5));
    bg.setStroke(dp(1), 0x66C8A252);
    tv.setBackground(bg);
    if (listener != null) tv.setOnClickListener(listener);
    return tv;
  }

  /**
   * The button is a two-line vertical LinearLayout. Its text views are registered under the entry
   * id, so refreshButtonStyles can recolor them and relabel the pause entry.
   */
  private View createShortcutButton(ShortcutDef def, int widthPx, int heightPx) {
    LinearLayout ll = new LinearLayout(activity);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setGravity(Gravity.CENTER);
    ll.setClickable(true);
    // Only group buttons take long presses, which go to onGroupHold; other kinds react to taps
    // only.
    ll.setLongClickable(def.kind == KIND_GROUP);

    TextView key = new TextView(activity);
    key.setText(def.keyLabel);
    key.setTypeface(Typeface.DEFAULT_BOLD);
    key.setTextSize(TypedValue.COMPLEX_UNIT_SP,
        (sizeIdx == 0) ? 11f : (sizeIdx == 2) ? 14f : 12.5f);
    key.setGravity(Gravity.CENTER);
    key.setIncludeFontPadding(false);

    TextView sub = new TextView(activity);
    sub.setText(def.subLabel);
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP,
        (sizeIdx == 0) ? 6.5f : (sizeIdx == 2) ? 8.5f : 7.5f);
    sub.setGravity(Gravity.CENTER);
    sub.setIncludeFontPadding(false);

    ll.addView(key);
    ll.addView(sub);

    keyTextViews.put(def.id, key);
    subTextViews.put(def.id, sub);
    // The button starts in the default look for its kind; rebuildUi may overwrite this at its end
    // from the last state.
    styleButton(ll, key, sub, def, false, false, false);

    ll.setOnClickListener((v) -> {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      if (def.kind == KIND_GROUP) {
        actions.onGroupTap(def.code);
      } else if (def.kind == KIND_MOD) {
        // XOR with the entry's mask flips just that modifier. The whole mask is reported and
        // buttons are restyled at once, using state 0 when none has arrived, so armed modifiers
        // still show.
        activeMods ^= def.code;
        actions.onOrderModsChanged(activeMods);
        refreshButtonStyles(lastHudState == Integer.MIN_VALUE ? 0 : lastHudState);
      } else {
        actions.onHotkey(def.code);
        // Hotkeys keep no lasting state, so a brief highlight confirms the tap.
        flashButton(ll, def);
      }
    });
    if (def.kind == KIND_GROUP) {
      ll.setOnLongClickListener((v) -> {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        actions.onGroupHold(def.code);
        return true;
      });
    }
    return ll;
  }

  /**
   * Puts the highlight background on the button for 120 ms, then restores it. When a state is
   * known this goes through refreshButtonStyles, which also redraws every other button; otherwise
   * the button gets its entry's default look.
   */
  private void flashButton(View ll, ShortcutDef def) {
    GradientDrawable flash = new GradientDrawable();
    flash.setColor(0xE8D49A3A);
    flash.setCornerRadius(dp(6));
    flash.setStroke(dp(1), 0xFFFFF0B8);
    ll.setBackground(flash);
    ll.postDelayed(() -> {
      if (lastHudState != Integer.MIN_VALUE) {
        refreshButtonStyles(lastHudState);
      } else {
        TextView k = keyTextViews.get(def.id);
        TextView s = subTextViews.get(def.id);
        styleButton(ll, k, s, def, false, false, false);
      }
    }, 120);
  }

  private void refreshButtonStyles(int combined) {
    // If bits 12–15 hold 3, selG is 2 and the C3 button (code 2) is drawn selected; a value of 0
    // there gives -1, which matches no group. Bit n of slots sets hasGroup for the group entry
    // with code n, so slots 0x005 marks C1 and C3.
    int slots = combined & 0x3FF;
    int selG  = ((combined >> 12) & 0xF) - 1;
    boolean paused = (combined & 0x00200000) != 0;
    for (ShortcutDef d : ALL_SHORTCUTS) {
      View ll = buttonViews.get(d.id);
      // Entries that are not enabled have no view and are skipped.
      if (ll == null) continue;
      TextView k = keyTextViews.get(d.id);
      TextView s = subTextViews.get(d.id);
      if (d.kind == KIND_GROUP) {
        boolean hasGroup = (slots & (1 << d.code)) != 0;
        boolean isSel    = (selG == d.code);
        styleButton(ll, k, s, d, hasGroup, isSel, false);
      } else if (d.kind == KIND_MOD) {
        boolean active = (activeMods & d.code) != 0;
        styleButton(ll, k, s, d, false, false, active);
      } else if (d.kind == KIND_HOTKEY && d.code == 20) {
        // Pause toggle — show state.
        if (k != null) k.setText(paused ? "▶" : d.keyLabel);
        if (s != null) s.setText(paused ? "RESM" : d.subLabel);
        // Drawn armed while the paused bit is set. Together with the label swap above, the button
        // reads ▶ RESM while paused and shows its own labels otherwise.
        styleButton(ll, k, s, d, false, false, paused);
      } else {
        styleButton(ll, k, s, d, false, false, false);
      }
    }
  }

  /**
   * Colors follow a fixed priority: selected or armed first, then hasGroup, then the entry's kind.
   * A selected group that also has a group therefore gets the highlight colors. A fresh drawable
   * is built on every call rather than changing the current background.
   */
  private void styleButton(View ll, TextView key, TextView sub,
                            ShortcutDef def,
                            boolean hasGroup, boolean isSelected, boolean isArmed) {
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(6));
    if (isSelected || isArmed) {
      bg.setColor(0xE8D49A3A);
      bg.setStroke(dp(1), 0xFFFFF0B8);
      if (key != null) key.setTextColor(0xFF101010);
      if (sub != null) sub.setTextColor(0xFF282010);
    } else if (hasGroup) {
      bg.setColor(0xCC261E11);
      bg.setStroke(dp(1), 0xFFD9A441);
      if (key != null) key.setTextColor(0xFFFFDF9A);
      if (sub != null) sub.setTextColor(0xFFD0B272);
    } else if (def.kind == KIND_GROUP) {
      bg.setColor(0x9912141B);
      bg.setStroke(dp(1), 0xFF3E4250);
      if (key != null) key.setTextColor(0xFF9EA2AE);
      if (sub != null) sub.setTextColor(0xFF6A6E7A);
    } else if (def.kind == KIND_MOD) {
      bg.setColor(0xB8181D2B);
      bg.setStroke(dp(1), 0xFF566B8E);
      if (key != null) key.setTextColor(0xFFD6E4FF);
      if (sub != null) sub.setTextColor(0xFF8EA8D6);
    } else {
      bg.setColor(0xB8171820);
      bg.setStroke(dp(1), 0xFF4F5466);
      if (key != null) key.setTextColor(0xFFE6E6EC);
      if (sub != null) sub.setTextColor(0xFFA0A4B2);
    }
    ll.setBackground(bg);
  }

  /**
   * Sizes come from root once it has been laid out, and from the display metrics before that.
   * usableH caps the grid at 62% of the height inside the insets, with a floor of dp(120). For
   * example, a 1080 px root with no insets gives (int) 669.6 = 669 px.
   */
  private void applyLayoutPosition() {
    int w = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
    int h = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
    int usableH = Math.max(dp(120), (int) ((h - safeTop - safeBottom) * 0.62f));

    // The height goes back to WRAP_CONTENT first so the scroll view can shrink when buttons were
    // removed. The posted check runs after layout, when getHeight reflects the wrapped size, and
    // caps the height only if it overflows.
    LinearLayout.LayoutParams sv = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
    if (sv != null) {
      sv.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      scrollView.setLayoutParams(sv);
    }
    panel.post(() -> {
      if (scrollView.getHeight() > usableH) {
        LinearLayout.LayoutParams sv2 = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        if (sv2 != null && sv2.height != usableH) {
          sv2.height = usableH;
          scrollView.setLayoutParams(sv2);
        }
      }
      // Clamping again after layout uses the panel's measured size instead of the fallback sizes
      // in clampFloatingPosition.
      clampFloatingPosition();
    });

    FrameLayout.LayoutParams tabLp = (FrameLayout.LayoutParams) collapseTab.getLayoutParams();
    tabLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    tabLp.leftMargin = safeLeft;
    collapseTab.setLayoutParams(tabLp);

    FrameLayout.LayoutParams panelLp = (FrameLayout.LayoutParams) panel.getLayoutParams();
    if (floatingMode) {
      // Top-left gravity with zero margins makes translation the panel's absolute position in
      // root, which is what floatX and floatY store.
      panelLp.gravity = Gravity.LEFT | Gravity.TOP;
      panelLp.leftMargin = 0;
      panelLp.topMargin = 0;
      panel.setLayoutParams(panelLp);
      // On first use the panel goes dp(8) inside the left inset and one sixth of the usable height
      // down, but at least dp(12). With 1080 px and no insets, y is 180.
      if (floatX < 0 || floatY < 0) {
        floatX = safeLeft + dp(8);
        floatY = safeTop + Math.max(dp(12), (h - safeTop - safeBottom) / 6f);
      }
      panel.setTranslationX(floatX);
      panel.setTranslationY(floatY);
      clampFloatingPosition();
    } else {
      panelLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
      panelLp.leftMargin = safeLeft + dp(4);
      panelLp.topMargin = 0;
      panel.setLayoutParams(panelLp);
      // Translations are reset because a panel leaving floating mode would otherwise keep its
      // offset on top of the rail's gravity and margin.
      panel.setTranslationX(0);
      panel.setTranslationY(0);
    }
  }

  /**
   * Keeps floatX and floatY inside root, minus the insets and a dp(2) edge. Before the panel is
   * measured, its size is taken as dp(64) by dp(180). The max() on each upper bound keeps it at or
   * above the lower bound, so a panel larger than the space is pinned at the top-left limit; with
   * rw 800 and pw 900, maxX equals minX.
   */
  private void clampFloatingPosition() {
    if (!floatingMode) return;
    int   rw = root.getWidth()  > 0 ? root.getWidth()  : activity.getResources().getDisplayMetrics().widthPixels;
    int   rh = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
    int   pw = panel.getWidth()  > 0 ? panel.getWidth()  : dp(64);
    int   ph = panel.getHeight() > 0 ? panel.getHeight() : dp(180);
    float minX = safeLeft + dp(2);
    float maxX = Math.max(minX, rw - safeRight - pw - dp(2));
    float minY = safeTop + dp(2);
    float maxY = Math.max(minY, rh - safeBottom - ph - dp(2));
    floatX = Math.max(minX, Math.min(maxX, floatX));
    floatY = Math.max(minY, Math.min(maxY, floatY));
    panel.setTranslationX(floatX);
    panel.setTranslationY(floatY);
  }

  private void attachDragListener(View dragHandle) {
    // Holds the raw touch point and the panel's translation at ACTION_DOWN, in that order.
    final float[] downRaw = new float[4];
    // Raw screen coordinates are used because the handle moves with the panel; view-local
    // coordinates would shift under the finger during the drag. Returning true on ACTION_DOWN is
    // what delivers the later move events to this listener.
    dragHandle.setOnTouchListener((v, ev) -> {
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downRaw[0] = ev.getRawX();
          downRaw[1] = ev.getRawY();
          downRaw[2] = panel.getTranslationX();
          downRaw[3] = panel.getTranslationY();
          return true;
        case MotionEvent.ACTION_MOVE:
          floatX = downRaw[2] + (ev.getRawX() - downRaw[0]);
          floatY = downRaw[3] + (ev.getRawY() - downRaw[1]);
          clampFloatingPosition();
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // The position is saved once at the end of a gesture, not on every move.
          savePrefs();
          return true;
        default:
          return false;
      }
    });
  }

  /**
   * Each row shows its current value. AlertDialog closes on an item tap, so after a toggle the
   * dialog is reopened to show the new values. The reset and picker rows do not reopen it.
   */
  void showCustomizeDialog() {
    String[] sizeNames    = {"Small", "Medium", "Large"};
    String[] opacityNames = {"45%",   "70%",    "90%"};
    String[] menuItems = {
      "Choose Visible Buttons (" + enabledIds.size() + "/" + ALL_SHORTCUTS.length + ")",
      "Mode: " + (floatingMode ? ("Floating Draggable (" + columns + " col)") : "Left Scrollable Rail"),
      "Button Size: " + sizeNames[sizeIdx],
      "Opacity: " + opacityNames[opacityIdx],
      "Two-Finger Map Rotation: " + (mapRotationEnabled ? "ON" : "OFF"),
      "Reset HUD to Defaults",
    };
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Customize Shortcut HUD")
        .setItems(menuItems, (d, which) -> {
          switch (which) {
            case 0: showButtonPickerDialog(); break;
            // Mode cycles rail → floating with one column → floating with two columns → rail. A
            // stored columns of 3 in floating mode goes straight back to the rail.
            case 1:
              if (!floatingMode) {
                floatingMode = true;
                columns = 1;
              } else if (columns == 1) {
                columns = 2;
              } else {
                floatingMode = false;
                columns = 1;
              }
              savePrefs();
              rebuildUi();
              showCustomizeDialog();
              break;
            case 2:
              // Modulo keeps the index in 0–2, which sizeNames and the size tables rely on.
              sizeIdx = (sizeIdx + 1) % 3;
              savePrefs();
              rebuildUi();
              showCustomizeDialog();
              break;
            case 3:
              opacityIdx = (opacityIdx + 1) % 3;
              savePrefs();
              rebuildUi();
              showCustomizeDialog();
              break;
            case 4:
              mapRotationEnabled = !mapRotationEnabled;
              savePrefs();
              // Rotation changes no HUD view, so only the host is told and no rebuild is needed.
              actions.onMapRotationChanged(mapRotationEnabled);
              showCustomizeDialog();
              break;
            case 5:
              // resetDefaults saves and notifies but does not rebuild, so rebuildUi here applies
              // the reset layout.
              resetDefaults();
              rebuildUi();
              break;
          }
        })
        .setNegativeButton("Done", null)
        .show();
  }

  /**
   * Lists every entry with its current checkbox. Apply replaces enabledIds with the edited copy.
   * Select All ignores the checkbox edits and enables every entry.
   */
  private void showButtonPickerDialog() {
    String[] labels = new String[ALL_SHORTCUTS.length];
    boolean[] checked = new boolean[ALL_SHORTCUTS.length];
    for (int i = 0; i < ALL_SHORTCUTS.length; i++) {
      labels[i]  = ALL_SHORTCUTS[i].menuLabel;
      checked[i] = enabledIds.contains(ALL_SHORTCUTS[i].id);
    }
    // The checkboxes edit a copy, so Cancel leaves the button set as it was.
    final Set<String> picked = new HashSet<>(enabledIds);
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("HUD Buttons (C1–C0 & Shortcuts)")
        .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
          // which is the row index and matches the ALL_SHORTCUTS index because labels were built
          // in array order.
          if (isChecked) picked.add(ALL_SHORTCUTS[which].id);
          else           picked.remove(ALL_SHORTCUTS[which].id);
        })
        .setPositiveButton("Apply", (d, w) -> {
          enabledIds.clear();
          enabledIds.addAll(picked);
          savePrefs();
          rebuildUi();
        })
        .setNeutralButton("Select All", (d, w) -> {
          for (ShortcutDef sh : ALL_SHORTCUTS) enabledIds.add(sh.id);
          savePrefs();
          rebuildUi();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  /**
   * Restores every setting to its default and sets the stored position back to -1, so the next
   * layout picks the default spot. activeMods is left unchanged, and callers must call rebuildUi
   * afterwards.
   */
  private void resetDefaults() {
    enabledIds.clear();
    for (ShortcutDef sh : ALL_SHORTCUTS) {
      if (sh.defaultOn) enabledIds.add(sh.id);
    }
    floatingMode = false;
    columns    = 1;
    sizeIdx    = 1;
    opacityIdx = 1;
    floatX     = -1f;
    floatY     = -1f;
    collapsed  = false;
    mapRotationEnabled = true;
    savePrefs();
    actions.onMapRotationChanged(mapRotationEnabled);
  }

  /**
   * A missing set means first run, so the defaultOn entries are used. A saved set is taken as it
   * is, even when empty; ids not found in ALL_SHORTCUTS stay in it but never get a button.
   */
  private void loadPrefs() {
    enabledIds.clear();
    Set<String> saved = prefs.getStringSet(KEY_ENABLED_IDS, null);
    if (saved == null) {
      for (ShortcutDef sh : ALL_SHORTCUTS) {
        if (sh.defaultOn) enabledIds.add(sh.id);
      }
    } else {
      enabledIds.addAll(saved);
      // One-time migration: add hk_esc to a previously saved button set.
      if (!prefs.getBoolean(KEY_MIGRATED_ESC, false)) {
        enabledIds.add("hk_esc");
        // The migrated set is written at once together with the flag, so the addition happens only
        // once even if no other setting changes.
        prefs.edit()
            .putStringSet(KEY_ENABLED_IDS, new HashSet<>(enabledIds))
            .putBoolean(KEY_MIGRATED_ESC, true)
            .apply();
      }
    }
    floatingMode = prefs.getBoolean(KEY_FLOATING, false);
    columns = prefs.getInt(KEY_COLUMNS, 1);
    // Size and opacity are clamped because they index three-entry arrays. columns is not clamped
    // here; rebuildUi bounds it where it is used.
    sizeIdx = Math.max(0, Math.min(2, prefs.getInt(KEY_SIZE, 1)));
    opacityIdx = Math.max(0, Math.min(2, prefs.getInt(KEY_OPACITY, 1)));
    // The -1 defaults keep the no-position sentinel when nothing was saved.
    floatX = prefs.getFloat(KEY_FLOAT_X, -1f);
    floatY = prefs.getFloat(KEY_FLOAT_Y, -1f);
    collapsed = prefs.getBoolean(KEY_COLLAPSED, false);
    mapRotationEnabled = prefs.getBoolean(KEY_MAP_ROTATION, true);
  }

  /**
   * Writes every setting in one asynchronous apply. The set is copied, so later edits to
   * enabledIds do not touch the instance handed to the editor. Because the migration flag is
   * written here, any save, including one on first run, marks the hk_esc migration done.
   */
  private void savePrefs() {
    prefs.edit()
        .putStringSet(KEY_ENABLED_IDS, new HashSet<>(enabledIds))
        .putBoolean(KEY_FLOATING, floatingMode)
        .putInt(KEY_COLUMNS, columns)
        .putInt(KEY_SIZE, sizeIdx)
        .putInt(KEY_OPACITY, opacityIdx)
        .putFloat(KEY_FLOAT_X, floatX)
        .putFloat(KEY_FLOAT_Y, floatY)
        .putBoolean(KEY_COLLAPSED, collapsed)
        .putBoolean(KEY_MAP_ROTATION, mapRotationEnabled)
        .putBoolean(KEY_MIGRATED_ESC, true)
        .apply();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(3) is 8.25, which rounds to 8.
   */
  private int dp(int v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }
}
