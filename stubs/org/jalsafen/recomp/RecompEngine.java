/*
 * Logs each input under the RecompEngine tag and keeps fields that hudState packs into one int;
 * for example, holding group 1 gives 0x80002002.
 */
package org.jalsafen.recomp;

import android.util.Log;

import java.io.File;

/**
 * Stand-in for the recompiled native game, which cannot run here. It keeps only the HUD state that
 * the game reports every frame: bit 31 in the world, bits 0-9 for assigned control groups, bits
 * 12-15 for the selected group + 1 and bit 21 for pause. It also keeps the order-modifier mask and
 * the map-rotation flag, and logs each input it gets.
 */
final class RecompEngine {

    private static final String TAG = "RecompEngine";
    private static final int HOTKEY_PAUSE = 20;

    private int assignedGroups;
    private int selectedGroup = -1;
    private boolean paused;
    private int orderMods;
    private boolean mapRotation;

    RecompEngine(File gameFolder) {
        Log.i(TAG, "start on " + gameFolder);
    }

    void groupTap(int group) {
        Log.i(TAG, "group tap " + group);
        if ((assignedGroups & (1 << group)) != 0) selectedGroup = group;
    }

    void groupHold(int group) {
        Log.i(TAG, "group hold " + group);
        assignedGroups |= 1 << group;
        selectedGroup = group;
    }

    void hotkey(int code) {
        Log.i(TAG, "hotkey " + code);
        if (code == HOTKEY_PAUSE) paused = !paused;
    }

    void setOrderMods(int mods) {
        Log.i(TAG, "order mods " + mods);
        orderMods = mods;
    }

    void setMapRotation(boolean enabled) {
        Log.i(TAG, "map rotation " + enabled);
        mapRotation = enabled;
    }

    int hudState() {
        return 0x80000000 | assignedGroups | ((selectedGroup + 1) << 12) | (paused ? 0x00200000 : 0);
    }
}
