/*
 * Tests InstanceFactory's creation, lookups, listings and caching, and InstanceLogger's live and
 * file logs. Most tests share one ApiServer started on port 0 and one temporary home, both set
 * through system properties before any test runs. Other tests build factories whose HTTP calls are
 * answered from a map, to drive the edge cases of the readers and of server type discovery.
 * Futures are awaited for at most 20 seconds, and failures are unwrapped from ExecutionException.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;
import standin.ApiServer;

class InstanceJobsTest {
    static ApiServer api;
    static Path home;

    @BeforeAll
    static void start(@TempDir Path dir) throws IOException {
        home = dir;
        api = new ApiServer(0, Path.of("stubs/standin/mcjars.json"));
        System.setProperty("rebase.mcjars.url", api.baseUrl() + "/api/v1");
        // Set before Rebase is first used, since Rebase.get() fixes its home when the class
        // initializes.
        System.setProperty("rebase.home", home.toString());
    }

    static <T> T await(CompletableFuture<T> future) throws Exception {
        // A future still pending after 20 seconds throws TimeoutException and fails the test.
        return future.get(20, TimeUnit.SECONDS);
    }

    static Throwable failure(CompletableFuture<?> future) {
        // get wraps the failure in ExecutionException, so the cause is the exception the future
        // failed with.
        return assertThrows(ExecutionException.class, () -> await(future)).getCause();
    }

    static String run(Path script) throws Exception {
        // Run through sh, so no execute bit is needed; readAllBytes returns once the process
        // closes its output.
        Process process = new ProcessBuilder("sh", script.toString()).redirectErrorStream(true).start();
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void createsInstanceWithNotification() throws Exception {
        Notification notification = new Notification();
        Instance instance = await(Rebase.get().getInstanceManager()
                .createInstance(new Instance("notified", "PAPER", "1.21.1", null), notification));
        Path dir = home.resolve("instances").resolve("notified");
        assertEquals(dir.toString(), instance.getPath());
        // The latest PAPER 1.21.1 build in the ApiServer's data.
        assertEquals("203", instance.getServerBuildNumber());
        assertEquals("Downloading server jar...", notification.getMessage());
        // The last update the notification holds is the download's 90% step.
        assertEquals("90%", notification.getDescription());
        // The served jar prints its type, version and build, and the nogui argument from the
        // script.
        assertTrue(run(dir.resolve("start.sh")).contains("Stand-in game server: PAPER 1.21.1 build 203 nogui"));
    }

    @Test
    void createsInstanceWithLoggerFromZipBuild() throws Exception {
        Instance instance = await(Rebase.get().getInstanceManager()
                .createInstanceWithLogger(new Instance("logged", "forge", "1.21.1", null)));
        List<String> log = instance.getLogger().getLiveLog();
        assertEquals("[Progress:0] Preparing to create server...", log.getFirst());
        // The unpacking step, logged only for zip downloads.
        assertTrue(log.contains("[Progress:95] Unpacking server..."));
        assertEquals("[Progress:100] Server setup complete", log.getLast());
        Path dir = Path.of(instance.getPath());
        // The archive is gone once it has been unpacked.
        assertFalse(Files.exists(dir.resolve("server.zip")));
        assertTrue(run(dir.resolve("start.sh")).contains("FORGE 1.21.1 build 401"));
    }

    @Test
    void failedCreationReportsTheApiError() {
        Instance template = new Instance("unknown", "NOPE", "1.21.1", null);
        // An unknown type makes the API answer with an error, whose message reaches the future
        // unchanged.
        Throwable error = failure(Rebase.get().getInstanceManager().createInstanceWithLogger(template));
        assertEquals("mcjars.app error: Invalid type: NOPE", error.getMessage());
        // On failure, the final progress line is never logged.
        assertFalse(template.getLogger().getLiveLog().contains("[Progress:100] Server setup complete"));
    }

    @Test
    void downloadsMissingServerJar() throws Exception {
        Instance instance = new Instance("missing", "VANILLA", "1.20.4", null);
        // The instance gets a folder outside the instances folder, and the jar lands in that
        // folder.
        instance.setPath(Files.createDirectories(home.resolve("missing")).toString());
        await(new InstanceFactory().downloadMissingServerJar(instance, new Notification()));
        assertTrue(Files.size(home.resolve("missing").resolve("server.jar")) > 0);
    }

    @Test
    void looksUpBuildsAndWritesThemBack() throws Exception {
        InstanceFactory factory = new InstanceFactory();
        // Without a build, the latest build is looked up.
        assertEquals("203", await(factory.getBuildInfo("PAPER", "1.21.1")).getBuildNumber());
        // A lowercase type and a build padded with spaces are still found.
        InstanceFactory.BuildInfo explicit = await(factory.getBuildInfo("paper", "1.21.1", " 202 "));
        assertEquals("1.21.1-118", explicit.getBuildDisplayName());
        assertEquals("1.21.1", explicit.getServerVersion());
        // The latest build's URL, served by the ApiServer under /files.
        assertEquals(api.baseUrl() + "/files/212.jar", await(factory.getDownloadURL("PAPER", "1.20.4")));

        // "latest" acts like null, and craftbukkit is an alias.
        Instance instance = new Instance("alias", "craftbukkit", "1.21.1", "latest");
        await(factory.getBuildInfo(instance));
        // Looking up through an Instance writes the canonical type, categories, compatibility and
        // resolved build back into it.
        assertEquals("SPIGOT", instance.getMcJarsServerType());
        assertEquals(List.of("plugins"), instance.getServerCategories());
        assertEquals(List.of("spigot"), instance.getServerCompatibility());
        assertEquals("301", instance.getServerBuildNumber());
    }

    @Test
    void failedExplicitBuildFallsBackToLatest() throws Exception {
        InstanceFactory.BuildInfo info = await(new InstanceFactory().getBuildInfo("PAPER", "1.20.4", "999"));
        // Build 999 does not exist, so the lookup falls back to the latest, 212.
        assertEquals("212", info.getBuildNumber());
        // The request log shows that 999 was tried first.
        assertTrue(api.requests.contains("/api/v1/build/999"));
        // Without a build there is no fallback, and with one the latest's error is what fails.
        assertEquals("mcjars.app error: Invalid version: 9.9", failure(new InstanceFactory().getBuildInfo("PAPER", "9.9", "999")).getMessage());
    }

    @Test
    void httpErrorFailsTheFuture() {
        // The factory reads the URL property when it is constructed, so restoring the property at
        // once leaves only this factory pointed at /gone.
        System.setProperty("rebase.mcjars.url", api.baseUrl() + "/gone");
        InstanceFactory factory = new InstanceFactory();
        System.setProperty("rebase.mcjars.url", api.baseUrl() + "/api/v1");
        assertTrue(failure(factory.getServerVersions("PAPER")).getMessage().startsWith("API request failed: HTTP 404"));
        // The cause is the IOException itself.
        assertTrue(failure(factory.getServerBuilds("PAPER", "1.21.1")) instanceof IOException);
    }

    @Test
    void listsServerTypesWithThoseOfLocalReleases() throws Exception {
        // A manifest with one release and one snapshot, removed right after the lookup.
        Files.writeString(home.resolve("version_manifest.json"), """
                {"versions": [{"id": "1.21.1", "type": "release", "releaseTime": "2024-08-08T08:24:45+00:00"},
                              {"id": "24w33a", "type": "snapshot", "releaseTime": "2024-08-15T12:39:34+00:00"}]}""");
        Map<String, InstanceFactory.ServerTypeDescriptor> types = await(new InstanceFactory().getServerTypes());
        // Deleting it here makes the second lookup below run without local versions.
        Files.delete(home.resolve("version_manifest.json"));
        // FORGE comes only from the version lookup for the local release.
        assertEquals(Set.of("VANILLA", "PAPER", "SPIGOT", "FORGE"), types.keySet());
        assertEquals(List.of("plugins", "performance"), types.get("PAPER").categories());
        assertEquals(List.of(), types.get("FORGE").categories());
        // Snapshots are never looked up.
        assertFalse(api.requests.contains("/api/v1/version/24w33a"));
        // A new factory has no cache, and without the manifest FORGE is missing.
        assertEquals(Set.of("VANILLA", "PAPER", "SPIGOT"), await(new InstanceFactory().getServerTypes()).keySet());
    }

    @Test
    void listsServerVersions() throws Exception {
        Map<String, InstanceFactory.ServerVersionDescriptor> versions = await(new InstanceFactory().getServerVersions("PAPER"));
        // Compared whole against the ApiServer's 1.21.1 entry.
        assertEquals(new InstanceFactory.ServerVersionDescriptor("1.21.1", true, 3, "203", "Paper 1.21.1 #132", "2024-08-09T10:00:00Z"), versions.get("1.21.1"));
        assertEquals("499", versions.get("1.20.4").latestBuildDisplayName());
    }

    @Test
    void listsServerBuilds() throws Exception {
        List<InstanceFactory.ServerBuildDescriptor> builds = await(new InstanceFactory().getServerBuilds("PAPER", "1.21.1"));
        // Builds are listed newest first.
        assertEquals(List.of("203", "202", "201"), builds.stream().map(InstanceFactory.ServerBuildDescriptor::buildNumber).toList());
        assertEquals(new InstanceFactory.ServerBuildDescriptor("201", "40", api.baseUrl() + "/files/201.jar", true, "2024-08-09T10:00:00Z"), builds.getLast());
    }

    @Test
    void liveLogNotifiesThroughTheScreenManagerOnceThereIsOne() {
        // No ScreenManager has been created yet, so listeners are called at once.
        InstanceLogger logger = new Instance("live", "PAPER", "1.21.1", null).getLogger();
        List<String> heard = new ArrayList<>();
        logger.addLogListener(heard::add);
        logger.addLog("one");
        assertEquals(List.of("one"), heard);

        // From now on, listeners are called through the ScreenManager's tasks: the line enters the
        // live log at once but is heard only after runTasks.
        ScreenManager manager = new ScreenManager(new Screen());
        logger.addLog("two");
        assertEquals(List.of("one", "two"), logger.getLiveLog());
        assertEquals(List.of("one"), heard);
        manager.runTasks();
        assertEquals(List.of("one", "two"), heard);

        logger.removeLogListener(heard::add);
        // clearLiveLog empties the live log.
        logger.clearLiveLog();
        assertEquals(List.of(), logger.getLiveLog());
    }

    @Test
    void readsLogFilesNewestFirstAndTheChatOfTheNewest(@TempDir Path dir) throws Exception {
        Path logs = Files.createDirectories(dir.resolve("logs"));
        Files.writeString(logs.resolve("2024-01-01-1.log"), "[10:00] [Server thread/INFO]: [CHAT] <Alex> old\n");
        // Not a .log file, so it is left out of the list below.
        Files.writeString(logs.resolve("notes.txt"), "not a log");
        // An old modification time, so the freshly written gzip file counts as newer.
        Files.setLastModifiedTime(logs.resolve("2024-01-01-1.log"), FileTime.fromMillis(1_000_000));
        // Gzip-compressed logs are read as plain lines.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(logs.resolve("latest.log.gz")))) {
            out.write("[12:00] [Server thread/INFO]: Done\n[12:01] [Server thread/INFO]: [CHAT] <Steve> hello there\n".getBytes());
        }
        Instance instance = new Instance("logs", "PAPER", "1.21.1", null);
        instance.setPath(dir.toString());
        InstanceLogger logger = instance.getLogger();
        List<Path> files = logger.getLogFiles();
        // Newest first by modification time.
        assertEquals(List.of(logs.resolve("latest.log.gz"), logs.resolve("2024-01-01-1.log")), files);
        assertEquals("[12:00] [Server thread/INFO]: Done", logger.readLogFile(files.getFirst()).getFirst());
        // Chat comes from the newest file only, with everything up to the [CHAT] marker removed.
        assertEquals(List.of("<Steve> hello there"), logger.getChatLog());

        Instance temporary = new Instance("copy", "PAPER", "1.21.1", null);
        temporary.setPath(dir.resolve("elsewhere").toString());
        temporary.setParentInstancePath(dir.toString());
        // A temporary instance reads its parent's logs, although its own path is elsewhere.
        assertEquals(files, temporary.getLogger().getLogFiles());
        instance.setPath(dir.resolve("elsewhere").toString());
        // A folder without logs gives an empty chat, not a failure.
        assertEquals(List.of(), instance.getLogger().getChatLog());
    }

    /** A factory whose API answers from the map, by path; other paths fail as HTTP 404 does. */
    static InstanceFactory canned(Map<String, String> answers, List<String> asked) {
        // Overrides the package-private simpleHttpGet, so every API request goes through the map.
        return new InstanceFactory() {
            @Override
            String simpleHttpGet(String url) throws IOException {
                // Keeps what follows "/api/v1", seven characters, e.g. ".../api/v1/types" gives
                // "/types".
                String path = url.substring(url.indexOf("/api/v1") + 7);
                asked.add(path);
                // Mimics the message the real request fails with on HTTP 404.
                if (!answers.containsKey(path)) throw new IOException("API request failed: HTTP 404");
                return answers.get(path);
            }
        };
    }

    @Test
    void discoveryStopsAfterThreePassesThatAddNothing() throws Exception {
        StringBuilder manifest = new StringBuilder("{\"versions\": [");
        // Eight releases, 1.1 to 1.8, with rising release times, so 1.8 is the newest.
        for (int i = 1; i <= 8; i++) {
            manifest.append("{\"id\": \"1.").append(i).append("\", \"type\": \"release\", \"releaseTime\": \"200").append(i).append("\"},");
        }
        // The snapshot comes last and is never asked for.
        Files.writeString(home.resolve("version_manifest.json"), manifest + "{\"id\": \"9w9a\", \"type\": \"snapshot\", \"releaseTime\": \"2099\"}]}");
        List<String> asked = new ArrayList<>();
        InstanceFactory factory = canned(Map.of(
                "/types", "{\"types\": {\"paper\": {\"categories\": [\" plugins \", null, \"\"]}}}",
                "/version/1.8", "{\"version\": {\"builds\": {\"FOLIA\": {}}}}",
                "/version/1.6", "{\"version\": {\"builds\": {\"bungee\": {}, \"PAPER\": {}}}}"), asked);
        Map<String, InstanceFactory.ServerTypeDescriptor> types = await(factory.getServerTypes());
        Files.delete(home.resolve("version_manifest.json"));
        // Newest first: 1.8 adds FOLIA, 1.7 fails, 1.6 adds BUNGEECORD, then 1.5 to 1.3 add nothing.
        assertEquals(List.of("/types", "/version/1.8", "/version/1.7", "/version/1.6", "/version/1.5", "/version/1.4", "/version/1.3"), asked);
        // PAPER comes from /types and the other two from versions; 1.2 and 1.1 are never asked
        // for.
        assertEquals(Set.of("PAPER", "FOLIA", "BUNGEECORD"), types.keySet());
        assertEquals(List.of("plugins"), types.get("PAPER").categories());
    }

    @Test
    void serverTypesAreCachedForFiveMinutesUnlessEmpty() throws Exception {
        List<String> asked = new ArrayList<>();
        // A mutable map, so the answer can change between calls.
        Map<String, String> answers = new java.util.HashMap<>(Map.of("/types", "{\"types\": {}}"));
        InstanceFactory factory = canned(answers, asked);
        // An empty result is not cached, so the next call asks again.
        await(factory.getServerTypes());
        answers.put("/types", "{\"types\": {\"VANILLA\": {}}}");
        assertEquals(Set.of("VANILLA"), await(factory.getServerTypes()).keySet());
        answers.put("/types", "{\"types\": {\"PAPER\": {}}}");
        // A non-empty result is cached: the changed answer is not seen, and only two requests were
        // made.
        assertEquals(Set.of("VANILLA"), await(factory.getServerTypes()).keySet());
        assertEquals(2, asked.size());

        java.lang.reflect.Field loadedAt = InstanceFactory.class.getDeclaredField("serverTypesCacheLoadedAt");
        loadedAt.setAccessible(true);
        // Back-dating the load time by five minutes through reflection expires the cache, so the
        // next call reloads.
        loadedAt.setLong(factory, System.currentTimeMillis() - 5 * 60 * 1000);
        assertEquals(Set.of("PAPER"), await(factory.getServerTypes()).keySet());
    }

    @Test
    void readersFallBack() throws Exception {
        List<String> asked = new ArrayList<>();
        // Odd shapes on purpose: builds given as a string, a version given as a number, a build
        // without an id, a build that is a number, and a blank jarUrl.
        InstanceFactory factory = canned(Map.of(
                "/types", "{}",
                "/builds/PAPER", "{\"versions\": {\"1.0\": {\"builds\": \"many\", \"latest\": {\"projectVersionId\": \"p\", \"id\": 7}}, \"2.0\": 5}}",
                "/builds/PAPER/1.0", "{\"builds\": [{\"id\": 7, \"jarUrl\": \" \", \"zipUrl\": \"z\"}, {\"name\": \"no id\"}, 3]}",
                "/builds/PAPER/1.0/latest", "{\"build\": {\"jarUrl\": \"j\", \"zipUrl\": \"z\"}}"), asked);
        // The lowercase type is accepted; the numeric "2.0" entry is dropped, a non-numeric build
        // count reads as 0, and the latest build gives the id and the display name.
        assertEquals(Map.of("1.0", new InstanceFactory.ServerVersionDescriptor("1.0", true, 0, "7", "p", null)), await(factory.getServerVersions("paper")));
        // Only the object with an id survives, and its blank jarUrl gives way to zipUrl.
        assertEquals(List.of(new InstanceFactory.ServerBuildDescriptor("7", "7", "z", false, null)), await(factory.getServerBuilds("PAPER", "1.0")));
        InstanceFactory.BuildInfo info = await(factory.getBuildInfo("PAPER", "1.0", "latest"));
        // A non-blank jarUrl is taken over zipUrl.
        assertEquals("j", info.getDownloadUrl());
        assertEquals("1.0", info.getServerVersion());
        // The build answer has no id, so the number is null; the version comes from the request,
        // and with "/types" answering {} the categories are empty.
        assertNull(info.getBuildNumber());
        assertEquals(List.of(), info.getCategories());
    }
}
