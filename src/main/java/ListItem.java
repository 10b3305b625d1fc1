// One line of a TextList: a command (type 0), a text line (type 1) or a link to another list (type 3).
public final class ListItem {
    public int type;
    public int subType = 3;
    public Object value;
    public int intValue = -1;
    public int hint = -1;
    public short index;
    public byte align;
    public byte savedAlign = 1;
    public int flags;
    public short x, y, w, h;
    public int style;
    public int selectable = 1;
    public String[] content;
    public TextList submenu;
    private String text;
    private Bitmap icon;

    public ListItem(int type, int labelId) {
        this.type = type;
        intValue = labelId;
    }

    public ListItem(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public ListItem(int type, Bitmap icon) {
        this.type = type;
        this.icon = icon;
    }

    public boolean isSelectable() {
        return (type == 0 || type == 9) && selectable != 0;
    }

    // The shown text: an option item shows its current choice.
    private String label() {
        if (subType == 5) {
            return (String) ((Object[]) value)[index];
        }
        return text != null ? text : GameBase.texts[intValue];
    }

    public int getHeight() {
        return icon != null ? icon.image.getHeight() : FontRenderer.getAdvance(align);
    }

    public int getWidth() {
        return icon != null ? icon.image.getWidth() : FontRenderer.measureString(align, label());
    }

    // Draws at the origin; align selects the font.
    public void draw(Graphics2 g, int anchor) {
        if (icon != null) {
            g.drawImage(icon, 0, 0, anchor);
            if (align != 0) {
                // the chosen picture is underlined
                g.setColor(0xFFE000);
                g.fillRect((anchor & 1) != 0 ? -getWidth() / 2 : 0, getHeight() - 1, getWidth(), 1);
            }
        } else {
            FontRenderer.drawString(align, label(), 0, 0, anchor);
        }
    }
}
