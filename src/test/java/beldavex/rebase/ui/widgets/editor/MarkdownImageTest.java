/*
 * Checks that a text area with markdown image preview turned on loads linked images from a local
 * ApiServer, grows their row to fit, leaves video links unloaded, asks again after a failed load,
 * and uploads pasted clipboard images. One server is started for the whole class and the upload
 * URL property is pointed at it. Each test then gets a fresh 300x200 area, focused by a click.
 * Loads finish off the test thread, so tests poll through framesUntil, which runs the manager's
 * queued tasks and lays the text out again between short sleeps.
 */
package beldavex.rebase.ui.widgets.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;
import standin.ApiServer;

class MarkdownImageTest {
    static ApiServer api;
    TextAreaWidget area;
    Screen screen;
    ScreenManager manager;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 asks for any free port, so every URL in these tests is built from baseUrl rather
        // than from a fixed port.
        api = new ApiServer(0, Path.of("stubs/standin/mcjars.json"));
        // Set before any widget is built in open; the paste test expects the pasted image's URL to
        // point back at this server's /uploads path.
        System.setProperty("rebase.upload.url", api.baseUrl() + "/upload");
    }

    @BeforeEach
    void open() {
        area = new TextAreaWidget.Builder().position(0, 0).size(300, 200)
                .markdownImagePreview(true).markdownImageUploadTarget("project-1", "notes").build();
        screen = new Screen(area);
        manager = new ScreenManager(screen);
        // The click focuses the area, so that key presses sent through the screen reach it.
        screen.mousePressed(10, 10, 0);
    }

    /** Runs frames, each laying the text out, until the condition holds. */
    void framesUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 250 frames of 20 ms, about five seconds, before the final assertion reports a
        // timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            manager.runTasks();
            // The result is discarded; the call is made only so the layout picks up images that
            // finished loading since the last frame.
            area.getTotalContentHeight();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so running out of frames fails the test instead of
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    int rowHeight(int line) {
        // The gap between the tops of two neighbouring lines, so line + 1 must exist; every caller
        // asks about a line that has one after it.
        return area.getLineScreenY(line + 1) - area.getLineScreenY(line);
    }

    static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Only the middle row is painted, with a colour that changes with x, so a pixel read back
        // from that row shows whether the served file holds the same picture; for 40x20, pixel
        // (39, 10) is 0x3366CC + 39.
        for (int x = 0; x < width; x++) image.setRGB(x, height / 2, 0x3366CC + x);
        return image;
    }

    static String upload(BufferedImage image) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(api.baseUrl() + "/upload").toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            ImageIO.write(image, "png", out);
        }
        // The server answers with JSON, and only its "url" field is returned.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes())).getAsJsonObject().get("url").getAsString();
    }

    @Test
    void previewShowsTheImageScaledIntoItsRow() throws Exception {
        String url = upload(picture(640, 360));
        area.setText("intro\n![map](" + url + " \"the map\")\nend");
        // While the image is still loading the row holds a fixed 68 + 4 pixels; once loaded the
        // 640x360 picture is fitted to 120 high, and 640 * 120 / 360 = 213.3 gives the 213x120
        // recorded below.
        assertEquals(68 + 4, rowHeight(1));
        framesUntil(() -> rowHeight(1) == 120 + 4);
        TextAreaWidgetTest.Recording recording = new TextAreaWidgetTest.Recording();
        area.render(recording, 0, 0, 1f);
        assertEquals(List.of("213x120"), recording.images);
        assertEquals(11, rowHeight(0));
    }

    @Test
    void videoLinksShowAPlayBoxWithoutLoading() {
        // An upper-case extension followed by a query string must still be treated as a video
        // link.
        area.setText("![clip](" + api.baseUrl() + "/media/clip.MP4?t=3)");
        TextAreaWidgetTest.Recording recording = new TextAreaWidgetTest.Recording();
        area.render(recording, 0, 0, 1f);
        assertTrue(recording.texts.contains("Video@ff8a8a8a"), recording.texts::toString);
        assertEquals(94, area.getTotalContentHeight());
        // A play box is drawn without any request to the media path reaching the server.
        assertTrue(api.requests.stream().noneMatch(path -> path.startsWith("/media")));
    }

    @Test
    void failedLoadIsAskedForAgain() throws Exception {
        String line = "![gone](" + api.baseUrl() + "/uploads/missing.png)";
        // Setting the text again on every frame lets the widget ask for the missing image once
        // more; the wait ends after two requests for it.
        framesUntil(() -> {
            area.setText(line);
            return Collections.frequency(api.requests, "/uploads/missing.png") >= 2;
        });
        // After a failed load the single row keeps the same 68 + 4 height that it has while
        // loading.
        assertEquals(68 + 4, area.getTotalContentHeight());
    }

    @Test
    void pastedImageIsUploadedAndInsertedOnItsOwnLine() throws Exception {
        BufferedImage image = picture(40, 20);
        // The clipboard offers only an image, so the paste must go through the upload path and not
        // insert text.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return image;
            }
        }, null);
        area.setText("before after");
        // Selects just the space between the two words, so the paste replaces it.
        area.setSelection(0, 6, 0, 7);
        screen.keyPressed(86, 2);
        framesUntil(() -> area.getLineCount() == 3);
        // The inserted markdown must sit on its own line, with the words before and after moved to
        // the lines around it.
        Matcher matcher = Pattern.compile("before\n!\\[image]\\((http://127\\.0\\.0\\.1:\\d+/uploads/\\d+\\.png)\\)\nafter").matcher(area.getText());
        assertTrue(matcher.matches(), area.getText());
        BufferedImage served = ImageIO.read(URI.create(matcher.group(1)).toURL());
        assertEquals(image.getRGB(39, 10), served.getRGB(39, 10));
        // A 20-pixel-high image is shown at its own height, since it is below the 120 cap seen in
        // the preview test.
        framesUntil(() -> rowHeight(1) == 20 + 4);

        // Without an upload target, an image paste changes nothing; once the target is back, plain
        // text still pastes as usual.
        area.setMarkdownImageUploadTarget(null, null);
        area.setText("");
        screen.keyPressed(86, 2);
        assertEquals("", area.getText());
        FileUtils.setClipboard("plain text");
        area.setMarkdownImageUploadTarget("project-1", "notes");
        screen.keyPressed(86, 2);
        assertEquals("plain text", area.getText());
    }
}
