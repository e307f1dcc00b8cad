package com.igexin.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private HttpServer server;
    private volatile boolean release;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // /404: 404; /err: closes with no response; /slow*: 100 bytes each 20 ms until release;
        // else the request's User-Agent as text/plain
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/err")) {
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(path.equals("/404") ? 404 : 200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; path.startsWith("/slow") && !release && i < 1000; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    sleep(20);
                }
                out.write(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")).getBytes());
            }
        });
        server.start();
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        release = true;
        server.stop(0);
        service.destroy();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(BooleanSupplier check) {
        for (int i = 0; i < 1000 && !check.getAsBoolean(); i++) {
            sleep(10);
        }
        assertTrue(check.getAsBoolean());
    }

    private Uri insert(String path, String column, String value) {
        ContentValues row = new ContentValues();
        row.put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        row.put("destination", 1);
        row.put("visibility", 2);
        row.put(column, value);
        return resolver.insert(Downloads.a, row);
    }

    private String get(Uri row, String column) {
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private void set(Uri row, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        resolver.update(row, values, null, null);
    }

    private void await(Uri row, String column, Object value) {
        await(() -> Objects.equals(String.valueOf(value), get(row, column)));
    }

    @Test
    public void downloadsFileThenEndsOnHttpErrorAndRemovesFile() throws Exception {
        Uri ok = insert("/a.txt", "useragent", "UA-1");
        Uri missing = insert("/404", "mimetype", "x/y");
        service.startCommand(0, 1);
        await(ok, "status", 200);
        await(missing, "status", 404);
        File file = new File(get(ok, "_data"));
        assertEquals(new File(context.getCacheDir(), "a.txt"), file);
        assertEquals("UA-1", new String(Files.readAllBytes(file.toPath())));
        assertEquals("4", get(ok, "total_bytes"));
        assertEquals("4", get(ok, "current_bytes"));
        assertEquals("text/plain", get(ok, "mimetype"));
        resolver.delete(ok, null, null);
        await(() -> !file.exists());
    }

    @Test
    public void runsAtMostTheLimitAtOnce() {
        Uri[] rows = new Uri[SdkDownLoader.a + 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = insert("/slow" + i, "hint", null);
        }
        service.startCommand(0, 1);
        await(rows[SdkDownLoader.a - 1], "status", 192);
        assertEquals("190", get(rows[SdkDownLoader.a], "status"));
        release = true;
        for (Uri row : rows) {
            await(row, "status", 200);
        }
    }

    @Test
    public void wifiRowWaitsForWifi() {
        Uri wifi = insert("/w.txt", "data_9", "wifi");
        Uri other = insert("/o.txt", "hint", null);
        service.startCommand(0, 1);
        await(other, "status", 200);
        assertEquals("190", get(wifi, "status"));
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service.startCommand(0, 2);
        await(wifi, "status", 200);
    }

    @Test
    public void networkErrorIsRetriedUntil495() {
        Uri row = insert("/err", "hint", null);
        service.startCommand(0, 1);
        await(row, "numfailed", 1);
        assertEquals("193", get(row, "status"));
        // the retry alarm, 30 s on
        await(() -> !shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        for (int failed = 1; failed < 5; failed++) {
            await(row, "numfailed", failed);
            set(row, "lastmod", 0);
        }
        await(row, "status", 495);
        assertEquals("5", get(row, "numfailed"));
    }

    @Test
    public void pausesResumesAndRemovesRunningDownload() {
        Uri row = insert("/slow.bin", "hint", null);
        File file = new File(context.getCacheDir(), "slow.bin");
        service.startCommand(0, 1);
        await(row, "status", 192);
        set(row, "control", 1);
        await(row, "status", 193);
        assertTrue(file.exists());
        set(row, "control", 0);
        await(row, "status", 192);
        resolver.delete(row, null, null);
        await(() -> !file.exists());
    }
}
