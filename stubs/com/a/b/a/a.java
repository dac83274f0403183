package com.a.b.a;

import java.io.File;
import java.util.Set;

/**
 * Stand-in for the root tools library's mount entry: one line of /proc/mounts.
 */
public class a {
    private final File mountPoint;
    private final Set<String> flags;

    public a(File mountPoint, Set<String> flags) {
        this.mountPoint = mountPoint;
        this.flags = flags;
    }

    /** The mount point. */
    public File b() {
        return mountPoint;
    }

    /** The mount options, such as "rw" or "ro". */
    public Set<String> c() {
        return flags;
    }
}
