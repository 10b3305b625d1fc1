/*
 * Forwards each drawing call to the wrapped lcdui Graphics and unwraps Bitmap arguments to their
 * Image; the graphics field must be set before any call.
 */
import javax.microedition.lcdui.Graphics;

// The screen's Graphics with the game's Bitmap images.
public final class Graphics2 {
    public Graphics graphics;

    /**
     * Intersects with the current clip, while setClip replaces it.
     */
    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
        graphics.drawImage(bitmap.image, x, y, anchor);
    }

    public void drawRegion(Bitmap bitmap, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // A null bitmap or an empty region is skipped, so zero width or height draws nothing.
        if (bitmap != null && w > 0 && h > 0) {
            graphics.drawRegion(bitmap.image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public void drawText(int font, String text, int x, int y, int anchor) {
        // The font index selects from Platform.fonts and stays set after the call.
        graphics.setFont(Platform.fonts[font]);
        graphics.drawString(text, x, y, anchor);
    }
}
