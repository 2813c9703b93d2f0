/*
 * Opens, writes and closes the crash file, in that order, before chaining to the earlier handler,
 * because that handler may end the process.
 */
package com.example.myandroid;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to CellTracker/crash/crash_<time>.txt, then hands it on to the
 * handler that was the default before.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    final CellTracker tracker;
    final Thread.UncaughtExceptionHandler previousHandler;

    CrashHandler(CellTracker cellTracker) {
        this.tracker = cellTracker;
        // Captures the default handler in force when this object is built. It must therefore be
        // built before it is installed as the default, or it would chain to itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable throwable) {
        final StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        tracker.setupCrashFile("crash");
        tracker.writeCrashString("Thread " + thread.getName() + "\n" + trace);
        tracker.closeCrashFile();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
