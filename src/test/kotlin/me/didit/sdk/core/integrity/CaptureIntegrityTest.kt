/*
 * Checks CaptureIntegrity's scans of process map lines, thread names, a port flag and file names.
 * Each scan returns only the entries it flags, in the order first seen. System libraries and other
 * agents are left out.
 */
package me.didit.sdk.core.integrity

import org.junit.Assert.assertEquals
import org.junit.Test

class CaptureIntegrityTest {
    @Test
    fun injectedLibrariesAndFridaAreFoundInTheProcessMaps() {
        val maps = listOf(
            "7f00-7f10 r-xp 00000000 fd:01 12 /system/lib64/libc.so",
            "7f10-7f20 r-xp 00000000 fd:01 13 /data/local/tmp/.studio/agent.so",
            "7f20-7f30 r-xp 00000000 fd:01 14 /data/local/tmp/frida-agent-64.so",
            "7f30-7f40 r-xp 00000000 fd:01 15 /data/app/x/lib/liblspd.so",
            "7f40-7f50 r-xp 00000000 fd:01 15 /data/app/x/lib/liblspd.so",
            "7f50-7f60 rw-p 00000000 00:00 0 [anon:scudo]",
        )
        // liblspd.so is mapped twice but listed once; libc and the .studio agent are not reported.
        assertEquals(
            listOf("/data/local/tmp/frida-agent-64.so", "/data/app/x/lib/liblspd.so"),
            CaptureIntegrity.injectedLibraries(maps),
        )
        // Evidence is tagged by its source: the library by file name, the thread by name, and the
        // port only when portOpen is true.
        assertEquals(
            listOf("library:frida-agent-64.so", "thread:gum-js-loop", "port:27042"),
            CaptureIntegrity.fridaEvidence(maps, listOf("main", "gum-js-loop", "gmain"), portOpen = true),
        )
        // Without that library, with no matching thread and with the port closed, the list is
        // empty.
        assertEquals(emptyList<String>(), CaptureIntegrity.fridaEvidence(maps.take(2), listOf("main"), portOpen = false))
        // Only matching file names are kept.
        assertEquals(listOf("Virtual.mp4"), CaptureIntegrity.vcamArtefacts(listOf("Virtual.mp4", "photo.jpg")))
    }
}
