// Stand-in for the MCJars API (a server that can't be had here) and for the image upload server,
// on 127.0.0.1. The API answers from the data file stubs/standin/mcjars.json: types, and each
// type's builds by version, newest version first. Counts, latest builds, URLs and the build files
// (a runnable jar of GameServer, or a zip holding one) are computed from it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
    private static final String API = "/api/v1/";

    private final JsonObject types;
    private final JsonObject builds;
    private final HttpServer server;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ApiServer(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        types = data.getAsJsonObject("types");
        builds = data.getAsJsonObject("builds");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Usage: ApiServer [port] [data file]; port 0 picks a free one. */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Path.of(args.length > 1 ? args[1] : "stubs/standin/mcjars.json"));
        System.out.println("MCJars API: " + server.baseUrl() + "/api/v1  uploads: " + server.baseUrl() + "/upload");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try (exchange) {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/upload")) {
                String name = (uploads.size() + 1) + ".png";
                uploads.put(name, exchange.getRequestBody().readAllBytes());
                send(exchange, 200, json("url", baseUrl() + "/uploads/" + name));
            } else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                send(exchange, 200, uploads.get(path.substring(9)));
            } else if (path.startsWith("/files/")) {
                JsonObject build = findBuild(path.substring(7, path.lastIndexOf('.')));
                if (build == null) send(exchange, 404, json("error", "File not found"));
                else send(exchange, 200, buildFile(build));
            } else if (path.startsWith(API)) {
                answerApi(exchange, path.substring(API.length()).split("/"));
            } else {
                send(exchange, 404, json("error", "Not found"));
            }
        }
    }

    private void answerApi(HttpExchange exchange, String[] route) throws IOException {
        JsonObject answer = new JsonObject();
        if (route.length == 1 && route[0].equals("types")) {
            answer.add("types", types);
        } else if (route.length == 2 && route[0].equals("version")) {
            JsonObject byType = new JsonObject();
            for (String type : builds.keySet()) {
                JsonArray list = versionBuilds(type, route[1]);
                if (list.isEmpty()) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("builds", list.size());
                entry.add("latest", list.get(0));
                byType.add(type, entry);
            }
            JsonObject version = new JsonObject();
            version.addProperty("id", route[1]);
            version.add("builds", byType);
            answer.add("version", version);
        } else if (route.length == 2 && route[0].equals("build")) {
            JsonObject build = findBuild(route[1]);
            if (build == null) {
                send(exchange, 404, json("error", "Build not found"));
                return;
            }
            answer.add("build", build);
        } else if (route.length >= 2 && route[0].equals("builds") && !builds.has(route[1])) {
            answer.addProperty("error", "Invalid type: " + route[1]);
        } else if (route.length == 2 && route[0].equals("builds")) {
            JsonObject versions = new JsonObject();
            for (String version : builds.getAsJsonObject(route[1]).keySet()) {
                JsonArray list = versionBuilds(route[1], version);
                JsonObject entry = new JsonObject();
                entry.addProperty("supported", true);
                entry.addProperty("builds", list.size());
                entry.add("latest", list.get(0));
                entry.add("created", list.get(list.size() - 1).getAsJsonObject().get("created"));
                versions.add(version, entry);
            }
            answer.add("versions", versions);
        } else if ((route.length == 3 || route.length == 4 && route[3].equals("latest")) && route[0].equals("builds")) {
            JsonArray list = versionBuilds(route[1], route[2]);
            if (list.isEmpty()) answer.addProperty("error", "Invalid version: " + route[2]);
            else if (route.length == 3) answer.add("builds", list);
            else answer.add("build", list.get(0));
        } else {
            send(exchange, 404, json("error", "Not found"));
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The builds of a type and version, newest (highest id) first, each with its type, version
     * and download URL. "latest" as a version is the newest, the first listed.
     */
    private JsonArray versionBuilds(String type, String version) {
        JsonObject versions = builds.getAsJsonObject(type);
        if (version.equals("latest")) version = versions.keySet().iterator().next();
        JsonArray result = new JsonArray();
        if (!versions.has(version)) return result;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : versions.getAsJsonArray(version)) {
            JsonObject build = element.getAsJsonObject().deepCopy();
            boolean zip = build.has("zip") && build.remove("zip").getAsBoolean();
            String id = build.get("id").getAsString();
            build.addProperty("type", type);
            build.addProperty("versionId", version);
            build.addProperty(zip ? "zipUrl" : "jarUrl", baseUrl() + "/files/" + id + (zip ? ".zip" : ".jar"));
            list.add(build);
        }
        list.sort(Comparator.comparingInt((JsonObject build) -> build.get("id").getAsInt()).reversed());
        list.forEach(result::add);
        return result;
    }

    private JsonObject findBuild(String id) {
        for (String type : builds.keySet()) {
            for (String version : builds.getAsJsonObject(type).keySet()) {
                for (JsonElement build : versionBuilds(type, version)) {
                    if (build.getAsJsonObject().get("id").getAsString().equals(id)) return build.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A jar that runs GameServer; for a zipUrl, a zip holding that jar. */
    private byte[] buildFile(JsonObject build) throws IOException {
        String about = build.get("type").getAsString() + " " + build.get("versionId").getAsString() + " build " + build.get("id").getAsString();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GameServer.class.getName());
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest);
             InputStream code = GameServer.class.getResourceAsStream("GameServer.class")) {
            out.putNextEntry(new ZipEntry("standin/GameServer.class"));
            code.transferTo(out);
            out.putNextEntry(new ZipEntry("build.txt"));
            out.write(about.getBytes(StandardCharsets.UTF_8));
        }
        if (!build.has("zipUrl")) return jar.toByteArray();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(build.get("type").getAsString().toLowerCase() + "-" + build.get("versionId").getAsString() + ".jar"));
            jar.writeTo(out);
        }
        return zip.toByteArray();
    }

    private static byte[] json(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
