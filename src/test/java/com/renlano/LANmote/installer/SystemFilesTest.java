package com.renlano.LANmote.installer;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The key-file installer's fallback copy, through the root shell stand-in. */
public class SystemFilesTest {
    @Test
    public void fallbackCopySucceedsOnlyWhenTheFileIsWritten() throws Exception {
        File key = File.createTempFile("LANmote", ".kl");
        File keylayout = Files.createTempDirectory("keylayout").toFile();
        assertTrue(SystemFiles.copyFile(key.getPath(), keylayout.getPath() + "/", "LANmote.kl"));
        // sysfs takes no new files, not even from root: an existing folder that is not writable
        assertFalse(SystemFiles.copyFile(key.getPath(), "/sys/", "LANmote.kl"));
    }
}
