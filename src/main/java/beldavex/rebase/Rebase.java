package beldavex.rebase;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * The program. Its home folder, the setting rebase.home (default ~/.rebase), holds the instances
 * folder and the version manifest.
 */
public class Rebase {
    private static final Rebase INSTANCE = new Rebase();

    private final Path home = Path.of(System.getProperty("rebase.home", System.getProperty("user.home") + "/.rebase"));
    private final InstanceManager instanceManager = new InstanceManager(home.resolve("instances"));

    public static Rebase get() {
        return INSTANCE;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    /**
     * The versions listed by version_manifest.json in the home folder (launcher manifest layout),
     * or none when it is absent.
     */
    public List<GameVersion> getLocalBaseVersions() {
        Path manifest = home.resolve("version_manifest.json");
        if (!Files.exists(manifest)) return List.of();
        try (Reader reader = Files.newBufferedReader(manifest)) {
            return new Gson().fromJson(reader, VersionManifest.class).versions();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record VersionManifest(List<GameVersion> versions) {
    }

    /**
     * Opens the window, whose text area follows the new instance's live log, then creates the
     * instance; a failure shows in the same text area.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: Rebase <name> <server type> <version> [build]");
            System.exit(2);
        }
        Instance instance = new Instance(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
        TextAreaWidget log = new TextAreaWidget.Builder().position(5, 5).size(430, 290).showLineNumbers(true).build();
        instance.getLogger().addLogListener(line -> log.appendRawLines(List.of(line)));
        new ScreenManager(new Screen(log)).open("Rebase", 445, 300);
        get().getInstanceManager().createInstanceWithLogger(instance).exceptionally(error -> {
            instance.getLogger().addLog("Failed: " + (error.getCause() != null ? error.getCause() : error).getMessage());
            return null;
        });
    }
}
