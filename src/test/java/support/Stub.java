package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts stubs/server once per test JVM on target/stub-data, and waits on the main looper. */
public final class Stub {

    public static final File DATA = new File("target/stub-data");
    private static Process server;

    private Stub() {
    }

    public static synchronized void start() throws IOException {
        // one server per JVM: each Robolectric sandbox loads this class again
        if (server != null || System.getProperty("stub.running") != null) {
            return;
        }
        DATA.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/server/StubServer.java", DATA.getPath(),
                System.getProperty("stub.keystore")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("stub server ready")) {
            throw new IOException("stub server did not start: " + line);
        }
        System.setProperty("stub.running", "true");
    }

    /** Writes a file into the data folder, under a host name folder or the root. */
    public static File put(String path, String content) throws IOException {
        File file = new File(DATA, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The requests the server recorded, as its JSON array. */
    public static String received() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://stats.example/_received").openConnection();
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs main-looper work until the condition holds, at most ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
