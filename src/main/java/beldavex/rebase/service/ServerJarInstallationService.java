/*
 * Installs an instance's server jar in three stages: a build lookup through its own
 * InstanceFactory, a streamed HTTP download into the instance folder, and for a zip download an
 * unpack that then removes the archive. The two public methods differ only in the progress sink
 * they hand to install, a notification update or a log line carrying the percentage. Both return a
 * future of the installed jar's path, and lookup, HTTP and IO failures all complete that future
 * exceptionally.
 */
package beldavex.rebase.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rescreen.util.Notification;

/**
 * Installs the server jar of an instance: resolves its build, downloads it into the instance
 * folder and unpacks a zip download. Progress goes to a notification or to the instance's log.
 */
public class ServerJarInstallationService {
    private static final ServerJarInstallationService INSTANCE = new ServerJarInstallationService();

    /**
     * A factory of its own, separate from the one InstanceManager holds.
     */
    private final InstanceFactory factory = new InstanceFactory();

    public static ServerJarInstallationService getInstance() {
        return INSTANCE;
    }

    /**
     * Each progress step commits one notification update, with the percent as its description,
     * e.g. "90%".
     */
    public CompletableFuture<Path> installServerJar(Instance instance, Notification notification) {
        return install(instance, (percent, message) -> notification.update()
                .message(message)
                .description(percent + "%")
                .type(Notification.Type.INFO)
                .commit());
    }

    public CompletableFuture<Path> installServerJarWithLogger(Instance instance) {
        return install(instance, (percent, message) -> instance.getLogger().addLog("[Progress:" + percent + "] " + message));
    }

    private CompletableFuture<Path> install(Instance instance, BiConsumer<Integer, String> progress) {
        // Reported before the lookup starts, so a caller sees a first step even if the lookup
        // fails.
        progress.accept(5, "Looking up the server build...");
        // The download runs synchronously inside thenApply, on whichever thread completes the
        // lookup, or on the caller's thread if the lookup is already done.
        return factory.getBuildInfo(instance).thenApply(info -> {
            // A missing build or a build without a URL fails the future; thenApply wraps the
            // exception in a CompletionException.
            if (info == null || info.getDownloadUrl() == null) {
                throw new IllegalStateException("No download URL for " + instance.getMcJarsServerType() + " " + instance.getVersionId());
            }
            try {
                return download(info.getDownloadUrl(), Path.of(instance.getPath()), progress);
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions, so the IOException is carried out
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Reports 10 to 90 percent while downloading, in steps of 10. Gives the jar's path: server.jar,
     * or for a zip the first jar at the top of the archive.
     */
    private Path download(String url, Path dir, BiConsumer<Integer, String> progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestProperty("User-Agent", "Rebase/1.0");
        // Any status outside 200 to 299, e.g. 404, fails here, before a file is opened.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("Download failed: HTTP " + connection.getResponseCode() + " for " + url);
        }
        // Decided by the URL's suffix alone, ignoring case: a zip served from a URL not ending in
        // .zip is saved as server.jar.
        boolean zip = url.toLowerCase().endsWith(".zip");
        Path target = dir.resolve(zip ? "server.zip" : "server.jar");
        // When the length is unknown this is -1, and every chunk then reports 10, so only one
        // download step shows.
        long size = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int reported = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Maps bytes done onto 10 to 90 and rounds down to tens; with size 1000, done 130
                // gives 10 + 80*130/1000 = 20, done 999 gives 80, and done 1000 gives 90.
                int percent = size > 0 ? (int) (10 + 80 * done / size) / 10 * 10 : 10;
                // Only rising values are reported, so each tens step goes out once.
                if (percent > reported) {
                    reported = percent;
                    progress.accept(percent, "Downloading server jar...");
                }
            }
        } finally {
            // Runs even when reading or writing fails.
            connection.disconnect();
        }
        if (!zip) return target;

        progress.accept(95, "Unpacking server...");
        Path jar = null;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(target))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Each entry name resolves against the instance folder, so nested entries land in
                // subfolders created on demand.
                Path file = dir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                    continue;
                }
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                // The first top-level jar in archive order is the one returned, e.g. forge.jar;
                // jars in subfolders such as libs/x.jar are unpacked but not chosen.
                if (jar == null && file.getParent().equals(dir) && entry.getName().endsWith(".jar")) jar = file;
            }
        }
        // The archive is removed before the jar check, so an archive without a top-level jar still
        // leaves its unpacked files behind.
        Files.delete(target);
        if (jar == null) throw new IOException("No jar in " + url);
        return jar;
    }
}
