/*
 * Runs DownloadService under Robolectric against a local HTTP server and drives it only through
 * the content resolver. Each test inserts or changes rows and polls their columns until the
 * expected status appears. After each test the service is destroyed and the server stopped, and no
 * update or download thread may remain.
 */
package com.igexin.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.Uri;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * This is a field initialiser, so each test's new instance gets a freshly created and started
     * service.
     */
    private final ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    private final ContentResolver resolver = service.get().getContentResolver();
    private HttpServer server;
    private volatile boolean release;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. insert reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles one exchange at a time, so a slow response would
        // hold back the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // Closing without a response makes getResponseCode throw, which DownloadThread counts as a
        // network error.
        server.createContext("/err", HttpExchange::close);
        // /slow*: 100 bytes a 20 ms until release; then the User-Agent
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            // A length of 0 sends a chunked body, so the client sees no Content-Length.
            ex.sendResponseHeaders(path.equals("/404") ? 404 : 200, 0);
            OutputStream out = ex.getResponseBody();
            // At most 1000 chunks, about 20 seconds, so a test that never releases still ends.
            for (int i = 0; path.startsWith("/slow") && !release && i < 1000; i++) {
                out.write(new byte[100]);
                out.flush();
                LockSupport.parkNanos(20_000_000);
            }
            out.write(ex.getRequestHeaders().getFirst("User-Agent").getBytes());
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop(0);
        // no thread may outlive its test
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UpdateThread || t instanceof DownloadThread));
    }

    private static void await(BooleanSupplier check) {
        // Polls up to 1000 times, 10 ms apart (about 10 seconds), then asserts once more.
        for (int i = 0; i < 1000 && !check.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(check.getAsBoolean());
    }

    private Uri insert(String path, String column, String value) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        row.put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Destination 1 puts files in the cache folder. A non-zero destination also has its file
        // deleted on the 490 mark.
        row.put("destination", 1);
        return resolver.insert(Downloads.CONTENT_URI, row);
    }

    private String get(Uri row, String column) {
        try (var c = resolver.query(row, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    private void set(Uri row, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        resolver.update(row, values, null, null);
    }

    private void await(Uri row, String column, String value) {
        await(() -> value.equals(get(row, column)));
    }

    @Test
    public void downloadsFailsOn404AndDeletesRemovedFile() throws Exception {
        Uri ok = insert("/a.txt", "useragent", "UA-1");
        // A null hint leaves the file name to the URI's last segment.
        Uri missing = insert("/404", "hint", null);
        await(ok, "status", "200");
        await(missing, "status", "404");
        File file = new File(service.get().getCacheDir(), "a.txt");
        assertEquals("UA-1", Files.readString(file.toPath()));
        // "UA-1" is four bytes, so both counters end at 4, with total_bytes taken from the count.
        assertEquals(file + " 4 4 text/plain", get(ok, "_data") + " " + get(ok, "total_bytes") + " " + get(ok, "current_bytes") + " " + get(ok, "mimetype"));
        resolver.delete(ok, null, null);
        await(() -> !file.exists());
    }

    @Test
    public void runsAtMostTheLimitAtOnce() {
        Uri[] rows = new Uri[SdkDownLoader.maxDownloads + 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = insert("/slow" + i, "hint", null);
        }
        // With maxDownloads at 2, the first two rows run and the third must still be pending at
        // 190.
        await(rows[rows.length - 2], "status", "192");
        assertEquals("190", get(rows[rows.length - 1], "status"));
        release = true;
        for (Uri row : rows) {
            await(row, "status", "200");
        }
    }

    @Test
    public void wifiRowWaitsForWifi() {
        // The test expects a row whose data_9 is "wifi" to stay at 190 until the active network is
        // Wi-Fi.
        Uri wifi = insert("/w", "data_9", "wifi");
        Uri other = insert("/o", "hint", null);
        await(other, "status", "200");
        assertEquals("190", get(wifi, "status"));
        shadowOf(service.get().getSystemService(ConnectivityManager.class).getActiveNetworkInfo()).setConnectionType(ConnectivityManager.TYPE_WIFI);
        // The test relies on a new start command to get another pass under Wi-Fi.
        service.startCommand(0, 2);
        await(wifi, "status", "200");
    }

    @Test
    public void retriesNetworkErrorUntil495() {
        Uri row = insert("/err", "hint", null);
        await(row, "status", "193");
        // a retry alarm is set; a lastmod of 0 makes the retry due
        await(() -> !shadowOf(service.get().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        for (int failed = 1; failed < 5; failed++) {
            await(row, "numfailed", "" + failed);
            set(row, "lastmod", "0");
        }
        await(row, "numfailed", "5");
        // The fifth failure writes numfailed 5 and status 495 together.
        assertEquals("495", get(row, "status"));
    }

    @Test
    public void pausesResumesAndStopsOnRemoval() {
        Uri row = insert("/slow.bin", "hint", null);
        File file = new File(service.get().getCacheDir(), "slow.bin");
        await(row, "status", "192");
        set(row, "control", "1");
        await(row, "status", "193");
        assertTrue(file.exists());
        set(row, "control", "0");
        await(row, "status", "192");
        resolver.delete(row, null, null);
        // Deleting a running row is expected to stop its thread and remove its file.
        await(() -> !file.exists());
    }
}
