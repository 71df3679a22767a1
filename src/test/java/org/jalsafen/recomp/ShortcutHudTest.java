/*
 * Robolectric tests for the shortcut HUD. Through RecompActivity they check that taps, holds,
 * hotkeys, modifiers and map rotation reach the engine, read from its log tag, and that button
 * colors follow the state it reports back. On a bare ShortcutHudOverlay they check how updateState
 * bits drive visibility and colors. They also check that layout, size, opacity, button choice and
 * collapse survive a relaunch. start() relaunches the activity; after the first start the folder
 * is remembered, so later starts reuse the saved HUD settings.
 */
package org.jalsafen.recomp;

import static org.jalsafen.recomp.GameFolderTest.dialog;
import static org.jalsafen.recomp.GameFolderTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHudTest {
    /**
     * Exact background colors the HUD gives a selected item, an assigned group, an empty group, a
     * modifier at rest and a hotkey at rest; tests compare button colors against these values.
     */
    private static final int SELECTED = 0xE8D49A3A, ASSIGNED = 0xCC261E11, EMPTY_GROUP = 0x9912141B;
    private static final int MOD = 0xB8181D2B, HOTKEY = 0xB8171820;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File game;
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        game = GameFolderTest.makeGame(new File(GameFolderTest.useStorage(tmp), "game"), LocalFolderBrowser.EXPECTED_EXE_SIZE);
    }

    /** Starts the game the way a chosen folder does, or relaunches straight into it. */
    private void start() {
        // Logs are cleared so that logged() sees only the engine calls from this run.
        ShadowLog.clear();
        RecompActivity a = GameFolderTest.launch();
        // On the first start no folder is remembered, so the browser is showing; it is dismissed
        // and the folder is chosen by hand. Later starts go straight to the game.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            a.onFolderSelected(game);
        }
        // The activity's root FrameLayout is the first child of the content view.
        attach(a, (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    private void attach(Activity a, FrameLayout r) {
        activity = a;
        root = r;
        idle();
    }

    private static void idle() {
        // Advancing 200 ms of simulated time lets delayed work, such as a hotkey's flash, finish
        // before colors are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * The overlay adds the panel to the root first and the collapse tab second.
     */
    private View panel() { return root.getChildAt(0); }
    private View tab() { return root.getChildAt(1); }

    private TextView label(String text) {
        // The walk is breadth-first, so the TextView with this text nearest the root wins; null
        // means no view shows that label.
        List<View> todo = new ArrayList<>(Collections.singletonList(root));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Each label sits directly inside its button view, and that parent carries the click handlers
     * and the background color.
     */
    private View button(String key) { return (View) label(key).getParent(); }

    private void tap(String key) {
        button(key).performClick();
    }

    private static int color(View v) {
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private GridLayout grid() {
        // The panel's second child is a ScrollView whose only child is the button grid.
        return (GridLayout) ((ScrollView) ((ViewGroup) panel()).getChildAt(1)).getChildAt(0);
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel, so expected sizes and margins
        // match the HUD's own layout.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("RecompEngine").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** Opens ⚙ and returns the customize menu's labels. */
    private List<String> menu() {
        label("⚙").performClick();
        List<String> items = new ArrayList<>();
        for (CharSequence c : dialog().getItems()) items.add(c.toString());
        return items;
    }

    private static void choose(int item) {
        dialog().clickOnItem(item);
        idle();
    }

    private void drag(View handle, float dx, float dy, int... actions) {
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int action : actions) {
            // DOWN is sent at the origin and every later action at (dx, dy), all with the same
            // timestamp, so a DOWN/MOVE pair moves the handle by exactly dx, dy.
            if (action != MotionEvent.ACTION_DOWN) { x = dx; y = dy; }
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    @Test
    public void gameStartShowsRailOverTheGame() {
        start();
        // The engine logs its folder on start, which shows that onFolderSelected created it.
        assertTrue(logged("start on " + game));
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(View.GONE, tab().getVisibility());
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL,
                ((FrameLayout.LayoutParams) panel().getLayoutParams()).gravity);
    }

    @Test
    public void controlGroupsAreAssignedAndSelectedThroughTheGame() {
        start();
        // Holding C2 sends group 1, since ids are zero-based, and the state reported back shows C2
        // as selected.
        button("C2").performLongClick();
        assertTrue(logged("group hold 1"));
        assertEquals(SELECTED, color(button("C2")));
        // Tapping an unassigned group is still sent, but nothing changes in the returned state: C1
        // stays empty and C2 stays selected.
        tap("C1");
        assertTrue(logged("group tap 0"));
        assertEquals(EMPTY_GROUP, color(button("C1")));
        assertEquals(SELECTED, color(button("C2")));
        button("C1").performLongClick();
        assertEquals(SELECTED, color(button("C1")));
        assertEquals(ASSIGNED, color(button("C2")));
        tap("C2");
        assertEquals(ASSIGNED, color(button("C1")));
        assertEquals(SELECTED, color(button("C2")));
    }

    @Test
    public void modifiersToggleTheirMasks() {
        start();
        tap("QUE");
        // QUE alone gives mask 12, AMV adds 48 for a total of 60, and tapping QUE again removes
        // its bits, leaving 48.
        assertTrue(logged("order mods 12"));
        tap("AMV");
        assertTrue(logged("order mods 60"));
        tap("QUE");
        assertTrue(logged("order mods 48"));
        assertEquals(MOD, color(button("QUE")));
        assertEquals(SELECTED, color(button("AMV")));
    }

    @Test
    public void hotkeysReachTheGameAndPauseShowsResume() {
        start();
        tap("B");
        // B sends hotkey index 1; the button flashes as selected and goes back to the hotkey color
        // after idling.
        assertTrue(logged("hotkey 1"));
        assertEquals(SELECTED, color(button("B")));
        idle();
        assertEquals(HOTKEY, color(button("B")));
        // Pausing swaps the P button for RESM, which is shown as selected; tapping RESM clears the
        // pause and brings P back.
        tap("P");
        idle();
        assertNull(label("P"));
        assertNotNull(label("RESM"));
        assertEquals(SELECTED, color(button("RESM")));
        tap("RESM");
        idle();
        assertEquals(HOTKEY, color(button("P")));
    }

    @Test
    public void collapseAndExpandAreSaved() {
        start();
        // Collapsing is saved, so the relaunch from start() still shows only the tab.
        label("◀").performClick();
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.VISIBLE, tab().getVisibility());
        start();
        assertEquals(View.VISIBLE, tab().getVisibility());
        tab().performClick();
        assertEquals(View.VISIBLE, panel().getVisibility());
        start();
        assertEquals(View.VISIBLE, panel().getVisibility());
    }

    @Test
    public void customizeCyclesEachSettingAndResets() {
        start();
        // Menu items are the button picker, mode, size, opacity, map rotation and reset, in that
        // order; choosing one reopens the menu with the new label.
        assertEquals("Mode: Left Scrollable Rail", menu().get(1));
        choose(1);
        assertEquals("Mode: Floating Draggable (1 col)", dialog().getItems()[1].toString());
        // Floating mode anchors the panel top-left, and its place then comes from translation, as
        // the drag test shows.
        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) panel().getLayoutParams()).gravity);
        choose(1);
        assertEquals("Mode: Floating Draggable (2 col)", dialog().getItems()[1].toString());
        // Mode cycles from rail to floating 1 col to floating 2 col and back to rail, and the rail
        // always uses one column.
        assertEquals(2, grid().getColumnCount());
        choose(1);
        assertEquals("Mode: Left Scrollable Rail", dialog().getItems()[1].toString());
        assertEquals(1, grid().getColumnCount());
        choose(2);
        assertEquals("Button Size: Large", dialog().getItems()[2].toString());
        // Large buttons are 50 dp wide; the default, restored by reset below, is 42 dp.
        assertEquals(dp(50), button("C1").getLayoutParams().width);
        choose(3);
        assertEquals("Opacity: 90%", dialog().getItems()[3].toString());
        // One opacity step from the default shows 90% and sets the panel alpha to 0.92; the
        // default alpha is 0.74.
        assertEquals(0.92f, panel().getAlpha(), 0.001f);
        choose(4);
        assertEquals("Two-Finger Map Rotation: OFF", dialog().getItems()[4].toString());
        assertTrue(logged("map rotation false"));
        // Reset turns map rotation back on, sending it to the engine, and restores the default
        // size and opacity.
        choose(5);
        assertTrue(logged("map rotation true"));
        assertEquals(dp(42), button("C1").getLayoutParams().width);
        assertEquals(0.74f, panel().getAlpha(), 0.001f);
    }

    @Test
    public void buttonPickerAppliesSelectsAllAndCancels() {
        start();
        int shown = grid().getChildCount();
        menu();
        // Picker item 0 is ESC, 1 is C1, 2 is C2 and 32 is T. Positive applies the changes,
        // negative discards them and neutral turns every button on.
        choose(0);
        choose(1);  // C1 off
        choose(32); // T on
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(label("C1"));
        assertNotNull(label("T"));
        String count = menu().get(0);
        choose(0);
        choose(2);  // C2 off, then cancelled
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(count, menu().get(0));
        choose(0);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(label("C1"));
        // Turning every button on shows 14 more than the default set.
        assertEquals(shown, grid().getChildCount() - 14);
    }

    @Test
    public void floatingPanelDragsInsideSafeAreaAndKeepsItsPlace() {
        start();
        // The cutout is 40 px on the left and 30 px on top; the rail sits 4 dp inside it, while
        // the tab sits flush at its edge.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(40, 30, 0, 0), null, null, null, null))
                .build());
        assertEquals(40 + dp(4), ((FrameLayout.LayoutParams) panel().getLayoutParams()).leftMargin);
        assertEquals(40, ((FrameLayout.LayoutParams) tab().getLayoutParams()).leftMargin);
        menu();
        choose(1);
        View handle = label("✥");
        // Dragging far past the top-left stops at the safe area plus a 2 dp margin: x is 40 + 2 dp
        // and y is 30 + 2 dp.
        drag(handle, -5000, -5000, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        assertEquals(40 + dp(2), panel().getTranslationX(), 0.5f);
        assertEquals(30 + dp(2), panel().getTranslationY(), 0.5f);
        drag(handle, 5000, 5000, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        // Dragging far right stops at the root width minus the panel width and 2 dp, since the
        // right cutout here is 0.
        float maxX = root.getWidth() - panel().getWidth() - dp(2);
        assertEquals(maxX, panel().getTranslationX(), 0.5f);
        // The last drag ends with UP 30 px left of the clamp, and that is the position the
        // relaunch restores.
        drag(handle, -30, 0, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        start();
        assertEquals(maxX - 30, panel().getTranslationX(), 0.5f);
    }

    @Test
    public void hudSettingsSurviveRelaunch() {
        start();
        menu();
        // Mode is chosen twice for floating 2 col, then size goes to Large and rotation off; the
        // picker turns C1 off and applies, and the panel is collapsed.
        choose(1);
        choose(1);
        choose(2);
        choose(4);
        choose(0);
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        label("◀").performClick();
        start();
        // The relaunch sends the saved rotation setting to the engine.
        assertTrue(logged("map rotation false"));
        assertEquals(View.VISIBLE, tab().getVisibility());
        tab().performClick();
        List<String> items = menu();
        // The picker's menu label holds the enabled count in parentheses before a slash, and it
        // must match the number of buttons shown.
        assertEquals(Integer.parseInt(items.get(0).replaceAll(".*\\((\\d+)/.*", "$1")), grid().getChildCount());
        assertNull(label("C1"));
        assertEquals("Mode: Floating Draggable (2 col)", items.get(1));
        assertEquals("Button Size: Large", items.get(2));
        assertEquals("Two-Finger Map Rotation: OFF", items.get(4));
    }

    @Test
    public void oldSavedSetGainsEscOnceAndStoredColumnsCycleToRail() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The saved set has no esc id, and floating mode is stored with 3 columns, a value the
        // mode cycle never produces; the overlay adds ESC once and shows the 3 columns until the
        // mode is cycled.
        activity.getSharedPreferences("recomp_hud_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("enabled_ids", new HashSet<>(Collections.singletonList("c1")))
                .putBoolean("floating_mode", true).putInt("columns", 3).commit();
        List<String> calls = new ArrayList<>();
        ShortcutHudOverlay hud = newHud(calls);
        // Only bit 31 is set, so the panel shows with no groups assigned.
        hud.updateState(0x80000000);
        assertNotNull(label("ESC"));
        assertNotNull(label("C1"));
        assertEquals(2, grid().getChildCount());
        assertEquals(3, grid().getColumnCount());
        menu();
        // From 3 columns the next mode is the rail, not 2 columns.
        choose(1);
        assertEquals("Mode: Left Scrollable Rail", dialog().getItems()[1].toString());
        choose(0);
        choose(0);  // ESC off
        press(AlertDialog.BUTTON_POSITIVE);
        // A fresh overlay reads the saved set, and ESC stays off because it is added only once.
        newHud(calls).updateState(0x80000000);
        assertNull(label("ESC"));
    }

    private ShortcutHudOverlay newHud(List<String> calls) {
        // Builds an overlay with its own root on a plain Activity, recording each action as text
        // instead of driving an engine.
        FrameLayout r = new FrameLayout(activity);
        activity.setContentView(r);
        ShortcutHudOverlay hud = new ShortcutHudOverlay(activity, r, new ShortcutHudOverlay.Actions() {
            public void onGroupTap(int id) { calls.add("tap " + id); }
            public void onGroupHold(int id) { calls.add("hold " + id); }
            public void onHotkey(int code) { calls.add("hotkey " + code); }
            public void onOrderModsChanged(int mods) { calls.add("mods " + mods); }
            public void onMapRotationChanged(boolean on) { calls.add("rotation " + on); }
        });
        attach(activity, r);
        return hud;
    }

    @Test
    public void updateStateFollowsWorldModalAndGroupBits() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        ShortcutHudOverlay hud = newHud(calls);
        assertEquals(View.GONE, panel().getVisibility());
        // 0x80000005 sets bit 31, which shows the panel, and bits 0 and 2, which mark C1 and C3 as
        // assigned while C2 stays empty.
        hud.updateState(0x80000005);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(ASSIGNED, color(button("C1")));
        assertEquals(EMPTY_GROUP, color(button("C2")));
        assertEquals(ASSIGNED, color(button("C3")));
        tap("RUN");
        // RUN sends mask 3; leaving the world (state 0) hides the panel and resets the modifiers,
        // which is sent as mods 0.
        assertEquals("mods 3", calls.get(calls.size() - 1));
        hud.updateState(0);
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals("mods 0", calls.get(calls.size() - 1));

        hud.updateState(0x80000000);
        label("◀").performClick();
        // With bit 21 also set the panel shows even though it was collapsed, yet the collapse is
        // still saved, since a new overlay shows the tab.
        hud.updateState(0x80200000);
        assertEquals(View.VISIBLE, panel().getVisibility());
        newHud(calls).updateState(0x80000000);
        assertEquals(View.VISIBLE, tab().getVisibility());
    }
}
