/*
 * Keeps an in-memory log of messages for one instance, sends each new message to registered
 * listeners, and reads the server's log files from disk. addLog appends and then notifies;
 * listeners run through the ScreenManager's execute when a ScreenManager instance exists,
 * otherwise on the calling thread. Disk access resolves the logs folder, using the parent
 * instance's folder for temporary instances. It lists ".log" and ".log.gz" files newest first and
 * extracts chat lines from the newest one.
 */
package beldavex.rebase.instance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;

public class InstanceLogger {
    private final transient Instance instance;
    /**
     * Copy-on-write lists let background threads append or register while other threads copy or
     * iterate without ConcurrentModificationException.
     */
    private final transient List<String> liveLog = new CopyOnWriteArrayList<>();
    private final transient List<Consumer<String>> logListeners = new CopyOnWriteArrayList<>();
    /**
     * Matches whole lines containing "[CHAT]" with a space on each side.
     */
    private static final Pattern CHAT_PATTERN = Pattern.compile(".* \\[CHAT\\] .*");

    public InstanceLogger(Instance instance) {
        this.instance = instance;
    }

    /**
     * Adds a log entry and notifies listeners.
     */
    public void addLog(String message) {
        liveLog.add(message);
        notifyLogListeners(message);
    }

    /**
     * Returns a copy of the live log entries.
     */
    public List<String> getLiveLog() {
        return new ArrayList<>(liveLog);
    }

    /**
     * Clears all live log entries.
     */
    public void clearLiveLog() {
        liveLog.clear();
    }

    /**
     * Adds a listener for log events.
     */
    public void addLogListener(Consumer<String> listener) {
        logListeners.add(listener);
    }

    /**
     * Removes a log listener.
     */
    public void removeLogListener(Consumer<String> listener) {
        logListeners.remove(listener);
    }

    /**
     * Listeners get the message later on the UI side when a ScreenManager exists, so addLog can
     * return before any listener has run.
     */
    private void notifyLogListeners(String message) {
        Runnable notification = () -> {
            for (Consumer<String> listener : logListeners) {
                listener.accept(message);
            }
        };

        if (ScreenManager.getInstance() != null) {
            ScreenManager.getInstance().execute(notification);
        } else {
            notification.run();
        }
    }

    /**
     * Returns the logs directory for this instance.
     */
    public Path getLogsDir() {
        // Temporary instances have no logs of their own and read their parent's folder.
        if (instance.isTemporary()) {
            return Path.of(instance.getParentInstancePath()).resolve("logs");
        }
        return Path.of(instance.getPath()).resolve("logs");
    }

    /**
     * Returns the log files of this instance, newest first.
     */
    public List<Path> getLogFiles() {
        Path logsDir = getLogsDir();
        if (!Files.isDirectory(logsDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(logsDir)) {
            return stream
                .filter(p -> p.toString().endsWith(".log") || p.toString().endsWith(".log.gz"))
                .sorted(Comparator.comparing((Path p) -> {
                    try {
                        return Files.getLastModifiedTime(p);
                    } catch (IOException e) {
                        return FileTime.fromMillis(0L);
                    }
                }).reversed())
                .collect(Collectors.toList());
        } catch (IOException e) {
            RebaseLogger.log("Failed to list log files for instance " + instance.getName() + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Reads the content of a log file (handles gzipped files).
     */
    public List<String> readLogFile(Path logFile) throws IOException {
        List<String> lines = new ArrayList<>();
        // Any ".gz" name is decompressed here, a broader test than the ".log.gz" filter used by
        // getLogFiles.
        if (logFile.toString().endsWith(".gz")) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new GZIPInputStream(Files.newInputStream(logFile)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } else {
            lines.addAll(Files.readAllLines(logFile, StandardCharsets.UTF_8));
        }
        return lines;
    }

    /**
     * Returns the chat messages from the latest log file.
     */
    public List<String> getChatLog() {
        List<String> chatMessages = new ArrayList<>();
        List<Path> logFiles = getLogFiles();
        if (logFiles.isEmpty()) {
            return chatMessages;
        }

        // Index 0 is the most recently modified file, because getLogFiles sorts newest first.
        Path latestLog = logFiles.get(0);
        if (latestLog != null) {
            try {
                List<String> lines = readLogFile(latestLog);
                for (String line : lines) {
                    if (CHAT_PATTERN.matcher(line).matches()) {
                        // "[CHAT]" is 6 characters, so +7 also skips the following space; e.g.
                        // "[Server thread/INFO]: [CHAT] <player> hi" gives "<player> hi".
                        String chatMessage = line.substring(line.indexOf("[CHAT]") + 7);
                        chatMessages.add(chatMessage.trim());
                    }
                }
            } catch (IOException e) {
                RebaseLogger.log("Failed to read chat log for " + instance.getName() + ": " + e.getMessage());
            }
        }
        return chatMessages;
    }
}
