/*
 * Picks the game folder, starts the game on it and lays the HUD over it. The remembered folder is
 * used when it passes the quick check; otherwise LocalFolderBrowser asks for one. Once a folder is
 * chosen, onFolderSelected builds a RecompEngine on it and a ShortcutHudOverlay over the root
 * layout. Every HUD action goes to the engine and is followed by report(), which pushes the
 * engine's packed state back to the overlay. Until a folder is chosen, engine and hud are both
 * null, so the inset listener and report() skip their work.
 */
package org.jalsafen.recomp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Launcher activity: finds the player's game folder, starts the game on it and lays the shortcut
 * HUD over it.
 */
public class RecompActivity extends Activity
        implements LocalFolderBrowser.Callback, ShortcutHudOverlay.Actions {

    private static final String PREFS = "recomp_prefs";
    private static final String KEY_GAME_FOLDER = "game_folder";

    private FrameLayout root;
    private RecompEngine engine;
    private ShortcutHudOverlay hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        // Insets are returned unchanged so child views still receive them; only the cutout's safe
        // edges reach the HUD, and with no cutout the HUD keeps its current margins.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (hud != null && cutout != null) {
                hud.setSafeInsets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
            return insets;
        });
        setContentView(root);
        File remembered = rememberedFolder();
        // A stored path that no longer passes, for example because its xlsx was deleted, reopens
        // the browser, and openBrowser starts it at that same path.
        if (LocalFolderBrowser.isValidFolderQuick(remembered)) {
            onFolderSelected(remembered);
        } else {
            openBrowser();
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private File rememberedFolder() {
        String path = prefs().getString(KEY_GAME_FOLDER, null);
        return path == null ? null : new File(path);
    }

    private void openBrowser() {
        // The bring-your-own-folder build offers no download.
        LocalFolderBrowser.open(this, rememberedFolder(), false, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither the result code nor the grants are read: both returns simply reopen the browser
        // at the remembered folder.
        if (requestCode == LocalFolderBrowser.REQ_STORAGE_PERMISSION) openBrowser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LocalFolderBrowser.REQ_STORAGE_PERMISSION) openBrowser();
    }

    @Override
    public void onFolderSelected(File folder) {
        // The path is saved before the engine starts, so the next launch skips the browser while
        // this folder still passes the quick check.
        prefs().edit().putString(KEY_GAME_FOLDER, folder.getAbsolutePath()).apply();
        engine = new RecompEngine(folder);
        hud = new ShortcutHudOverlay(this, root, this);
        report();
        root.requestApplyInsets();
    }

    @Override
    public void onRequestDownloadFallback() {
        // Never offered: this build has no download source.
    }

    /** Hands the game's HUD state to the overlay; the real game does this every frame. */
    private void report() {
        if (hud != null) hud.updateState(engine.hudState());
    }

    @Override
    public void onGroupTap(int id) {
        // The engine is changed first so that the state report() reads back already includes this
        // action; the same order holds in every handler below.
        engine.groupTap(id);
        report();
    }

    @Override
    public void onGroupHold(int id) {
        engine.groupHold(id);
        report();
    }

    @Override
    public void onHotkey(int langKeyIndex) {
        engine.hotkey(langKeyIndex);
        report();
    }

    @Override
    public void onOrderModsChanged(int activeMods) {
        engine.setOrderMods(activeMods);
        report();
    }

    @Override
    public void onMapRotationChanged(boolean enabled) {
        engine.setMapRotation(enabled);
        report();
    }
}
