/*
 * Writes a start script for an instance off the calling thread. It picks a jar from the instance
 * folder, then writes a shell script that moves to its own folder and runs that jar. Any
 * IOException completes the returned future exceptionally, wrapped in UncheckedIOException.
 */
package beldavex.rebase.instance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public class InstanceRepairer {
    /**
     * Writes start.sh, which runs the server jar installed in the instance folder from that
     * folder. Fails when the folder holds no jar.
     */
    public static CompletableFuture<Void> createStartScript(Instance instance) {
        return CompletableFuture.runAsync(() -> {
            Path dir = Path.of(instance.getPath());
            try (Stream<Path> files = Files.list(dir)) {
                // With several jars, the first in sorted path order wins, e.g. a.jar before
                // server.jar; this IOException is wrapped below like any other.
                Path jar = files.filter(p -> p.toString().endsWith(".jar")).sorted().findFirst()
                        .orElseThrow(() -> new IOException("No server jar in " + dir));
                Path script = dir.resolve("start.sh");
                // The cd makes relative paths resolve inside the instance folder wherever the
                // script is started from, and "$@" passes the script's own arguments on after
                // nogui.
                Files.writeString(script, "#!/bin/sh\ncd \"$(dirname \"$0\")\"\nexec java -Xmx2G -jar \"" + jar.getFileName() + "\" nogui \"$@\"\n");
                script.toFile().setExecutable(true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
