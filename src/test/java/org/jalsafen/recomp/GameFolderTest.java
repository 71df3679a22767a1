/*
 * Robolectric tests for the folder-choosing path: the launcher intent, theme and icon, the
 * all-files-access prompt and its return, browsing, refusing a bad folder, each validateFolder
 * message, the quick check and the remembered folder. Each test gets a fresh temporary storage
 * root from useStorage. makeGame lays out a folder that passes the layout checks. dialog and press
 * read and click whichever AlertDialog was created last, and ShortcutHudTest reuses these helpers.
 * Results are read from dialog titles, items and messages rather than from internal state.
 */
package org.jalsafen.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameFolderTest {
    /**
     * Listed in the order validateFolder reports them missing; validateFolderGivesEachReason
     * creates them one by one in this order and expects each name in turn.
     */
    private static final String[] REQUIRED = {
            "Interface", "Levels", "Models", "Sound", "Terrain", "Textures", "Scripts"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = useStorage(tmp);
    }

    /** Gives the device a storage root in a new temporary folder. */
    static File useStorage(TemporaryFolder tmp) throws Exception {
        // The storage directory and the external dir list both point at this folder, so the
        // browser opens here and shows this path as its title.
        File root = tmp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getPath());
        return root;
    }

    /** A game folder laid out by hand; an exe of zeros at the right size fails only the CRC. */
    static File makeGame(File dir, long exeSize) throws Exception {
        // mkdirs is asserted so that a setup failure stops here, not later as a misleading
        // validation message.
        for (String d : REQUIRED) assertTrue(new File(dir, d).mkdirs());
        assertTrue(new File(dir, "Battle Realms.xlsx").createNewFile());
        try (RandomAccessFile exe = new RandomAccessFile(new File(dir, "Battle_Realms_F.exe"), "rw")) {
            // setLength extends the new file to exeSize bytes without writing them; any size other
            // than EXPECTED_EXE_SIZE, such as 10, also fails the size check.
            exe.setLength(exeSize);
        }
        return dir;
    }

    static RecompActivity launch() {
        // setup() runs create, start and resume, so by the time this returns, onCreate has already
        // shown the browser or started the game.
        return Robolectric.buildActivity(RecompActivity.class).setup().get();
    }

    static ShadowAlertDialog dialog() {
        // Returns the most recently created dialog even after it is dismissed, which is why tests
        // check isShowing where that matters.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs the work the click posted, such as showing the next dialog,
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherActivityStartsAndOpensBrowserAtStorageRoot() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.jalsafen.recomp");
        assertEquals(RecompActivity.class.getName(), main.getComponent().getClassName());
        RecompActivity a = launch();
        // Theme and icon are looked up by name, so the test does not depend on generated resource
        // ids.
        assertEquals(a.getResources().getIdentifier("RecompTheme", "style", a.getPackageName()),
                a.getApplicationInfo().theme);
        assertEquals(a.getResources().getIdentifier("br_launcher", "mipmap", a.getPackageName()),
                a.getApplicationInfo().icon);
        assertEquals(storage.getPath(), dialog().getTitle().toString());
    }

    @Test
    public void storageAccessIsAskedForAndBrowserOpensOnReturn() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // With all-files access set to MODE_ERRORED the app lacks storage access, so launch shows
        // the request dialog instead of the browser.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                "org.jalsafen.recomp", AppOpsManager.MODE_ERRORED);
        RecompActivity a = launch();
        assertEquals("Storage Access Needed", dialog().getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second launch asks again, and this time the request is accepted.
        a = launch();
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
        assertEquals("package:org.jalsafen.recomp", asked.intent.getDataString());
        assertEquals(LocalFolderBrowser.REQ_STORAGE_PERMISSION, asked.requestCode);
        // Access is granted before the result is delivered, so the reopened browser lists storage
        // instead of asking again.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                "org.jalsafen.recomp", AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(storage.getPath(), dialog().getTitle().toString());

        ShadowDialog.getLatestDialog().dismiss();
        // The runtime-permission return takes the same path; RecompActivity reads only the request
        // code, so empty permissions are enough.
        a.onRequestPermissionsResult(LocalFolderBrowser.REQ_STORAGE_PERMISSION, new String[0], new int[] {0});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(storage.getPath(), dialog().getTitle().toString());
    }

    @Test
    public void browserListsSortedVisibleFoldersAndMovesThroughThem() throws Exception {
        for (String d : new String[] {"b", "A", ".hidden"}) assertTrue(new File(storage, d).mkdir());
        makeGame(new File(storage, "game"), 10);
        assertTrue(new File(storage, "notes.txt").createNewFile());
        launch();
        // Hidden folders and plain files are left out, folders sort case-insensitively (A before
        // b) and the up entry comes first. The game folder is marked found even though its exe is
        // only 10 bytes.
        assertEquals(Arrays.asList("⬆  .. (Up one level)", "📁  A", "📁  b", "⚔  game  [Game Found]"),
                Arrays.asList(dialog().getItems()));
        // Item 3 is the game folder, and entering it puts the ⚔ mark in the title; item 0 then
        // goes back up to the root.
        dialog().clickOnItem(3);
        assertEquals("⚔ " + new File(storage, "game").getPath(), dialog().getTitle().toString());
        dialog().clickOnItem(0);
        assertEquals(storage.getPath(), dialog().getTitle().toString());

        // A storage root under /storage/emulated/0 whose parent can't be read: no up entry, and
        // the empty folder shows the placeholder.
        ShadowDialog.getLatestDialog().dismiss();
        // The path need not exist on disk; the title shows it under the Internal Storage name
        // instead of the raw path.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0/Download"));
        launch();
        assertEquals("Internal Storage/Download", dialog().getTitle().toString());
        assertEquals(Arrays.asList("(No subfolders here)"), Arrays.asList(dialog().getItems()));
    }

    @Test
    public void badFolderIsRefusedWithReasonAndBrowseAgain() throws Exception {
        File empty = new File(storage, "A");
        assertTrue(empty.mkdir());
        launch();
        // Item 1 is A, because item 0 is the up entry; the positive button then picks the folder
        // now open.
        dialog().clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Incompatible Game Folder", dialog().getTitle().toString());
        assertEquals("Missing Battle_Realms_F.exe in this folder.", dialog().getMessage().toString());
        // There is no neutral button because openBrowser passes false, so no download is offered.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        // On the refusal, positive means browse again, reopening at the refused folder; picking it
        // once more refuses again, and negative closes that dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(empty.getPath(), dialog().getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void validateFolderGivesEachReason() throws Exception {
        // A null folder and a missing path give the same reason.
        assertEquals("Folder does not exist.", LocalFolderBrowser.validateFolder(null));
        assertEquals("Folder does not exist.", LocalFolderBrowser.validateFolder(new File(storage, "none")));
        File dir = tmp.newFolder("g");
        // The checks run in order (exe, xlsx, each folder, size, then CRC), and each later reason
        // appears only once every earlier check passes.
        assertEquals("Missing Battle_Realms_F.exe in this folder.", LocalFolderBrowser.validateFolder(dir));
        assertTrue(new File(dir, "Battle_Realms_F.exe").createNewFile());
        assertEquals("Missing Battle Realms.xlsx in this folder.", LocalFolderBrowser.validateFolder(dir));
        assertTrue(new File(dir, "Battle Realms.xlsx").createNewFile());
        for (String d : REQUIRED) {
            assertEquals("Missing required game folder: " + d + "/", LocalFolderBrowser.validateFolder(dir));
            assertTrue(new File(dir, d).mkdir());
        }
        String size = LocalFolderBrowser.validateFolder(dir);
        // Sizes are printed with grouping commas; the empty exe shows 0 bytes.
        assertTrue(size, size.contains("Found: 0 bytes\nRequired: 4,523,008 bytes"));
        new RandomAccessFile(new File(dir, "Battle_Realms_F.exe"), "rw").setLength(LocalFolderBrowser.EXPECTED_EXE_SIZE);
        String crc = LocalFolderBrowser.validateFolder(dir);
        // Only the required CRC is fixed text; the found value of the zero-filled file is matched
        // as any eight hex digits.
        assertTrue(crc, crc.matches("(?s).*Found CRC32: [0-9a-f]{8}\nRequired CRC32: 6f1745ed .*"));
    }

    @Test
    public void quickCheckSkipsOnlyTheCrc() throws Exception {
        File dir = makeGame(tmp.newFolder("g"), LocalFolderBrowser.EXPECTED_EXE_SIZE);
        // A zero-filled exe of the right size passes here, so the quick check covers layout and
        // size but not the CRC.
        assertTrue(LocalFolderBrowser.isValidFolderQuick(dir));
        assertFalse(LocalFolderBrowser.isValidFolderQuick(null));
        new RandomAccessFile(new File(dir, "Battle_Realms_F.exe"), "rw").setLength(10);
        assertFalse(LocalFolderBrowser.isValidFolderQuick(dir));
        File noXlsx = makeGame(tmp.newFolder("x"), LocalFolderBrowser.EXPECTED_EXE_SIZE);
        assertTrue(new File(noXlsx, "Battle Realms.xlsx").delete());
        assertFalse(LocalFolderBrowser.isValidFolderQuick(noXlsx));
        File noDir = makeGame(tmp.newFolder("d"), LocalFolderBrowser.EXPECTED_EXE_SIZE);
        assertTrue(new File(noDir, "Scripts").delete());
        assertFalse(LocalFolderBrowser.isValidFolderQuick(noDir));
    }

    @Test
    public void rememberedFolderStartsGameOrReopensBrowserThere() throws Exception {
        File game = makeGame(new File(storage, "game"), LocalFolderBrowser.EXPECTED_EXE_SIZE);
        // Choosing the folder stores it, and dismissing the browser lets the next launch be judged
        // on its own.
        launch().onFolderSelected(game);
        ShadowDialog.getLatestDialog().dismiss();

        RecompActivity again = launch();
        // The remembered, valid folder opens no new dialog, so the latest dialog is still the
        // dismissed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FrameLayout root = (FrameLayout) ((FrameLayout) again.findViewById(android.R.id.content)).getChildAt(0);
        // The root holds only the HUD's two views, the panel and its collapse tab.
        assertEquals(2, root.getChildCount());

        assertTrue(new File(game, "Battle Realms.xlsx").delete());
        launch();
        // A remembered folder that now fails the quick check reopens the browser inside it, shown
        // by the ⚔ title.
        assertEquals("⚔ " + game.getPath(), dialog().getTitle().toString());
    }
}
