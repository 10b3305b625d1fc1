// An animated figure. The frames of every sprite are rectangles of its image "/s<id>", listed in /spr;
// each animation is a list of frames with their durations in ticks.
public final class Sprite {
    public static Sprite[] sprites = new Sprite[0];
    public static Bitmap[] loadedSets = new Bitmap[0];
    private static boolean[] requested = new boolean[0];
    private static int version;
    private static short[] frameX, frameY;
    private static byte[] frameW, frameH, anchorX, anchorY;

    private byte kind;
    public int index;
    public int frameSet;
    private short[][] frames;
    private byte[][] durations;
    private boolean[] loops;
    public short animId = -1;
    public byte facing;
    public boolean visible = true;
    public int posX, posY;
    public byte variant;
    public int offsetX, offsetY;
    private int position;
    private int ticks;
    private boolean ended;
    private boolean stopped;

    public Sprite() {
    }

    public Sprite(int id) {
        this(sprites[id]);
    }

    public Sprite(Sprite template) {
        kind = template.kind;
        index = template.index;
        frameSet = template.index;
        frames = template.frames;
        durations = template.durations;
        loops = template.loops;
    }

    public static void setVersion(int value) {
        version = value;
    }

    // The frame table: short count; count x {short x, short y, byte w, byte h, byte anchorX, byte anchorY}.
    public static void readFrames(DataReader reader) {
        int count = reader.readShort();
        frameX = new short[count];
        frameY = new short[count];
        frameW = new byte[count];
        frameH = new byte[count];
        anchorX = new byte[count];
        anchorY = new byte[count];
        for (int i = 0; i < count; i++) {
            frameX[i] = reader.readShort();
            frameY[i] = reader.readShort();
            frameW[i] = reader.readByte();
            frameH[i] = reader.readByte();
            anchorX[i] = reader.readByte();
            anchorY[i] = reader.readByte();
        }
    }

    public static void setSpriteCount(int count) {
        sprites = new Sprite[count];
        loadedSets = new Bitmap[count];
        requested = new boolean[count];
    }

    public static void loadFrames(int set) {
        requested[set] = true;
    }

    public static void unloadFrames(int set) {
        requested[set] = false;
    }

    // Frees the images no sprite asks for.
    public static void flush() {
        for (int i = 0; i < loadedSets.length; i++) {
            if (!requested[i]) {
                loadedSets[i] = null;
            }
        }
    }

    // Loads the images asked for and frees the others.
    public static void flushFrames() {
        for (int i = 0; i < loadedSets.length; i++) {
            if (requested[i] && loadedSets[i] == null) {
                loadedSets[i] = Platform.loadImage("/s" + i);
            }
        }
        flush();
    }

    // byte kind (0 = none); byte count; count x {byte loop, byte n, n x {short frame, byte ticks}}.
    public void read(DataReader reader) {
        kind = reader.readByte();
        if (kind == 0) {
            return;
        }
        int count = reader.readByte();
        frames = new short[count][];
        durations = new byte[count][];
        loops = new boolean[count];
        for (int i = 0; i < count; i++) {
            loops[i] = reader.readByte() != 0;
            int length = reader.readByte();
            frames[i] = new short[length];
            durations[i] = new byte[length];
            for (int j = 0; j < length; j++) {
                frames[i][j] = reader.readShort();
                durations[i][j] = reader.readByte();
            }
        }
    }

    public int getKind() {
        return kind;
    }

    private int animation() {
        return Math.max(0, Math.min(animId, frames.length - 1));
    }

    private int currentFrame() {
        short[] list = frames[animation()];
        return list[Math.min(position, list.length - 1)];
    }

    public int getLeft() {
        int f = currentFrame();
        return facing == 0 ? -anchorX[f] : anchorX[f] - frameW[f];
    }

    // The box's edges are pixels of the figure: right and bottom included.
    public int getRight() {
        return getLeft() + frameW[currentFrame()] - 1;
    }

    public int getTop() {
        return -anchorY[currentFrame()];
    }

    public int getBottom() {
        return getTop() + frameH[currentFrame()] - 1;
    }

    public int getHeight() {
        return frameH[currentFrame()];
    }

    // part 1 is the top of the figure, any other part its bottom.
    public int getAnchorY(int part) {
        return part == 1 ? getTop() : getBottom();
    }

    public int getFrame() {
        return ended ? -1 : position;
    }

    public int getFrameCount() {
        return frames[animation()].length;
    }

    public int sequenceLength() {
        return frames.length;
    }

    // Starts animation id from its first frame.
    public void setSequence(int id) {
        animId = (short) id;
        position = 0;
        ticks = 0;
        ended = false;
        stopped = false;
    }

    // Keeps animation id running, starting it if another one runs.
    public void setAnimation(int id) {
        stopped = false;
        if (animId != id) {
            setSequence(id);
        }
    }

    public void stop() {
        stopped = true;
    }

    public void update() {
        if (stopped || ended || animId < 0) {
            return;
        }
        int a = animation();
        if (++ticks < durations[a][position]) {
            return;
        }
        ticks = 0;
        if (++position == frames[a].length) {
            if (loops[a]) {
                position = 0;
            } else {
                position--;
                ended = true;
            }
        }
    }

    public boolean isInView(int x, int y, int viewX, int viewY, int viewW, int viewH) {
        return x + getLeft() < viewX + viewW && x + getRight() >= viewX && y + getTop() < viewY + viewH && y + getBottom() >= viewY;
    }

    public static boolean collides(Sprite a, int ax, int ay, Sprite b, int bx, int by) {
        return collides(a, ax, ay, 0, b, bx, by);
    }

    // Whether the boxes overlap, a's box shrunk by inset on every side: a reach of 1 px beyond a touch is inset -1.
    public static boolean collides(Sprite a, int ax, int ay, int inset, Sprite b, int bx, int by) {
        return ax + a.getLeft() + inset <= bx + b.getRight() && ax + a.getRight() - inset >= bx + b.getLeft()
                && ay + a.getTop() + inset <= by + b.getBottom() && ay + a.getBottom() - inset >= by + b.getTop();
    }

    public void draw(int x, int y) {
        Bitmap image = loadedSets[frameSet];
        if (!visible || image == null) {
            return;
        }
        int f = currentFrame();
        Platform.getScreen().drawRegion(image, frameX[f], frameY[f], frameW[f], frameH[f], facing == 0 ? 0 : 2,
                x + posX + getLeft(), y + posY + getTop(), 20);
    }
}
