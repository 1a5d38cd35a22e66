/*
 * Runs MainActivity under Robolectric and reads app.log back from its files directory. These tests
 * check that the activity's lifecycle drives AppLogger: setup writes one start record, pause adds
 * the end record, and a crash on another thread is logged and still reaches the handler that was
 * the default beforehand.
 */
package com.torsavik;

import com.torsavik.analytics.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final Throwable[] handedOn = new Throwable[1];

    private String log() throws Exception {
        // Reads the whole log as UTF-8, so each test sees every record written so far; this fails
        // if nothing created the file.
        return new String(Files.readAllBytes(new File(controller.get().getFilesDir(), "app.log").toPath()), "UTF-8");
    }

    @Test
    public void sessionWritesStartAndEndRecords() throws Exception {
        controller.setup();
        // matches must cover the whole string, so exactly one newline-terminated record may exist
        // at this point.
        assertTrue(log().matches("start time=\\d+\n"));
        controller.pause();
        assertTrue(log().matches("start time=\\d+\nend time=\\d+ duration=\\d+ms\n"));
    }

    @Test
    public void crashIsWrittenAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // This recorder must be the default before setup, so that AppLogger captures it as the
        // previous handler and hands the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handedOn[0] = throwable;
            }
        });
        try {
            controller.setup();
            final RuntimeException crash = new IllegalStateException("boom");
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw crash;
                }
            }, "worker");
            worker.start();
            // The uncaught handler runs on the dying worker before it terminates, so after join
            // the log and handedOn are both set.
            worker.join();
            assertTrue(log().contains("crash thread=worker\njava.lang.IllegalStateException: boom\n"));
            assertSame(crash, handedOn[0]);
        } finally {
            // Restores the process-wide default handler so other tests don't inherit the recorder.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
