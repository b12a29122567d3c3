/*
 * Checks that the run goal starts a dev server and a datastore emulator and stops when asked to
 * quit. It builds a temporary home holding a copy of a stub SDK, sets the goal's private fields by
 * reflection, and runs execute on a background thread. It polls both ports for their expected
 * replies, then posts to the quit URL and waits for execute to return.
 */
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class RunMojoTest {
    @After
    public void stopProcesses() {
        // The emulator outlives the goal
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    public void runsEmulatorAndDevServerUntilQuit() throws Exception {
        var home = Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath();
        var sdks = Files.createDirectories(
                home.resolve(".cache/google-cloud-tools-java/managed-cloud-sdk/400.0.0"));
        // The SDK is placed under the version directory 400.0.0, matching cloudSdkVersion set
        // below.
        new ProcessBuilder("cp", "-r", "stubs/google-cloud-sdk", sdks.toString()).start().waitFor();
        System.setProperty("user.home", home.toString());

        // The probe socket is closed before use, so each port is only likely, not certain, to stay
        // free.
        var port = freePort();
        var datastorePort = freePort();
        var mojo = new RunMojo();
        FieldUtils.writeField(mojo, "datastorePort", datastorePort, true);
        FieldUtils.writeField(mojo, "port", port, true);
        FieldUtils.writeField(mojo, "projectId", "demo", true);
        FieldUtils.writeField(mojo, "cloudSdkVersion", "400.0.0", true);
        FieldUtils.writeField(mojo, "services",
                List.of(new File("src/test/resources/app").getAbsoluteFile()), true);
        // execute runs elsewhere because it blocks until quit; the Callable form, returning null,
        // lets it throw checked exceptions.
        Future<?> run = Executors.newSingleThreadExecutor().submit(() ->
        {
            mojo.execute();
            return null;
        });

        // The first run installs app-engine-java
        assertTrue(answers(port, "Sample app served by the dev server", run, 10));
        assertTrue(answers(datastorePort, "Ok", run, 1));
        var quit = (HttpURLConnection) new URL("http://localhost:" + port + "/_ah/admin/quit")
                .openConnection();
        quit.setRequestMethod("POST");
        quit.setDoOutput(true);
        // A zero fixed length sends an empty POST body with Content-Length 0.
        quit.setFixedLengthStreamingMode(0);
        quit.getResponseCode();
        // get rethrows any failure of execute and fails after one minute if it never returns.
        run.get(1, TimeUnit.MINUTES);
    }

    /**
     * Polls every 500 ms; connection errors count as not up yet, and a finished run ends the wait
     * with false.
     */
    private static boolean answers(int port, String text, Future<?> run, int minutes)
            throws Exception {
        for (var deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(minutes);
                System.nanoTime() < deadline && !run.isDone(); Thread.sleep(500)) {
            try (var in = new URL("http://localhost:" + port + "/").openStream()) {
                if (new String(in.readAllBytes()).contains(text)) {
                    return true;
                }
            }
            catch (IOException notYet) {
            }
        }
        return false;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick any free port.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
