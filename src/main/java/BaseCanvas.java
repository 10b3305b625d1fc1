// Drives a game screen from the canvas thread: one tick per frame, one render per repaint.
public abstract class BaseCanvas {

    public abstract void update();

    public abstract void paint();

    public abstract void handleKey(int key);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public void tick() {
        update();
    }

    public final void render() {
        paint();
    }

    public final void keyPressed(int key) {
        if (key != -1) {
            handleKey(key);
        }
    }
}
