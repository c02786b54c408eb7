/*
 * Captures standard output to check which log levels print and the prefix each line carries.
 */
package com.ralledor.core.logging

import com.ralledor.core.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class LoggingTest {
    @Test
    fun debugLinesShowOnlyInDebugMode() {
        val console = System.out
        val out = ByteArrayOutputStream()
        // The stream flushes on each line. The finally block restores the console and debug mode
        // even if a log call throws.
        System.setOut(PrintStream(out, true))
        try {
            GlobalState.debugMode = false
            mdebug("hidden")
            minfo("shown")
            mwarning("warned")
            GlobalState.debugMode = true
            mdebug("debugging")
        } finally {
            System.setOut(console)
            GlobalState.debugMode = false
        }
        assertEquals(
            listOf("[NovaCore][INFO] shown", "[NovaCore][WARNING] warned", "[NovaCore][DEBUG] debugging"),
            out.toString().lines().filter { it.isNotEmpty() },
        )
    }
}
