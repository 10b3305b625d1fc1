/*
 * Holds a vertical list of ListItem rows, handles key and pointer navigation over them and paints
 * the visible window. Rows come from addItem or from appendText, which word-wraps text through
 * wrapText into one row per line; layout must then run to choose the first window and cursor.
 * topIndex, visibleCount and cursorIndex are shared by navigation, painting and the scroll-arrow
 * tests, and fitVisibleItems recomputes visibleCount whenever topIndex moves. paint records each
 * drawn row's screen bounds, and the pointer handlers hit-test against those bounds, so taps match
 * what was last painted. Chosen rows are reported to the GameBase listener, and bits of flags
 * switch behaviours such as wrap-around, free scrolling and the soft-key icons.
 */
import java.util.Vector;

public final class TextList {
    public GameBase listener;
    public ListItem focusItem;
    public ListItem sideItem;
    private int leftIcon = -1;
    private int rightIcon = -1;
    /**
     * Anchor bits in the MIDP Graphics convention; 17 is HCENTER plus TOP, and paint uses them to
     * shift the recorded row bounds.
     */
    public int alignment = 17;
    public int scrollX = 0;
    public int scrollY = 0;
    Vector items = new Vector();
    public ListItem currentItem;
    public boolean showUp;
    public boolean showDown;
    private boolean showIcons = true;
    private int width;
    public int height;
    /**
     * Position of the selected row in items; it stays -1 until layout runs.
     */
    private int cursorIndex = -1;
    private int topIndex;
    /**
     * Number of rows from topIndex that fit into the height budget, as set by fitVisibleItems.
     */
    private int visibleCount = -1;
    /**
     * When positive, this replaces height as the budget in fitVisibleItems.
     */
    public int maxHeight = -1;
    public int flags;
    private int pointerX = -1;
    private int pointerY = -1;
    private int unusedCounter = 0;
    private boolean unusedFlag = false;
    public int textAlign = 3;
    /**
     * Characters that end a word in wrapText; each break character stays attached to the word
     * before it.
     */
    private static char[] wordBreaks = new char[]{'\n', ' ', ',', '-', ':', ';', '/'};

    public TextList(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The item's index is set to its position, so rows added this way are numbered 0, 1, 2 in
     * insertion order.
     */
    public final ListItem addItem(ListItem item) {
        item.index = (short)this.items.size();
        this.items.addElement(item);
        return item;
    }

    /**
     * Each newline-separated part of text is wrapped to width and added as one row per wrapped
     * line, with textAlign used both as the row alignment and as wrapText's font argument. A
     * trailing newline adds no empty row, because the loop stops once start reaches the end; for
     * example "a\n" adds only "a". Empty text still adds one row holding a single space, so that
     * it takes up height.
     */
    public final void appendText(String text) {
        int align = this.textAlign;
        if (text.length() == 0) {
            ListItem item;
            (item = new ListItem(1, " ")).align = (byte)align;
            item.flags = 0;
            this.items.addElement(item);
        } else {
            int start = 0;
            int end;
            if ((end = text.indexOf("\n")) < 0) {
                end = text.length();
            }

            while (start < text.length()) {
                String segment = text.substring(start, end);
                String[] lines = wrapText(segment, this.width, align);

                ListItem item;
                for (int line = 0; line < lines.length; ++line) {
                    (item = new ListItem(1, lines[line])).align = (byte)align;
                    item.flags = 0;
                    this.items.addElement(item);
                }

                // Skips past the newline; when no further newline exists, the last segment runs to
                // the end of text.
                start = end + 1;
                if ((end = text.indexOf("\n", start)) < 0) {
                    end = text.length();
                }
            }
        }

    }

    /**
     * Must run after items change. It resets the window to the top, clears the alignment of type 0
     * rows and puts the cursor on the first selectable row within the first screen.
     */
    public final void layout() {
        this.topIndex = 0;
        this.cursorIndex = -1;
        int size = this.items.size();

        for(int index = 0; index < size; ++index) {
            ListItem item;
            if ((item = (ListItem)this.items.elementAt(index)).type == 0) {
                item.align = 0;
            }
        }

        this.fitVisibleItems();
        int limit = Math.min(this.visibleCount, this.items.size());

        // move the cursor to the first selectable visible item
        do {
            ++this.cursorIndex;
        } while(this.cursorIndex < limit && !((ListItem)this.items.elementAt(this.cursorIndex)).isSelectable());

        // When no visible row is selectable, the cursor falls back to the last visible row. With
        // an empty list limit is 0, so the cursor ends at -1 and currentItem is left unchanged.
        if (this.cursorIndex == limit) {
            this.cursorIndex = limit - 1;
        }

        if (this.cursorIndex >= 0) {
            this.currentItem = (ListItem)this.items.elementAt(this.cursorIndex);
        }

        this.updateIndicators();
    }

    // counts how many items starting at topIndex fit into the available height
    private void fitVisibleItems() {
        // Rows are counted while the running total stays within the budget, and the row that would
        // overflow is not counted; for example, with rows of height 10 and a budget of 25, two
        // rows fit.
        int maxHeight = this.height;
        if (this.maxHeight > 0) {
            maxHeight = this.maxHeight;
        }

        int usedHeight = 0;
        int size = this.items.size();

        int index;
        for(index = this.topIndex; !this.items.isEmpty() && index < size; ++index) {
            if ((usedHeight = usedHeight + ((ListItem)this.items.elementAt(index)).getHeight()) > maxHeight) {
                break;
            }
        }

        this.visibleCount = index - this.topIndex;
    }

    /**
     * Moves the cursor one selectable row up or down, stopping at a limit one row beyond the
     * window so the window scrolls a row at a time. Flag 32 widens the limit to the list ends,
     * flag 256 turns off wrap-around, and flag 262144 disables key navigation entirely.
     */
    private void moveFocus(boolean up) {
        if (this.items.isEmpty()) {
            return;
        }
        if ((this.flags & 262144) != 0) {
            return;
        }
        if (up) {
            // Moving up may reach one row above the window, which then scrolls; with topIndex 0
            // the limit is 0.
            int limit = Math.max(0, this.topIndex - 1);
            if ((this.flags & 32) != 0) {
                limit = 0;
            }

            // wrap around to the last item
            if (this.cursorIndex == limit && (this.flags & 256) == 0) {
                this.cursorIndex = this.items.size() - 1;
                this.currentItem = (ListItem)this.items.elementAt(this.cursorIndex);
                // The window is placed with the last row at the bottom using the old visibleCount,
                // then refitted to the new rows' heights.
                this.topIndex = this.items.size() - this.visibleCount;
                this.fitVisibleItems();
                this.updateIndicators();
                return;
            }

            // Unselectable rows are stepped over, but the cursor still stops on the limit even if
            // that row is not selectable.
            while(this.cursorIndex > limit) {
                --this.cursorIndex;
                if (((ListItem)this.items.elementAt(this.cursorIndex)).isSelectable()) {
                    break;
                }
            }

            if (this.cursorIndex < this.topIndex) {
                this.topIndex = this.cursorIndex;
                this.fitVisibleItems();
            }
        } else {
            int lastVisible = this.topIndex + this.visibleCount - 1;
            // Moving down may reach one row past the window but never past the last item.
            int limit = Math.min(this.items.size() - 1, lastVisible + 1);
            if ((this.flags & 32) != 0) {
                limit = this.items.size() - 1;
            }

            // wrap around to the first item
            if (this.cursorIndex == limit && (this.flags & 256) == 0) {
                this.cursorIndex = 0;
                this.currentItem = (ListItem)this.items.elementAt(this.cursorIndex);
                this.topIndex = 0;
                this.fitVisibleItems();
                this.updateIndicators();
                return;
            }

            while(this.cursorIndex < limit) {
                ++this.cursorIndex;
                if (((ListItem)this.items.elementAt(this.cursorIndex)).isSelectable()) {
                    break;
                }
            }

            // Scrolls one row at a time until the cursor is inside the window again, refitting
            // after each step because rows can differ in height.
            for(; this.cursorIndex > lastVisible; lastVisible = this.topIndex + this.visibleCount - 1) {
                ++this.topIndex;
                this.fitVisibleItems();
            }
        }

        this.currentItem = (ListItem)this.items.elementAt(this.cursorIndex);
        this.updateIndicators();
    }

    /**
     * Chooses the soft-key icons: the left one from focusItem or the current row, the right one
     * only from sideItem. Flag 16384 skips the current-row choices and leaves only the iconOf
     * fallbacks.
     */
    public final void updateIndicators() {
        this.leftIcon = -1;
        this.rightIcon = -1;
        if (this.currentItem != null && (this.flags & 16384) == 0) {
            if (this.focusItem != null && this.focusItem.type == 4) {
                this.leftIcon = 50;
            } else if (this.focusItem != null && this.focusItem.type == 1) {
                this.leftIcon = (Integer)this.focusItem.value;
            } else if (this.currentItem.type == 0) {
                // Rows of subtype 1, 3 or 4 without a hint get icon 47; all other type 0 rows get
                // 48, or 47 when flag 4096 is set.
                if (this.currentItem.subType != 4 && this.currentItem.subType != 1 && this.currentItem.subType != 3 || this.currentItem.hint != -1) {
                    if ((this.flags & 4096) != 0) {
                        this.leftIcon = 47;
                    } else {
                        this.leftIcon = 48;
                    }
                } else {
                    this.leftIcon = 47;
                }
            }
        }

        if (this.leftIcon == -1) {
            this.leftIcon = iconOf(this.focusItem);
        }

        if (this.rightIcon == -1) {
            this.rightIcon = iconOf(this.sideItem);
        }

    }

    /**
     * Reads the icon from the item itself: a type 0 row of subtype 4 keeps it in value, while
     * subtype 3 and type 3 rows keep it in intValue. Anything else, including null, gives -1.
     */
    private static int iconOf(ListItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.subType == 4) {
                    return (Integer)item.value;
                }

                if (item.subType == 3) {
                    return item.intValue;
                }
            } else if (item.type == 3) {
                return item.intValue;
            }
        }

        return -1;
    }

    /**
     * Keys 3 and 17 move up, and 9 and 18 move down. Other keys pick a target: the current type 0
     * row for keys 16, 6, 19 and 20, or for 14 when flag 16384 is clear; failing that, focusItem
     * for 14, 16 or 6 and sideItem for 13 or 15. The target is passed to the listener, and a type
     * 3 target also moves focus to its submenu.
     */
    public final void handleKey(int key) {
        ListItem target = null;
        switch(key) {
            case 3:
            case 17:
                this.moveFocus(true);
                break;
            case 9:
            case 18:
                this.moveFocus(false);
                break;
            default:
                if (this.currentItem != null && this.currentItem.type == 0
                        && (key == 16 || key == 6 || key == 19 || key == 20 || key == 14 && (this.flags & 16384) == 0)) {
                    target = this.currentItem;
                    // Option rows (subtype 6 holding an int array, subtype 5 an object array) keep
                    // their selected option in the index field. Key 19 steps back and other keys
                    // step forward, wrapping at both ends; with 3 options, index 2 plus one
                    // becomes 0 and index 0 minus one becomes 2.
                    if (this.currentItem.type == 0 && (this.currentItem.subType == 6 || this.currentItem.subType == 5)) {
                        int length;
                        if (this.currentItem.subType == 6) {
                            length = ((int[])this.currentItem.value).length;
                        } else {
                            length = ((Object[])this.currentItem.value).length;
                        }

                        // cycle through the item's options
                        if (key == 19) {
                            if (--this.currentItem.index < 0) {
                                this.currentItem.index = (short)(length - 1);
                            }
                        } else if (++this.currentItem.index == length) {
                            this.currentItem.index = 0;
                        }
                    } else if (key == 19 || key == 20) {
                        target = null;
                    }
                }
        }

        if (target == null && (key == 14 || key == 16 || key == 6) && this.focusItem != null) {
            target = this.focusItem;
        }

        if (target == null && (key == 13 || key == 15) && this.sideItem != null) {
            target = this.sideItem;
        }

        if (target != null) {
            if (this.listener != null) {
                this.listener.onItemChosen(target, this);
            }

            if (target.type == 3) {
                GameBase.instance.setFocus(target.submenu);
            }
        }

    }

    /**
     * Records the press point for pointerDrag and moves the cursor to the first row from topIndex
     * whose last painted bounds contain it.
     */
    public final void handlePointer(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;

        // With flag 524288, a tap in the top 90 pixels on the left half arms the sequence, and a
        // later tap on the right half toggles cheatMode and copies it to
        // GameScreen2.cheatIndicator; taps lower down disarm it. The step stays armed after
        // toggling, so further right-half taps keep toggling.
        if ((this.flags & 524288) != 0) {
            if (y < 90) {
                if (x < GameBase.screenWidth / 2) {
                    GameBase.instance.cheatTapStep = 1;
                } else if (GameBase.instance.cheatTapStep == 1) {
                    GameBase.instance.cheatMode = !GameBase.instance.cheatMode;
                    GameScreen2.cheatIndicator = GameBase.instance.cheatMode;
                }
            } else {
                GameBase.instance.cheatTapStep = 0;
            }
        }

        int index = this.topIndex;

        while(index < this.items.size()) {
            ListItem item;
            // Bounds come from the latest paint; w and h are compared with the offset from x and
            // y, so the edges count as inside.
            if ((item = (ListItem)this.items.elementAt(index)).x > x || item.y > y || item.w < x - item.x || item.h < y - item.y) {
                ++index;
                continue;
            }

            this.cursorIndex = index;
            this.currentItem = item;
            this.updateIndicators();
            if (this.listener != null) {
                return;
            }
            break;
        }
    }

    /**
     * Unless flag 16 is set, a release over any row from topIndex onward, with a listener present,
     * queues key 16 in GameBase.pendingKey rather than choosing the row here.
     */
    public final void pointerUp(int x, int y) {
        this.pointerX = -1;
        this.pointerY = -1;
        if ((this.flags & 16) == 0) {
            ListItem hit = null;

            for(int index = this.topIndex; index < this.items.size(); ++index) {
                ListItem item;
                if ((item = (ListItem)this.items.elementAt(index)).x <= x && item.y <= y && item.w >= x - item.x && item.h >= y - item.y) {
                    hit = item;
                    break;
                }
            }

            if (hit != null && this.listener != null) {
                GameBase.pendingKey = 16;
            }
        }

    }

    /**
     * With flag 8, each 12 pixels of vertical drag moves the cursor one row. delta is old minus
     * new, so dragging from 100 to 115 gives -15 and moves up. Horizontal movement of 10 pixels
     * only resets the reference point.
     */
    public final void pointerDrag(int x, int y) {
        if ((this.flags & 8) != 0) {
            int delta;
            if (Math.abs(delta = this.pointerY - y) >= 12) {
                this.pointerY = y;
                this.moveFocus(delta < 0);
            }

            if (Math.abs(delta = this.pointerX - x) >= 10) {
                this.pointerX = x;
            }
        }

    }

    /**
     * Draws rows from topIndex downward, advancing the translation by each row's height, and
     * stores every drawn row's on-screen bounds for the pointer handlers. Type 0 and 9 rows that
     * are not selectable are skipped without taking space. Afterwards it resets translation and
     * clip to the full screen and draws the soft keys and scroll arrows.
     */
    public final void paint(Graphics2 g) {
        g.translate(this.scrollX, this.scrollY);
        int remaining = this.visibleCount;
        int size = this.items.size();

        for(int index = this.topIndex; index < size; ++index) {
            ListItem item = (ListItem)this.items.elementAt(index);
            // The current selectable row is drawn one pixel to the left unless alignment has the
            // HCENTER bit.
            boolean shifted = this.currentItem != null && item == this.currentItem && (this.currentItem.type == 0 || this.currentItem.type == 9);
            if ((this.alignment & 1) == 1) {
                shifted = false;
            }

            if (item.type == 0 || item.type == 9) {
                if (!item.isSelectable()) {
                    continue;
                }

                // With flag 2 every row uses textAlign; otherwise only the cursor row regains its
                // savedAlign and the others get 0.
                if (index == this.cursorIndex) {
                    if ((this.flags & 2) != 0) {
                        item.align = (byte)this.textAlign;
                    } else {
                        item.align = item.savedAlign;
                    }
                } else if ((this.flags & 2) != 0) {
                    item.align = (byte)this.textAlign;
                } else {
                    item.align = 0;
                }
            }

            if (shifted) {
                g.translate(-1, 0);
            }

            // With flag 262144 every row from topIndex is walked. A row is skipped, while still
            // advancing the translation, when it ends above 22 pixels or lies more than a screen
            // above. Drawing is clipped to a band that starts 22 pixels down and is 70 pixels
            // shorter than the screen.
            if ((this.flags & 262144) != 0) {
                int top;
                if ((top = -g.graphics.getTranslateY() + 10 + 12) > item.getHeight() || top < -GameBase.screenHeight) {
                    g.translate(0, 0 + item.getHeight());
                    continue;
                }

                g.clipRect(-g.graphics.getTranslateX(), -g.graphics.getTranslateY() + 10 + 12, GameBase.screenWidth, GameBase.screenHeight - 36 - 10 - 24);
            } else {
                g.clipRect(-g.graphics.getTranslateX(), -g.graphics.getTranslateY(), GameBase.screenWidth, GameBase.screenHeight);
            }

            int itemWidth = item.getWidth();
            int itemHeight = item.getHeight();
            // remember the item's on-screen bounds for pointer hit tests
            item.x = (short)g.graphics.getTranslateX();
            item.y = (short)g.graphics.getTranslateY();
            item.w = (short)itemWidth;
            item.h = (short)itemHeight;
            // Horizontal bits are 1, 4 and 8 and vertical bits are 2, 16 and 32. A centered row of
            // width 40 drawn at x 60 gets bounds starting at 40, and a bottom-anchored row starts
            // its height above y.
            int horizontal = this.alignment & 13;
            int vertical = this.alignment & 50;
            switch(horizontal) {
                case 1:
                    item.x -= item.w / 2;
                    break;
                case 8:
                    item.x -= item.w;
                    break;
                default:
                    break;
            }

            switch(vertical) {
                case 32:
                    item.y -= item.h;
                    break;
                default:
                    break;
            }

            if (this.listener != null) {
                this.listener.drawItem(this, item, this.alignment);
            } else {
                item.draw(g, this.alignment);
            }

            g.translate(0, 0 + item.getHeight());
            if (shifted) {
                g.translate(1, 0);
            }

            // Outside free-scroll mode, drawing stops after visibleCount rows have been drawn.
            if ((this.flags & 262144) == 0 && --remaining == 0) {
                break;
            }
        }

        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        g.clipRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        if (this.showIcons && (this.leftIcon != -1 || this.rightIcon != -1)) {
            ChunkDecoder.drawSoftKeys(this.leftIcon, this.rightIcon);
        }

        boolean next = this.hasNext();
        boolean previous = this.hasPrevious();
        // Flag 4096 bases the arrows on the cursor instead of the window, and flag 524288 forces
        // only the next arrow.
        if ((this.flags & 4096) != 0) {
            previous = this.cursorIndex > 0;
            next = this.cursorIndex < this.items.size() - 1;
        }

        if ((this.flags & 524288) != 0) {
            previous = false;
            next = true;
        }

        GameBase.instance.drawScrollArrows(next, previous, this.showUp, this.showDown, GameBase.screenWidth / 2, GameBase.screenHeight - 2);
    }

    public final boolean hasPrevious() {
        return this.topIndex > 0;
    }

    /**
     * True while rows remain below the window.
     */
    public final boolean hasNext() {
        return this.topIndex + this.visibleCount < this.items.size();
    }

    // splits text into lines that fit into maxWidth using the given font
    public static String[] wrapText(String text, int maxWidth, int font) {
        // A non-positive width falls back to the screen width, and '|' acts as a line break just
        // like '\n'.
        if (maxWidth <= 0) {
            maxWidth = GameBase.screenWidth;
        }

        String rest = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String result = "";

        // Each pass takes one word ending at the earliest break character, including that
        // character, and either appends it to the current line or flushes the line into result
        // with a newline.
        while (rest != null && rest.length() > 0) {
            int breakAt = rest.length();

            for(int n = 0; n < wordBreaks.length; ++n) {
                int pos;
                if ((pos = rest.indexOf(wordBreaks[n])) < breakAt && pos != -1) {
                    breakAt = pos;
                }
            }

            String word;
            if (breakAt == rest.length()) {
                word = rest.substring(0, breakAt);
                rest = "";
            } else {
                word = rest.substring(0, breakAt + 1);
                rest = rest.substring(breakAt + 1, rest.length());
            }

            int wordWidth;
            // The measured width leaves out surrounding spaces and newlines, and spaceWidth adds
            // one space width back when the word had any; a single character is measured as is.
            if (word.length() <= 1) {
                wordWidth = FontRenderer.measureString(font, word);
            } else {
                wordWidth = FontRenderer.measureString(font, word.trim());
            }

            int spaceWidth = 0;
            if (word.trim().length() != word.length()) {
                spaceWidth = FontRenderer.measureChar(font, ' ');
            }

            // The test is strict, so a word that would reach exactly maxWidth starts a new line,
            // and a line that already holds a newline always ends here.
            if (lineWidth + wordWidth + spaceWidth < maxWidth && line.indexOf(10) == -1) {
                line = line + word;
                lineWidth += wordWidth + spaceWidth;
            } else {
                int charIndex = 0;
                if (wordWidth > maxWidth) {
                    // the word is wider than a line: break it character by character
                    while (true) {
                        if (charIndex >= word.length()) {
                            break;
                        }

                        if (lineWidth + FontRenderer.measureChar(font, word.charAt(charIndex)) < maxWidth) {
                            lineWidth += FontRenderer.measureChar(font, word.charAt(charIndex));
                            ++charIndex;
                            continue;
                        }

                        // The characters that fit, less the last one, stay on the current line,
                        // and the rest continues as the word.
                        if (charIndex > 1) {
                            line = line + word.substring(0, charIndex - 1);
                            word = word.substring(charIndex - 1, word.length());
                            wordWidth = FontRenderer.measureString(font, word.trim());
                        }

                        // Once the rest fits, the line is flushed and the rest starts the next
                        // line. Otherwise the line is flushed on its own and the loop measures the
                        // rest again from its first character.
                        if (wordWidth < maxWidth) {
                            if (line.indexOf(10) == 0) {
                                ++lineCount;
                            }

                            result = result + line;
                            if (line.indexOf(10) == -1 || line.indexOf(10) == 0) {
                                result = result + '\n';
                            }

                            line = word;
                            lineWidth = wordWidth + spaceWidth;
                            ++lineCount;
                            break;
                        }

                        if (line.indexOf(10) == 0) {
                            ++lineCount;
                        }

                        result = result + line;
                        if (line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
                            result = result + '\n';
                        }

                        line = "";
                        ++lineCount;
                        lineWidth = 0;
                        charIndex = 0;
                    }
                } else {
                    // lineCount tracks how many line breaks result holds, and the final split
                    // relies on it to size the array.
                    if (line.length() > 0) {
                        result = result + line;
                        if (line.indexOf(10) == -1 && word.indexOf(10) != 0) {
                            result = result + '\n';
                            line = line + '\n';
                        }

                        if (word.indexOf(10) != 0 || rest.indexOf(10) == 0 && word.indexOf(10) == 0 || line.indexOf(10) != -1) {
                            if (word.indexOf(10) != -1 && line.indexOf(10) == -1) {
                                --lineCount;
                            }

                            ++lineCount;
                        }
                    }

                    line = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }

            // The last word's line goes into result here, since no later word will flush it.
            if (rest.length() == 0 && word.length() > 0) {
                result = result + line;
            }
        }

        // result is split at each newline into up to lineCount + 1 trimmed strings; an empty input
        // gives one empty string.
        String[] lines = new String[lineCount + 1];
        int newline = 0;

        for(int n = 0; newline != -1 && n < lines.length; ++n) {
            String part;
            if ((newline = result.indexOf("\n")) == -1) {
                part = result.substring(0, result.length());
            } else {
                part = result.substring(0, newline);
            }

            lines[n] = part.trim();
            if (newline >= result.length() || newline == -1) {
                break;
            }

            result = result.substring(newline + 1, result.length());
        }

        return lines;
    }
}
