/**
 * Runs the program's life cycle as a static state machine. update() first works through a numbered
 * loading sequence, then moves between menu, play, pause and level-loading modes, and paint()
 * draws whichever mode is current. handleKey either sends a key straight to the running game,
 * parks it in pendingKey for the next menu update, or packs digit keys into a code that is acted
 * on later. Loading reads the language list, localized strings, images, sounds, sprites and fonts
 * from resource streams, and saved data passes through record slots via subclass hooks. Subclasses
 * supply the root and pause menus, item handling and drawing, and share the static menus, texts,
 * images and settings.
 */
public abstract class GameBase extends BaseCanvas {
	/**
	 * Set by the constructor; the static list factories use it as the listener of every list they
	 * build.
	 */
	public static GameBase instance = null;
	/**
	 * state picks the branch update() runs and mode picks what paint() draws and how keys are
	 * routed; startLoading sets mode 4 while state stays STATE_MENU, and setFocus drops mode from
	 * STATE_PLAYING to STATE_MENU.
	 */
	protected static int state = 0;
	protected static int mode = 0;
	public static GameLogic game;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Key waiting for the next menu update; it is cleared once consumed, on resume, when input
	 * arrives while busy, and when loading finishes.
	 */
	public static int pendingKey;
	/**
	 * True while a loading step runs; handleKey and onKeyUp drop input while it is set.
	 */
	public static boolean busy = false;
	private static boolean firstRun;
	/**
	 * Stays -1 until loading step 1 counts the languages whose string resource exists; an
	 * out-of-range index is reset to 0 there.
	 */
	public static int languageCount = -1;
	public static int languageIndex = -1;
	private boolean multiLanguage;
	public static String[] languages;
	public static String[] texts;
	public static String portalURL;
	public static String disneyURL;
	public static String licenceURL;
	public static boolean demoMode;
	public static String[] demoMessages;
	public static String[] demoURLs;
	public static String buyURL;
	private static boolean mrcEnabled = false;
	public static String mrcURL;
	/**
	 * Holds up to four entered digits at 4 bits each, with keyCount counting them.
	 */
	private int keyBuffer;
	private int keyCount;
	boolean cheatMode = false;
	boolean keyEntry;
	private boolean cheatPending;
	public static final int MAX_IMAGE_COUNT = 17;

	private boolean inputLocked = false;
	int cheatTapStep = 0;
	private boolean codeEntry;
	/**
	 * codeValue packs up to eight 4-bit digits, which exactly fills a 32-bit int.
	 */
	private byte codeDigits;
	private int codeValue;

	/**
	 * List that is drawn and receives keys in menu mode; startPlay sets it to null.
	 */
	static TextList focus;
	static TextList mainMenu;
	static TextList pauseMenu;
	static TextList optionsMenu;
	static TextList helpMenu;
	static TextList centeredMenu;
	static TextList statusMenu;
	static TextList popupMenu;
	static TextList infoMenu;
	static TextList titledMenu;
	static TextList langMenu;
	static TextList auxMenu;
	static TextList statusPanel;
	static TextList spareMenu;
	static TextList extraMenu;

	private boolean resumeRequested;
	private boolean pauseRequested;
	/**
	 * Index of the current loading step; advanceStep moves it on.
	 */
	static int step;
	static int lastStep = -1;
	static String statusText;
	public static Bitmap[] images;
	public static byte[] imageFlags;
	/**
	 * Allocated by the first reloadStrings call with that resource's image count and reused by
	 * later calls.
	 */
	private static Bitmap[] imageCache;
	private static byte[] imageCacheFlags;
	private int lastTime;
	private int frameTime;
	private int delay;
	protected static final int STATE_NONE = 0;
	protected static final int STATE_LOADING = 1;
	protected static final int STATE_MENU = 2;
	protected static final int STATE_PLAYING = 3;
	protected static final int STATE_PAUSED = 6;
	protected static final int KEY_NONE = 0;
	protected static final int KEY_5 = 6;
	protected static final int KEY_CLEAR = 13;
	protected static final int KEY_STAR = 11;
	protected static final int KEY_CHEAT = 12;
	protected static final int KEY_MENU = 14;

	protected static byte savedOption = -1;

	private static ListItem backCommand;
	static String pendingText;
	private static int subState = -1;
	/**
	 * Index 1 acts as the sound level, where 0 stops sound; setSetting also reacts to index 2, and
	 * loading step 10 checks index 6 together with demoMode.
	 */
	protected static byte[] settings = new byte[] { 0, 0, 0, 0, 0, 1, 0 };
	private static String[] popupLines;
	/**
	 * Keeps showMessage looping; handleKey clears it for KEY_5, key 16 and KEY_MENU.
	 */
	private static boolean popupActive = false; 

	/**
	 * Registers the instance and allocates the image arrays that loadImages fills by index.
	 */
	public GameBase() {
		instance = this;
		Platform.currentTimeMillis();
		images = new Bitmap[MAX_IMAGE_COUNT];
		imageFlags = new byte[MAX_IMAGE_COUNT];
	}

	/**
	 * update() then stalls in every state until resume() also sets resumeRequested, and each state
	 * decides how to come back.
	 */
	public final void pause() {
		this.pauseRequested = true;
		SoundPlayer.stop();

		if (game != null)
			GameLogic.clearScene();
	}

	public final void resume() {
		this.resumeRequested = true;
		// Discards any key pressed before the suspension.
		pendingKey = 0;
	}

	public final void handleKey(int key) {
		if (key == KEY_5 || key == 16 || key == KEY_MENU)
			popupActive = false;
		
		// CLEAR is handled before the busy check, so it can reset the platform even in the middle
		// of loading.
		if (key == KEY_CLEAR) {
			if (mode == STATE_LOADING || mode == STATE_NONE) {
				Platform.reset();
				return;
			} else if (mode == STATE_PAUSED)
				key = KEY_MENU;
			else if (focus != null) {
				// Bit 0x2000 is set by buildSoundPrompt, so CLEAR on that prompt resets the
				// platform.
				if ((focus.flags & 0x2000) != 0) {
					Platform.reset();
					return;
				} else if (focus == mainMenu && mode != STATE_PAUSED) {
					if (GameScreen2.quitItem == null)
						GameScreen2.quitItem = new ListItem(0, 45);
					// CLEAR on the main menu opens a confirmation list titled texts[81] whose
					// second item links back to the main menu.
					setFocus(createNamedMenu(GameScreen2.quitItem, focus, texts[81]));
					return;
				} else if (focus == pauseMenu) {
					startPlay();
					return;
				}
			}
		}

		if (busy) {
			pendingKey = 0;
			return;
		}

		// While collecting digits, STAR ends entry: if the buffer holds three zero digits cheat
		// mode toggles, otherwise cheatPending copies cheatMode so onCheatCode runs on the next
		// update only when cheat mode is on.
		if (keyEntry) {
			if (key == KEY_STAR) {
				if (keyBuffer == 0 && keyCount == 3) {
					cheatMode = !cheatMode;

					if (cheatMode)
						GameScreen2.cheatIndicator = true;
				} else
					cheatPending = cheatMode;

				keyEntry = false;
			} else if (keyCount != 4 && key >= 1 && key <= 10) {
				// Keys 1 to 10 become digits 0 to 9; for example keys 3 then 5 leave keyBuffer =
				// (2 << 4) | 4 = 0x24 with keyCount 2.
				keyBuffer = keyBuffer << 4 | key - 1;
				keyCount++;
			} else
				keyEntry = false;
		} else if (key == KEY_CHEAT && !codeEntry && focus != pauseMenu && focus != mainMenu) {
			if (cheatMode || GameLogic.mode == 0) {
				keyBuffer = 0;
				keyCount = 0;
				keyEntry = true;
			}
		} else if (codeEntry) {
			if (key == KEY_CHEAT)
				codeEntry = false;
			else if (codeDigits != 8 && key >= 1 && key <= 10) {
				codeValue = codeValue << 4 | key - 1;
				codeDigits++;
			} else
				codeEntry = false;
		} else if (mode == STATE_PLAYING)
			GameBase.game.setKey(key);
		else if (!GameLogic.stopRequested)
			pendingKey = key;
	}

	public static void onKeyUp(int key) {
		if (busy)
			return;

		if (mode == STATE_PLAYING)
			GameLogic.resetKeys();	
	}

	/**
	 * Called once per frame; each branch does one slice of work and returns, so long work such as
	 * loading is spread over many calls.
	 */
	public final void update() {
		switch (state) {
		case STATE_NONE:
			// retrieve last saved record, if one doesn't exist then set
			// First Run
			busy = true;
			// First run means record slot 0 is missing; this decides whether step 0 loads a record
			// and step 11 writes one.
			firstRun = Platform.readRecord(0) == null;
			state = STATE_LOADING;
			mode = STATE_LOADING;
			busy = false;
			return;
		// Steps that break reach advanceStep at the bottom; steps 3, 4 and 12 return early after
		// markReady, and step numbers without a case, such as 8, just advance.
		case STATE_LOADING: {
		busy = true;

		DataReader dis;
		boolean z;
		switch (step) {
			case 0:
				if (!firstRun)
					this.loadRecord(0);

				break;
			case 1: {
				// Without a /lang resource there is no language list and the language menu is
				// never offered.
				if ((dis = Platform.openResourceStream("/lang")) == null) {
					languageCount = 0;
					languages = null;
					z = false;
				} else {
					languages = ChunkDecoder.readStringArray(dis);
					languageCount = 0;

					// Keeps only languages whose /l18n__ resource exists, moved to the front; for
					// ["en","fr","de"] with fr missing this gives languages[0]="en",
					// languages[1]="de" and languageCount 2.
					for (int i = 0; i < languages.length; i++) {
						String name = "/l18n__".concat(languages[i]);
						DataReader dis2;

						if ((dis2 = Platform.openResourceStream(name)) == null)
							languages[i] = null;
						else {
							languages[languageCount] = languages[i];
							languageCount++;
							dis2.close();
						}
					}

					demoURLs = new String[languageCount];
					demoMessages = new String[languageCount];

					// The rest of /lang is key/value string pairs, except the key "demo", which
					// has no value and turns demo mode on.
					while (!dis.isEnd()) {
						String key = dis.readString();
						int nameLength = key.length();

						if ("demo".equals(key)) {
							demoMode = true;
							String s;

							// The Demo property overrides the resource only when present and
							// non-empty.
							if ((s = Platform.getAppProperty2("Demo")) != null
									&& s.length() > 0)
								demoMode = s.equals("ON");

							continue;
						}

						String value = dis.readString();

						if ("mrcURL".equals(key))
							mrcURL = resolveUrl(value);
						if ("buyURL".equals(key))
							buyURL = resolveUrl(value);
						if ("portalURL".equals(key))
							portalURL = resolveUrl(value);
						if ("disneyURL".equals(key))
							disneyURL = resolveUrl(value);
						if ("licenceURL".equals(key))
							licenceURL = resolveUrl(value);
						// Per-language keys end in a two-character code; "demoURL__en" has length
						// 11, which is 9 + 2, and its last two characters are compared with each
						// language name.
						if (key.startsWith("demoURL__")
								&& nameLength == "demoURL__".length() + 2)
							for (int i = 0; i < languageCount; i++)
								if (key.startsWith(languages[i], nameLength - 2))
									demoURLs[i] = resolveUrl(value);
						if (key.startsWith("demoMsg__")
								&& nameLength == "demoMsg__".length() + 2)
							for (int i = 0; i < languageCount; i++)
								if (key.startsWith(languages[i], nameLength - 2))
									demoMessages[i] = value;
					}

					String url2;

					// Read after the resource and the Demo property, so a non-empty DemoMode
					// property wins.
					if ((url2 = Platform.getAppProperty2("DemoMode")) != null
							&& url2.length() > 0)
						demoMode = url2.equals("ON");

					if (dis != null)
						dis.close();

					// The language picker is wanted only when no valid index was restored and more
					// than one language exists.
					if (languageIndex < 0 || languageIndex >= languageCount) {
						languageIndex = 0;
						z = languageCount > 1;
					} else
						z = false;
				}

				this.multiLanguage = z;
				break;
			}
			case 2: {
				// The remote check runs only when a URL was configured and the EnableMRC property
				// is exactly "ON".
				mrcEnabled = mrcURL != null
						&& "ON".equals(Platform.getAppProperty2("EnableMRC"));

				boolean z2 = true;

				if (mrcEnabled) {
					z2 = false;
					String url2 = mrcURL + "&subNo="
							+ Platform.getAppProperty2("CarrierDeviceId");

					// Reads at most 10 bytes of the reply; the check passes only when the trimmed
					// text equals "valid", and the result is shown in a blocking message screen.
					if ((dis = Platform.openDataStream(url2)) != null) {
						byte[] data = new byte[10];
						int index = 0;
						byte input;
						while ((input = dis.readByte()) != -1 && index < 10) {
							data[index++] = input;
						}
						String buffer;

						if ((buffer = new String(data, 0, index)).trim().equals(
								"valid"))
							z2 = true;

						if (dis != null)
							dis.close();

						showMessage("License: " + buffer);
					} else
						showMessage("License: connection failed");
				}

				// A failed check outside demo mode resets the platform and leaves step unchanged.
				if (!z2 && !demoMode) {
					Platform.reset();
					return;
				}

				step++;
				break;
			}
			// Step 3 only yields one frame before image loading.
			case 3:
				step++;
				Platform.markReady();
				return;
			case 4:
				// Images load only when advanceStep reports true.
				if (!this.advanceStep())
					return;

				this.loadImages();
				Platform.markReady();
				return;
			case 5:
				// /spr begins with a version, then frame data, then a sprite count; a missing
				// resource skips this silently.
				if ((dis = Platform.openResourceStream("/spr")) != null) {
					Sprite.setVersion(dis.readShort());
					Sprite.readFrames(dis);
					Sprite.setSpriteCount(dis.readShort());

					if (dis != null)
						dis.close();
				}

				GameLogic.refreshEntryIds(null, null);
				break;
			case 6:
				reloadFont();
				break;
			case 7:
				this.reloadStrings();
				break;
			// Step 8 has no case and reaches default, which only advances.
			case 9:
				mainMenu = this.createRootMenu();
				pauseMenu = this.createPauseMenu();
				break;
			case 10:
				// On first run the language menu comes first when several languages exist,
				// otherwise the sound prompt; in demo mode with settings[6] equal to 1 onHide runs
				// and no focus is set here.
				if (firstRun) {
					if (this.multiLanguage)
						this.setFocus(this.createLanguageMenu());
					else
						this.setFocus(this.buildSoundPrompt());
				} else if (demoMode && settings[6] == 1)
					this.onHide();
				else
					this.setFocus(this.buildSoundPrompt());

				this.onShow();
				break;
			case 11:
				// Writing slot 0 here means the next start is not a first run.
				if (firstRun)
					this.saveRecord(0);

				break;
			case 12:
				if (!this.advanceStep())
					return;

				Platform.markReady();
				return;
			case 13:
				// Last step: switch to menu and clear all input and pause flags gathered during
				// loading.
				GameCanvas.resumeWatchdog();
				this.onReady();
				state = STATE_MENU;
				mode = STATE_MENU;
				pendingKey = 0;
				busy = false;
				pendingKey = 0;
				this.pauseRequested = false;
				this.resumeRequested = false;
				break;
			default:
				//force next step;
				break;
		}
		this.advanceStep();
		return;
	}
		case STATE_MENU: {
		// After a suspension, wait for resume; a top-level game with a menu showing and no work in
		// progress goes to the pause screen, any other case just continues in menu.
		if (this.pauseRequested) {
			if (!this.resumeRequested)
				return;

			pendingKey = 0;
			this.resumeRequested = false;
			this.pauseRequested = false;

			if (GameLogic.mode == 0 && focus != null
					&& !busy) {
				state = STATE_PAUSED;
				mode = STATE_PAUSED;
				this.updateFrameTime();
				SoundPlayer.stop();
				return;
			}

			break;
		}

		// The cheat code is handled here rather than in handleKey so onCheatCode runs in the
		// update flow.
		if (this.cheatPending) {
			this.cheatPending = false;
			this.onCheatCode(this.keyBuffer, this.keyCount);
		}

		int key = pendingKey;
		pendingKey = 0;

		if (key != KEY_NONE) {
			// Handling the key may change state, for example through startPlay; the rest of the
			// menu work is then skipped for this frame.
			this.applyChoice(focus, key);

			if (state != STATE_MENU)
				break;
		}

		// Bit 0x40000 scrolls the list up 4 pixels per update; once it is fully above the top and
		// bit 0x80000 is set it restarts at screenHeight - 36, which createStatusMenu uses for a
		// rolling panel.
		if (focus != null && (focus.flags & 0x40000) != 0)
			if (focus.scrollY > -focus.height)
				focus.scrollY -= 4;
			else if ((focus.flags & 0x80000) != 0)
				focus.scrollY = screenHeight - 36;

		this.onUpdate();
		this.updateFrameTime();

		// Mode 4 is set by startLoading, and subState 0 runs GameScreen.processState each update
		// until the mode changes.
		if (mode == 4) {
			switch (subState) {
			case 0:
				GameScreen.processState();
				break;
			}

			return;
		}

		break;

		}
		case STATE_PAUSED: {
		if (this.pauseRequested && !this.resumeRequested)
			return;

		// KEY_MENU or KEY_CLEAR leaves the pause screen and starts sound 0.
		if (pendingKey == KEY_MENU || pendingKey == KEY_CLEAR) {
			this.pauseRequested = false;
			pendingKey = 0;
			state = STATE_MENU;
			mode = STATE_MENU;
			SoundPlayer.play(0);
		}

		this.updateFrameTime();
		return;
	}
		case STATE_PLAYING:
			boolean menuResume = false;

			// Play resumed after a suspension goes to the pause menu with sound left running,
			// while a finished scene also goes there but stops sound.
			if (this.pauseRequested) {
				if (!this.resumeRequested)
					return;

				menuResume = true;
				this.pauseRequested = false;
				this.resumeRequested = false;
			}

			boolean sceneDone = GameLogic.sceneDone;

			if (menuResume || sceneDone) {
				if (sceneDone)
					GameLogic.clearScene();

				state = STATE_MENU;
				// setFocus also moves mode from STATE_PLAYING to STATE_MENU, so paint draws the
				// menu from the next frame.
				pauseMenu.layout();
				this.setFocus(pauseMenu);

				if (!menuResume)
					SoundPlayer.stop();

				GameLogic.stopRequested = false;
			} else {
				if (this.cheatPending) {
					this.cheatPending = false;
					this.onCheatCode(this.keyBuffer, this.keyCount);
				}

				// runFrame returning true ends play through resetToIdle.
				if (game.runFrame()) {
					this.resetToIdle();
				}
			}

			break;
		default:
			return;
		}
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	// Keeps the frame rate steady by sleeping for the rest of a 71 ms frame.
	private void updateFrameTime() {
		Platform.markReady();
		this.frameTime = (int) Platform.currentTimeMillis() - this.lastTime;
		this.delay = 71 - this.frameTime;

		// Only waits longer than 10 ms are slept, capped at 100 ms; a 30 ms frame sleeps 41 ms,
		// while a 65 ms frame gives 6 ms and no sleep.
		if (this.delay > 10) {
			this.delay = Math.min(100, this.delay);
			Platform.sleep( this.delay);
		}

		this.lastTime = (int) Platform.currentTimeMillis();
	}

	protected void onUpdate() {
	}

	protected void onLoadScreen() {
	}

	protected void onReady() {
	}

	/**
	 * Subclasses may override to hold a step; the base version always moves on.
	 */
	protected boolean advanceStep() {
		step++;
		return true;
	}

	/**
	 * Loads nothing when selectFont reports false.
	 */
	protected static void reloadFont() {
		if (!FontRenderer.selectFont())
			return;

		DataReader dis;
		FontRenderer.loadFont(dis = Platform.openResourceStream(FontRenderer.fontPath));

		if (dis != null)
			dis.close();
	}

	/**
	 * /l starts with an unsigned image count; after each chunk at index loaded, imageFlags[loaded]
	 * holds a group length, so a flag of 3 moves loaded on by 3 and reads two more chunks with
	 * index 0, and a flag of 0 or 1 moves it by 1.
	 */
	private void loadImages() {
		DataReader dis = Platform.openResourceStream("/l");
		int size = dis.readByte() & 0xff;
		int loaded = 0;

		while (loaded < size) {
			ChunkDecoder.decodeChunk(dis, images, imageFlags, loaded, -1);

			int length = imageFlags[loaded];
			loaded += Math.max(1, length);

			for (; length > 1; length--)
				ChunkDecoder.decodeChunk(dis, images, imageFlags, 0, -1);
		}

		// Sound and subclass data follow the images in the same stream, so this read order must
		// stay as it is.
		SoundPlayer.loadSounds(dis);
		this.readData(dis);

		if (dis != null)
			dis.close();
	}

	protected void readData(DataReader stream) {
	}

	/**
	 * Every sprite is read to advance the stream, but only those whose index appears in ids are
	 * kept, and all kind-0 sprites share the first kind-0 instance.
	 */
	protected static void loadSpriteSet(int[] ids) {
		DataReader dis;

		if ((dis = Platform.openResourceStream("/spr")) == null)
			return;

		dis.readShort();
		Sprite.readFrames(dis);

		int spritesCount = dis.readShort();
		Sprite dummySprite = null;

		for (int i = 0; i < spritesCount; i++) {
			Sprite sprite = new Sprite();
			sprite.index = i;
			sprite.read(dis);

			if (sprite.getKind() == 0) {
				if (dummySprite == null)
					dummySprite = sprite;
				else
					sprite = dummySprite;
			}

			boolean exist = false;

			for (int j = 0; j < ids.length; j++)
				if (ids[j] == i) {
					exist = true;
					break;
				}

			Sprite.sprites[i] = exist ? sprite : null;
		}

		if (dis != null)
			dis.close();
	}

	protected void restartLevel() {
	}

	/**
	 * Stops sound before unloading the level, then starts sound 0 for the menu.
	 */
	protected void resetToIdle() {
		SoundPlayer.stop();
		state = STATE_MENU;
		mode = STATE_MENU;

		if (game != null)
			GameLogic.unloadLevel();

		SoundPlayer.play(0);
	}

	protected final void startPlay() {
		// Clearing focus first stops paint from drawing a stale menu once play starts.
		this.setFocus((TextList) null);
		game.markStart();
		state = STATE_PLAYING;
		mode = STATE_PLAYING;
		GameLogic.chooseSoundId();
	}

	/**
	 * Translation is reset first because drawing code may leave the graphics translated.
	 */
	public final void paint() {
		Graphics2 g;
  		g = Platform.getScreen();

		g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());

		switch (mode) {
		case STATE_LOADING:
			screenWidth = Platform.getScreenWidth();
			screenHeight = Platform.getScreenHeight();
			this.onLoadScreen();
			break;
		case STATE_MENU:
			this.drawMenu(focus);
			// The DEMO label is hidden on lists with bit 8 or 0x20000; createMenu sets 264, which
			// includes bit 8.
			if (demoMode) {
				if (focus != null) {
					if ((focus.flags & 8) == 0 && (focus.flags & 0x20000) == 0)
						FontRenderer.drawString(3, "DEMO", screenWidth - 2, 0, 24);
				}
			}
			break;
		case STATE_PLAYING:
			game.update();			
			break;
		case 4:
			drawLevelLoading();			
			break;
		case STATE_PAUSED:
			this.drawPaused();			
			break;
		}

		if (cheatMode) {
			int length = 0;
			char[] buffer = ChunkDecoder.charBuf;

			if (GameScreen2.cheatIndicator)
				buffer[length++] = 'C';

			int shift;
			int i; 
				
			if (keyEntry) {
				buffer[length++] = '\f';

				// Digits print most significant first; keyBuffer 0x24 with keyCount 2 uses shift 4
				// for '2', then shift 0 for '4'.
				for (shift = 4 * keyCount - 4, i = 0; i < keyCount; shift -= 4, i++) {
					int digit = keyBuffer >> shift & 0xF;
					buffer[length++] = (char) ('0' + digit);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFF00);
			g.graphics.setFont(Platform.fonts[0]);
			g.graphics.drawChars(buffer, 0, length, 0, 12, 0);
		}
	}

	public final void setFocus(TextList newFocus) {
		// Re-setting the same list does nothing, including skipping updateIndicators.
		if (focus == newFocus)
			return;

		focus = null;

		if (newFocus != null) {
			focus = newFocus;

			if (mode == STATE_PLAYING)
				mode = STATE_MENU;

			focus.updateIndicators();
		}
	}

	public static TextList createList(int y) {
		// Lists are 20 pixels narrower than the screen and centered by scrollX at half the width,
		// starting at y.
		int height = ChunkDecoder.scaleY(y, 30);
		TextList list;
		(list = new TextList(screenWidth - 20, height)).scrollX = screenWidth / 2;
		list.alignment = 17;
		list.scrollY = y;
		list.maxHeight = list.height;
		list.flags = 32;
		list.listener = instance;

		return list;
	}

	public static ListItem createOptionItem(int labelId, String[] texts) {
		ListItem result = new ListItem(0, labelId);
		result.style = 0;
		result.selectable = 1;
		result.content = texts;

		return result;
	}

	public static ListItem createTextItem(String text) {
		ListItem result = new ListItem(0, text);
		result.style = 0;
		result.selectable = 1;

		return result;
	}

	public static ListItem createLinkItem(int labelId, TextList submenu) {
		ListItem result = new ListItem(3, labelId);
		result.submenu = submenu;

		return result;
	}

	protected final TextList createLabelMenu(String title, ListItem focusItem,
			ListItem sideItem) {
		int height = ChunkDecoder.scaleY(10, 33);
		TextList result = new TextList(screenWidth - 20,
				height);
		result.flags |= 16;
		result.scrollX = screenWidth >> 1;
		result.scrollY = 10;
		result.alignment = 17;

		result.appendText(title);

		int items = 0;
		// Sums item heights to test whether the whole text fits.
		int l = result.items.size();

		for (int x = 0; x < l; x++) {
			ListItem item = (ListItem) result.items.elementAt(x);

			if (item != null)
				items += item.getHeight();
		}

		// center the text vertically when it fits on screen
		if (items < result.height)
			result.scrollY = screenHeight - items >> 1;

		result.focusItem = focusItem;
		result.sideItem = sideItem;
		result.layout();
		result.listener = this;

		return result;
	}

	protected final TextList createNamedMenu(ListItem option, TextList menu,
			String name) {
		ListItem submenu = null;

		// The optional second item, labelled 46, links back to menu.
		if (menu != null)
			submenu = createLinkItem(46, menu);

		TextList result = this.createLabelMenu(name, option, submenu);
		return result;
	}

	protected final TextList createCommandMenu(TextList menu, String name) {
		ListItem submenu = null;

		// The shared back item is built once; only the first call links with label 46 and later
		// calls use 44.
		if (backCommand == null) {
			backCommand = createOptionItem(45, texts);
			submenu = createLinkItem(46, menu);
		} else if (menu != null)
			submenu = createLinkItem(44, menu);

		TextList result = this.createLabelMenu(name, backCommand, submenu);
		return result;
	}

	public static final int getImageWidth(int id) {
		Bitmap img;
		// images[id] must already be filled by loadImages.
		return (img = images[id]).image.getWidth();
	}

	public static final int getImageHeight(int id) {
		Bitmap img;
		return (img = images[id]).image.getHeight();
	}

	protected static TextList createMenu() {
		int height = ChunkDecoder.scaleY(10, 36);
		TextList list;
		(list = new TextList(screenWidth - 20, height)).flags = 264;
		list.alignment = 20;
		list.scrollX = 10;
		list.scrollY = 10;
		list.textAlign = 3;

		return list;
	}

	protected final TextList createStatusMenu(ListItem focusItem) {
		int items = 0;
		TextList menu = createMenu();
		statusPanel = menu;
		statusPanel.flags |= 0xc0000;
		statusPanel.alignment = 17;
		statusPanel.scrollX = screenWidth / 2;
		statusPanel.sideItem = focusItem;

		if (demoMode) {
			statusPanel.appendText("DEMO");
		}

		statusPanel.appendText(texts[78]);
		String text = Platform.getAppVersion();

		if (text != null) {
			statusPanel.appendText("");
			statusPanel.appendText(texts[80] + ": " + text);
		}

		statusPanel.appendText("");
		statusPanel.appendText(texts[79]);

		int l = statusPanel.items.size();

		for (int x = 0; x < l; x++) {
			ListItem item = (ListItem) statusPanel.items.elementAt(x);

			if (item != null)
				items += item.getHeight();
		}

		// Height is set to the total item height, which the scrolling in update() uses to tell
		// when the panel has left the top of the screen.
		statusPanel.height = items;

		return statusPanel;
	}

	protected static TextList getPopup(ListItem focusItem) {
		// Created once and reused; each call replaces only its side item.
		if (infoMenu == null)
			infoMenu = createList(40);

		infoMenu.sideItem = focusItem;

		return infoMenu;
	}

	public final TextList createCenteredMenu() {
		centeredMenu = createMenu();
		centeredMenu.alignment = 17;
		centeredMenu.scrollX = screenWidth / 2;

		return centeredMenu;
	}

	protected final TextList createTitledMenu(int titleId) {
		titledMenu = createMenu();
		titledMenu.appendText(texts[titleId]);
		titledMenu.listener = this;
		return titledMenu;
	}

	protected TextList createLanguageMenu() {
		TextList menu = createList(40);
		menu.flags |= 0x1000;

		for (int i = 0; i < languageCount; i++) {
			ListItem item;
			// Each item shows the /lp__ icon when present, otherwise the language name, and its
			// value holds the index into languages.
			Bitmap icon = Platform.loadImage("/lp__" + languages[i]);

			if (icon != null)
				item = menu.addItem(new ListItem(0, icon));
			else
				item = menu.addItem(new ListItem(0, languages[i]));

			item.value = (byte) i;
		}

		menu.focusItem = new ListItem(3, 47);
		menu.listener = this;
		menu.updateIndicators();
		menu.layout();

		return menu;
	}

	protected final TextList createSoundPrompt() {
		return this.buildSoundPrompt();
	}

	protected void drawMenu(TextList menu) {
		if (menu == null)
			return;

		// A negative maxHeight marks a list that still needs layout before its first paint.
		if (menu.maxHeight < 0) {
			menu.maxHeight = menu.height;
			menu.layout();
		}

		this.drawMenuBackground(menu);
		Graphics2 g = Platform.getScreen();
		g.setClip(0, 0, screenWidth, screenHeight);
		menu.paint(g);
		g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
	}

	protected void drawMenuBackground(TextList menu) {
	}

	protected void drawPaused() {
	}

	public void drawScrollArrows(boolean next, boolean previous, boolean up, boolean down, int x, int y) {
	}

	public final void loadRecord(int slot) {
		byte[] data = Platform.readRecord(slot);
		RecordStream stream = null;

		// A missing record still calls onLoadRecord, with a null stream.
		if (data != null) {
			stream = new RecordStream();
			stream.wrap(data, 0, data.length);
		}

		this.onLoadRecord(slot, stream);
	}

	public final void saveRecord(int slot) {
		RecordStream stream = new RecordStream();
		// Saved data must fit in this 1024-byte buffer; only stream.size() bytes are written.
		byte[] data = new byte[1024];
		stream.wrap(data, 0, data.length);
		this.onSaveRecord(slot, stream);
		Platform.writeRecord(slot, data, stream.size());
	}

	protected void onLoadRecord(int slot, RecordStream stream) {
	}

	protected void onSaveRecord(int slot, RecordStream stream) {
	}

	protected final void reloadStrings() {
		String name = "/l18n";

		// Without a language list the single /l18n resource is used.
		if (languages != null)
			name = "/l18n__".concat(languages[languageIndex]);

		DataReader dis;

		if ((dis = Platform.openResourceStream(name)) != null) {
			DataReader stream = dis;
			// Layout: a short, an int image count, the images, another short, then the texts read
			// by readTexts.
			stream.readShort();

			int imageCount = stream.readInt();

			if (imageCount != 0) {
				if (imageCache == null) {
					imageCache = new Bitmap[imageCount];
					imageCacheFlags = new byte[imageCount];
				}

				// Old entries are cleared so images from the previous language do not remain.
				for (int i = 0; i < imageCount; i++) {
					imageCache[i] = null;
					imageCacheFlags[i] = 0;
				}

				ChunkDecoder.decodeAll(stream, imageCache, imageCacheFlags, imageCount);
			}

			stream.readShort();
			this.readTexts(stream);

			if (dis != null)
				dis.close();
		}

		// Refreshes the current list so it picks up the new language.
		if (focus != null)
			focus.updateIndicators();
	}

	protected void readTexts(DataReader stream) {
	}

	public static String[] readStrings(String[] strings,
			DataReader stream) {
		String[] newStrings = ChunkDecoder.readStringArray(stream);

		// The first call adopts the new array; later calls copy into the existing one, so holders
		// of that array see the new strings.
		if (strings == null)
			strings = newStrings;
		else {
			(new StringBuffer()).append("illegal messages: old=")
					.append(strings.length).append(" new=")
					.append(newStrings.length).toString();

			for (int i = 0; i < newStrings.length; i++)
				strings[i] = newStrings[i];
		}

		return strings;
	}

	protected void applyChoice(TextList item, int key) {
		if (item == null) {
			return;
		}
		item.handleKey(key);
	}

	protected static boolean startLoading(int step) {
		// Returns true only when mode 4 is not already active, so a second call leaves loading
		// running.
		if (GameBase.mode != 4) {
			subState = 0;
			GameBase.state = STATE_MENU;
			GameBase.mode = 4;
			Platform.markReady();
			return true;
		}
		return false;
	}

	protected void drawLevelLoading() {
	}

	protected boolean onCheatCode(int code, int digits) {
		return true;
	}

	private TextList buildSoundPrompt() {
		TextList submenu = mainMenu;
		// Keeps the current sound level in savedOption, then mutes, which stops sound through
		// setSetting.
		savedOption = settings[1];
		setSetting(1, 0);
		ListItem option = createLinkItem(45, submenu);
		option.value = 1;
		TextList menu = this.createNamedMenu(option, submenu, texts[54]);
		// 8192 is bit 0x2000, which makes CLEAR reset the platform in handleKey.
		menu.flags |= 8192;
		return menu;
	}

	protected abstract TextList createRootMenu();

	protected abstract TextList createPauseMenu();

	protected abstract void onItemChosen(ListItem option, TextList list);

	protected void drawItem(TextList menu, ListItem option, int anchor) {
	}

	protected static void logMessage(String string) {
		Platform.exitToUrl(string);
	}

	// Resolves "jad:" references to application properties, optionally
	// appending the value as an encoded url parameter to a prefix.
	private static String resolveUrl(String url) {
		if (!url.startsWith("jad:"))
			return url;

		String key = url.substring("jad:".length());
		int index;
		String prefix = null;

		// "jad:K" or "jad:K|" with only blanks after the bar return property K itself.
		if ((index = key.lastIndexOf('|')) == -1
				|| key.substring(index + 1).trim().length() == 0)
			return Platform
					.getAppProperty2(index == -1 ? key : key.substring(0, index));

		prefix = key.substring(index + 1);
		key = key.substring(0, index);

		String value;
		if ((value = Platform.getAppProperty2(key)) == null)
			return null;

		// "jad:K|P" gives P + "&url=" + the encoded value of property K, and falls back to the
		// bare value if longer than 128 characters.
		url = prefix + "&url=" + urlEncode(value);

		if (url.length() > 128)
			return value;
		else
			return url;
	}

	private static String urlEncode(String src) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);

			// Letters, digits, '-', '_' and '.' are kept, space becomes '+', and any other
			// character becomes '%' followed by ChunkDecoder.toHex(c, 16); "a b" gives "a+b".
			if (c == ' ')
				buffer.append("+");
			else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z'
					|| c >= 'a' && c <= 'z')
				buffer.append(c);
			else if (c == '-' || c == '_' || c == '.')
				buffer.append(c);
			else {
				buffer.append("%");
				buffer.append(ChunkDecoder.toHex(c, 16));
			}
		}

		return buffer.toString();
	}

	public static void setSetting(int index, int value) {
		byte lastSetting = settings[index];
		settings[index] = (byte) value;

		// Index 1 is the sound level: 0 stops sound, and going from 0 to a level while
		// GameLogic.mode is 0 restarts sound 0.
		if (index == 1)
			if (value == 0)
				SoundPlayer.stop();
			else {
				SoundPlayer.setVolume(value);

				if (GameLogic.mode == 0 && lastSetting == 0)
					SoundPlayer.play( 0);
			}

		// Index 2 matters only with sound on: leaving 1 for 0 or 2 restarts sound 0 when
		// GameLogic.mode is 0, and entering 1 from 0 or 2 fades out.
		if (index == 2 && settings[1] > 0) {
			if (lastSetting == 1 && (value == 0 || value == 2)
					&& GameLogic.mode == 0)
				SoundPlayer.play( 0);

			if (value == 1 && (lastSetting == 0 || lastSetting == 2))
				SoundPlayer.fadeOut();
		}
	}

	public static final byte getSetting(int index) {
		return settings[index];
	}

	// Shows a blocking message screen until a key dismisses it.
	private static void showMessage(String string) {
		// Lines wrap to the screen width minus 30 and are spaced at twice the font height.
		popupLines = FontRenderer.wrapText(2, string,
				Platform.getScreenWidth() - 30);
		popupActive = true;

		do {
			Graphics2 g;
			if ((g = Platform.getScreen()) != null) {
				int width = Platform.getScreenWidth();
				int height = Platform.getScreenHeight();
				g.setClip(0, 0, width, height);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.setColor(0);
				int dy = Platform.getFontHeight(2) << 1;

				int y = 15;

				if (popupLines != null)
					for (int i = 0; i < popupLines.length; i++) {
						g.drawText(2, popupLines[i], 15, y, 20);
						y += dy;
					}

				g.drawText(2, "OK", 4, height - 4, 36);
			}

			// Redraws every 333 ms on the calling thread, so the loading step that called it waits
			// until handleKey clears popupActive.
			GameCanvas.requestRepaint();
			Platform.sleep( 333);
		} while (popupActive);
	}
}
