/*
 * Resolves Minecraft server builds from a remote JSON build API and sets up new instance folders.
 * Creation first makes the folder under the instances directory and stores it on the template. It
 * then runs jar installation through ServerJarInstallationService, writes the start script through
 * InstanceRepairer, and completes with the same template. Lookups run through supplyAsync: each
 * normalises the type with mapServerType, fetches with simpleHttpGet, parses with Gson and turns a
 * response "error" field into an IOException wrapped in CompletionException. A volatile server
 * type map, refreshed under a lock when older than five minutes, supplies categories and
 * compatibility to build lookups and type listings.
 */
package beldavex.rebase.instance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.Notification;

public class InstanceFactory {
    /**
     * 5 * 60 * 1000 = 300000 ms; a non-empty cache younger than this is reused without any
     * request.
     */
    private static final long SERVER_TYPES_CACHE_TTL_MILLIS = 5 * 60 * 1000;

    /**
     * Always replaced whole by an immutable copy and never mutated, so readers outside the lock
     * see either the old map or the new one; empty means never loaded or never loaded
     * successfully, which forces a fetch on the next call.
     */
    private volatile Map<String, ServerTypeInfo> serverTypesCache = Collections.emptyMap();
    /**
     * Written under the lock right after the cache, but read without it in the fast path of
     * getServerTypesSnapshot.
     */
    private volatile long serverTypesCacheLoadedAt;
    /**
     * Prefix of every endpoint below; can be overridden by the rebase.mcjars.url system property,
     * which is read once when the factory is constructed.
     */
    private final String apiBase = System.getProperty("rebase.mcjars.url", "https://mcjars.app/api/v1");

    /**
     * Maps the installed path to null so callers only see completion or the install failure.
     */
    public CompletableFuture<Void> downloadMissingServerJar(Instance instance, Notification progressNotification) {
        return ServerJarInstallationService.getInstance()
                .installServerJar(instance, progressNotification)
                .thenApply(path -> null);
    }

    /**
     * Returns an already failed future if the folder cannot be made; otherwise the result
     * completes only after both the jar install and the start script complete, and fails if either
     * fails; the returned Instance is the mutated template itself.
     */
    CompletableFuture<Instance> createInstance(Instance template, Path instancesDir, Notification progressNotification) {
        progressNotification.update()
                .message("Preparing To Create...")
                .description("Buckle Up!")
                .type(Notification.Type.INFO)
                .commit();
        Path serverDir;

        // 1. Create server directory immediately
        try {
            // The instance name is used directly as the folder name, e.g. a template named
            // "Survival" gets instancesDir/Survival; an existing folder is reused.
            serverDir = instancesDir.resolve(template.getName());
            if (!Files.exists(serverDir)) {
                Files.createDirectories(serverDir);
            }
            // Must happen before the install and script stages, since both receive the template
            // rather than the directory.
            template.setPath(serverDir.toString());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new RuntimeException("Failed to create server directory", e));
        }

        // 2. Install the server JAR, then write the start script
        return ServerJarInstallationService.getInstance()
                .installServerJar(template, progressNotification)
                .thenCompose(downloadedPath -> 
                    InstanceRepairer.createStartScript(template).thenApply(v -> {
                        // Runs only when the start script future completed normally.
                        RebaseLogger.log("Server '" + template.getName() + "' setup process initiated successfully in " + serverDir.toAbsolutePath());
                        return template;
                    })
                );
    }

    /**
     * Same sequence as createInstance, but progress goes to the instance's own log as
     * "[Progress:N]" lines instead of a notification; a folder failure returns before the first
     * progress line is logged.
     */
    CompletableFuture<Instance> createInstanceWithLogger(Instance template, Path instancesDir) {
        Path serverDir;

        try {
            serverDir = instancesDir.resolve(template.getName());
            if (!Files.exists(serverDir)) {
                Files.createDirectories(serverDir);
            }
            template.setPath(serverDir.toString());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new RuntimeException("Failed to create server directory", e));
        }

        template.getLogger().addLog("[Progress:0] Preparing to create server...");

        return ServerJarInstallationService.getInstance()
                .installServerJarWithLogger(template)
                .thenCompose(downloadedPath -> 
                    InstanceRepairer.createStartScript(template).thenApply(v -> {
                        template.getLogger().addLog("[Progress:100] Server setup complete");
                        RebaseLogger.log("Server '" + template.getName() + "' setup process initiated successfully in " + serverDir.toAbsolutePath());
                        return template;
                    })
                );
    }

    /**
     * Produces the upper-case type key used both in request paths and as cache keys, so lookups
     * agree; e.g. " bungee" becomes "BUNGEE" then "BUNGEECORD", "craftbukkit" becomes "SPIGOT",
     * "velocity" becomes "VELOCITY", and null or blank gives "VANILLA".
     */
    private String mapServerType(String internalName) {
        if (internalName == null || internalName.isBlank()) return "VANILLA";
        String upper = internalName.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "CRAFTBUKKIT", "BUKKIT" -> "SPIGOT";
            case "BUNGEE" -> "BUNGEECORD";
            default -> upper;
        };
    }

    /**
     * Completes with null when the build response had no build object or no usable jarUrl or
     * zipUrl.
     */
    public CompletableFuture<String> getDownloadURL(String serverType, String serverVersion) {
        return getBuildInfo(serverType, serverVersion).thenApply(info -> info != null ? info.downloadUrl : null);
    }

    /**
     * A null instance asks for the latest VANILLA build of "latest"; otherwise the resolved type,
     * categories, compatibility and build id are written back to the instance, so later calls with
     * it ask for that same build id.
     */
    public CompletableFuture<BuildInfo> getBuildInfo(Instance instance) {
        String serverType = instance != null ? instance.getMcJarsServerType() : "VANILLA";
        String mcVersion = instance != null ? instance.getVersionId() : "latest";
        String buildNumber = instance != null ? instance.getServerBuildNumber() : null;
        return getBuildInfo(serverType, mcVersion, buildNumber).thenApply(info -> {
            if (instance != null && info != null) {
                instance.applyServerSoftware(info.serverType, info.categories, info.compatibility);
                instance.setServerBuildNumber(info.buildNumber);
            }
            return info;
        });
    }

    public CompletableFuture<BuildInfo> getBuildInfo(String serverType, String mcVersion) {
        return getBuildInfo(serverType, mcVersion, null);
    }

    /**
     * Runs on the common pool; an IOException from loading is wrapped in CompletionException so it
     * reaches callers as the failure cause.
     */
    public CompletableFuture<BuildInfo> getBuildInfo(String serverType, String mcVersion, String buildNumber) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadBuildInfo(serverType, mcVersion, buildNumber);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Yields an empty map when the type list could not be loaded; Map.copyOf makes the result
     * immutable with unspecified iteration order, so callers should not rely on the API's
     * ordering.
     */
    public CompletableFuture<Map<String, ServerTypeDescriptor>> getServerTypes() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, ServerTypeInfo> snapshot = getServerTypesSnapshot();
            if (snapshot.isEmpty()) {
                return Map.of();
            }

            Map<String, ServerTypeDescriptor> result = new LinkedHashMap<>();
            for (Map.Entry<String, ServerTypeInfo> entry : snapshot.entrySet()) {
                ServerTypeInfo info = entry.getValue();
                result.put(entry.getKey(), new ServerTypeDescriptor(
                        info.type(),
                        info.categories(),
                        info.compatibility()));
            }

            return Map.copyOf(result);
        });
    }

    /**
     * Keys are the version strings from the "versions" object; non-object entries are skipped,
     * "supported" defaults to true, "builds" to 0, and both latest fields are null when no
     * "latest" object is present.
     */
    public CompletableFuture<Map<String, ServerVersionDescriptor>> getServerVersions(String serverType) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String resolvedType = mapServerType(serverType);
                String jsonResponse = simpleHttpGet(apiBase + "/builds/" + resolvedType);
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                if (responseJson.has("error")) {
                    String errorMsg = responseJson.get("error").getAsString();
                    throw new IOException("mcjars.app error: " + errorMsg);
                }

                JsonObject versionsObject = responseJson.has("versions") && responseJson.get("versions").isJsonObject()
                        ? responseJson.getAsJsonObject("versions")
                        : new JsonObject();

                Map<String, ServerVersionDescriptor> versions = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : versionsObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }

                    JsonObject versionObject = entry.getValue().getAsJsonObject();
                    JsonObject latestObject = versionObject.has("latest") && versionObject.get("latest").isJsonObject()
                            ? versionObject.getAsJsonObject("latest")
                            : null;

                    versions.put(entry.getKey(), new ServerVersionDescriptor(
                            entry.getKey(),
                            readBoolean(versionObject, "supported", true),
                            readInt(versionObject, "builds", 0),
                            latestObject != null ? readBuildSelector(latestObject) : null,
                            latestObject != null ? readBuildDisplayName(latestObject) : null,
                            readString(versionObject, "created")));
                }

                return Map.copyOf(versions);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Builds keep the API's array order; entries that are not objects or have no "id" are skipped
     * because the id is what later selects a build.
     */
    public CompletableFuture<List<ServerBuildDescriptor>> getServerBuilds(String serverType, String mcVersion) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String resolvedType = mapServerType(serverType);
                String jsonResponse = simpleHttpGet(apiBase + "/builds/" + resolvedType + "/" + mcVersion);
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                if (responseJson.has("error")) {
                    String errorMsg = responseJson.get("error").getAsString();
                    throw new IOException("mcjars.app error: " + errorMsg);
                }

                List<ServerBuildDescriptor> builds = new ArrayList<>();
                if (responseJson.has("builds") && responseJson.get("builds").isJsonArray()) {
                    for (JsonElement element : responseJson.getAsJsonArray("builds")) {
                        if (!element.isJsonObject()) {
                            continue;
                        }

                        JsonObject buildObject = element.getAsJsonObject();
                        String resolvedBuildNumber = readBuildSelector(buildObject);
                        if (resolvedBuildNumber == null || resolvedBuildNumber.isBlank()) {
                            continue;
                        }

                        builds.add(new ServerBuildDescriptor(
                                resolvedBuildNumber,
                                readBuildDisplayName(buildObject),
                                readDownloadUrl(buildObject),
                                readBoolean(buildObject, "experimental", false),
                                readString(buildObject, "created")));
                    }
                }

                return List.copyOf(builds);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Only a specific build id gets a retry: if asking for build "123" throws an IOException (HTTP
     * error or "error" field), the latest build of the same type and version is requested once
     * instead; a null, blank or "latest" selector has no fallback and the exception propagates.
     * Runtime parse failures skip the retry.
     */
    private BuildInfo loadBuildInfo(String serverType, String mcVersion, String buildNumber) throws IOException {
        String resolvedType = mapServerType(serverType);
        String normalizedBuild = normalizeBuildSelector(buildNumber);
        try {
            return requestBuildInfo(resolvedType, mcVersion, normalizedBuild);
        } catch (IOException exception) {
            if (normalizedBuild != null) {
                return requestBuildInfo(resolvedType, mcVersion, null);
            }

            throw exception;
        }
    }

    /**
     * A null buildNumber selects /builds/TYPE/VERSION/latest; otherwise /build/ID, a path that
     * carries neither type nor version, so the type and version fields come from the arguments and
     * the response.
     */
    private BuildInfo requestBuildInfo(String resolvedType, String mcVersion, String buildNumber) throws IOException {
        String endpoint = buildNumber == null
                ? apiBase + "/builds/" + resolvedType + "/" + mcVersion + "/latest"
                : apiBase + "/build/" + buildNumber;

        String jsonResponse = simpleHttpGet(endpoint);

        JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
        if (responseJson.has("error")) {
            String errorMsg = responseJson.get("error").getAsString();
            throw new IOException("mcjars.app error: " + errorMsg);
        }

        BuildInfo info = new BuildInfo();
        info.serverType = resolvedType;
        // May block on a full type refresh, including the per-version discovery requests, when the
        // cache is stale or empty; an unknown type leaves categories and compatibility as empty
        // lists.
        ServerTypeInfo typeInfo = getServerTypesSnapshot().get(resolvedType);
        if (typeInfo != null) {
            info.categories = typeInfo.categories();
            info.compatibility = typeInfo.compatibility();
        }

        JsonObject buildObject = responseJson.has("build") && responseJson.get("build").isJsonObject()
                ? responseJson.getAsJsonObject("build")
                : null;
        if (buildObject != null) {
            info.downloadUrl = readDownloadUrl(buildObject);
            info.buildNumber = readBuildSelector(buildObject);
            info.buildDisplayName = readBuildDisplayName(buildObject);
            // serverVersion takes "versionId", then the mcVersion passed in.
            info.serverVersion = readString(buildObject, "versionId");
        }

        // A missing build object or blank "versionId" falls back to the requested version, so a
        // request for "latest" reports "latest".
        if (info.serverVersion == null || info.serverVersion.isBlank()) {
            info.serverVersion = mcVersion;
        }

        return info;
    }

    /**
     * E.g. " 42 " gives "42", while null, "" and "LATEST" give null, meaning the latest build.
     */
    private String normalizeBuildSelector(String buildNumber) {
        if (buildNumber == null || buildNumber.isBlank() || "latest".equalsIgnoreCase(buildNumber.trim())) {
            return null;
        }
        return buildNumber.trim();
    }

    /**
     * Prefers "jarUrl" over "zipUrl", skipping blank values; null if neither is present.
     */
    private String readDownloadUrl(JsonObject buildObject) {
        String jarUrl = readString(buildObject, "jarUrl");
        if (jarUrl != null && !jarUrl.isBlank()) {
            return jarUrl;
        }
        String zipUrl = readString(buildObject, "zipUrl");
        if (zipUrl != null && !zipUrl.isBlank()) {
            return zipUrl;
        }
        return null;
    }

    /**
     * Missing keys and JSON null both read as null, so callers check one case.
     */
    private String readString(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }

        return object.get(key).getAsString();
    }

    private boolean readBoolean(JsonObject object, String key, boolean fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }

        return object.get(key).getAsBoolean();
    }

    /**
     * Values that are present but not numeric, e.g. "abc", also give the fallback through the
     * catch.
     */
    private int readInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }

        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Double-checked refresh: the lock-free check serves a fresh cache, and the recheck inside the
     * lock lets threads that waited reuse the map another thread just loaded instead of fetching
     * again. On any failure the previous map is returned unchanged and the timestamp is not
     * advanced, so the next call retries.
     */
    private Map<String, ServerTypeInfo> getServerTypesSnapshot() {
        long now = System.currentTimeMillis();
        Map<String, ServerTypeInfo> cached = serverTypesCache;
        if (!cached.isEmpty() && now - serverTypesCacheLoadedAt < SERVER_TYPES_CACHE_TTL_MILLIS) {
            return cached;
        }

        synchronized (this) {
            cached = serverTypesCache;
            if (!cached.isEmpty() && now - serverTypesCacheLoadedAt < SERVER_TYPES_CACHE_TTL_MILLIS) {
                return cached;
            }

            try {
                String jsonResponse = simpleHttpGet(apiBase + "/types");
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                JsonObject typesObject = responseJson.has("types") && responseJson.get("types").isJsonObject()
                        ? responseJson.getAsJsonObject("types")
                        : new JsonObject();

                Map<String, ServerTypeInfo> parsed = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : typesObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }

                    JsonObject typeObject = entry.getValue().getAsJsonObject();
                    // Keys are normalised so they match mapServerType lookups elsewhere; if two
                    // raw keys normalise to the same name, the later entry replaces the earlier
                    // one.
                    String type = mapServerType(entry.getKey());
                    parsed.put(type, new ServerTypeInfo(
                            type,
                            readStringArray(typeObject.getAsJsonArray("categories")),
                            readStringArray(typeObject.getAsJsonArray("compatibility"))
                    ));
                }

                // Adds type names seen only in per-version build listings, with empty categories
                // and compatibility; putIfAbsent keeps the richer entries from the types response.
                mergeLiveVersionBuildTypes(parsed);

                // Assigned only after parsing and discovery both finish, so a parse failure above
                // leaves the previous cache in place.
                serverTypesCache = Map.copyOf(parsed);
                serverTypesCacheLoadedAt = now;
            } catch (Exception e) {
                RebaseLogger.log("Failed to load MCJars types: " + e.getMessage());
            }

            return serverTypesCache;
        }
    }

    /**
     * Adds the server types listed under {@code version.builds} of recent releases, and stops
     * once three versions in a row introduce no new server type.
     */
    private void mergeLiveVersionBuildTypes(Map<String, ServerTypeInfo> parsed) {
        List<String> discoveryVersions = getServerTypeDiscoveryVersions();
        if (discoveryVersions.isEmpty()) {
            return;
        }

        // Counts consecutive versions that added nothing; e.g. if version A adds two types (reset
        // to 0) and B, C and D add none (1, 2, 3), the loop stops before the fifth version. A
        // failed fetch counts as adding nothing.
        int unchangedPasses = 0;
        for (String version : discoveryVersions) {
            int before = parsed.size();
            try {
                String jsonResponse = simpleHttpGet(apiBase + "/version/" + version);
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                JsonObject versionObject = responseJson.has("version") && responseJson.get("version").isJsonObject()
                        ? responseJson.getAsJsonObject("version")
                        : new JsonObject();
                JsonObject buildsObject = versionObject.has("builds") && versionObject.get("builds").isJsonObject()
                        ? versionObject.getAsJsonObject("builds")
                        : new JsonObject();

                for (Map.Entry<String, JsonElement> entry : buildsObject.entrySet()) {
                    String normalizedType = mapServerType(entry.getKey());
                    parsed.putIfAbsent(normalizedType, new ServerTypeInfo(normalizedType, List.of(), List.of()));
                }
            } catch (Exception e) {
                RebaseLogger.log("Failed to load MCJars version info for " + version + ": " + e.getMessage());
            }

            if (parsed.size() != before) {
                unchangedPasses = 0;
                continue;
            }
            if (++unchangedPasses >= 3) {
                break;
            }
        }
    }

    /**
     * Up to 12 distinct release ids from the locally known versions, ordered by release time
     * compared as text, descending; any failure logs and yields an empty list, which skips
     * discovery.
     */
    private List<String> getServerTypeDiscoveryVersions() {
        try {
            return Rebase.get().getLocalBaseVersions().stream()
                    .filter(version -> version != null && "RELEASE".equalsIgnoreCase(version.getType()))
                    .sorted((left, right) -> String.valueOf(right.getReleaseTime()).compareTo(String.valueOf(left.getReleaseTime())))
                    .map(GameVersion::getId)
                    .distinct()
                    .limit(12)
                    .toList();
        } catch (Exception e) {
            RebaseLogger.log("Failed to determine MCJars discovery versions: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * The "id" field is both the stored build number and the path segment for /build/ID.
     */
    private String readBuildSelector(JsonObject buildObject) {
        return readString(buildObject, "id");
    }

    /**
     * Display name fallback order: "name", then "projectVersionId", then "buildNumber", then "id",
     * skipping blank values.
     */
    private String readBuildDisplayName(JsonObject buildObject) {
        String name = readString(buildObject, "name");
        if (name != null && !name.isBlank()) {
            return name;
        }

        String projectVersionId = readString(buildObject, "projectVersionId");
        if (projectVersionId != null && !projectVersionId.isBlank()) {
            return projectVersionId;
        }

        String buildNumber = readString(buildObject, "buildNumber");
        if (buildNumber != null && !buildNumber.isBlank()) {
            return buildNumber;
        }

        return readBuildSelector(buildObject);
    }

    /**
     * Non-arrays and null give an empty list; values are trimmed and blanks dropped, e.g. [" a ",
     * "", null] gives ["a"].
     */
    private List<String> readStringArray(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }

        List<String> values = new ArrayList<>();
        for (JsonElement child : element.getAsJsonArray()) {
            if (child == null || child.isJsonNull()) {
                continue;
            }

            String value = child.getAsString();
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }

        return List.copyOf(values);
    }

    /**
     * Mutable holder filled field by field in requestBuildInfo; the fields stay null when the
     * response lacks them, and categories and compatibility stay empty when the type is not
     * cached.
     */
    public static class BuildInfo {
        String downloadUrl;
        String serverVersion;
        String serverType;
        String buildNumber;
        String buildDisplayName;
        List<String> categories = List.of();
        List<String> compatibility = List.of();

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public String getServerType() {
            return serverType;
        }

        public String getBuildNumber() {
            return buildNumber;
        }

        public String getBuildDisplayName() {
            return buildDisplayName;
        }

        public List<String> getCategories() {
            return categories;
        }

        public List<String> getCompatibility() {
            return compatibility;
        }
    }

    /**
     * Entry of the internal type cache; getServerTypes copies each one into the public
     * ServerTypeDescriptor.
     */
    private record ServerTypeInfo(
            String type,
            List<String> categories,
            List<String> compatibility
    ) {
    }

    public record ServerTypeDescriptor(
            String type,
            List<String> categories,
            List<String> compatibility
    ) {
    }

    /**
     * latestBuild is the latest build's "id" and latestBuildDisplayName its display name; created
     * is the raw string from the response.
     */
    public record ServerVersionDescriptor(
            String version,
            boolean supported,
            int builds,
            String latestBuild,
            String latestBuildDisplayName,
            String created
    ) {
    }

    /**
     * buildNumber is the build's "id", never blank for descriptors built by getServerBuilds.
     */
    public record ServerBuildDescriptor(
            String buildNumber,
            String displayName,
            String downloadUrl,
            boolean experimental,
            String created
    ) {
    }

    /**
     * Performs a simple HTTP GET request.
     */
    String simpleHttpGet(String urlString) throws IOException {
        // Connect timeout 15 s and read timeout 30 s; the connection is disconnected in the
        // finally block whether the call returns or throws.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Rebase/1.0");
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            // Any status outside 200..299 is logged and thrown as an IOException carrying the
            // error body, e.g. "API request failed: HTTP 404 (...)"; errors while reading that
            // body are swallowed so the status still gets reported.
            if (responseCode < 200 || responseCode >= 300) {
                String errorBody = "";
                try (InputStream errorStream = connection.getErrorStream()) {
                    if (errorStream != null) {
                        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream))) {
                            errorBody = errorReader.lines().collect(Collectors.joining("\n"));
                        }
                    }
                } catch (Exception ignored) {}
                RebaseLogger.log("HTTP GET failed for " + urlString + " with code: " + responseCode + ". Body: " + errorBody);
                throw new IOException("API request failed: HTTP " + responseCode + " (" + errorBody + ")");
            }

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined with "\n", so a trailing newline is dropped; this does not
                // affect JSON parsing.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
