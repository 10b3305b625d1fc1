/*
 * Wraps a platform Image so drawing code passes Bitmap objects around.
 */
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Image image;

    public Bitmap(Image image) {
        this.image = image;
    }
}
