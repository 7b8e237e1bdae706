/*
 * End-to-end tests of the program's entry point. One runs main twice in this JVM against a local
 * ApiServer and reads the window's text area through simulated input; the other starts a child JVM
 * without arguments and checks the usage line and the exit code.
 */
package beldavex.rebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;
import standin.ApiServer;

class RebaseTest {
    /** What the window's text area shows, read as a user would: click, Ctrl+A, Ctrl+C. */
    static String shownUntil(String expected) throws Exception {
        // Polls up to 250 times, 20 ms apart, about five seconds; if the text never appears, the
        // last copy is returned so the assertions show it.
        AtomicReference<String> shown = new AtomicReference<>("");
        for (int i = 0; i < 250 && !shown.get().contains(expected); i++) {
            Thread.sleep(20);
            // invokeAndWait runs the input on the Swing event thread and waits for the copy.
            SwingUtilities.invokeAndWait(() -> {
                // (100, 100) lies inside the text area, which starts at (5, 5) and is 430 by 290.
                ScreenManager.currentScreen.mousePressed(100, 100, 0);
                ScreenManager.currentScreen.keyPressed(65, 2);
                ScreenManager.currentScreen.keyPressed(67, 2);
                shown.set(FileUtils.getClipboard());
            });
        }
        return shown.get();
    }

    @Test
    void startOpensTheWindowAndCreatesTheInstanceInIt(@TempDir Path home) throws Exception {
        ApiServer api = new ApiServer(0, Path.of("stubs/standin/mcjars.json"));
        // Set before main because Rebase reads rebase.home when its single instance is built.
        System.setProperty("rebase.mcjars.url", api.baseUrl() + "/api/v1");
        System.setProperty("rebase.home", home.toString());

        // main returns once creation has started, so the result is read by polling.
        Rebase.main(new String[]{"survival", "PAPER", "1.20.4"});
        String shown = shownUntil("Server setup complete");
        assertTrue(shown.startsWith("[Progress:0] Preparing to create server...\n"), shown);
        assertTrue(shown.endsWith("\n[Progress:100] Server setup complete"), shown);
        // The start script names the server.jar that the download saved.
        assertTrue(Files.readString(home.resolve("instances/survival/start.sh")).contains("server.jar"));

        Rebase.main(new String[]{"broken", "NOPE", "1.20.4"});
        // main's exceptionally handler writes "Failed: " and the cause's message into the same
        // log.
        assertTrue(shownUntil("Failed").endsWith("\nFailed: mcjars.app error: Invalid type: NOPE"));
    }

    @Test
    void startWithoutArgumentsPrintsUsage() throws Exception {
        // A child JVM, because main's System.exit would end the test JVM.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Rebase.class.getName()).redirectErrorStream(true).start();
        // redirectErrorStream brings the usage line from standard error into this stream.
        assertTrue(new String(process.getInputStream().readAllBytes()).startsWith("Usage: Rebase <name>"));
        assertEquals(2, process.waitFor());
    }
}
