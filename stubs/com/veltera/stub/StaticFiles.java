/*
 * Part of the stand-in server (not the app): images under /static/ (icons, avatars, banners,
 * screenshots, frames). Each is a plain solid PNG whose colour follows its path, made on the
 * fly, so that the app's image loading has something real to decode.
 */
package com.veltera.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

final class StaticFiles {
    static void register(StandInServer s) {
        s.prefix("/static/", r -> {
            int size = r.path.contains("/banner/") ? 64 : 32;
            BufferedImage img = new BufferedImage(size * (r.path.contains("/banner/") ? 2 : 1), size,
                    BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c.getRGB());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new StandInServer.Response(200, "image/png", out.toByteArray());
        });
    }
}
