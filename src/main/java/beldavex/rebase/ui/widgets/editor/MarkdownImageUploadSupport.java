/*
 * Turns a clipboard image into a markdown image line by way of an HTTP upload.
 * pasteUploadAndInsert checks its preconditions on the calling thread, encodes and posts the image
 * on a pool thread, and passes the returned URL to ScreenManager's task queue for the edit. The
 * widget is only touched inside that queued task, after the upload is done. Once true has been
 * returned, an upload or parse failure is only logged through RebaseLogger.
 */
package beldavex.rebase.ui.widgets.editor;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import com.google.gson.JsonParser;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * Pastes an image from the clipboard as an upload: the image is posted as PNG to the server named
 * by the setting rebase.upload.url, whose answer {"url": ...} becomes a markdown image line.
 */
final class MarkdownImageUploadSupport {
    /**
     * Only static methods; no instances.
     */
    private MarkdownImageUploadSupport() {
    }

    /**
     * True when it took the paste: an upload target, the setting and an image on the clipboard.
     * The line is inserted at the caret, on a line of its own, once the upload is done.
     */
    static boolean pasteUploadAndInsert(TextAreaWidget widget, String projectId, String category) {
        String uploadUrl = System.getProperty("rebase.upload.url");
        // Any of the three missing returns false before the clipboard is read.
        if (uploadUrl == null || projectId == null || category == null) return false;
        BufferedImage image;
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Text or other non-image content gives false, with nothing read from the clipboard.
            if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) return false;
            image = toBufferedImage((Image) clipboard.getData(DataFlavor.imageFlavor));
        } catch (Exception e) {
            return false;
        }
        // Only the two values are URL-encoded, e.g. a project "a b" is sent as a+b; uploadUrl is
        // used exactly as given.
        String target = uploadUrl + "?project=" + URLEncoder.encode(projectId, StandardCharsets.UTF_8)
                + "&category=" + URLEncoder.encode(category, StandardCharsets.UTF_8);
        // supplyAsync without an executor runs the upload on the common ForkJoinPool.
        CompletableFuture.supplyAsync(() -> upload(target, image))
                .thenAccept(url -> ScreenManager.getInstance().execute(() -> {
                    // The caret is read when the task runs, not at paste time, so the line lands
                    // wherever the caret is by then.
                    String before = widget.getCurrentLineText().substring(0, widget.getCursorCol());
                    String after = widget.getCurrentLineText().substring(widget.getCursorCol());
                    // Line breaks are added only where text remains on that side: with the caret
                    // in "ab|cd" the insert is "\n![image](url)\n", and on an empty line it is the
                    // bare image line.
                    widget.performInsert((before.isEmpty() ? "" : "\n") + "![image](" + url + ")" + (after.isEmpty() ? "" : "\n"), true);
                    widget.notifyTextChanged();
                }))
                .exceptionally(error -> {
                    // The error reaching here is usually a CompletionException, whose message is
                    // its cause's toString, class name included.
                    RebaseLogger.log("Image upload failed: " + error.getMessage());
                    return null;
                });
        return true;
    }

    private static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage buffered) return buffered;
        // An image that is not already a BufferedImage is drawn onto an ARGB copy, which keeps any
        // transparency.
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        copy.createGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    private static String upload(String target, BufferedImage image) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The whole PNG is encoded in memory before the connection opens.
            ImageIO.write(image, "png", png);
            HttpURLConnection connection = (HttpURLConnection) URI.create(target).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/png");
            try (OutputStream out = connection.getOutputStream()) {
                png.writeTo(out);
            }
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // An answer that is not a JSON object with a "url" member throws an unchecked
                // exception here, which fails the future like an IO error.
                return JsonParser.parseReader(reader).getAsJsonObject().get("url").getAsString();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
