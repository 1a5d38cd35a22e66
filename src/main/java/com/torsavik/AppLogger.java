/*
 * Builds session and crash records as text and passes each, with the log file's path, to the
 * native append call. init must run first, because write drops every record while no file is set.
 * onStart stores the start time that onEnd subtracts. enableCrashReport installs a default
 * uncaught-exception handler that writes the stack trace and then passes the crash to whatever
 * handler was the default before it.
 */
package com.torsavik;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Session and crash records, appended to a log file in the app's files dir by the native library
 * 'logger', which MainActivity loads.
 */
public class AppLogger {

    private static File logFile;
    private static long startTime;
    private static Thread.UncaughtExceptionHandler crashHandler;

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "app.log");
    }

    public static void enableCrashReport() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // If our handler is still the default, installing another would chain it onto the first
        // and write each crash twice.
        if (previous != null && previous == crashHandler) {
            return;
        }
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                write("crash thread=" + thread.getName() + "\n" + trace);
                // Passing the crash on keeps the platform's normal crash handling, which would
                // otherwise be swallowed here.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static void onStart() {
        startTime = System.currentTimeMillis();
        write("start time=" + startTime);
    }

    public static void onEnd() {
        long now = System.currentTimeMillis();
        // Example: a start at 1000 and an end at 4500 give duration=3500ms; without onStart,
        // startTime is 0 and the duration equals now.
        write("end time=" + now + " duration=" + (now - startTime) + "ms");
    }

    private static void write(String record) {
        // Records sent before init are dropped rather than failing.
        if (logFile != null) {
            append(logFile.getPath(), record);
        }
    }

    private static native void append(String path, String record);
}
