package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Placeholder PNGs. /images/<density>/<name>.png gives one shape coloured from the name, with
 * pressed and active states brighter; /thumbs/... gives a 16:9 picture.
 */
final class Images {

    private Images() {
    }

    static byte[] render(String path) {
        String[] parts = path.substring(1).split("/");
        String name = parts[parts.length - 1].replaceFirst("\\.png$", "");
        BufferedImage image = path.startsWith("/thumbs/") ? thumbnail(path) : icon(parts.length > 2 ? parts[1] : "", name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static int baseSize(String density) {
        switch (density) {
            case "mdpi":
                return 48;
            case "hdpi":
                return 72;
            case "xxhdpi":
                return 144;
            default:
                return 96;
        }
    }

    private static BufferedImage icon(String density, String name) {
        int size = baseSize(density);
        boolean bar = name.matches(".*(_bg|bar|background|popup|empty).*");
        int width = bar ? size * 3 : size;
        String base = name.replaceFirst("_(norm|normal|down|active|pressed|focused|disabled)(_holo)?$", "");
        float hue = (base.hashCode() & 0xffff) / 65536f;
        boolean bright = name.matches(".*_(down|active|pressed|focused)(_holo)?$");
        Color color;
        if (bright) {
            color = Color.getHSBColor(hue, 0.45f, 1.0f);
        } else if (name.contains("_disabled")) {
            color = Color.getHSBColor(hue, 0.1f, 0.45f);
        } else {
            color = Color.getHSBColor(hue, 0.75f, 0.55f);
        }
        BufferedImage image = new BufferedImage(width, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (bar) {
            g.fillRoundRect(0, 0, width, size, size / 3, size / 3);
        } else {
            g.fillOval(0, 0, size, size);
        }
        String word = word(name);
        if (word != null) {
            try {
                g.setColor(bright ? Color.BLACK : Color.WHITE);
                int fontSize = Math.max(8, size / 4);
                FontMetrics metrics;
                do {
                    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize--));
                    metrics = g.getFontMetrics();
                } while (metrics.stringWidth(word) > width * 0.85 && fontSize > 6);
                g.drawString(word, (width - metrics.stringWidth(word)) / 2, (size - metrics.getHeight()) / 2 + metrics.getAscent());
            } catch (Throwable ignored) {
                // no usable font: the shape alone
            }
        }
        g.dispose();
        return image;
    }

    private static String word(String name) {
        if (name.contains("empty") || name.contains("icon")) {
            return null;
        } else if (name.contains("pause")) {
            return "Pause";
        } else if (name.contains("play")) {
            return "Play";
        } else if (name.contains("settings")) {
            return "Settings";
        } else if (name.contains("channels")) {
            return "Channels";
        } else if (name.contains("menu")) {
            return "Menu";
        }
        return null;
    }

    private static BufferedImage thumbnail(String path) {
        float hue = (path.hashCode() & 0xffff) / 65536f;
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.4f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.getHSBColor(hue, 0.4f, 0.9f));
        g.fillOval(120, 50, 80, 80);
        g.dispose();
        return image;
    }
}
