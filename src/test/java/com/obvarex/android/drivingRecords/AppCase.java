package com.obvarex.android.drivingRecords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.ServerStub;

/**
 * What the tests share: the storage folder (pinned, since app classes keep it in static fields),
 * the server stand-in on 127.0.0.1, and the system's part of running the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final File STORAGE = new File("target/sdcard").getAbsoluteFile();
    static final File CAMERA = new File(STORAGE, "drivingRecords/Camera");

    Application app;
    private ServerSocket server;
    private final List<String> printed = new ArrayList<>();

    @Before
    public void setUpApp() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        GP.setServerAddress(app, "127.0.0.1");
        GP.setServerTCPport(app, server.getLocalPort());
        PrintStream out = new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString().split("\n")) if (!line.isEmpty()) synchronized (printed) { printed.add(line); }
                reset();
            }
        }, true);
        new Thread(() -> {
            try {
                ServerStub.serve(server, out);
            } catch (IOException closed) {
            }
        }).start();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    /** The lines the server stand-in has printed so far. */
    List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /**
     * Runs the services the app asks to start, as AppStart does; waits for that many to be asked
     * for, since a worker thread may ask late.
     */
    void runServices(int count) throws Exception {
        for (int ran = 0, wait = 0; ran < count && wait < 200; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
                wait++;
                continue;
            }
            AppStart.runService(intent);
            ran++;
        }
    }

    static int unsent(MyDatabaseAdapter db, int kind) {
        Cursor c = db.fetchLatestRecords(kind, 2, 0);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void clearCameraFolder() {
        File[] files = CAMERA.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
