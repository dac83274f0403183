package com.renlano.LANmote.installer;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.a.b.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SystemFiles {

    /**
     * This removes keyfiles from the /system/usr locations; installKeyFiles puts the current
     * copies under /data/system/devices.
     */
    public static void cleanupOldFiles() {
        List<String> oldFiles = new ArrayList<>();

        if (a_2.a("/system/usr/keychars/LANmote.kcm"))
            oldFiles.add("/system/usr/keychars/LANmote.kcm");
        if (a_2.a("/system/usr/keylayout/LANmote.kl"))
            oldFiles.add("/system/usr/keylayout/LANmote.kl");
        if (a_2.a("/system/usr/idc/LANmote.idc"))
            oldFiles.add("/system/usr/idc/LANmote.idc");

        if (a_2.a("/system/usr/idc/LANmoteMT.idc"))
            oldFiles.add("/system/usr/idc/LANmoteMT.idc");
        if (a_2.a("/system/usr/idc/LANmoteMTalt.idc"))
            oldFiles.add("/system/usr/idc/LANmoteMTalt.idc");

        try {
            boolean wasReadOnly = false;

            // /system is remounted read-write only if needed and set back to read-only afterwards.
            if (!isSystemWritable()) {
                wasReadOnly = true;
                remountSystemRw();
            }

            for (String s : oldFiles) {
                if (!a_2.a(s, false))
                    Log.i("LANmote-SystemFileCopie", "Failed to remove old system files!");
            }

            if (wasReadOnly)
                remountSystemRo();

        } catch (Exception e) {
            Log.i("LANmote-SystemFileCopie", "Couldn't cleanup old files in /system partition.");
        }
    }

    public static boolean installKeyFiles(Context context) {
        boolean wasReadOnly = false;

        try {
            // /data is remounted read-write only when needed; wasReadOnly drives the later remount
            // back to read-only.
            if (!isDataWritable()) {
                wasReadOnly = true;
                remountDataRw();
            }
        } catch (Exception e) {
            Log.i("LANmote-SystemFileCopie", "Couldn't copy keyfiles!");
            return false;
        }

        if (!createDirectories()) {
            Log.i("LANmote-SystemFileCopie", "Failure during directory creation!");
            if (wasReadOnly)
                remountDataRo();
            return false;
        }

        AssetManager assetManager = context.getAssets();
        // This must list the same six names areFilesInstalled checks. Otherwise the files never
        // count as installed and are copied on every run.
        String[] files = {"LANmote.kl", "LANmote.kcm", "LANmote.idc", "LANmoteMT.idc","LANmoteMTL.idc", "LANmoteMTalt.idc" };
        File localFiles[] = new File[files.length];

        // stage the asset files in the app's private cache directory first
        for (int i = 0; i < files.length; ++i) {
            String filename = files[i];
            try {
                // Assets are first copied into the cache directory so each one has a filesystem
                // path to pass on.
                localFiles[i] = new File(context.getCacheDir(),
                        filename);

                if (localFiles[i].exists()) localFiles[i].delete();

                FileOutputStream ostream = new FileOutputStream(localFiles[i]);
                InputStream in = assetManager.open("keyfiles/" + filename);

                byte[] buffer = new byte[1024];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    ostream.write(buffer, 0, count);
                }

                ostream.flush();
                ostream.close();

                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (wasReadOnly)
                    remountDataRo();
                return false;
            }
        }

        boolean allCopiesSucceeded = true;

        // move each staged file into the directory matching its extension
        for (File f : localFiles) {
            // The extension picks the target directory: "LANmote.kl" -> "kl" -> keylayout. A name
            // with no known extension leaves succ true and is skipped.
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
            boolean succ = true;
            String dest = null;

            if (ext.equals("idc")) {
                dest = "/data/system/devices/idc/";
                succ = a_2.a(f.getPath(), dest, false, false);
            } else if (ext.equals("kl")) {
                dest = "/data/system/devices/keylayout/";
                succ = a_2.a(f.getPath(), dest, false, false);
            } else if (ext.equals("kcm")) {
                dest = "/data/system/devices/keychars/";
                succ = a_2.a(f.getPath(), dest, false, false);
            }

            if (!succ) {
                Log.i("LANmote-SystemFileCopie", "Using fallback copy function!");
                if (!copyFile(f.getPath(), dest, f.getName())) {
                    Log.i("LANmote-SystemFileCopie", "Fallback copy failed!");
                    allCopiesSucceeded = false;
                }
            }

            // The staged copy is deleted whether or not it reached its target.
            f.delete();
        }

        if (!allCopiesSucceeded) {
            if (wasReadOnly)
                remountDataRo();
            return false;
        }

        // A failed permission change is only logged; the install still counts as done.
        if (!setPermissions()) {
            Log.i("LANmote-SystemFileCopie", "Failed to modify keyfiles permissions!");
        }

        if (wasReadOnly)
            remountDataRo();

        return true;
    }

    public static boolean copyFile(String src, String dest, String filename) {
        try {
            // This builds e.g. "cat <cache>/LANmote.kl >
            // /data/system/devices/keylayout/LANmote.kl". dest must end in a slash, and paths are
            // not quoted, so they must contain no spaces.
            com.a.a.b.a cmd = new com.a.a.b.a(0, new String[]{"cat " + src + " > " + dest + filename});
            com.a.a.b.b shell = a_2.a(true);

            a_2.a(shell, cmd);
            shell.a();
        } catch (Exception e) {
            return false;
        }

        return a_2.a(dest + filename);
    }

    public static boolean areFilesInstalled() {
        // This is true only when all six files are present; a single missing file triggers a full
        // reinstall.
        return a_2.a("/data/system/devices/keychars/LANmote.kcm") &&
                a_2.a("/data/system/devices/keylayout/LANmote.kl") &&
                a_2.a("/data/system/devices/idc/LANmote.idc") &&
                a_2.a("/data/system/devices/idc/LANmoteMT.idc") &&
                a_2.a("/data/system/devices/idc/LANmoteMTalt.idc") &&
                a_2.a("/data/system/devices/idc/LANmoteMTL.idc");
    }

    public static boolean setPermissions() {
        try {
            // 555 gives read and execute but no write to owner, group and others, on the
            // directories and every file under them.
            com.a.a.b.a cmd = new com.a.a.b.a(0, new String[]{"chmod -R 555 /data/system/devices/"});
            com.a.a.b.b shell = a_2.a(true);
            a_2.a(shell, cmd);

            shell.a();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static boolean createDirectories() {
        try {
            com.a.a.b.a cmd = new com.a.a.b.a(0, new String[]{
                    "mkdir /data/system/devices/ ",
                    " mkdir /data/system/devices/idc/ ",
                    " mkdir /data/system/devices/keylayout/ ",
                    " mkdir /data/system/devices/keychars/"});

            com.a.a.b.b shell = a_2.a(true);
            a_2.a(shell, cmd);

            shell.a();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    // only the first mount entry of /data is checked
    private static boolean isDataWritable() throws com.a.a.a.a, IOException, TimeoutException {
        for (com.a.b.a.a mi : a_2.a()) {
            // File drops the trailing slash, so this compares against "/data". The first "ro" or
            // "rw" in the list decides. A missing entry, or neither string, counts as not
            // writable, so the caller remounts.
            if (mi.b().getPath().equals(new File("/data/").getPath())) {
                for (String flag : mi.c()) {
                    if (flag.equals("ro")) {
                        return false;
                    } else if (flag.equals("rw")) {
                        return true;
                    }
                }
                break;
            }
        }

        return false;
    }

    // only the first mount entry of /system is checked
    private static boolean isSystemWritable() throws com.a.a.a.a, IOException, TimeoutException {
        for (com.a.b.a.a mi : a_2.a()) {
            // This compares against "/system"; the same first-"ro"-or-"rw" rule and not-writable
            // default apply.
            if (mi.b().getPath().equals(new File("/system/").getPath())) {
                for (String flag : mi.c()) {
                    if (flag.equals("ro")) {
                        return false;
                    } else if (flag.equals("rw")) {
                        return true;
                    }
                }
                break;
            }
        }

        return false;
    }

    private static boolean remountSystemRw() {
        return a_2.a(new File("/system/").getPath(), "rw");
    }

    private static boolean remountDataRw() {
        return a_2.a(new File("/data/").getPath(), "rw");
    }

    private static boolean remountSystemRo() {
        return a_2.a(new File("/system/").getPath(), "ro");
    }

    private static boolean remountDataRo() {
        return a_2.a(new File("/data/").getPath(), "ro");
    }

}
