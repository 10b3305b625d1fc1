// The game as the canvas runs it: the menus, texts, saved record and drawing hooks around GameScreen.
public final class GameScreen2 extends GameBase {
    static String[] messageLines;
    static String[] hintLines;
    /**
     * Each array gives one RGB colour per 2-pixel row of a drawBar bar, top row first, so these
     * bars are three rows tall.
     */
    static int[] fullFrames = {0x30E030, 0x20B020, 0x108010};
    static int[] midFrames = {0xF0E030, 0xC0B020, 0x908010};
    static int[] lowFrames = {0xF04030, 0xC03020, 0x902010};
    static int[] healthFrames = {0x40A0F0, 0x3080D0, 0x2060B0};
    /**
     * Index 0 is the one-pixel border round a bar, index 1 the colour of its empty part.
     */
    static int[] barColors = {0x000000, 0x404040};
    static int[] healthColors = {0xFFFFFF, 0x202040};
    static boolean showFps;
    static boolean cheatIndicator;
    static boolean visible = true;
    static ListItem quitItem;
    static Object levelData;
    static int recordMode;
    static int recordLevel;
    private static ListItem buyItem;
    private static boolean pointerHeld;
    private static int pointerX, pointerY;

    public GameScreen2() {
        game = new GameScreen();
        TileMap.initCache();
    }

    protected void readTexts(DataReader stream) {
        texts = readStrings(texts, stream);
        GameLogic.dialogLines = new String[texts.length][];
    }

    protected void readData(DataReader stream) {
        GameLogic.loadEntries(stream);
    }

    /**
     * A null stream means there is no saved record, and the defaults stay. The fields are read in
     * exactly the order onSaveRecord writes them (language byte, one byte per setting, level byte,
     * one int per score), so a change to one method must be made to the other.
     */
    protected void onLoadRecord(int slot, RecordStream stream) {
        if (stream == null) {
            return;
        }
        languageIndex = stream.readByte();
        for (int i = 0; i < settings.length; i++) {
            settings[i] = stream.readByte();
        }
        recordLevel = stream.readByte();
        // The score count comes from the current array length, not from the record, so a record
        // saved with a different length misaligns.
        for (int i = 0; i < GameLogic.gameScores.length; i++) {
            GameLogic.gameScores[i] = stream.readInt();
        }
    }

    protected void onSaveRecord(int slot, RecordStream stream) {
        stream.writeByte(languageIndex);
        for (int i = 0; i < settings.length; i++) {
            stream.writeByte(settings[i]);
        }
        stream.writeByte(recordLevel);
        for (int i = 0; i < GameLogic.gameScores.length; i++) {
            stream.writeInt(GameLogic.gameScores[i]);
        }
    }

    static void saveRecord() {
        instance.saveRecord(0);
    }

    // Forgets the saved progress.
    static void clearProgress() {
        // Both the level and the scores are cleared before saving, so the cleared state is written
        // at once.
        recordLevel = 0;
        ChunkDecoder.fill(GameLogic.gameScores, 0);
        saveRecord();
    }

    static void setRecordMode(int mode) {
        recordMode = mode;
    }

    static void loadImage(String name, int slot) {
        images[slot] = Platform.loadImage(name);
    }

    protected TextList createRootMenu() {
        TextList list = createList(40);
        // The item with label 1 resumes from recordLevel, so it is added, at the top, only when
        // there is progress to resume.
        if (recordLevel > 0) {
            list.addItem(new ListItem(0, 1));
        }
        list.addItem(new ListItem(0, 0));
        list.addItem(new ListItem(0, 2));
        list.addItem(new ListItem(0, 3));
        list.addItem(new ListItem(0, 4));
        list.addItem(new ListItem(0, 5));
        list.layout();
        return list;
    }

    protected TextList createPauseMenu() {
        TextList list = createList(40);
        list.addItem(new ListItem(0, 9));
        list.addItem(new ListItem(0, 10));
        list.layout();
        return list;
    }

    private TextList createOptions() {
        TextList list = createCenteredMenu();
        list.listener = this;
        ListItem sound = list.addItem(new ListItem(0, 6));
        // With subType 5, ListItem.label shows value[index], so sound on (index 1) shows texts[6]
        // and off shows texts[7].
        sound.subType = 5;
        sound.value = new Object[] {texts[7], texts[6]};
        sound.index = (short) (settings[1] > 0 ? 1 : 0);
        list.addItem(new ListItem(0, 8));
        list.sideItem = createLinkItem(44, mainMenu);
        list.layout();
        return list;
    }

    private TextList createHelp() {
        TextList list = createTitledMenu(3);
        list.appendText("");
        list.appendText(texts[11]);
        list.sideItem = createLinkItem(44, mainMenu);
        list.layout();
        return list;
    }

    private void startGame(int level) {
        if (level == 0) {
            ChunkDecoder.fill(GameLogic.gameScores, 0);
        }
        GameLogic.currentLevel = level;
        // The save buffer is cleared on every start, but the scores only when starting at level 0.
        ChunkDecoder.fill(GameLogic.saveBuffer, 0);
        setFocus(null);
        // A lastStep of -1 makes drawLevelLoading draw an empty bar until loading reports a step,
        // since drawProgress clamps below at 0.
        lastStep = -1;
        startLoading(0);
    }

    // The end of the demo: its message, Yes opens the buy link, No or Back ends the program.
    private TextList createDemoScreen() {
        buyItem = new ListItem(0, 45);
        ListItem exitItem = new ListItem(0, 46);
        TextList screen = createLabelMenu(demoMessages[languageIndex], buyItem, exitItem);
        screen.flags |= 0x2000;
        screen.updateIndicators();
        return screen;
    }

    protected void onItemChosen(ListItem option, TextList list) {
        // The items checked by identity come before the general type-0 switch, so the quit and buy
        // items act by identity rather than by label number.
        if (option == quitItem) {
            Platform.reset();
        } else if (option == buyItem) {
            logMessage(demoURLs[languageIndex] != null ? demoURLs[languageIndex] : buyURL);
        } else if (list.sideItem == option && option.type == 0) {
            Platform.reset();
        } else if (option.value instanceof Byte) {
            languageIndex = ((Byte) option.value).byteValue();
            reloadStrings();
            reloadFont();
            mainMenu = createRootMenu();
            pauseMenu = createPauseMenu();
            saveRecord(0);
            setFocus(list.sideItem != null ? createOptions() : createSoundPrompt());
        } else if (option.type == 3 && option.value instanceof Integer) {
            setSetting(1, ((Integer) option.value).intValue());
        } else if (option.type == 0) {
            switch (option.intValue) {
            case 0:
            case 1:
                // Label 0 starts a new game at level 0 and clears the scores; label 1 continues
                // from the saved level.
                startGame(option.intValue == 0 ? 0 : recordLevel);
                break;
            case 2:
                setFocus(createOptions());
                break;
            case 3:
                setFocus(createHelp());
                break;
            case 4:
                setFocus(createStatusMenu(createLinkItem(44, mainMenu)));
                break;
            case 5:
                // The quit item is made once and kept, so the identity check at the top of this
                // method recognises it each time it is chosen.
                if (quitItem == null)
                    quitItem = new ListItem(0, 45);
                setFocus(createNamedMenu(quitItem, focus, texts[81]));
                break;
            case 6:
                setSetting(1, option.index);
                saveRecord(0);
                break;
            case 8:
                TextList languageMenu = createLanguageMenu();
                languageMenu.sideItem = createLinkItem(44, list);
                languageMenu.updateIndicators();
                setFocus(languageMenu);
                break;
            case 9:
                startPlay();
                break;
            case 10:
                GameLogic.finishedFlag = 2;
                resetToIdle();
                break;
            }
        }
    }

    protected void resetToIdle() {
        super.resetToIdle();
        // Flag 4 clears the saved progress before the root menu is rebuilt, so the continue item
        // no longer appears.
        if (GameLogic.finishedFlag == 4) {
            clearProgress();
        }
        mainMenu = createRootMenu();
        if (GameLogic.finishedFlag == 3) {
            // Setting 6 is saved as 1 here, and onHide shows the demo screen whenever demoMode is
            // on and it is 1.
            setSetting(6, 1);
            saveRecord(0);
            setFocus(createDemoScreen());
        } else {
            setFocus(mainMenu);
        }
    }

    protected void drawItem(TextList list, ListItem option, int anchor) {
        option.draw(Platform.getScreen(), anchor);
    }

    protected void drawMenuBackground(TextList list) {
        Graphics2 g = Platform.getScreen();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x101838);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Arrows at the bottom centre tell that the list goes on above or below.
    public void drawScrollArrows(boolean next, boolean previous, boolean up, boolean down, int x, int y) {
        Graphics2 g = Platform.getScreen();
        g.setColor(0xFFE000);
        // Rows of width 1, 3, 5 and 7 make two small triangles: the previous one, centred 8 px
        // left of x, points up from y-10, and the next one, centred 8 px right, points down to y.
        for (int i = 0; i < 4; i++) {
            if (previous)
                g.fillRect(x - 8 - i, y - 10 + i, 1 + 2 * i, 1);
            if (next)
                g.fillRect(x + 8 - i, y - i, 1 + 2 * i, 1);
        }
    }

    protected void drawPaused() {
        drawMenu(focus);
        ChunkDecoder.drawSoftKeys(14, -1);
    }

    protected void onLoadScreen() {
        drawProgress(step, 13);
    }

    protected void drawLevelLoading() {
        drawProgress(lastStep, 10);
    }

    // A bar in a band across the screen, leaving the rest to the messages shown while loading.
    private static void drawProgress(int done, int steps) {
        Graphics2 g = Platform.getScreen();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // A black band 20 px tall centred vertically; the white bar inside is 8 px tall and starts
        // 20 px from each side.
        g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
        g.setColor(0xFFFFFF);
        // The width is a share of screenWidth - 40; with screenWidth 240 and done 5 of 10 it is
        // 200 * 5 / 10 = 100 px. A negative done draws nothing.
        g.fillRect(20, screenHeight / 2 - 4, (screenWidth - 40) * Math.max(0, done) / steps, 8);
    }

    protected void onReady() {
        SoundPlayer.play(0);
    }

    protected void onShow() {
        resume();
    }

    // Hidden, or started again after the demo was played: once the demo is over only its screen is left.
    protected void onHide() {
        pause();
        if (demoMode && settings[6] == 1) {
            setFocus(createDemoScreen());
        }
    }

    protected boolean onCheatCode(int code, int digits) {
        game.runCheatCode(code);
        return true;
    }

    // Reloads the current level from its start.
    protected void restartLevel() {
        lastStep = -1;
        startLoading(0);
    }

    static void drawHint(int x, int y, int anchor) {
        if (images[7] != null) {
            Platform.getScreen().drawImage(images[7], x, y, anchor);
        }
    }

    // A bar centred on x: one 2-pixel row per frame colour, filled over value of its width.
    static void drawBar(int x, int y, int[] frames, int[] colors, int width, int value, int anchor) {
        Graphics2 g = Platform.getScreen();
        // The border is one pixel wider than the bar on every side, so its height is 2 per row
        // plus 2.
        int left = x - width / 2;
        g.setColor(colors[0]);
        g.fillRect(left - 1, y - 1, width + 2, 2 * frames.length + 2);
        for (int i = 0; i < frames.length; i++) {
            g.setColor(colors[1]);
            g.fillRect(left, y + 2 * i, width, 2);
            g.setColor(frames[i]);
            // The filled length is value clamped to 0..width, so a value of 50 on a 40-pixel bar
            // fills it.
            g.fillRect(left, y + 2 * i, Math.max(0, Math.min(width, value)), 2);
        }
    }

    // While the screen is touched during play, the touch counts as held every frame.
    public void tick() {
        super.tick();
        // The position used is the last one stored by pointerPressed or pointerDragged, so a hold
        // keeps acting at the latest touch point.
        if (pointerHeld && mode == 3)
            game.onPointerHold(pointerX, pointerY);
    }

    public void pointerPressed(int x, int y) {
        // The touch state is stored before dispatch, so the next tick already sees the pointer
        // held.
        pointerHeld = true;
        pointerX = x;
        pointerY = y;
        if (mode == 3)
            game.onPointerPress(x, y);
        else if (focus != null)
            focus.handlePointer(x, y);
    }

    public void pointerReleased(int x, int y) {
        pointerHeld = false;
        if (mode == 3)
            game.onPointerRelease();
        else if (focus != null)
            focus.pointerUp(x, y);
    }

    static void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (mode != 3 && focus != null)
            focus.pointerDrag(x, y);
    }
}
