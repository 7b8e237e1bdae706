// Stand-in for the beldavex.rescreen UI framework (outside code): images loaded over HTTP.
package beldavex.rescreen.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

public class HttpUtils {
    /**
     * Fetches and decodes the image, scaled down to fit maxWidth x maxHeight. The future fails
     * when the request fails or the body is no image.
     */
    public static CompletableFuture<BufferedImage> loadImage(String url, int maxWidth, int maxHeight) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                BufferedImage image = ImageIO.read(in);
                if (image == null) throw new IOException("Not an image: " + url);
                double scale = Math.min(1, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
                if (scale == 1) return image;
                int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, width, height, null);
                g.dispose();
                return scaled;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
