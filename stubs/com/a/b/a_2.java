package com.a.b;

import com.a.a.b.a;
import com.a.a.b.b;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the root tools library's entry class. It runs its commands with this machine's
 * shell (root here), reads mounts from /proc/mounts and looks for su on the PATH. The system
 * property "roottools.path" replaces the PATH that su is looked for on.
 */
public class a_2 {
    private static b shell;

    /** Whether su is on the PATH. */
    public static boolean c() {
        String path = System.getProperty("roottools.path", System.getenv("PATH"));
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute())
                return true;
        }
        return false;
    }

    /** Whether the root shell really runs as root. */
    public static boolean b() {
        final StringBuilder out = new StringBuilder();
        try {
            a(a(true), new a(0, "id") {
                @Override
                public void a(int id, String line) {
                    out.append(line);
                }
            });
        } catch (Exception e) {
            return false;
        }
        return out.indexOf("uid=0(") >= 0;
    }

    /** The open shell, or a new one when none is open. */
    public static synchronized b a(boolean root) throws IOException, TimeoutException, com.a.a.a.a {
        if (root && !c())
            throw new com.a.a.a.a("su not found");
        if (shell == null || shell.isClosed())
            shell = new b();
        return shell;
    }

    /** Runs a command on the shell and waits until it has finished. */
    public static void a(b shell, a command) throws IOException, InterruptedException {
        shell.a(command);
        command.waitFor();
    }

    /** Whether the file exists. */
    public static boolean a(String path) {
        return run("test -e '" + path + "'");
    }

    /** Deletes a file or directory. */
    public static boolean a(String path, boolean remountAsRw) {
        return run("rm -rf '" + path + "'");
    }

    /** Copies a file into a file or directory. */
    public static boolean a(String source, String destination, boolean remountAsRw, boolean preserve) {
        return run((preserve ? "cp -p '" : "cp '") + source + "' '" + destination + "'");
    }

    /** Remounts a mount point read-write ("rw") or read-only ("ro"). */
    public static boolean a(String mountPoint, String mode) {
        return run("mount -o remount," + mode + " '" + mountPoint + "'");
    }

    /** The mounts listed in /proc/mounts. */
    public static List<com.a.b.a.a> a() throws IOException {
        List<com.a.b.a.a> mounts = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length >= 4)
                    mounts.add(new com.a.b.a.a(new File(fields[1]),
                            new LinkedHashSet<>(Arrays.asList(fields[3].split(",")))));
            }
        }
        return mounts;
    }

    private static boolean run(String commandLine) {
        final int[] exitCode = {-1};
        try {
            a(a(true), new a(0, commandLine) {
                @Override
                public void a(int id, int code) {
                    exitCode[0] = code;
                }
            });
        } catch (Exception e) {
            return false;
        }
        return exitCode[0] == 0;
    }
}
