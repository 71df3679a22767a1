/*
 * Lets the user pick a local game folder through a chain of native alert dialogs and checks that
 * it holds the expected files. open() first confirms storage access, and if it is missing it
 * explains why and sends the user to the system permission screen. Otherwise it starts
 * showBrowserDialog() at a readable directory. Each click on a folder opens a fresh dialog for
 * that directory. "Use This Folder" runs validateFolder(), which either passes the directory to
 * the Callback or shows the reason it was rejected.
 */
package org.jalsafen.recomp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Dialog-based local-folder browser. Uses java.io directly, relying on
 * All Files Access on Android 11+.
 */
final class LocalFolderBrowser {

    /**
     * Implemented by the caller. onFolderSelected runs only after validateFolder returns null, and
     * onRequestDownloadFallback only from the rejection dialog when allowDownloadFallback was
     * true.
     */
    interface Callback {
        void onFolderSelected(File folder);
        void onRequestDownloadFallback();
    }

    /**
     * The same code is passed to startActivityForResult and requestPermissions, so the activity
     * can recognise either result. Nothing here reopens the browser after a grant; the caller has
     * to call open again.
     */
    static final int REQ_STORAGE_PERMISSION = 4102;

    /**
     * The size is checked before the checksum, so a file of the wrong size is rejected without
     * reading it. isValidFolderQuick relies on the size alone.
     */
    static final long EXPECTED_EXE_SIZE = 4523008L;
    static final long EXPECTED_EXE_CRC32 = 0x6F1745EDL;

    /**
     * Each entry must be a directory directly inside the chosen folder. The first missing one, in
     * this order, is named in the error.
     */
    private static final String[] REQUIRED_DIRS = {
            "Interface", "Levels", "Models", "Sound", "Terrain", "Textures", "Scripts"
    };

    /**
     * On API 30 and above only All Files Access counts; below that, the read permission is enough.
     */
    static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            // The app-specific settings screen may not be resolvable on some devices. In that case
            // the general All Files Access list is opened with the same request code.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQ_STORAGE_PERMISSION);
            } catch (Exception e) {
                Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(fallback, REQ_STORAGE_PERMISSION);
            }
        } else {
            activity.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_STORAGE_PERMISSION);
        }
    }

    static void open(Activity activity, File initialDir, boolean allowDownloadFallback, Callback callback) {
        if (!hasStoragePermission(activity)) {
            new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Storage Access Needed")
                    .setMessage("To browse and load a local Battle Realms: Zen Edition 1.60.1 (DX9) "
                            + "folder from your phone storage (e.g. Download / SHAREit), allow "
                            + "All Files Access on the next screen.")
                    .setPositiveButton("Grant Permission", (d, w) ->
                            requestStoragePermission(activity))
                    .setNegativeButton("Cancel", null)
                    .show();
            // No browser is shown in this case, so after granting access the user must start
            // open() again.
            return;
        }
        File start = initialDir;
        // A null, missing or unreadable start directory falls back to the external storage root.
        if (start == null || !start.isDirectory() || !start.canRead()) {
            start = Environment.getExternalStorageDirectory();
        }
        showBrowserDialog(activity, start, allowDownloadFallback, callback);
    }

    /**
     * Navigation is recursive: clicking an item dismisses this dialog and builds a new one for the
     * target. No stack is kept beyond the ".." entry.
     */
    private static void showBrowserDialog(Activity activity, File dir,
                                          boolean allowDownloadFallback, Callback callback) {
        // listFiles returns null on an I/O error or when dir is not a directory. The list then has
        // no folders, and possibly only the up entry.
        File[] children = dir.listFiles();
        List<File> folders = new ArrayList<>();
        boolean hasGameExe = new File(dir, "Battle_Realms_F.exe").isFile();
        if (children != null) {
            // Sorting ignores case, so "levels" comes before "Models".
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : children) {
                // Only non-hidden directories are listed; plain files never appear, and the
                // executable shows up only as a marker.
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    folders.add(f);
                }
            }
        }

        List<String> displayItems = new ArrayList<>();
        List<File> displayTargets = new ArrayList<>();
        // displayTargets runs parallel to displayItems, so the clicked index "which" picks the
        // directory to open. The parent row, when present, is always index 0.
        File parent = dir.getParentFile();
        if (parent != null && parent.canRead()) {
            displayItems.add("⬆  .. (Up one level)");
            displayTargets.add(parent);
        }
        for (File f : folders) {
            boolean gameFolder = new File(f, "Battle_Realms_F.exe").isFile();
            displayItems.add((gameFolder ? "⚔  " : "📁  ") + f.getName() + (gameFolder ? "  [Game Found]" : ""));
            displayTargets.add(f);
        }
        // The placeholder row gets a null target, so clicking it just closes the dialog without
        // navigating.
        if (displayItems.isEmpty()) {
            displayItems.add("(No subfolders here)");
            displayTargets.add(null);
        }

        String label = dir.getAbsolutePath();
        // Shortens the primary storage prefix for display, e.g. "/storage/emulated/0/Download"
        // becomes "Internal Storage/Download".
        if (label.startsWith("/storage/emulated/0")) {
            label = "Internal Storage" + label.substring("/storage/emulated/0".length());
        }
        String title = (hasGameExe ? "⚔ " : "") + label;

        new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setItems(displayItems.toArray(new String[0]), (d, which) -> {
                    File target = displayTargets.get(which);
                    if (target != null) {
                        showBrowserDialog(activity, target, allowDownloadFallback, callback);
                    }
                })
                .setPositiveButton("Use This Folder", (d, w) -> {
                    // Validates the directory this dialog is showing, not any listed subfolder.
                    String reason = validateFolder(dir);
                    if (reason == null) {
                        callback.onFolderSelected(dir);
                    } else {
                        // "Browse Again" reopens the same directory, so the user can step into a
                        // subfolder from there.
                        AlertDialog.Builder b = new AlertDialog.Builder(activity,
                                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                .setTitle("Incompatible Game Folder")
                                .setMessage(reason)
                                .setPositiveButton("Browse Again", (dd, ww) ->
                                        showBrowserDialog(activity, dir, allowDownloadFallback, callback))
                                .setNegativeButton("Close", null);
                        if (allowDownloadFallback) {
                            b.setNeutralButton("Auto-Download 1.60.1", (dd, ww) ->
                                    callback.onRequestDownloadFallback());
                        }
                        b.show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Returns null if folder is usable, otherwise a user-facing reason string. */
    static String validateFolder(File folder) {
        // The checks go from cheapest to most expensive, and only the first failure is reported.
        // For example, a folder missing both the .xlsx file and Levels/ reports only the .xlsx.
        if (folder == null || !folder.isDirectory()) {
            return "Folder does not exist.";
        }
        if (!folder.canRead()) {
            return "Cannot read folder (grant storage permission first).";
        }
        File exe = new File(folder, "Battle_Realms_F.exe");
        if (!exe.isFile()) {
            return "Missing Battle_Realms_F.exe in this folder.";
        }
        File xlsx = new File(folder, "Battle Realms.xlsx");
        if (!xlsx.isFile()) {
            return "Missing Battle Realms.xlsx in this folder.";
        }
        for (String dn : REQUIRED_DIRS) {
            if (!new File(folder, dn).isDirectory()) {
                return "Missing required game folder: " + dn + "/";
            }
        }
        // A size mismatch is reported with both values, formatted with thousands separators
        // because of Locale.US and the %,d format.
        long exeSize = exe.length();
        if (exeSize != EXPECTED_EXE_SIZE) {
            return String.format(Locale.US,
                    "Incompatible Battle_Realms_F.exe!\n\n"
                            + "Found: %,d bytes\n"
                            + "Required: %,d bytes (Battle Realms: Zen Edition 1.60.1, 32-bit x86 DirectX 9).\n\n"
                            + "Newer Steam builds (such as Build 25568087 / DirectX 11) have a different "
                            + "executable layout and cannot be loaded by this recompilation.",
                    exeSize, EXPECTED_EXE_SIZE);
        }
        // Reads the whole executable. This step only runs once every cheaper check has passed.
        long crc = computeCrc32(exe);
        if (crc != EXPECTED_EXE_CRC32) {
            return String.format(Locale.US,
                    "Incompatible Battle_Realms_F.exe (checksum mismatch)!\n\n"
                            + "Found CRC32: %08x\n"
                            + "Required CRC32: %08x (Battle Realms: Zen Edition 1.60.1, 32-bit x86 DirectX 9).\n\n"
                            + "Make sure the executable is an unmodified 1.60.1 DX9 copy.",
                    crc, EXPECTED_EXE_CRC32);
        }
        return null;
    }

    /**
     * Quick validation (exe size, required file and dirs) without the CRC check;
     * validateFolder() does the full verification.
     */
    static boolean isValidFolderQuick(File folder) {
        // Mirrors validateFolder but skips the readability and CRC checks. A true result can still
        // be rejected later by the full check.
        if (folder == null || !folder.isDirectory()) return false;
        File exe = new File(folder, "Battle_Realms_F.exe");
        if (!exe.isFile() || exe.length() != EXPECTED_EXE_SIZE) return false;
        if (!new File(folder, "Battle Realms.xlsx").isFile()) return false;
        for (String dn : REQUIRED_DIRS) {
            if (!new File(folder, dn).isDirectory()) return false;
        }
        return true;
    }

    private static long computeCrc32(File file) {
        CRC32 crc = new CRC32();
        // A 128 KiB buffer; n may be smaller than the buffer on any read, so only the first n
        // bytes are fed to the CRC.
        byte[] buf = new byte[128 * 1024];
        try (FileInputStream fis = new FileInputStream(file)) {
            int n;
            while ((n = fis.read(buf)) != -1) {
                crc.update(buf, 0, n);
            }
        } catch (IOException e) {
            // -1 is outside the 0 to 0xFFFFFFFF range that CRC32.getValue returns. A read failure
            // therefore always shows up as a checksum mismatch in validateFolder.
            return -1;
        }
        return crc.getValue();
    }
}
