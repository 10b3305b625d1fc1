// An object of a level map: its place (16.16 fixed point), what it is and how it moves.
public final class Actor {
    public byte type;
    public short kind;
    public int x;
    public int y;
    public byte variant;
    public byte height;
    public byte subType;
    public short sequence;
    public int cell;
    public short value;
    public short index;
    public byte state;
    public Sprite sprite;
    public short pathTarget = -1;
    public short pathOffset;
    public short speed;
    public int timer;
    public int dx;
    public int dy;
    public boolean flagged;

    public void moveTo(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
