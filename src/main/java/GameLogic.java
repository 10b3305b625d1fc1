/**
 * Holds the shared static state of a running scene and drives it frame by frame. Key codes arrive
 * through setKey or the pointer handlers and are either folded into the keyFlags bit mask or
 * turned into mode changes. runFrame paces the loop to about 71 ms per frame, and update calls the
 * onUpdate and onFrameEnd hooks that subclasses override. Level data comes in through loadEntries
 * and loadScripts, which fill the entry arrays and the three TileMap layers read by clampX, clampY
 * and hitsEntry. Dialog boxes are laid out by showSlotDialog or startDialog, drawn by drawDialog
 * and paged by advanceDialog, all sharing the dialog geometry fields. openCheatMenu sets mode 8
 * for a debug menu that drawCheatMenu and handleCheatKey drive through their own pages and
 * cursors.
 */
public abstract class GameLogic {

    /**
     * Index into the entry arrays; setKey, chooseSoundId and onPointerPress read entryKind at this
     * index, and the level page of the cheat menu sets it from levelCursor.
     */
    static int currentLevel;
    static int entryCount;
    static int playTicks;
    /**
     * Frame pacing values in milliseconds, used only by runFrame; idleTime carries how far the
     * previous sleep overshot, so the next frame's sleep is shortened by that amount.
     */
    private int frameDelay;
    private int timeNow;
    private int elapsed;
    private int idleTime;
    private int lastTime;
    /**
     * Running total, in milliseconds, of how far frames ran past the 71 ms budget; runFrame adds
     * each overrun.
     */
    private int lagFrames;
    /**
     * Last key code passed to setKey; resetKeys, clearScene, markStart and advanceDialog reset it
     * to 0.
     */
    static int currentKey;
    /**
     * Bit mask built by setKey, one bit per key code group, e.g. code 2 sets 0x40 and codes 3 or
     * 0x11 set 0x10; bits accumulate until something clears the whole mask.
     */
    static int keyFlags;
    static int keyEvent;
    /**
     * Once setKey sets this for key 13 or 14, every later setKey call returns at once and
     * drawOverlay draws both soft key labels as -1.
     */
    static boolean stopRequested = false;
    /**
     * runFrame returns true while this is nonzero; setKey sets it to 2 for key 15 in mode 7, and
     * resetState clears it.
     */
    static int finishedFlag;
    static boolean sceneDone;
    /**
     * Chooses how keys, taps and the overlay are handled; values 0 to 8 appear here, with 8 set by
     * openCheatMenu and 3 restored on leaving the cheat menu or restarting from mode 7.
     */
    static int mode;
    /**
     * Sound queued by chooseSoundId; the next runFrame plays it once and sets it to -1, meaning
     * nothing queued.
     */
    private static int soundId;
    static int cameraX;
    static int cameraY;
    /**
     * Copied from GameBase by resetCamera; halfWidth and halfHeight round up, so a 175-pixel width
     * gives 88.
     */
    static int screenWidth;
    static int halfWidth;
    static int screenHeight;
    static int halfHeight;
    /**
     * Bottom tile layer: its width and height bound clampX and clampY, its quadData holds the
     * rectangles tested by hitsEntry, and its scripts and objects feed the cheat menu and
     * refreshEntryIds.
     */
    static TileMap baseScript;
    /**
     * Subtracted from world pixel positions in onPointerPress to get screen positions; loadScripts
     * resets it to 0.
     */
    static int scrollOffsetX;
    static int scrollOffsetY;
    static TileMap layerScript;
    static int focusX;
    static int focusY;
    static TileMap topScript;
    static int resetX;
    static int resetY;
    /**
     * player.x and player.y are 16.16 fixed point; onPointerPress shifts them right by 16 to get
     * pixels.
     */
    static Actor player;
    static Sprite playerSprite;
    static Actor dialogPlayer;
    /**
     * While true, drawOverlay draws only the base frame of the action icon.
     */
    static boolean inputLocked;
    static boolean pauseFlag;
    static int lives;
    static int frameIndex;
    static Sprite markerSprite;
    static boolean initialized = false;
    static boolean scriptsWaiting = false;
    static int runningScripts = 0;
    /**
     * Parallel arrays with one slot per entry, allocated and filled together by loadEntries.
     */
    static short[] entryLeft;
    static short[] entryLevel;
    static short[] entryTop;
    static int[] entryTarget;
    /**
     * Kinds 3 to 6 make key 14 in mode 7 wipe saveBuffer and restart the level, and make
     * chooseSoundId queue sound 2.
     */
    static short[] entryKind;

    /**
     * Two banks of 15 dialog slots, indexed bank * 15 + slot; a style of 0 or more is the icon
     * frame drawn above the box, and a negative style means no icon.
     */
    static byte[] slotStyle = new byte[15 * 2];

    /**
     * Vertical placement per slot: 1 anchors the box above the bottom 47 pixels, 3 centres it on
     * halfHeight, and any other value keeps it at the top.
     */
    static byte[] slotAlign = new byte[15 * 2];

    /**
     * Text index per slot; a 0 here ends the slot sequence in advanceDialog.
     */
    static int[] slotScript = new int[15 * 2];

    /**
     * Slots 0 and 1 are shown as a score pair on the statistics page of the cheat menu.
     */
    static int[] gameScores = new int[8];

    /**
     * Zero-filled through ChunkDecoder.fill before each level restart in setKey and on the level
     * page of the cheat menu.
     */
    static int[] saveBuffer = new int[16];
    /**
     * Text index of the open dialog, or -1 when none; it also indexes dialogLines.
     */
    public static int activeDialog = -1;
    /**
     * Wrapped lines per text index, filled the first time a text is shown and reused afterwards;
     * it must be allocated at least as long as GameBase.texts before any dialog opens.
     */
    public static String[][] dialogLines;
    /**
     * Index of the first wrapped line drawn; advanceDialog moves it forward by visibleLines per
     * page.
     */
    private static int scrollPos = 0;
    private static int visibleLines;
    private static int lineOffset = 0;
    private static int dialogX;
    private static int dialogY;
    /**
     * Box width passed as w to draw9SliceFrame, equal to the screen width minus 4; dialogX centres
     * the box using it.
     */
    private static int dialogRight;
    private static int dialogHeight;
    /**
     * textX is the wrap width handed to TextList.wrapText, 7 pixels less than the box width; textY
     * is the x of text and icon, 7 pixels right of dialogX.
     */
    private static int textX;
    private static int textY;
    private static int iconIndex;
    /**
     * When positive, drawDialog draws a hint under the box; showSlotDialog sets it to 1, while
     * startDialog copies its isEnd argument.
     */
    private static int dialogFlag;
    private static int frameBitmap;
    private static int textFont;
    private static int lineHeight;
    /**
     * Slot index within the current bank; advanceDialog pre-increments it to reach the next slot,
     * so callers set it to the slot they open first.
     */
    public static int dialogEntry;

    /**
     * Cheat page: 0 main, 2 levels, 3 scripts, 4 statistics, 5 script by id, 6 sounds, 7 fonts;
     * each page has its own cursor except the sound page, which reuses menuCursor.
     */
    private static int cheatPage = 0;
    private static int spareCursor = 0;
    private static int levelCursor = 0;
    private static int scriptCursor = 0;
    private static int menuCursor = 0;
    /**
     * Main cheat page labels; handleCheatKey acts on the index menuCursor points to in this array.
     */
    private static String menuLabels[]
        = {"Go to level", "Start script...", "Show frames and states", "Clear RMS",
           "Debug on/off", "Get lives +6", "Use teleport", "Statistics",
           "Sound", "Fonts"};
    /**
     * Sprite set indices that unloadLevel keeps loaded and that refreshEntryIds places first in
     * the list it requests.
     */
    private static final int[] excludedScripts = {2};
    /**
     * Set to 1 by onPointerPress and to 2 by onPointerRelease once nonzero; only while it is 0
     * does a release clear keyFlags.
     */
    public int inputState = 0;
    /**
     * Counts onPointerHold calls since the last press or release.
     */
    private int inputTicks = 0;


    /**
     * Stores the key as currentKey and keyEvent, applies mode-dependent actions for keys 13, 14
     * and 15, then ORs the key's bit into keyFlags.
     */
    public final void setKey(int i) {
        // After a stop request every key is dropped, leaving keyEvent and keyFlags untouched.
        if (GameLogic.stopRequested) {
            return;
        }
        currentKey = i;
        keyEvent = i;

        switch (currentKey) {
        // Key 15 sets finishedFlag to 2 in mode 7 or closes the dialog in modes 2 and 5, then
        // still reaches the mask mapping, which gives it no bit.
        case 15:
            switch (mode) {
            case 7:
                finishedFlag = 2;
                break;

            case 2:
            case 5:
                activeDialog = -1;
                break;
            }
            break;

        // Every branch for key 14 returns, so it never reaches the mask mapping.
        case 14:
            switch (mode) {
            case 8:
            case 6:
            case 4:
                return;

            case 7:
                // Entry kinds 3 to 6 clear the save buffer and level data and restart before
                // actors are reset; other kinds only reset actors and return to mode 3.
                if (entryKind[currentLevel] == 3
                    || entryKind[currentLevel] == 4
                    || entryKind[currentLevel] == 5
                    || entryKind[currentLevel] == 6) {
                    ChunkDecoder.fill(saveBuffer, 0);
                    GameScreen2.levelData = null;
                    GameBase.instance.restartLevel();
                }
                GameScreen.resetActors();
                keyFlags = 0;
                mode = 3;
                return;

            case 1:
                return;

            // Any other mode stops the scene: sceneDone makes runFrame and update do nothing, and
            // stopRequested makes later setKey calls return at once.
            default:
                GameLogic.sceneDone = true;
                GameLogic.stopRequested = true;
                currentKey = 0;
                keyFlags = 0;
                return;
            }

        // Key 13 stops the scene like key 14, except in modes 8, 4 and 1, where it breaks out,
        // falls through the empty default and gets no bit from the mapping.
        case 13:
            switch (mode) {
            case 8:
            case 4:
            case 1:
                break;

            default:
                GameLogic.sceneDone = true;
                GameLogic.stopRequested = true;
                currentKey = 0;
                keyFlags = 0;
                return;
            }

        default:
            break;
        }

        // Several codes share a bit (9 and 0x12 both give 0x20, 7 and 0x14 both give 8), and
        // unlisted codes give 0, leaving the mask unchanged.
        int iMask = 0;
        switch (currentKey) {
        case 2:
            iMask = 0x40;
            break;

        case 3:
        case 0x11:
            iMask = 0x10;
            break;

        case 4:
            iMask = 0x80;
            break;

        case 5:
        case 0x13:
            iMask = 4;
            break;

        case 6:
        case 0x10:
            iMask = 2;
            break;

        case 7:
        case 0x14:
            iMask = 8;
            break;

        case 8:
            iMask = 0x100;
            break;

        case 9:
        case 0x12:
            iMask = 0x20;
            break;

        case 0x0A:
            iMask = 0x200;
            break;
        }
        // Bits are only added here; the mask is cleared elsewhere, e.g. by resetKeys,
        // advanceDialog or the pointer handlers.
        keyFlags |= iMask;
    }

    /**
     * Clears the current key state.
     */
    public static void resetKeys() {
        currentKey = 0;
        keyFlags = 0;
    }

    /**
     * Ends the scene like a stop key but leaves stopRequested unset, so setKey still accepts keys.
     */
    protected static void clearScene() {
        sceneDone = true;
        currentKey = 0;
        keyFlags = 0;
    }

    /**
     * Must run before the first runFrame of a scene: it reopens the scene and sets lastTime, so
     * the first frame's elapsed time is measured from here.
     */
    protected final void markStart() {
        currentKey = 0;
        keyFlags = 0;
        sceneDone = false;
        lastTime = (int)Platform.currentTimeMillis();
    }

    /**
     * Calls prepareFrame, then, unless the scene is done, plays any queued sound and sleeps so
     * each frame lasts about 71 ms; returns true once finishedFlag is nonzero.
     */
    public final boolean runFrame() {
        prepareFrame();

        if (!sceneDone) {
            if (soundId != -1) {
                SoundPlayer.play(soundId);
                soundId = -1;
            }

            Platform.markReady();
            timeNow = (int)Platform.currentTimeMillis();
            elapsed = timeNow - lastTime;
            // The sleep is 71 ms minus this frame's work time minus the last sleep's overshoot;
            // e.g. 30 ms elapsed and a 5 ms overshoot give 36 ms.
            frameDelay = 71 - elapsed - idleTime;

            if (frameDelay > 0) {
                // The cap matters when idleTime is negative (a short sleep), which would otherwise
                // push the delay past 71.
                frameDelay = Math.min(71, frameDelay);
                Platform.sleep(frameDelay);
                // Overshoot is how much longer the sleep took than requested; the next frame
                // subtracts it.
                idleTime = (int)Platform.currentTimeMillis() - timeNow - frameDelay;
            } else {
                // Over budget: yield with a zero sleep and add the overrun to lagFrames; e.g. 80
                // ms elapsed with no overshoot gives frameDelay -9, adding 9.
                Platform.sleep(0);
                lagFrames -= frameDelay;
                idleTime = 0;
            }

            // Taken after the sleep, so the next elapsed value covers only that frame's own work.
            lastTime = (int)Platform.currentTimeMillis();
        }

        return finishedFlag != 0;
    }

    /**
     * Runs one logic step through onUpdate, and calls onFrameEnd only if onUpdate did not end the
     * scene.
     */
    public final void update() {
        if (sceneDone) {
            return;
        }

        onUpdate();

        if (!sceneDone) {
            onFrameEnd();
        }
    }

    /**
     * Per-step logic hook for subclasses; empty here.
     */
    protected void onUpdate() {

    }

    /**
     * Hook run after onUpdate while the scene is still live; empty here.
     */
    protected void onFrameEnd() {

    }

    /**
     * Draws the soft key labels for the current mode, and in mode 3, when a dialog player exists
     * and image 9 is loaded, the action icon at the bottom right.
     */
    protected static void drawOverlay() {
        final int screenWidth = GameBase.screenWidth;
        final int screenHeight = GameBase.screenHeight;

        // After a stop request both soft key labels are cleared with -1.
        if (stopRequested) {
            ChunkDecoder.drawSoftKeys(-1, -1);
            return;
        }

        switch (mode) {
        case 5:
        case 2:
            ChunkDecoder.drawSoftKeys(53, 52);
            break;

        case 7:
            ChunkDecoder.drawSoftKeys(45, 46);
            break;

        case 3:
            ChunkDecoder.drawSoftKeys(53, -1);
            // The icon sits a third of image 9's width from the right edge; index 0 is drawn
            // first, and over it index 2 for player kind 0 or 1 otherwise, when the player's state
            // is 0 or 3 and input is not locked.
            if (dialogPlayer != null && GameBase.images[9] != null) {
                ChunkDecoder.drawSprite(GameBase.images[9], screenWidth - GameBase.getImageWidth(9) / 3,
                        screenHeight - GameBase.getImageHeight(9), 3, 1, 0, 0);
                if ((player.state == 0 || player.state == 3)
                        && !inputLocked) {
                    ChunkDecoder.drawSprite(GameBase.images[9], screenWidth - GameBase.getImageWidth(9) / 3,
                            screenHeight - GameBase.getImageHeight(9), 3, 1,
                            (player.kind == 0 ? 2 : 1), 0);
                }
                return;
            }
            break;
        }
    }

    /**
     * Clears the finish signal and the play tick counter before a new run.
     */
    public void resetState() {
        finishedFlag = 0;
        playTicks = 0;
    }

    /**
     * Sets mode to 0, unloads the frames of every loaded sprite set except the excluded ones, then
     * clears the sprite and tile layer references and flushes their caches.
     */
    public static void unloadLevel() {
        mode = 0;
        int idx = 0;

        while (idx < Sprite.loadedSets.length) {
            boolean excluded = false;

            // Linear scan of the excluded indices for each set.
            for (int i = 0; i < excludedScripts.length; i++) {
                if (idx == excludedScripts[i]) {
                    excluded = true;
                    break;
                }
            }

            if (!excluded) {
                Sprite.unloadFrames(idx);
            }

            idx++;
        }

        // Release level related containers
        playerSprite = null;
        markerSprite = null;
        playerSprite = null;
        TileMap.clearCache();
        baseScript = null;
        topScript = null;
        layerScript = null;
        Sprite.flush();
        TileMap.clearCache();
        baseScript = null;
        topScript = null;
        layerScript = null;
        Sprite.flush();
    }

    /**
     * Hook run at the start of every runFrame, even once the scene is done; empty here.
     */
    protected void prepareFrame() {

    }

    /**
     * Zeroes the camera and copies the screen size; must run before loadScripts, which sizes each
     * layer's view from screenWidth and screenHeight.
     */
    final static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        screenWidth = GameBase.screenWidth;
        screenHeight = GameBase.screenHeight;
        halfWidth = (screenWidth + 1) / 2;
        halfHeight = (screenHeight + 1) / 2;
    }

    /**
     * Queues sound 1 by default and sound 2 when the current entry's kind is 3 to 6; an
     * out-of-range currentLevel keeps sound 1.
     */
    final static void chooseSoundId() {
        soundId = 1;

        if (currentLevel >= 0 && currentLevel < entryKind.length) {
            if (entryKind[currentLevel] == 4
                || entryKind[currentLevel] == 5
                || entryKind[currentLevel] == 6) {
                soundId = 2;
            } else if (entryKind[currentLevel] == 3) {
                soundId = 2;
            }
        }
    }

    /**
     * Loads up to three tile layers from one file; an id of -1 leaves that layer null, and all
     * focus and scroll positions restart at 0.
     */
    static void loadScripts(String fileName, int baseId, int layerId, int topId) {
        baseScript = null;
        topScript = null;
        layerScript = null;
        // The cache is cleared before the loads, and releaseUnused runs only after all three have
        // been requested.
        TileMap.clearCache();

        if (baseId != -1) {
            baseScript = TileMap.load(fileName, baseId);
        }

        if (layerId != -1) {
            layerScript = TileMap.load(fileName, layerId);
        }

        if (topId != -1) {
            topScript = TileMap.load(fileName, topId);
        }

        TileMap.releaseUnused();

        // setView runs only for layers that were loaded, matching the load guards above.
        if (baseId != -1) {
            baseScript.setView(screenWidth, screenHeight, 1, 1);
        }

        if (layerId != -1) {
            layerScript.setView(screenWidth, screenHeight, 1, 1);
        }

        if (topId != -1) {
            topScript.setView(screenWidth, screenHeight, 1, 1);
        }

        focusX = resetX = 0;
        focusY = resetY = 0;
        scrollOffsetX = focusX;
        scrollOffsetY = focusY;
    }

    /**
     * Clamps a 16.16 x so the player sprite stays within the base layer; e.g. getLeft -8, getRight
     * 8 and width 320 allow 8<<16 up to 312<<16. playerSprite and baseScript must be set.
     */
    public static int clampX(int num) {
        if (num < -(playerSprite.getLeft() << 16)) {
            num = -(playerSprite.getLeft() << 16);
        } else if (num > (baseScript.width - playerSprite.getRight()) << 16) {
            num = (baseScript.width - playerSprite.getRight()) << 16;
        }

        return num;
    }

    /**
     * Clamps a 16.16 y; the lower limit uses the sprite's top, while the upper limit is the full
     * base layer height without subtracting the sprite.
     */
    public static int clampY(int num) {
        if (num < -(playerSprite.getTop() << 16)) {
            num = -(playerSprite.getTop() << 16);
        } else if (num > baseScript.height << 16) {
            num = baseScript.height << 16;
        }

        return num;
    }

    /**
     * Tests whether the sprite, at position (num, num1) plus its offsets and box edges, overlaps
     * rectangle idx of baseScript.quadData, stored as four shorts x, y, width, height per
     * rectangle.
     */
    public static boolean hitsEntry(int idx, Sprite sprite, int num, int num1) {
        final int i = idx * 4;
        final short x = baseScript.quadData[i];
        final short y = baseScript.quadData[i + 1];
        final short width = baseScript.quadData[i + 2];
        final short height = baseScript.quadData[i + 3];
        final int ax1 = num + sprite.offsetX + sprite.getLeft();
        final int ax2 = num + sprite.offsetX + sprite.getRight();
        final int ay1 = num1 + sprite.offsetY + sprite.getTop();
        final int ay2 = num1 + sprite.offsetY + sprite.getBottom();

        // Edges are inclusive, so boxes that only touch count; e.g. ax2 = 10 with rectangle x = 10
        // is a hit.
        if (ax2 >= x && ax1 <= x + width
            && ay2 >= y && ay1 <= y + height) {
            return true;
        }

        return false;
    }

    /**
     * Reads a skipped short, the entry count, then for each entry four bytes (left, top, level,
     * kind) and a property count, allocating all five arrays to that count.
     */
    public static void loadEntries(DataReader reader) {
        reader.readShort();
        entryCount = reader.readShort();
        entryLeft = new short[entryCount];
        entryTop = new short[entryCount];
        entryLevel = new short[entryCount];
        entryTarget = new int[entryCount];
        entryKind = new short[entryCount];

        for (int i = 0; i < entryCount; i++) {
            entryLeft[i] = (short)reader.readByte();
            entryTop[i] = (short)reader.readByte();
            entryLevel[i] = (short)reader.readByte();
            entryKind[i] = (short)reader.readByte();
            // Preset to 0 so entries without a tag 0 property have target 0; if tag 0 repeats, the
            // last value wins.
            entryTarget[i] = 0;
            int iCount = reader.readShort();

            // Each property is a tag byte; tag 0 is followed by an int target, and any other tag
            // is read alone with no payload.
            while (--iCount >= 0) {
                byte prop = reader.readByte();

                switch (prop) {
                case 0:
                    entryTarget[i] = reader.readInt();
                    break;
                }
            }
        }
    }

    /**
    * Show dialog
    *
    */
    public static void showSlotDialog(int idx, int id) {
        // Opens the dialog for slot id of bank idx (index idx * 15 + id); returns without changes
        // when the slot's text index is not positive, out of range, or has no text.
        final byte style = slotStyle[idx * 15 + id];
        final byte align = slotAlign[idx * 15 + id];
        final int script = slotScript[idx * 15 + id];

        if (script <= 0 || script >= GameBase.texts.length) {
            return;
        }

        if (GameBase.texts[script] == null) {
            return;
        }

        // Font 2 and frame image 14 are fixed; the box is the screen width minus 4 wide and text
        // wraps 7 pixels narrower.
        activeDialog = script;
        textFont = 2;
        lineHeight = FontRenderer.getAdvance(2);
        frameBitmap = 14;
        textX = (dialogRight = GameLogic.screenWidth - 4) - 7;
        iconIndex = style;
        dialogFlag = 1;

        if (dialogLines[script] == null) {
            dialogLines[script] = TextList.wrapText(GameBase.texts[script], textX, textFont);
        }

        lineOffset = 0;
        // Height fits four lines plus 14 pixels, limited by the screen minus 45 and the icon; e.g.
        // lineHeight 12, screen 208 and icon 20 give min(62, 143) = 62 and 4 visible lines.
        int requiredHeight = 4 * lineHeight + 12 + 2;
        int freeHeight = GameLogic.screenHeight - 45;
        int iconHeight = 0;

        if (style >= 0) {
            iconHeight = GameBase.images[15] == null ? 0 : GameBase.getImageHeight(15);
        }

        int maxHeight = freeHeight - iconHeight;
        dialogHeight = Math.min(requiredHeight, maxHeight);
        visibleLines = Math.min(4, dialogHeight / lineHeight);
        scrollPos = 0;
        new StringBuffer().append("Game.showDialogSequence: maxHeight=").append(maxHeight)
                .append(" requiredHeight=").append(requiredHeight).append(" dialogBoxHeight=")
                .append(dialogHeight).append(" dialogScrollVisible=").append(visibleLines)
                .append(" lines=").append(dialogLines[activeDialog].length).toString();
        dialogX = (GameBase.screenWidth - dialogRight) / 2;
        dialogY = 2;

        // Align 1 sits the box above the bottom 47 pixels (3 * 15 + 2), align 3 centres it on
        // halfHeight, and other values keep it at y = 2.
        if (align == 1) {
            dialogY = Math.min(GameLogic.screenHeight, GameBase.screenHeight)
                - 3 * 15 - 2 - dialogHeight;
        } else if (align == 3) {
            dialogY = halfHeight - dialogHeight / 2;
        }

        // The top never goes above the icon height plus 2, leaving room for the icon drawn just
        // above the box.
        dialogY = Math.max(iconHeight + 2, dialogY);
        textY = dialogX + 7;
    }

    /**
    * Show dialog
    *
    */
    public final static void startDialog(int id, int y, int isEnd) {
        if (id <= 0 || id >= GameBase.texts.length) {
            return;
        }

        if (GameBase.texts[id] == null) {
            return;
        }

        activeDialog = id;
        textFont = 2;
        lineHeight = FontRenderer.getAdvance(textFont);
        frameBitmap = 14;
        dialogRight = GameLogic.screenWidth - 4;
        textX = dialogRight - 7;
        iconIndex = -1;

        dialogFlag = isEnd;

        lineOffset = 0;

        // Wrap each dialog's text only once
        if (dialogLines[id] == null) {
            dialogLines[id] = TextList.wrapText(GameBase.texts[id], textX, textFont);
        }

        // Lines times lineHeight plus 14, capped at the screen height minus 61; e.g. 3 lines of 12
        // give 50, so visibleLines is min(3, 4) = 3.
        dialogHeight = dialogLines[id].length * lineHeight + 12;

        dialogHeight += 2;

        dialogHeight = Math.min(dialogHeight, GameLogic.screenHeight - 45 - 2 * 8);
        visibleLines = Math.min(dialogLines[id].length, dialogHeight / lineHeight);
        scrollPos = 0;
        dialogX = (GameBase.screenWidth - dialogRight) / 2;
        dialogY = 2;

        if (y == 1) {
            dialogY = Math.min(GameLogic.screenHeight, GameBase.screenHeight)
                - 3 * 15 - 2 - dialogHeight;
        }

        // Only a floor of 2 here, since no icon is drawn above this box.
        dialogY = Math.max(2, dialogY);
        textY = dialogX + 7;
    }

    /**
     * Draws the frame, the optional hint, the icon and the page of lines starting at scrollPos;
     * does nothing when no dialog is open.
     */
    public static void drawDialog() {
        if (activeDialog == -1) {
            return;
        }

        Graphics2 gfx = Platform.getScreen();
        gfx.setClip(0, 0,
                GameLogic.screenWidth, GameLogic.screenHeight);
        // Text is aligned to the box bottom: the first line starts visibleLines * lineHeight above
        // the bottom less 10 pixels; e.g. box at 2, height 62, 4 lines of 12 gives y = 6.
        int y = dialogY + (dialogHeight - visibleLines * lineHeight) - 6
            - 4;

        draw9SliceFrame(dialogX, dialogY, dialogRight, dialogHeight, frameBitmap);

        if (dialogFlag > 0) {
            GameScreen2.drawHint(GameBase.screenWidth / 2,
                    Math.min(GameLogic.screenHeight, GameBase.screenHeight) - 2,
                    33); // BOTTOM | HCENTER
        }

        // Dialog icon, or its text when the icon image is missing
        if (iconIndex >= 0) {
            if (GameBase.images[15] != null) {
                ChunkDecoder.drawSprite(GameBase.images[15],
                        textY, dialogY - GameBase.getImageHeight(15), 8, 1, iconIndex, 0);
            } else {
                // The fallback label is text 95 plus iconIndex, in font 3.
                FontRenderer.drawString(3, GameBase.texts[95 + iconIndex],
                        textY,
                        dialogY, 36); // BOTTOM | LEFT
            }
        }

        // Draw text
        gfx.setClip(0, 0, GameLogic.screenWidth, GameLogic.screenHeight);

        if ((activeDialog != -1)) {
            // Stops at visibleLines or at the end of the text, so the last page may show fewer
            // lines.
            for (int i = 0; i < visibleLines
                    && scrollPos + i < dialogLines[activeDialog].length; i++) {
                FontRenderer.drawString(textFont, dialogLines[activeDialog][scrollPos + i],
                        textY, y, 20); // TOP | LEFT
                y += lineHeight;
            }
        }
    }

    /**
    * Handle dialog keys
    *
    */
    final static boolean advanceDialog(int key) {
        if (activeDialog == -1) {
            return false;
        }

        if (isConfirmKey(key)) {
            int remain;
            // remain counts lines past the current page; e.g. 10 lines, scrollPos 4 and 4 visible
            // leave 2, so the next page starts at 8.
            if ((remain = dialogLines[activeDialog].length - scrollPos
                    - visibleLines) > 0) {
                scrollPos += visibleLines; // next page
            } else {
                // Bank 0 in mode 2 and bank 1 in every other mode, matching the slot tables'
                // layout.
                int type = mode == 2 ? 0 : 1;

                // The pre-increment is checked against 15 before the slot table is read, so the
                // index never passes 29.
                if (15 <= ++dialogEntry
                    || slotScript[type * 15 + dialogEntry] == 0) {
                    activeDialog = -1;
                } else {
                    showSlotDialog(type, dialogEntry);
                }
            }
        }

        // Every key is swallowed while a dialog is open, confirm or not, so the scene cannot also
        // act on it.
        keyFlags = 0;
        GameBase.pendingKey = 0;
        currentKey = 0;

        if (activeDialog == -1) {
            return false;
        }

        return true;
    }

    /**
     * Only codes 0x10 and 0x06 confirm; the cheat menu additionally treats 0xe as a press.
     */
    public static boolean isConfirmKey(int key) {
        if (key != 0x10
                && key != 0x06) {
            return false;
        }

        return true;
    }

    /* CHEATING MODE */
    final static void openCheatMenu() {
        mode = 8;
        scriptCursor = spareCursor = levelCursor = menuCursor = 0;
        cheatPage = 0;
        activeDialog = -1;
        GameScreen2.visible = false;
    }

    /**
     * Fills the screen with color 0xFF and draws the current page centred from y = 10, the cursor
     * row in font 3 and the rest in font 2; any page without a case draws only the soft keys.
     */
    final static void drawCheatMenu() {
        Graphics2 gfx = Platform.getScreen();
        final int w = GameBase.screenWidth;
        final int h = GameBase.screenHeight;

        gfx.setClip(0, 0, w, h);
        gfx.setColor(0xFF);
        gfx.fillRect(0, 0, w, h);

        final int x = w / 2;
        int y = 10;
        final int lh = FontRenderer.getAdvance(2);
        int ly = FontRenderer.getAdvance(2) - 2;
        int idx = 0;

        switch (cheatPage) {
        case 0: {
            FontRenderer.drawString(2, "*** CHEATING AREA ***", x, y, 1 | 16);
            y += ly;

            for (int i = 0; i + idx < menuLabels.length; i++) {
                FontRenderer.drawString((i + idx) == menuCursor ? 3 : 2,
                        menuLabels[i + idx], x, y, 1 | 16);

                y += lh;
            }
            break;
        }

        case 2: { // Level select page
            FontRenderer.drawString(2, "Levels", x, y, 1 | 16);
            y += ly;

            // idx is 0 here, so every level is listed and the row equal to levelCursor is
            // highlighted.
            for (int i = 0; i + (levelCursor * idx) < entryLevel.length; i++) {
                FontRenderer.drawString((i + (levelCursor * idx)) == levelCursor ? 3 : 2,
                        ("Level " + (i + (levelCursor * idx) + 1)), x, y, 1 | 16);

                y += lh;
            }
            break;
        }

        case 3: { // Script select
            FontRenderer.drawString(2, "Start script: ", x, y, 1 | 16);
            y += ly;

            if (baseScript != null && baseScript.scripts != null) {
                for (int i = 0; i + idx < baseScript.scripts.length; i++) {
                    FontRenderer.drawString((i + idx) == scriptCursor ? 3 : 2,
                            ("Script " + (i + idx)), x, y, 1 | 16);

                    y += lh;
                }
            } else {
                FontRenderer.drawString(2, "no scripts ", x, y, 1 | 16);
            }
            break;
        }

        case 4: {
            FontRenderer.drawString(2, "Statistics: ", x, y, 1 | 16);
            y += ly;

            FontRenderer.drawString(2, "Level " + currentLevel, x, y, 1 | 16);
            // The score line sits one ly below the level line, since y is not advanced between
            // them.
            FontRenderer.drawString(2, "Game score: " + gameScores[0] + "/" +
                gameScores[1], x, y + ly,
                1 | 16);
            break;
        }

        case 5: { // Script select by id
            FontRenderer.drawString(2, "Start scriptId: ", x, y, 1 | 16);
            y += ly;

            if (baseScript != null && baseScript.scripts != null) {
                // Lists ten fixed ids, 0 to 9, whenever the base layer has scripts, matching the 0
                // to 9 wrap in handleCheatKey.
                for (int i = 0; i + idx < 10; i++) {
                    FontRenderer.drawString((i + idx) == scriptCursor ? 3 : 2,
                            ("Script " + (i + idx)), x, y, 1 | 16);

                    y += lh;
                }
            } else {
                FontRenderer.drawString(2, "no scripts ", x, y, 1 | 16);
            }
            break;
        }

        case 6: {
            // Thirteen rows for sounds 0 to 12, the range handleCheatKey wraps over.
            for (int i = 0; i < 13; i++) {
                FontRenderer.drawString(i == menuCursor ? 3 : 2,
                        ("Play Sound " + i), x, y, 1 | 16);
                y += lh;
            }
            break;
        }

        case 7: {
            FontRenderer.drawString(2, "Fonts", x, y, 1 | 16);
            y += ly;

            // Samples each of the four fonts, then a character line in fonts 0 and 2.
            FontRenderer.drawString(0, "Fonts menu normal", x, y, 1 | 16);
            y += FontRenderer.getAdvance(0);

            FontRenderer.drawString(1, "Fonts menu selected", x, y, 1 | 16);
            y += FontRenderer.getAdvance(0);

            FontRenderer.drawString(2, "Fonts text game green", x, y, 1 | 16);
            y += FontRenderer.getAdvance(2);

            FontRenderer.drawString(3, "Fonts text menu yellow", x, y, 1 | 16);
            y += FontRenderer.getAdvance(3);

            FontRenderer.drawString(0, "0123456789ABCDEF--20", x, y, 1 | 16);
            y += FontRenderer.getAdvance(0);

            FontRenderer.drawString(2, "0123456789ABCDEF--20", x, y, 1 | 16);
            break;
        }
        }

        // Soft key labels
        ChunkDecoder.drawSoftKeys(14, 44);
    }

    /**
     * Applies a key to the current page and returns an action code for the caller, or 0; main
     * entries 2 to 6 return 81, 17, 89, 83 and 82, and the others switch pages.
     */
    final static int handleCheatKey(int key) {
        int result = 0;

        switch (cheatPage) {
        // Main page
        case 0: {
            // Up and down wrap around; e.g. up from 0 moves to the last label, index 9.
            if (key == 0x11 || key == 0x3) { // 0x11: Up
                menuCursor--;

                if (menuCursor < 0) {
                    menuCursor = menuLabels.length - 1;
                }
            } else if (key == 0x12 || key == 0x9) { // 0x12: Down
                if (++menuCursor > menuLabels.length - 1) {
                    menuCursor = 0;
                }
            } else if (key == 0x10 || key == 0x6
                       || key == 0xe) { // 0x10: Press
                switch (menuCursor) {
                case 0:
                    cheatPage = 2;
                    break;

                case 1:
                    cheatPage = 3;
                    break;

                case 2:
                    result = 81;
                    break;

                case 3:
                    result = 17;
                    break;

                case 4:
                    result = 89;
                    break;

                case 5:
                    result = 83;
                    break;

                case 6:
                    result = 82;
                    break;

                case 7:
                    cheatPage = 4;
                    break;

                case 8:
                    cheatPage = 6;
                    break;

                case 9:
                    cheatPage = 7;
                    break;

                default:
                    break;
                }
            } else if (key == 0xf) { // 0xf: Cancel
                // Cancel on the main page returns to mode 3 and leaves cheatPage as it is.
                mode = 3;
            }
            break;
        }

        // Select level
        case 2: {
            if (key == 0x11 || key == 0x3) { // 0x11: Up
                levelCursor--;

                if (levelCursor < 0) {
                    levelCursor = entryLevel.length - 1;
                }
            } else if (key == 0x12 || key == 0x9) { // 0x12: Down
                levelCursor++;

                if (levelCursor > entryLevel.length - 1) {
                    levelCursor = 0;
                }
            } else if (key == 0x10 || key == 0x6
                       || key == 0xe) { // 0x10: Press
                // Choosing a level wipes saveBuffer before restarting, then returns to mode 3.
                currentLevel = levelCursor;
                ChunkDecoder.fill(saveBuffer, 0);
                GameBase.instance.restartLevel();
                mode = 3;
            } else if (key == 0xf) { // 0xf: Cancel
                cheatPage = 0;
            }
            break;
        }

        // Select start script
        case 3: {
            // Handles the key when the base layer has scripts, or when the key is neither press
            // nor cancel; a press or cancel with no scripts returns to the main page.
            if (baseScript != null && baseScript.scripts != null
                || key != 0x10 && key != 0x6 && key != 0xe && key != 0xf) {
                if (key == 0x11 || key == 0x3) { // 0x11: Up
                    scriptCursor--;

                    if (scriptCursor < 0) {
                        scriptCursor = baseScript.scripts.length - 1;
                    }
                } else if (key == 0x12 || key == 0x9) { // 0x12: Down
                    scriptCursor++;

                    if (scriptCursor > baseScript.scripts.length - 1) {
                        scriptCursor = 0;
                    }
                } else if (key == 0x10 || key == 0x6
                           || key == 0xe) { // 0x10: Press
                    // Runs the chosen trigger and leaves the menu.
                    GameScreen.activateTrigger(scriptCursor);
                    mode = 3;
                } else if (key == 0xf) { // 0xf: Cancel
                    cheatPage = 0;
                }
            } else {
                cheatPage = 0;
            }
            break;
        }

        case 4:
        case 7: {
            if (key == 0xf) { // 0xf: Cancel
                cheatPage = 0;
            }
            break;
        }

        // Select script by id
        case 5: {
            if (baseScript != null && baseScript.scripts != null
                || key != 0x10 && key != 0x6 && key != 0xe && key != 0xf) {
                if (key == 0x11 || key == 0x3) { // 0x11: Up
                    scriptCursor--;

                    if (scriptCursor < 0) {
                        scriptCursor = 9;
                    }
                } else if (key == 0x12 || key == 0x9) { // 0x12: Down
                    scriptCursor++;

                    if (scriptCursor > 9) {
                        scriptCursor = 0;
                    }
                } else if (key == 0x10 || key == 0x6
                           || key == 0xe) { // 0x10: Press
                    // The level restarts first, then the cursor is clamped to the last script;
                    // e.g. cursor 7 with 5 scripts runs script 4.
                    GameBase.instance.restartLevel();

                    if (scriptCursor > baseScript.scripts.length - 1) {
                        scriptCursor = baseScript.scripts.length - 1;
                    }

                    GameScreen.activateTrigger(scriptCursor);
                    mode = 3;
                } else if (key == 0xf) { // 0xf: Cancel
                    cheatPage = 0;
                }
            } else {
                cheatPage = 0;
            }
            break;
        }

        case 6: {
            if (key == 0x11 || key == 0x3) { // 0x11: Up
                menuCursor--;

                if (menuCursor < 0) {
                    menuCursor = 12;
                }
            } else if (key == 0x12 || key == 0x9) { // 0x12: Down
                if (++menuCursor > 12) {
                    menuCursor = 0;
                }
            } else if (key == 0x10 || key == 0x6
                       || key == 0xe) { // 0x10: Press
                // Plays only indices 0 to 12, the rows drawn on page 6.
                if (menuCursor >= 0 && menuCursor < 13) {
                    SoundPlayer.play(menuCursor);
                }
            } else if (key == 0xf) { // 0xf: Cancel
                cheatPage = 0;
            }
            break;
        }
        }

        return result;
    }

    /**
     * Hook for the action codes returned by handleCheatKey; empty here.
     */
    public void runCheatCode(int code) {

    }

    /**
     * Builds the list of sprite set ids to load, the excluded ids first and then the kind of each
     * base layer object, and passes it to GameBase.loadSpriteSet.
     */
    public static void refreshEntryIds(int[] ids, GameScreen screen) {
        int len = 0;
        // Room for 5 ids per loaded set; slots past len stay 0 and are passed on with the rest.
        int[] temp = new int[5 * Sprite.loadedSets.length];

        for (int i = 0; i < excludedScripts.length; i++) {
            temp[len++] = excludedScripts[i];
        }

        if (screen != null && baseScript != null
            && baseScript.objects != null) {
            for (int i = 0; i < baseScript.objects.length; i++) {
                temp[len++] = baseScript.objects[i].kind;
            }
        }

        GameBase.loadSpriteSet(temp);
    }

    /**
     * Called repeatedly while the pointer is held; from the seventh call on, mode 3 clears
     * keyFlags and, unless key entry is active, repeats the press, which resets the counter so it
     * repeats every seventh call.
     */
    public final void onPointerHold(int x, int y) {
        inputTicks++;

        if (inputTicks < 7) {
            return;
        }

        switch (mode) {
        case 3:
            keyFlags = 0;
            if (!GameBase.instance.keyEntry) {
                onPointerPress(x, y);
            }
            break;
        }
    }

    /**
     * While no press has set inputState, a release clears keyFlags; otherwise it marks the release
     * with 2. The hold counter restarts either way.
     */
    public final void onPointerRelease() {
        if (inputState == 0) {
            keyFlags = 0;
        } else {
            inputState = 2;
        }

        inputTicks = 0;
    }

    /**
     * Turns a tap into key codes for GameBase.handleKey, depending on mode.
     */
    public final void onPointerPress(int x, int y) {
        inputState = 1;
        inputTicks = 0;

        switch (mode) {
        case 3:
            // Taps inside the open dialog's box, or up to 10 pixels below it, are ignored.
            if (activeDialog != -1 && y > dialogY
                && y < dialogY + dialogHeight + 10) {
                return;
            }
            // In cheat mode the top 20 pixels send key 12 in the top-left 20x20 corner and key 11
            // elsewhere.
            if (GameBase.instance.cheatMode && y < 20) {
                if (x < 20 && y < 20) {
                    GameBase.instance.handleKey(12);
                } else {
                    GameBase.instance.handleKey(11);
                }
                break;
            }

            // Player position on screen in pixels, with py moved up to the sprite's vertical
            // middle.
            final int py = (((player.y >> 16) - scrollOffsetY)
                    - playerSprite.getHeight() / 2);
            final int px = ((player.x >> 16) - scrollOffsetX);

            // A tap within 36 pixels both ways sends key 6; for entry kind 4 with player kind 1
            // the zone grows to 72 vertically and 48 horizontally.
            if (Math.abs(y - py) < 36
                && Math.abs(x - px) < 36
                || entryKind[currentLevel] == 4 && player.kind == 1
                && Math.abs(y - py) < 72
                && Math.abs(x - px) < 48) {
                GameBase.instance.handleKey(6);
                break;
            }

            {
                int key;
                // Eight 32-unit sectors, the first straddling 0: dir 0 to 15 or 240 and above
                // sends 7, 16 to 47 sends 10, and so on; e.g. dir 100 falls in 80 to 111 and sends
                // 8.
                final int dir = ChunkDecoder.angle((y - py), (x - px));
                key = (dir >= 0 && dir < 16)
                    || dir >= 15 * 16 ? 7 : (dir < 3 * 16
                    && dir >= 16 ? 10
                    : (dir < 5 * 16 && dir >= 3 * 16
                    ? 9
                    : (dir < 7 * 16
                    && dir >= 5 * 16 ? 8
                    : (dir < 9 * 16 && dir >= 7 * 16 ? 5
                    : (dir < 11 * 16 && dir >= 9 * 16 ? 2
                    : (dir < 13 * 16 && dir >= 11 * 16 ? 3
                    : (dir < 15 * 16
                    && dir >= 13 * 16 ? 4 : 0)))))));

                // A dir outside every range, such as a negative one, yields 0 and sends nothing.
                if (key != 0) {
                    GameBase.instance.handleKey(key);
                }
            }
            break;

        // In these modes any tap counts as key 6.
        case 1:
        case 2:
        case 5:
        case 6:
        case 7:
            GameBase.instance.handleKey(6);
            break;

        // With cheat mode on, the upper half sends 17 (the menu's up code 0x11) and the band above
        // the bottom 45 pixels sends 18 (down); other taps send nothing.
        case 8:
            if (GameBase.instance.cheatMode) {
                if (y < GameBase.screenHeight / 2) {
                    GameBase.instance.handleKey(17);
                    return;
                }

                if (y < GameBase.screenHeight - 3 * 15) {
                    GameBase.instance.handleKey(18);
                    return;
                }
            }
            break;

        case 4:
            if (activeDialog != -1) {
                GameBase.instance.handleKey(6);
            }
            break;
        }
    }

    /**
     * Draws a dialog box frame.
     *
     * @param x top-left screen x
     * @param y top-left screen y
     * @param w area width in pixels
     * @param h area height in pixels
     * @param imageIndex frame image index, or -1 for a plain box
     */
    private static void draw9SliceFrame(final int x, final int y, final int w, final int h,
                                        final int imageIndex) {
        // With -1, two filled rectangles are drawn, the inner one inset by 2 pixels on every side.
        if (imageIndex == -1) {
            final Graphics2 graphics = Platform.getScreen();
            graphics.setClip(0, 0, GameLogic.screenWidth, GameLogic.screenHeight);
            graphics.setColor(0x545D91);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(0x00B600);
            graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
            return;
        }

        final Bitmap frame = GameBase.images[imageIndex];
        final boolean drawCorners = true;

        // A missing image draws nothing at all.
        if (frame != null) {
            final Graphics2 graphics = Platform.getScreen();
            graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            final int slicesPerDimension = 3;
            // The image is cut into a 3x3 grid; e.g. a 24x24 image gives 8x8 slices, the middle
            // column tiling the top and bottom edges and the middle row the sides.
            final int sliceWidth = frame.image.getWidth() / slicesPerDimension;
            final int sliceHeight = frame.image.getHeight() / slicesPerDimension;
            int x2 = x;
            int width = w;

            if (!drawCorners) {
                x2 -= sliceWidth;
                width += sliceWidth * 2;
            }

            graphics.setColor(0x00B600);
            // The fill covers the centre column from the top down to one slice above the bottom,
            // beneath the edges tiled next.
            graphics.fillRect((x2 + sliceWidth), y,
                    (width - 2 * sliceWidth), h - sliceHeight);
            ChunkDecoder.fillTiled((x2 + sliceWidth), y, (width - 2 * sliceWidth), sliceHeight,
                    frame, sliceWidth * 1,
                    sliceHeight * 0, sliceWidth, sliceHeight);
            ChunkDecoder.fillTiled((x2 + sliceWidth), (y + h) - sliceHeight,
                    (width - 2 * sliceWidth), sliceHeight,
                    frame, sliceWidth * 1,
                    sliceHeight * 2, sliceWidth, sliceHeight);
            ChunkDecoder.fillTiled(x2, y + sliceHeight, sliceWidth,
                    h - 2 * sliceHeight, frame,
                    sliceWidth * 0, sliceHeight * 1, sliceWidth, sliceHeight);
            ChunkDecoder.fillTiled((x2 + width) - sliceWidth, y + sliceHeight,
                    sliceWidth, h - 2 * sliceHeight,
                    frame, sliceWidth * 2,
                    sliceHeight * 1, sliceWidth, sliceHeight);

            if (drawCorners) {
                // Corners are copied from the four corner cells of the grid to the four corners of
                // the box.
                ChunkDecoder.drawRegion(frame, sliceWidth * 2,
                        sliceHeight * 0, sliceWidth, sliceHeight,
                              (x2 + width) - sliceWidth, y, 0);
                ChunkDecoder.drawRegion(frame, sliceWidth * 0,
                        sliceHeight * 0, sliceWidth, sliceHeight, x2, y, 0);
                ChunkDecoder.drawRegion(frame, sliceWidth * 0,
                        sliceHeight * 2, sliceWidth, sliceHeight, x2,
                        (y + h) - sliceHeight, 0);
                ChunkDecoder.drawRegion(frame, sliceWidth * 2,
                        sliceHeight * 2, sliceWidth, sliceHeight,
                              (x2 + width) - sliceWidth,
                              (y + h) - sliceHeight, 0);
            }
        }
    }
}
