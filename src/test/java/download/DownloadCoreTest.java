package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class DownloadCoreTest {

    private HttpServer server;
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        DownloadCore.init();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadsToFileAndMemory() throws Exception {
        Stub.put("files.example/d1/a.txt", "hello download");
        File file = target("d1/a.txt");
        assertEquals(200, run("https://files.example/d1/a.txt", file, 14, false).status);
        assertEquals("hello download", read(file));
        assertEquals(200, run("https://files.example/d1/a.txt", null, 0, false).status);
        assertEquals("hello download", new String(data, StandardCharsets.UTF_8));
    }

    @Test
    public void resumesAndRestartsWhenEtagChanges() throws Exception {
        String url = "https://files.example/d1/big.bin";
        byte[] first = content(10000, 'a');
        Files.write(new File(Stub.DATA, "files.example/d1/big.bin").toPath(), first);
        File file = target("big.bin");
        // stopped after the first chunk: a partial file stays, with the ETag kept for the url
        assertEquals(600, run(url, file, first.length, true).status);
        assertTrue(file.length() > 0 && file.length() < first.length);
        assertEquals(200, run(url, file, first.length, false).status);
        assertArrayEquals(first, Files.readAllBytes(file.toPath()));

        file.delete();
        assertEquals(600, run(url, file, first.length, true).status);
        byte[] second = content(9000, 'b');
        Files.write(new File(Stub.DATA, "files.example/d1/big.bin").toPath(), second);
        assertEquals(200, run(url, file, second.length, false).status);
        assertArrayEquals(second, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void followsRedirect() throws Exception {
        String base = serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().set("Location", "new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("moved".getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        File file = target("moved.txt");
        DownloadRequest request = run(base + "old", file, 5, false);
        assertEquals(200, request.status);
        assertEquals(base + "new", request.redirectUrl);
        assertEquals("moved", read(file));
    }

    @Test
    public void retries503UntilGivingUp() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String base = serve(exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        assertEquals(497, run(base + "busy", null, 0, false).status);
        assertEquals(4, hits.get());
    }

    @Test
    public void dropsFileOn416AndChecksLength() throws Exception {
        Stub.put("files.example/d1/ten.txt", "0123456789");
        File file = target("ten.txt");
        Files.write(file.toPath(), "stale content".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, run("https://files.example/d1/ten.txt", file, 10, false).status);
        assertEquals("0123456789", read(file));

        file.delete();
        assertEquals(492, run("https://files.example/d1/ten.txt", file, 12, false).status);
        assertFalse(file.exists());
    }

    private DownloadRequest run(String url, File file, long total, boolean stop) throws Exception {
        DownloadRequest request = new DownloadRequest(url, file, total);
        CountDownLatch done = new CountDownLatch(1);
        DownloadCore.download(RuntimeEnvironment.getApplication(), request, new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(DownloadRequest request, long bytes) {
                if (stop) {
                    request.state = 2;
                }
            }

            @Override
            public void onComplete(int id, DownloadRequest request, byte[] bytes) {
                data = bytes;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return request;
    }

    private String serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://files.example:" + server.getAddress().getPort() + "/";
    }

    private static File target(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "downloads/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static byte[] content(int size, char c) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) c);
        return bytes;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
