// Stands in for the provider's channel logos, posters, backdrops and episode stills: small PNGs
// drawn at request time as a solid shape in the item's colour on a dark ground.
package tv.firstwave.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONObject;

final class Artwork {
    /** art is {"shape": circle|square|triangle|diamond, "color": "#RRGGBB"}; shade darkens it (0..1). */
    static byte[] png(JSONObject art, int width, int height, double shade) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Color base = Color.decode(art.optString("color", "#607D8B"));
        Color color = new Color((int) (base.getRed() * (1 - shade)), (int) (base.getGreen() * (1 - shade)), (int) (base.getBlue() * (1 - shade)));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x16, 0x1B, 0x22));
            g.fillRect(0, 0, width, height);
            g.setColor(color);
            int size = Math.min(width, height) * 3 / 4, x = (width - size) / 2, y = (height - size) / 2;
            switch (art.optString("shape", "square")) {
                case "circle": g.fillOval(x, y, size, size); break;
                case "triangle": g.fillPolygon(new Polygon(new int[] {x + size / 2, x + size, x}, new int[] {y, y + size, y + size}, 3)); break;
                case "diamond": g.fillPolygon(new Polygon(new int[] {x + size / 2, x + size, x + size / 2, x}, new int[] {y, y + size / 2, y + size, y + size / 2}, 4)); break;
                default: g.fillRect(x, y, size, size);
            }
        } finally { g.dispose(); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
