/**
 * Runs one level of the game: a staged loader, a per-frame update, and the draw passes for the
 * world, the HUD and the message screens. processState is called repeatedly and does one loading
 * stage per call, advancing GameBase.lastStep until stage 10 switches to mode 1 and starts play.
 * prepareFrame dispatches on mode. In play modes 3 and 4 it steps the level's scripts as small
 * bytecode programs, runs each live actor's type-specific state machine, moves the player from key
 * flags, then updates the camera and the depth order. All state is static, and positions are 16.16
 * fixed point, so x >> 16 is a pixel.
 */
public final class GameScreen extends GameLogic {
	public static GameScreen instance = null;
	/**
	 * Camera behaviour chosen in updateCamera: 0 follows the player, 2 pans to an actor, 3 rides a
	 * path, and 4 and 5 pan back to the player or to the second character. Other values, such as
	 * -1 after a path ends, leave the scroll where it is apart from clamping.
	 */
	private static int cameraMode;
	/**
	 * Largest pixel step per tick for the pans of modes 2, 4 and 5, and the distance added per
	 * tick along the path in mode 3. Most script ops that set it replace zero or negative values
	 * with 24.
	 */
	private static int cameraSpeed;
	/**
	 * Piece index and distance into that piece for the camera path of mode 3; both are written
	 * back from walkPath's results each tick.
	 */
	private static int pathTargetIndex;
	private static int pathProgress;
	/**
	 * Script-given actor id, matched against Actor.index by findActorIndex, that the mode 2 pan
	 * moves toward.
	 */
	private static int cameraFocusIndex;
	/**
	 * World-space centre of the view while panning in mode 2. It is seeded from the current scroll
	 * so the pan starts where the view already is.
	 */
	private static int cameraFocusX;
	private static int cameraFocusY;
	/**
	 * Vertical curtain offset. prepareFrame moves it toward zero by slideRange / 10 per tick, so
	 * 40 closes in 10 ticks at 4 pixels each. drawMessageScreen draws the curtain while it is
	 * non-zero.
	 */
	static int slideOffset;
	private static int slideRange;
	/**
	 * Slot in actors of the object the player is pushing (player state 6), or of the type 9 actor
	 * with value -1 picked at load time in level kind 6; -1 when none. Several movement and
	 * collision rules read it, so clear it whenever the link should break.
	 */
	private static int targetActorIndex;
	/**
	 * Slot of the type 3 actor whose value holds the boss health in level kinds 4, 5 and 6; -1
	 * when there is none.
	 */
	private static int bossIndex;
	/**
	 * Slot of the type 9 projectile that boss throws reuse, chosen while the actors are built; -1
	 * when none.
	 */
	private static int projectileIndex;
	/**
	 * Number of filled entries in actors. addActor appends at this index, and the collision scans
	 * stop here.
	 */
	private static int actorCount;
	/**
	 * Pixel point produced by the last successful walkPath call, or the path end when the walk ran
	 * out.
	 */
	private static int pointX;
	private static int pointY;
	/**
	 * World-space centre of the view during the return pans of camera modes 4 and 5.
	 */
	private static int panX;
	private static int panY;
	/**
	 * Actors registered by addActor in load order, with room for 60. Script ops refer to them
	 * through Actor.index and findActorIndex rather than by slot.
	 */
	private static Actor[] actors = new Actor[30 * 2];
	/**
	 * Piece index and distance into it where the last successful walkPath stopped. Callers store
	 * them back into their own walker state so the next tick continues from there.
	 */
	private static short pathSegment;
	private static short pathRemainder;
	/**
	 * Ticks of invulnerability after a hit. While it is positive the player blinks and
	 * moveActorPlayer skips damage. A hit sets it to 21.
	 */
	static int waitTicks;

	/**
	 * Registers the singleton that onLevelReady uses and starts with a reset camera.
	 */
	public GameScreen() {
		instance = this;
		resetCamera();
	}

	/**
	 * Applies a cheat code returned by handleCheatKey in mode 8. Codes 84, 69, 68 and 34 do
	 * nothing, and unknown codes match no case.
	 */
	public final void runCheatCode(int code) {
		switch (code) {
			case 83: {
				// Refills lives to the same starting value that resetActors uses.
				lives = 6;
				break;
			}
			case 81: {
				GameScreen2.showFps = !GameScreen2.showFps;
				break;
			}
			case 119: {
				openCheatMenu();
				break;
			}
			case 84: {
				break;
			}
			case 85: {
				// Mode 5 runs the results dialog, so these codes end the level without the scoring
				// that script op 7 performs.
				mode = 5;
				break;
			}
			case 17: {
				GameScreen2.clearProgress();
				mode = 5;
				break;
			}
			case 82: {
				// Moves the second character onto the player; both must exist.
				if (player != null && dialogPlayer != null) {
					dialogPlayer.x = player.x;
					dialogPlayer.y = player.y;
				}
				break;
			}
			case 69: {
				break;
			}
			case 68: {
				break;
			}
			case 86: {
				if (entryLevel != null) {
					int last;
					stopRequested = false;
					// Places the last script's read pointer three shorts before its end, so its
					// final instruction runs on the next pass. It also clears the script's delay
					// and loop counters and counts it as running. An empty script array skips
					// this.
					if ((last = baseScript.scripts.length - 1) >= 0) {
						baseScript.scripts[last][0] = (short)(baseScript.scripts[last].length - 1 - 2);
						baseScript.scripts[last][2] = 0;
						baseScript.scripts[last][1] = 0;
						runningScripts++;
					}
				}
				break;
			}
			case 34: {
				break;
			}
		}
	}

	public final void resetState() {
		// Only defers to GameLogic; onLevelReady calls it just before play starts.
		super.resetState();
	}

	/**
	 * Final hook of loading stage 10. It resets the inherited state through the singleton and
	 * tells GameBase to start play, so the constructor must have run first.
	 */
	static void onLevelReady() {
		instance.resetState();
		GameBase.instance.startPlay();
	}

	/**
	 * Performs the loading stage numbered by GameBase.lastStep and then increments it, so each
	 * call does one stage. After stage 10 the counter passes 10, and later calls only increment
	 * it. GameBase.busy stays true until stage 10 clears it.
	 */
	final static void processState() {
		GameBase.busy = true;
		switch (GameBase.lastStep) {
			case 0: {
				// Stage 0 pauses the watchdog, which stage 10 resumes, and silences sound before
				// loading.
				GameCanvas.suspendWatchdog();
				SoundPlayer.stopAll();
				break;
			}
			case 1: {
				// Stage 1 loads image 15 only once. It reloads image 10 only for level kind 4,
				// where onFrameEnd draws it as boss health icons.
				if (GameBase.images[15] == null) {
					GameScreen2.loadImage("/i0", 15);
				}
				GameBase.images[10] = null;
				if (currentLevel >= 0 && currentLevel < entryKind.length && entryKind[currentLevel] == 4) {
					GameScreen2.loadImage("/i1", 10);
				}
				resetCamera();
				break;
			}
			case 2: {
				// Stage 2 marks every script idle (read pointer 0), then unloads the sprite frames
				// of the previous level's objects before flushing them.
				runningScripts = 0;
				scriptsWaiting = false;
				if (baseScript != null && baseScript.scripts != null) {
					for (int slot = 0; slot < baseScript.scripts.length; slot++) {
						short[] script;
						script = baseScript.scripts[slot];
						script[0] = (short)0;
					}

				}
				// Emptying the table here lets stage 6 refill it from slot 0; stale entries past
				// actorCount are ignored by the scans bounded by actorCount.
				actorCount = 0;
				if (baseScript != null) {
					Actor[] objects = baseScript.objects;
					for (int i = 0; i < objects.length; i++) {
						Actor actor;
						actor = objects[i];
						if (actor.sprite != null && Sprite.sprites[actor.sprite.frameSet] != null) {
							Sprite.unloadFrames(actor.sprite.frameSet);
						}
					}

				}
				if (markerSprite != null) {
					markerSprite.visible = false;
				}
				Sprite.flushFrames();
				break;
			}
			case 3: {
				// Stage 3 drops the references to the previous player and second character so that
				// stage 6 rebuilds them from the new objects.
				GameScreen2.setRecordMode(1);
				playerSprite = null;
				player = null;
				dialogPlayer = null;
				ChunkDecoder.fill(slotScript, 0);
				break;
			}
			case 4: {
				// Level 99 maps to the final level entry. An index past the table loads no
				// scripts.
				if (currentLevel == 99) {
					currentLevel = entryLevel.length - 1;
				}
				cameraMode = 0;
				if (currentLevel < entryLevel.length) {
					loadScripts("/a", entryLevel[currentLevel], entryTop[currentLevel], entryLeft[currentLevel]);
				}
				// The special slots are cleared here and assigned again in stage 6 while the
				// objects are scanned.
				projectileIndex = bossIndex = targetActorIndex = -1;
				break;
			}
			case 5: {
				refreshEntryIds(null, instance);
				break;
			}
			case 6: {
				// Stage 6 registers each object with addActor, records its slot as Actor.index and
				// fills the level totals. saveBuffer[5] counts type 4 pickups, plus type 6 values
				// in kind 6. saveBuffer[12] counts type 3 actors, or holds the boss health in
				// kinds 4 to 6. saveBuffer[4] counts type 7 items. Op 12 and the HUD compare
				// progress against these totals.
				Actor[] objects = baseScript.objects;
				for (short slot = 0; slot < objects.length; slot++) {
					Actor actor;
					actor = objects[slot];
					actor.index = slot;
					byte type;
					switch (type = actor.type) {
						case 0:
						case 5:
						case 6: {
							addActor(actor);
							if (entryKind[currentLevel] == 6 && type == 6) {
								saveBuffer[5] += actor.value;
							}
							break;
						}
						case 1: {
							addActor(actor);
							player = actor;
							playerSprite = actor.sprite;
							break;
						}
						case 2: {
							addActor(actor);
							dialogPlayer = actor;
							break;
						}
						// In kinds 4 to 6 each type 3 object overwrites bossIndex and the counted
						// total, so the last one in the object list becomes the boss.
						case 3: {
							addActor(actor);
							saveBuffer[12]++;
							if (entryKind[currentLevel] == 4 || entryKind[currentLevel] == 5 || entryKind[currentLevel] == 6) {
								bossIndex = slot;
								saveBuffer[12] = actor.value;
							}
							break;
						}
						case 4: {
							addActor(actor);
							saveBuffer[5]++;
							// State 5 marks a collectible that is waiting to be touched; the
							// update loop sets it to -1 on pickup.
							actor.state = 5;
							break;
						}
						case 7: {
							addActor(actor);
							saveBuffer[4]++;
							actor.state = 5;
							break;
						}
						case 8: {
							addActor(actor);
							break;
						}
						// Type 9 objects start hidden in state -1. In kind 6 the one with value -1
						// becomes the target slot and the others the projectile. In kind 4 only
						// objects with another value count. In other kinds the last one becomes
						// the projectile.
						case 9: {
							addActor(actor);
							actor.state = -1;
							if (entryKind[currentLevel] == 4) {
								if (actor.value != -1) {
									projectileIndex = slot;
								}
							} else if (entryKind[currentLevel] == 6) {
								if (actor.value != -1) {
									projectileIndex = slot;
								} else {
									targetActorIndex = slot;
								}
							} else {
								projectileIndex = slot;
							}
							break;
						}
						default:
							break;
					}
					Sprite.loadFrames(actor.kind);
				}

				// The marker sprite is shared across levels and is built only once, from sprite
				// set 2.
				if (markerSprite == null) {
					markerSprite = new Sprite(Sprite.sprites[2]);
					markerSprite.setSequence(0);
					Sprite.loadFrames(2);
				}
				Sprite.flushFrames();
				break;
			}
			case 7: {
				// Stage 7 resets lives and restores the checkpoint position. It needs player and
				// playerSprite from stage 6.
				resetActors();
				break;
			}
			case 8: {
				updateCamera();
				break;
			}
			case 9: {
				// Stage 9 sorts the objects into draw order and discards any key pressed during
				// loading.
				if (baseScript != null) {
					sortActors(baseScript.objects);
				}
				GameBase.pendingKey = 0;
				break;
			}
			case 10: {
				// Stage 10 enters mode 1, which waits for a key before the intro dialog. It also
				// clears all input and resumes the watchdog that stage 0 paused.
				GameBase.state = 3;
				GameBase.mode = 3;
				GameBase.busy = false;
				keyEvent = 0;
				keyFlags = 0;
				currentKey = 0;
				mode = 1;
				onLevelReady();
				GameCanvas.resumeWatchdog();
				break;
			}
			default:
				break;
		}
		GameBase.lastStep++;
	}

	protected final void prepareFrame() {
		// Play time counts only in mode 3 with no dialog open and the scene not finished; results
		// use it for the time and the time bonus.
		if (mode == 3
			&& activeDialog == -1
			&& !sceneDone) {
			playTicks++;
		}
		switch (mode) {
			case 1: {
				// Mode 1 waits for key 6, key 16 or the action bit (bit 1 of keyFlags). With no
				// saved checkpoint value for the current character, slot dialog 0 opens. With one,
				// activeDialog is cleared instead. Either way the tick moves to mode 2.
				if (currentKey == 6 || currentKey == 16 || (keyFlags >> 1 & 1) == 1) {
					GameScreen2.messageLines = null;
					int limit = saveBuffer[7];
					if (player.kind == 1) {
						limit = saveBuffer[9];
					}
					if (limit <= 0) {
						dialogEntry = 0;
						showSlotDialog(0, dialogEntry);
					} else {
						activeDialog = -1;
					}
					keyEvent = 0;
					keyFlags = 0;
					currentKey = 0;
					mode = 2;
				}
				break;
			}
			case 2: {
				// Mode 2 enters play once advanceDialog reports the dialog finished. It resets the
				// play clock and runs the level's start script when there is one.
				if (!advanceDialog(currentKey)) {
					GameScreen2.messageLines = null;
					mode = 3;
					playTicks = 0;
					keyFlags = 0;
					keyEvent = 0;
					if (baseScript != null && baseScript.startScript >= 0) {
						activateTrigger(baseScript.startScript);
					}
				}
				break;
			}
			case 3:
			case 4: {
				// The curtain closes toward zero from either side. The clamps stop overshoot when
				// the offset is not a multiple of slideRange / 10. A slideRange below 10 gives a
				// step of 0, so the offset would not move.
				if (slideOffset != 0) {
					if (slideOffset < 0) {
						slideOffset += slideRange / 10;
						if (slideOffset >= 0) {
							slideOffset = 0;
						}
					} else {
						slideOffset -= slideRange / 10;
						if (slideOffset <= 0) {
							slideOffset = 0;
						}
					}
				}
				// Script interpreter. Each script is a short array: [0] read pointer (0 is idle,
				// and the body starts at 4), [1] delay countdown, [2] finished loops, [3] loop
				// limit (0 or less loops forever). Each instruction is an opcode, a delay, then
				// its arguments. Instructions run back to back while the decremented delay hits
				// -1, so a delay of d skips d ticks. scriptsWaiting holds every script until a
				// pan, a move or a path trip clears it.
				if (baseScript != null && baseScript.scripts != null && runningScripts > 0) {
					for (int slot = 0; slot < baseScript.scripts.length; slot++) {
						int scriptSlot;
						scriptSlot = slot;
						short[] flags;
						if ((flags = baseScript.scripts[scriptSlot]) != null && flags[0] > 0 && !scriptsWaiting) {
							while (--flags[1] == -1) {
								// At the end of the body a script stops once its loop count
								// reaches a positive limit. Otherwise it restarts at index 4 with
								// no delay.
								if (flags[0] == flags.length) {
									if (++flags[2] >= flags[3] && flags[3] > 0) {
										runningScripts--;
										flags[0] = (short)0;
										break;
									}
									flags[0] = (short)4;
									flags[1] = (short)0;
								}
								// Reads the opcode and the delay that follows it. Each op then
								// reads its own arguments, leaving the pointer on the next
								// instruction.
								short op = flags[flags[0]++];
								flags[1] = flags[flags[0]++];
								switch (op) {
									case 0: {
										// Op 0 opens a dialog. Ids 113 to 116 and 118 to 122 are
										// raised by 14, so 118 becomes 132.
										short id;
										short param;
										id = flags[flags[0]++];
										param = flags[flags[0]++];
										if (id == 113) {
											id = 127;
										} else if (id == 114) {
											id = 128;
										} else if (id == 115) {
											id = 129;
										} else if (id == 116) {
											id = 130;
										} else if (id == 118) {
											id = 132;
										} else if (id == 119) {
											id = 133;
										} else if (id == 120) {
											id = 134;
										} else if (id == 121) {
											id = 135;
										} else if (id == 122) {
											id = 136;
										}
										startDialog(id, param, 0);
										continue;
									}
									case 1: {
										// Op 1 clears the input and sets stopRequested; op 2
										// clears stopRequested again.
										currentKey = 0;
										keyFlags = 0;
										keyEvent = 0;
										stopRequested = true;
										continue;
									}
									case 2: {
										stopRequested = false;
										continue;
									}
									case 3: {
										// Op 3 waits for key id; id 6 also accepts key events 16
										// and 6. Until the key arrives it opens dialog param (143
										// is read as 137) when none is open. It then rewinds five
										// shorts, the full instruction, so the same wait runs
										// again after its delay.
										short id;
										short param;
										short param2;
										int met;
										id = flags[flags[0]++];
										param = flags[flags[0]++];
										param2 = flags[flags[0]++];
										if (param == 143) {
											param = (short)(137);
										}
										met = currentKey == id ? 1 : 0;
										if (id == 6
											&& (keyEvent == 16 || keyEvent == 6)) {
											met = 1;
										}
										if (met != 0) {
											activeDialog = -1;
										} else {
											if (activeDialog == -1) {
												startDialog(param, param2, 1);
											}
											flags[0] -= 5;
										}
										currentKey = 0;
										keyFlags = 0;
										keyEvent = 0;
										continue;
									}
									case 4: {
										// Op 4 waits the same way without a prompt and rewinds
										// three shorts. A match clears the message lines.
										short id;
										int met;
										id = flags[flags[0]++];
										met = currentKey == id ? 1 : 0;
										if (id == 6
											&& (keyEvent == 16 || keyEvent == 6)) {
											met = 1;
										}
										if (met != 0) {
											GameScreen2.messageLines = null;
											continue;
										}
										flags[0] -= 3;
										continue;
									}
									case 6: {
										flags[0]++;
										continue;
									}
									case 7: {
										// Op 7 finishes the level and stores the next level
										// number. In demo mode, reaching level 2 quits to state 2
										// instead, and the break leaves this script's loop for the
										// tick.
										currentLevel = flags[flags[0]++];
										if (GameBase.demoMode && currentLevel == 2) {
											mode = 0;
											GameBase.state = 2;
											finishedFlag = 3;
											break;
										}
										// Converts play time to seconds at 71 ms per tick, so 1000
										// ticks give 71. The score then gains 1000 for each unit
										// of saveBuffer[3], saveBuffer[2], lives and
										// saveBuffer[11]. It also gains a time bonus of 84000
										// minus ten per tick, floored at zero: 5000 ticks add
										// 34000, and 8400 ticks or more add nothing.
										saveBuffer[13] = playTicks * 71 / 1000;
										saveBuffer[0] += saveBuffer[3] * 1000;
										saveBuffer[0] += saveBuffer[2] * 1000;
										saveBuffer[0] += lives * 1000;
										saveBuffer[0] = saveBuffer[0] + saveBuffer[11] * 1000;
										saveBuffer[0] = saveBuffer[0] + Math.max(0, 84000 - playTicks * 10);
										// In record mode the level totals are added to the running
										// game totals and saved.
										if (GameScreen2.recordMode == 1) {
											GameScreen2.recordLevel = currentLevel;
											gameScores[2] += saveBuffer[13];
											gameScores[0] += saveBuffer[0];
											gameScores[1] += saveBuffer[3];
											gameScores[3] += saveBuffer[1];
											gameScores[4] += saveBuffer[11];
											gameScores[5] += saveBuffer[6];
											gameScores[6] += saveBuffer[14];
											gameScores[7] += saveBuffer[15];
											GameScreen2.saveRecord();
										}
										dialogEntry = 0;
										showSlotDialog(1, dialogEntry);
										mode = 5;
										continue;
									}
									case 8: {
										short target;
										// Op 8 starts another script by its index.
										target = flags[flags[0]++];
										activateTrigger(target);
										continue;
									}
									case 9: {
										// Op 9 sets a 40-pixel curtain and switches to mode 4, in
										// which the hit-box triggers and player control are
										// skipped.
										slideOffset = 40;
										slideRange = 40;
										mode = 4;
										continue;
									}
									case 10: {
										// Op 10 starts the curtain from -40 back in mode 3,
										// reusing the slideRange already set.
										slideOffset = -40;
										mode = 3;
										continue;
									}
									case 11: {
										short id;
										id = flags[flags[0]++];
										dialogEntry = 0;
										showSlotDialog(id, dialogEntry);
										continue;
									}
									// Op 12 is the level-complete check. Kind 1 needs every
									// counted pickup collected, kind 0 every counted enemy killed,
									// and kinds 4 to 6 a boss with no health left. When the check
									// fails, the op rewinds two shorts and tests again after its
									// delay.
									case 12: {
										int met;
										met = 0;
										if (entryKind[currentLevel] == 1) {
											if (saveBuffer[5] > 0
												&& saveBuffer[2] >= saveBuffer[5]) {
												met = 1;
											}
										} else if (entryKind[currentLevel] == 0) {
											if (saveBuffer[12] > 0 && saveBuffer[1] >= saveBuffer[12]) {
												met = 1;
											}
										} else if (entryKind[currentLevel] == 4 || entryKind[currentLevel] == 5 || entryKind[currentLevel] == 6) {
											if (bossIndex > 0 && actors[bossIndex].value <= 0) {
												met = 1;
											}
										}
										if (met == 0) {
											flags[0] -= 2;
										}
										continue;
									}
									case 14:
									case 13: {
										// Ops 13 and 14 hide the actor with the given id (state
										// -1) or reset it (state 0). Ids that are not found are
										// ignored.
										short id;
										int actorIdx;
										id = flags[flags[0]++];
										if (baseScript != null && (actorIdx = findActorIndex(id)) >= 0) {
											actors[actorIdx].state = (byte)(op == 13 ? -1 : 0);
										}
										continue;
									}
									case 15: {
										// Op 15 moves an actor, or the player for id -1, to cell
										// coordinates scaled by cellSize. A flag of 1 also sets
										// scriptsWaiting.
										short id;
										id = flags[flags[0]++];
										if (baseScript != null) {
											int x;
											int y;
											short flag;
											int actorIdx;
											x = flags[flags[0]++] * baseScript.cellSize;
											y = flags[flags[0]++] * baseScript.cellSize;
											flag = flags[flags[0]++];
											scriptsWaiting = flag == 1;
											if (id == -1) {
												actorIdx = player.index;
											} else {
												actorIdx = findActorIndex(id);
											}
											if (actorIdx >= 0) {
												// When the player moves while pushing, the pushed
												// object keeps its horizontal offset from the player
												// and takes the new row.
												if (actorIdx == player.index && targetActorIndex >= 0) {
													actors[targetActorIndex].x = (x << 16) + (actors[targetActorIndex].x - actors[actorIdx].x);
													actors[targetActorIndex].y = y << 16;
												}
												actors[actorIdx].x = x << 16;
												actors[actorIdx].y = y << 16;
											}
										}
										continue;
									}
									case 16: {
										// Op 16 pans the camera to an actor, starting from the
										// current view centre. Scripts wait until the pan stops
										// moving.
										cameraFocusIndex = flags[flags[0]++];
										cameraMode = 2;
										cameraSpeed = flags[flags[0]++];
										if (cameraSpeed <= 0) {
											cameraSpeed = 24;
										}
										cameraFocusX = scrollOffsetX + halfWidth;
										cameraFocusY = scrollOffsetY + halfHeight;
										scriptsWaiting = true;
										continue;
									}
									case 17: {
										// Op 17 pans back to the player at the given speed. A
										// speed of zero or less returns to follow mode at once,
										// without waiting.
										if ((cameraSpeed = flags[flags[0]++]) <= 0) {
											cameraMode = 0;
										} else {
											panX = scrollOffsetX + halfWidth;
											panY = scrollOffsetY + halfHeight;
											cameraMode = 4;
											scriptsWaiting = true;
										}
										continue;
									}
									case 18: {
										// Op 18 moves the camera along a path from its first
										// piece. Scripts wait until walkPath reaches the end.
										cameraMode = 3;
										pathProgress = 0;
										pathTargetIndex = flags[flags[0]++];
										if ((cameraSpeed = flags[flags[0]++]) <= 0) {
											cameraSpeed = 24;
										}
										scriptsWaiting = true;
										continue;
									}
									case 19: {
										// Ops 19 and 20 enable or disable a tile map entry by id.
										short id;
										id = flags[flags[0]++];
										if (baseScript != null) {
											baseScript.setEnabled(id, true);
										}
										continue;
									}
									case 20: {
										short id;
										id = flags[flags[0]++];
										if (baseScript != null) {
											baseScript.setEnabled(id, false);
										}
										continue;
									}
									case 21: {
										short id;
										byte facing;
										int actorIdx;
										// Op 21 sets an actor's facing directly.
										id = flags[flags[0]++];
										facing = (byte)flags[flags[0]++];
										if (baseScript != null && (actorIdx = findActorIndex(id)) >= 0) {
											actors[actorIdx].sprite.facing = facing;
										}
										continue;
									}
									case 22: {
										short p1;
										short p2;
										short p3;
										short p4;
										int met;
										int actorIdx;
										// Op 22 is a conditional. p1 selects the test on actor p2,
										// using argument p3. On failure the pointer jumps to the
										// end, so the rest of this pass is skipped, and script p4
										// starts if it is a valid index.
										p1 = flags[flags[0]++];
										p2 = flags[flags[0]++];
										p3 = flags[flags[0]++];
										p4 = flags[flags[0]++];
										met = 0;
										actorIdx = findActorIndex(p2);
										switch (p1) {
											case 0: {
												if (actorIdx >= 0 && actors[actorIdx].state == -1) {
													met = 1;
												}
												break;
											}
											case 1: {
												if (actorIdx >= 0) {
													int tile;
													int cellX;
													int cellY;
													// Test 1 passes when the cell at the actor's
													// mid-height lies in the hit box that owns this
													// script.
													tile = findHitBoxOfScript(scriptSlot);
													cellX = (actors[actorIdx].x >> 16) / baseScript.cellSize;
													cellY = ((actors[actorIdx].y >> 16) - actors[actorIdx].sprite.getHeight() / 2) / baseScript.cellSize;
													if (tile == baseScript.hitTest(cellX, cellY)) {
														met = 1;
													}
												}
												break;
											}
											case 2: {
												int dist;
												// Test 2 passes when the actor is within its
												// sprite's right extent plus 24 pixels of the
												// player.
												if (actorIdx >= 0 && (dist = ChunkDecoder.distance(actors[actorIdx].x >> 16, actors[actorIdx].y >> 16, player.x >> 16, player.y >> 16)) <= actors[actorIdx].sprite.getRight() + 24) {
													met = 1;
												}
												break;
											}
											case 3: {
												if (actorIdx >= 0 && actors[actorIdx].sprite.animId == p3) {
													met = 1;
												}
												break;
											}
											case 4: {
												// Test 4 ignores p2 and checks which character is
												// active.
												if (player.kind == p3) {
													met = 1;
												}
												break;
											}
											case 5: {
												if (actorIdx >= 0 && actors[actorIdx].state == p3) {
													met = 1;
												}
												break;
											}
											case 6: {
												// Test 6 passes when the actor faces the same way as
												// the player sprite.
												if (actorIdx >= 0 && actors[actorIdx].sprite.facing == playerSprite.facing) {
													met = 1;
												}
												break;
											}
											case 7: {
												if (actorIdx >= 0 && actors[actorIdx].subType == p3) {
													met = 1;
												}
												break;
											}
											default:
												break;
										}
										if (met == 0) {
											flags[0] = (short)flags.length;
											short target;
											target = p4;
											if (baseScript != null && baseScript.scripts != null && target >= 0 && target < baseScript.scripts.length) {
												activateTrigger(target);
											}
										}
										continue;
									}
									case 23: {
										short id;
										int actorIdx;
										id = flags[flags[0]++];
										if (baseScript != null && (actorIdx = findActorIndex(id)) >= 0) {
											// Op 23 sets state 8, in which a type 3 actor chases
											// the player horizontally.
											actors[actorIdx].state = 8;
										}
										continue;
									}
									case 24: {
										short p1;
										short p2;
										short p3;
										short p4;
										// Op 24 launches shot p2 from thrower p1 in an arc toward
										// the player. p3 is a duration in milliseconds converted
										// to ticks: 710 gives 10, and zero or less gives 21. p4 is
										// the gravity per tick, with -1 meaning 2.
										p1 = flags[flags[0]++];
										p2 = flags[flags[0]++];
										p3 = flags[flags[0]++];
										p4 = flags[flags[0]++];
										int startX;
										int startY;
										int targetX;
										int targetY;
										int dx, dy;
										int speed;
										int throwerIndex;
										int shotIndex;
										throwerIndex = findActorIndex(p1);
										shotIndex = findActorIndex(p2);
										if (p3 <= 0) {
											speed = 21;
										} else {
											speed = Math.max(1, p3 / 71);
										}
										if (p4 == -1) {
											p4 = (short)2;
										}
										// Kind 4 launches without the state checks, aims 48 pixels
										// beyond the player and costs the thrower one health.
										if (entryKind[currentLevel] == 4) {
											startX = actors[throwerIndex].x;
											startY = actors[throwerIndex].y - (actors[throwerIndex].sprite.getHeight() << 16);
											targetX = player.x;
											targetY = player.y;

											if (player.x > actors[throwerIndex].x) {
												startX += actors[throwerIndex].sprite.getRight() << 16;
												targetX += 48 << 16;
											} else if (player.x < actors[throwerIndex].x) {
												startX -= (-actors[throwerIndex].sprite.getLeft()) << 16;
												targetX -= 48 << 16;
											}

											actors[shotIndex].state = 0;
											actors[shotIndex].x = startX;
											actors[shotIndex].y = startY;

											// The shot makes speed + 1 moves in state 3, hence the
											// divisor: 100 pixels over 10 ticks gives about 9.1
											// pixels per tick. The vertical start speed subtracts
											// half the gravity gathered over the flight, so the
											// arc falls onto the target.
											dx = (targetX - startX) / (speed + 1);
											dy = (targetY - startY - ((p4 << 16) * speed * speed) / 2) / speed;
											actors[shotIndex].dx = dx;
											actors[shotIndex].dy = dy;
											actors[shotIndex].timer = speed;
											actors[shotIndex].speed = p4;

											actors[throwerIndex].timer = 0;
											actors[throwerIndex].sprite.setSequence(5);
											reduceHealth(actors[throwerIndex], 1);
										} else if (throwerIndex >= 0 && shotIndex >= 0
												&& actors[throwerIndex].state != -1
												&& actors[throwerIndex].state != 1
												&& actors[throwerIndex].state != 6
												&& player.state != 7) {

											if (actors[throwerIndex].sprite.sequenceLength() > 3) {
												actors[throwerIndex].state = 2;
												actors[throwerIndex].sprite.setSequence(3);
											}

											startX = actors[throwerIndex].x;
											if (player.x > actors[throwerIndex].x) {
												actors[throwerIndex].sprite.facing = 0;
												startX += actors[throwerIndex].sprite.getRight() << 16;
											} else if (player.x < actors[throwerIndex].x) {
												actors[throwerIndex].sprite.facing = 1;
												startX -= (-actors[throwerIndex].sprite.getLeft()) << 16;
											}

											startY = actors[throwerIndex].y - (actors[throwerIndex].sprite.getHeight() << 16);
											targetX = player.x;
											targetY = player.y;

											// In kind 5 the shot aims at the bottom centre of the
											// hit box owning this script rather than at the
											// player.
											if (entryKind[currentLevel] == 5) {
												int mulIdx;
												mulIdx = findHitBoxOfScript(scriptSlot) * 5;
												dx = baseScript.hitBoxes[mulIdx] * baseScript.cellSize + baseScript.hitBoxes[mulIdx + 2] * baseScript.cellSize / 2;
												dy = (baseScript.hitBoxes[mulIdx + 1] + baseScript.hitBoxes[mulIdx + 3]) * baseScript.cellSize;

												targetX = dx << 16;
												targetY = dy << 16;
											}

											actors[shotIndex].state = 0;
											actors[shotIndex].x = startX;
											actors[shotIndex].y = startY;

											dx = (targetX - startX) / (speed + 1);
											dy = (targetY - startY - ((p4 << 16) * speed * speed) / 2) / speed;
											actors[shotIndex].dx = dx;
											actors[shotIndex].dy = dy;
											actors[shotIndex].timer = speed;
											actors[shotIndex].speed = p4;

											SoundPlayer.play(6);
										}
										continue;
									}
									case 25: {
										short id;
										short p;
										int idx;
										id = flags[flags[0]++];
										p = flags[flags[0]++];
										// Op 25 sets an actor's animation and applies it on this
										// tick.
										if (baseScript != null && (idx = findActorIndex(id)) >= 0) {
											actors[idx].sprite.setAnimation(p);
											actors[idx].sprite.update();
										}
										continue;
									}
									case 26: {
										// Op 26 swaps the characters. Ops 27 and 28 lock and
										// unlock the character-swap key.
										switchPlayer();
										continue;
									}
									case 27: {
										inputLocked = true;
										continue;
									}
									case 28: {
										inputLocked = false;
										continue;
									}
									case 29: {
										short actorId;
										short entryId;
										short jumpTarget;
										int met;
										// Op 29 passes when actor actorId does not hit entry
										// entryId, and both must be non-negative. Failure ends the
										// pass and starts the jump target. This op indexes actors
										// by slot rather than through findActorIndex.
										actorId = flags[flags[0]++];
										entryId = flags[flags[0]++];
										jumpTarget = flags[flags[0]++];

										met = 0;

										if (actorId >= 0 && entryId >= 0) {
											met = !(hitsEntry(entryId, actors[actorId].sprite, actors[actorId].x >> 16, actors[actorId].y >> 16)) ? 1 : 0;
										}

										if (met == 0) {
											flags[0] = (short)flags.length;
											short trigger;
											trigger = jumpTarget;
											if (baseScript != null && baseScript.scripts != null && trigger >= 0 && trigger < baseScript.scripts.length) {
												activateTrigger(trigger);
											}
										}
										continue;
									}
									case 30: {
										// Op 30 clears the active dialog. Ops 31 and 32 run the
										// curtain over half the screen height, like ops 9 and 10.
										activeDialog = -1;
										continue;
									}
									case 31: {
										slideRange = slideOffset = GameLogic.screenHeight / 2;
										mode = 4;
										continue;
									}
									case 32: {
										slideOffset = -GameLogic.screenHeight / 2;
										mode = 3;
										continue;
									}
									case 33:
									case 34: {
										short actorId;
										short pathId;
										short speedArg;
										int idx;
										// Ops 33 and 34 send an actor along a path in state 4 at
										// speedArg, or at 4 when speedArg is -1. Op 34 skips dying
										// or dead actors, restarts their idle sequence and keeps a
										// path already in progress.
										actorId = flags[flags[0]++];
										pathId = flags[flags[0]++];
										speedArg = flags[flags[0]++];

										if (baseScript != null && (idx = findActorIndex(actorId)) >= 0) {
											if (op != 33) {
												if (actors[idx].state == 1 || actors[idx].state == -1) {
													continue;
												}
												actors[idx].sprite.setSequence(0);
												actors[idx].sprite.update();
											}
											actors[idx].state = 4;
											if (speedArg != -1) {
												actors[idx].speed = speedArg;
											} else {
												actors[idx].speed = 4;
											}
											if (op == 34 && actors[idx].pathTarget != -1) {
												continue;
											}
											actors[idx].pathTarget = pathId;
											actors[idx].pathOffset = 0;
										}
										continue;
									}
									case 35: {
										short pathId;
										short speedArg;
										// Op 35 sends the player along a path in state 7, at speed
										// 30 when speedArg is -1, and counts the trip in
										// saveBuffer[15]. Scripts wait until the exit animation
										// ends.
										pathId = flags[flags[0]++];
										speedArg = flags[flags[0]++];

										if (player != null) {
											saveBuffer[15]++;

											if (speedArg != -1) {
												player.speed = speedArg;
											} else {
												player.speed = 30;
											}

											playerSprite.setSequence(11);
											player.state = 7;

											player.pathTarget = pathId;
											player.pathOffset = 0;
											scriptsWaiting = true;

											SoundPlayer.play(9);
										}
										continue;
									}
									case 36: {
										short value;
										int tileIdx;
										int best;
										// Op 36 saves a checkpoint for the current character. It
										// stores the value and this script's hit box only when the
										// value is at least the saved one, so resetActors can
										// respawn there.
										value = flags[flags[0]++];

										tileIdx = findHitBoxOfScript(scriptSlot);
										best = saveBuffer[7];

										if (player.kind == 1) {
											best = saveBuffer[9];
										}

										if (value >= best) {
											if (player.kind == 1) {
												saveBuffer[9] = value;
												saveBuffer[10] = tileIdx;
											} else {
												saveBuffer[7] = value;
												saveBuffer[8] = tileIdx;
											}
										}
										continue;
									}
									case 37: {
										short actorId;
										short stateArg;
										int idx;
										// Op 37 sets an actor's state directly.
										actorId = flags[flags[0]++];
										stateArg = flags[flags[0]++];

										if (baseScript != null && (idx = findActorIndex(actorId)) >= 0) {
											actors[idx].state = (byte)stateArg;
										}
										continue;
									}
									case 38: {
										short actorId;
										short tileId;
										short jumpTarget;
										int met;
										int actorIdx;
										// Op 38 passes when the cell at the actor's mid-height has
										// tile id tileId. Failure ends the pass and starts the
										// jump target.
										actorId = flags[flags[0]++];
										tileId = flags[flags[0]++];
										jumpTarget = flags[flags[0]++];

										met = 0;
										if ((actorIdx = findActorIndex(actorId)) >= 0) {
											int cellX;
											int cellY;
											cellX = (actors[actorIdx].x >> 16) / baseScript.cellSize;
											cellY = ((actors[actorIdx].y >> 16) - actors[actorIdx].sprite.getHeight() / 2) / baseScript.cellSize;
											if (tileId == baseScript.hitTest(cellX, cellY)) {
												met = 1;
											}
										}

										if (met == 0) {
											flags[0] = (short)flags.length;
											short trigger;
											trigger = jumpTarget;
											if (baseScript != null && baseScript.scripts != null && trigger >= 0 && trigger < baseScript.scripts.length) {
												activateTrigger(trigger);
											}
										}
										continue;
									}
									case 39: {
										short chance;
										short jumpTarget;
										int met;
										int roll;
										// Op 39 passes when a random roll from 0 to 100 is at most
										// chance. Failure ends the pass and starts the jump
										// target.
										chance = flags[flags[0]++];
										jumpTarget = flags[flags[0]++];

										met = 0;
										if ((roll = ChunkDecoder.random(0, 100)) <= chance) {
											met = 1;
										}

										if (met == 0) {
											flags[0] = (short)flags.length;
											short trigger;
											trigger = jumpTarget;
											if (baseScript != null && baseScript.scripts != null && trigger >= 0 && trigger < baseScript.scripts.length) {
												activateTrigger(trigger);
											}
										}
										continue;
									}
									case 40: {
										// Op 40 pans the camera to the second character. Without
										// one, only the speed changes and scripts do not wait.
										cameraSpeed = flags[flags[0]++];
										if (cameraSpeed <= 0) {
											cameraSpeed = 24;
										}
										if (dialogPlayer != null) {
											panX = scrollOffsetX + halfWidth;
											panY = scrollOffsetY + halfHeight;
											cameraMode = 5;
											scriptsWaiting = true;
										}
										continue;
									}
									case 41: {
										// Ops 41 and 42 set and clear pauseFlag, which blocks
										// starting an attack in player state 0.
										pauseFlag = true;
										continue;
									}
									case 42: {
										pauseFlag = false;
										continue;
									}
									default:
										continue;
								}
								break;
							}
						}
					}
				}

				// Once op 7 has set mode 5, the rest of the tick's simulation is skipped.
				if (mode != 5) {
					// Key event 15 swaps characters when input is not locked and the player is
					// standing or climbing.
					if (mode == 3 && keyEvent == 15) {
						if (!inputLocked && player != null
								&& (player.state == 0 || player.state == 3)) {
							switchPlayer();
						}
						keyFlags = 0;
						currentKey = 0;
						keyEvent = 0;
					}
					// Per-actor update in registration order. Dead actors (state -1) are skipped,
					// and the marker flag is recomputed every tick. facing and animId are captured
					// so a move can change them and write them back.
					for (int i = 0; i < actorCount; i++) {
						Actor actor;
						if ((actor = actors[i]) != null) {
							Sprite sprite = actor.sprite;
							byte state;
							if ((state = actor.state) != -1) {
								actor.flagged = false;
								short animId = sprite.animId;
								byte facing = sprite.facing;
								switch (actor.type) {
									case 0: {
										sprite.visible = true;
										switch (state) {
											case -1: {
												sprite.visible = false;
												break;
											}
											case 3: {
												// Type 0 state 3 moves toward the destination stored
												// in (dx, dy) at 4 pixels per axis per tick and
												// snaps on arrival. It then idles and releases any
												// waiting scripts.
												if (actor.y < actor.dy) {
													actor.y += 256 << 10;
													if (actor.y > actor.dy) {
														actor.y = actor.dy;
													}
												} else if (actor.y > actor.dy) {
													actor.y -= 256 << 10;
													if (actor.y < actor.dy) {
														actor.y = actor.dy;
													}
												}
												if (actor.x < actor.dx) {
													actor.x += 256 << 10;
													if (actor.x > actor.dx) {
														actor.x = actor.dx;
													}
												} else if (actor.x > actor.dx) {
													actor.x -= 256 << 10;
													if (actor.x < actor.dx) {
														actor.x = actor.dx;
													}
												}
												if (actor.x == actor.dx && actor.y == actor.dy) {
													if (animId < 0) {
														animId = 0;
													}
													actor.state = 0;
													scriptsWaiting = false;
												}
												sprite.facing = facing;
												sprite.setAnimation(animId);
												break;
											}
											default:
												break;
										}
										sprite.update();
										break;
									}
									case 3: {
										// Type 3 actors run a state machine: 0 idle, 1 dying
										// animation, 2 attack, 3 move to a destination, 4 follow a
										// path, 6 stunned, 8 chase the player, 10 fetch the
										// projectile. Every case ends with continue, which skips
										// the shared sprite code after the outer switch.
										switch (state) {
											case 0: {
												sprite.visible = true;
												sprite.update();
												continue;
											}
											case 1: {
												sprite.visible = true;
												sprite.update();
												// A dying enemy vanishes when its animation ends,
												// except in kind 6.
												if (sprite.getFrame() == -1 && entryKind[currentLevel] != 6) {
													sprite.visible = false;
													actor.state = -1;
												}
												continue;
											}
											case 2: {
												sprite.visible = true;
												sprite.update();
												// When the attack animation ends, kind 4 switches to
												// chasing. Kind 5 plays a follow-up sequence chosen
												// by subType and then walks its path again. Kind 6
												// throws the projectile at a colliding type 6 actor
												// (filter -65). Other kinds resume the path.
												if (sprite.getFrame() == -1) {
													if (entryKind[currentLevel] == 4) {
														actor.state = 8;
														continue;
													}
													if (entryKind[currentLevel] == 5) {
														if (sprite.animId == 3) {
															sprite.setSequence(actor.subType == 1 ? 5 : 4);
															continue;
														}
														sprite.setSequence(0);
														actor.state = 4;
														continue;
													}
													if (entryKind[currentLevel] == 6) {
														int hit;
														if ((hit = findCollidingActor(actor, actor.x >> 16, actor.y >> 16, -65, false)) != -1
																&& projectileIndex != -1) {
															int startX = actors[bossIndex].x;
															int startY = actors[bossIndex].y;
															int targetX = actors[hit].x;
															int targetY = actors[hit].y - (actors[projectileIndex].sprite.getBottom() / 2 << 16);
															actors[projectileIndex].state = 0;
															actors[projectileIndex].x = startX;
															actors[projectileIndex].y = startY;
															// This is the same arc as op 24, with a fixed
															// 21-tick flight and gravity 2. The shot's value
															// stores the target slot so that its explosion can
															// damage that actor.
															int stepX = (targetX - startX) / 22;
															int stepY = (targetY - startY - (2 << 16) * 21 * 21 / 2) / 21;
															actors[projectileIndex].dx = stepX;
															actors[projectileIndex].dy = stepY;
															actors[projectileIndex].timer = 21;
															actors[projectileIndex].speed = 2;
															actors[projectileIndex].value = (short)hit;
														}
														// Kind 6 animations come in groups of four, and
														// (animId / 4 << 2) keeps the group: animId 6 gives
														// base 4 and sequence 5.
														sprite.setSequence((actor.sprite.animId / 4 << 2) + 1);
														actor.state = 4;
														continue;
													}
													sprite.setSequence(0);
													actor.state = 4;
												}
												continue;
											}
											case 3: {
												// Moves 7 pixels per axis per tick toward (dx, dy)
												// and turns to face the horizontal direction of
												// travel.
												if (actor.y < actor.dy) {
													actor.y += 7 << 16;
													if (actor.y > actor.dy) {
														actor.y = actor.dy;
													}
												} else if (actor.y > actor.dy) {
													actor.y -= 7 << 16;
													if (actor.y < actor.dy) {
														actor.y = actor.dy;
													}
												}
												if (actor.x < actor.dx) {
													actor.x += 7 << 16;
													if (actor.x > actor.dx) {
														actor.x = actor.dx;
													}
													facing = 0;
												} else if (actor.x > actor.dx) {
													actor.x -= 7 << 16;
													if (actor.x < actor.dx) {
														actor.x = actor.dx;
													}
													facing = 1;
												}
												if (actor.x == actor.dx && actor.y == actor.dy) {
													actor.state = 0;
													if (entryKind[currentLevel] == 4) {
														animId = 0;
													}
												}
												sprite.facing = facing;
												sprite.setAnimation(animId);
												sprite.update();
												continue;
											}
											case 4: {
												sprite.visible = true;
												short pathId;
												// Path following. walkPath turns (pathTarget,
												// pathOffset) into a point, and each success
												// advances the offset by speed for the next tick.
												// Reaching a new piece applies that piece's style.
												// When the path runs out, the actor is placed on the
												// current piece's point.
												if ((pathId = actor.pathTarget) == -1) {
													actor.state = 0;
													continue;
												}
												if (baseScript.pieceLength[pathId] == 0) {
													actor.state = 0;
													if (entryKind[currentLevel] == 6) {
														sprite.setAnimation(actor.sprite.animId / 4 << 2);
													} else {
														sprite.setAnimation(0);
													}
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
												} else if (walkPath(baseScript, pathId, actor.pathOffset)) {
													boolean cornerFlag;
													// The corner flag is true only on the tick the walk
													// crosses onto another piece, so a style acts once
													// per piece.
													cornerFlag = pathId != pathSegment;
													short speedVal;
													speedVal = actor.speed;
													actor.pathTarget = pathSegment;
													actor.pathOffset = (short)(pathRemainder + speedVal);
													int currentX;
													if ((currentX = actor.x >> 16) != pointX) {
														if (currentX < pointX) {
															facing = 0;
														} else {
															facing = 1;
														}
													}
													actor.x = pointX << 16;
													actor.y = pointY << 16;
													if (cornerFlag) {
														int style;
														// Piece styles sit in the low six bits of
														// pieceIndex. 0 stops, 2 keeps walking, 1 and 5
														// attack with subType set to 1 or 5, and 6 shifts
														// the animation by four.
														if ((style = baseScript.pieceIndex[pathSegment] & 0x3f) == 0) {
															actor.state = 0;
															sprite.setAnimation(0);
														} else if (style == 2) {
															actor.state = 4;
														} else if (style == 1) {
															actor.subType = 1;
															actor.state = 2;
															if (entryKind[currentLevel] == 6) {
																sprite.setSequence((actor.sprite.animId / 4 << 2) + 3);
																SoundPlayer.play(6);
															} else {
																sprite.setAnimation(3);
															}
														} else if (style == 5) {
															actor.subType = 5;
															actor.state = 2;
															sprite.setAnimation(3);
														} else if (style == 6) {
															sprite.setAnimation(sprite.animId + 4);
															actor.state = 4;
														}
													}
												} else {
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
													if (actor.type == 9) {
														actor.state = 7;
														sprite.setSequence(2);
													} else {
														if (entryKind[currentLevel] == 6) {
															sprite.setAnimation(actor.sprite.animId / 4 << 2);
														} else {
															sprite.setAnimation(0);
														}
														actor.state = 0;
													}
												}
												sprite.facing = facing;
												sprite.update();
												continue;
											}
											case 6: {
												sprite.visible = true;
												sprite.update();
												actor.timer--;
												// A stunned enemy counts its timer down. In kind 4
												// it then chases, after hit animation 5 has
												// finished. In other kinds except 6 it walks its
												// path again.
												if (actor.timer <= 0) {
													if (entryKind[currentLevel] == 4) {
														if (sprite.animId == 5) {
															if (sprite.getFrame() == -1) {
																actor.state = 8;
															}
															continue;
														}
														actor.state = 8;
														continue;
													}
													if (entryKind[currentLevel] != 6) {
														actor.state = 4;
														sprite.setAnimation(0);
													}
												}
												continue;
											}
											case 8: {
												// Chases the player's x at 4 pixels per tick, using
												// walk animation 1, or idle animation 0 once level
												// with the player.
												actor.dx = player.x;
												int walkAnim = 1;
												if (actor.x < actor.dx) {
													actor.x += 256 << 10;
													if (actor.x > actor.dx) {
														actor.x = actor.dx;
													}
													facing = 0;
												} else if (actor.x > actor.dx) {
													actor.x -= 256 << 10;
													if (actor.x < actor.dx) {
														actor.x = actor.dx;
													}
													facing = 1;
												} else {
													walkAnim = 0;
												}
												sprite.facing = facing;
												sprite.setAnimation(walkAnim);
												sprite.update();
												continue;
											}
											case 10: {
												// Walks to the projectile. On arrival it sets the
												// projectile to state 7 with sequence 3 and stuns
												// itself for 42 ticks.
												if (projectileIndex != -1) {
													actor.dx = actors[projectileIndex].x;
													int walkAnim = 1;
													if (actor.x < actor.dx) {
														actor.x += 256 << 10;
														if (actor.x > actor.dx) {
															actor.x = actor.dx;
														}
														facing = 0;
													} else if (actor.x > actor.dx) {
														actor.x -= 256 << 10;
														if (actor.x < actor.dx) {
															actor.x = actor.dx;
														}
														facing = 1;
													} else {
														actors[projectileIndex].state = 7;
														actors[projectileIndex].sprite.setSequence(3);
														actor.timer = 42;
														actor.state = 6;
														walkAnim = 3;
													}
													sprite.facing = facing;
													sprite.setAnimation(walkAnim);
													sprite.update();
												}
												continue;
											}
											default:
												continue;
										}
									}
									case 4: {
										sprite.visible = false;
										// Type 4 pickups are visible only while waiting in state
										// 5. Touching the player counts one in saveBuffer[2].
										if (state == 5) {
											sprite.visible = true;
											sprite.update();
											if (Sprite.collides(actor.sprite, actor.x >> 16, actor.y >> 16, playerSprite, player.x >> 16, player.y >> 16)) {
												sprite.visible = false;
												actor.state = -1;
												saveBuffer[2]++;
												SoundPlayer.play(7);
											}
										}
										break;
									}
									case 5: {
										switch (state) {
											// Type 5 state 0 is a falling block. With no tile
											// under it, the fall speed grows by 4 pixels per tick
											// up to a cap of 20.
											case 0: {
												int hit;
												if ((hit = findTileHit(actor, actor.x >> 16, (actor.y + actor.dy >> 16) + 1, actor.dx, 5, 5177344)) == 0) {
													actor.dy += 256 << 10;
													if (actor.dy > 20 << 16) {
														actor.dy = 20 << 16;
													}
													int newY;
													newY = actor.y + actor.dy;
													int below;
													// The mask excludes type 0 and the second
													// character's type. Landing on a type 3 actor costs
													// it 2 health and breaks the block; in kind 5 the
													// damage is skipped while that actor plays animation
													// 5. Landing on anything else rests the block on
													// top, except in kind 5.
													if ((below = findCollidingActor(actor, actor.x >> 16, newY >> 16, (dialogPlayer == null ? 0 : 1 << dialogPlayer.type) | 1, false)) != -1) {
														if (actors[below].type == 3) {
															if (entryKind[currentLevel] == 5) {
																if (actors[below].sprite.animId != 5) {
																	reduceHealth(actors[below], 2);
																}
															} else {
																reduceHealth(actors[below], 2);
															}
															actor.state = 1;
															short nextAnim;
															if ((nextAnim = actor.sprite.animId) == -1) {
																nextAnim = 0;
															}
															if (actor.sprite.sequenceLength() > nextAnim + 1) {
																actor.sprite.setAnimation(nextAnim + 1);
															}
														} else if (entryKind[currentLevel] != 5) {
															newY = actors[below].y - (-actors[below].sprite.getTop() + sprite.getBottom() + 1 << 16);
														}
													}
													actor.y = newY;
												} else {
													int tileTop;
													// Tile hits carry the cell index in their low 14
													// bits, and index / cols * cellSize is that cell's
													// top. With cols 20 and cellSize 24, index 45 gives
													// row 2 and y 48, and the block's bottom sits one
													// pixel above it.
													tileTop = (hit & 0x3fff) / baseScript.cols * baseScript.cellSize;
													actor.y = tileTop - (sprite.getBottom() + 1) << 16;
													actor.dy = 0;
													int target;
													// A pushed block that lands beside a type 3 actor
													// (filter -9 leaves only type 3) costs it 2 health
													// and breaks, except in kind 5.
													if (actor.index == targetActorIndex && (target = findCollidingActor(actor, actor.x >> 16, actor.y >> 16, -9, false)) != -1
															&& entryKind[currentLevel] != 5) {
														reduceHealth(actors[target], 2);
														actor.state = 1;
														short nextAnim;
														if ((nextAnim = actor.sprite.animId) == -1) {
															nextAnim = 0;
														}
														if (actor.sprite.sequenceLength() > nextAnim + 1) {
															actor.sprite.setAnimation(nextAnim + 1);
														}
													}
													// In kind 5 a block resting below the boss breaks. A
													// block touched by a type 9 actor past the halfway
													// frame of its explosion also breaks, and the player
													// stops pushing it.
													if (entryKind[currentLevel] == 5) {
														if (actor.y > actors[bossIndex].y) {
															actor.state = 1;
															if (actor.sprite.sequenceLength() > actor.sprite.animId + 1) {
																actor.sprite.setAnimation(actor.sprite.animId + 1);
															}
														} else {
															int swinging;
															if ((swinging = findCollidingActor(actor, actor.x >> 16, actor.y >> 16, -1 - (1 << 9), false)) != -1
																	&& actors[swinging].state == 7
																	&& actors[swinging].sprite.getFrame() > actors[swinging].sprite.getFrameCount() / 2) {
																if (actor.index == targetActorIndex) {
																	targetActorIndex = -1;
																	player.state = 0;
																}
																actor.state = 1;
																if (actor.sprite.sequenceLength() > actor.sprite.animId + 1) {
																	actor.sprite.setAnimation(actor.sprite.animId + 1);
																}
															}
														}
													}
												}
												int rider;
												// An actor of the second character's type
												// overlapping a resting block is lifted on top of it
												// and stops climbing.
												if (actor.index != targetActorIndex && dialogPlayer != null
														&& (rider = findCollidingActor(actor, actor.x >> 16, actor.y >> 16, ~(1 << dialogPlayer.type), false)) != -1) {
													actors[rider].y = actor.y - (-sprite.getTop() + 1 << 16);
													if (actors[rider].state == 3) {
														actors[rider].state = 0;
														actors[rider].sprite.setAnimation(0);
													}
												}
												break;
											}
											case 1: {
												// A broken block plays out its animation and then
												// disappears.
												sprite.visible = true;
												sprite.update();
												if (sprite.getFrame() == -1) {
													sprite.visible = false;
													actor.state = -1;
												}
												break;
											}
											case 4: {
												short pathId;
												// State 4 returns the block to its path point and
												// makes it idle again.
												if ((pathId = actor.pathTarget) != -1) {
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
												}
												sprite.visible = true;
												if (entryKind[currentLevel] == 5) {
													sprite.setAnimation(8);
												} else {
													sprite.setAnimation(0);
												}
												actor.state = 0;
												break;
											}
											default:
												break;
										}
										if (sprite.visible) {
											sprite.update();
										}
										break;
									}
									case 6: {
										sprite.update();
										break;
									}
									case 7: {
										sprite.visible = false;
										// Touching a type 7 item adds 1 to saveBuffer[3], or 5 for
										// variant 1 and 10 for variant 2. Items with a second
										// sequence play it before disappearing.
										if (state == 5) {
											sprite.visible = true;
											sprite.update();
											if (Sprite.collides(actor.sprite, actor.x >> 16, actor.y >> 16, playerSprite, player.x >> 16, player.y >> 16)) {
												if (sprite.sequenceLength() > 1) {
													actor.state = 1;
													sprite.setSequence(1);
												} else {
													actor.state = -1;
												}
												saveBuffer[3]++;
												if (sprite.variant == 1) {
													saveBuffer[3] += 4;
												} else if (sprite.variant == 2) {
													saveBuffer[3] += 9;
												}
												SoundPlayer.play(7);
											}
											break;
										}
										if (state == 1) {
											sprite.visible = true;
											sprite.update();
											if (sprite.getFrame() == -1) {
												actor.state = -1;
											}
										}
										break;
									}
									case 8: {
										sprite.visible = true;
										switch (state) {
											case -1: {
												sprite.visible = false;
												break;
											}
											case 0: {
												// Type 8 platforms in kind 3 disappear after
												// animation 1 ends.
												if (entryKind[currentLevel] == 3 && sprite.animId == 1 && sprite.getFrame() == -1) {
													actor.state = -1;
												}
												break;
											}
											case 4: {
												int oldX;
												int oldY;
												// Platform path motion works like type 3 path
												// following. oldX and oldY give the distance moved
												// on this tick for carrying riders.
												oldX = actor.x;
												oldY = actor.y;
												short pathId;
												if ((pathId = actor.pathTarget) == -1) {
													actor.state = 0;
													break;
												}
												if (baseScript.pieceLength[pathId] == 0) {
													actor.state = 0;
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
												} else if (walkPath(baseScript, pathId, actor.pathOffset)) {
													boolean cornerFlag;
													cornerFlag = pathId != pathSegment;
													short speedVal;
													speedVal = actor.speed;
													actor.pathTarget = pathSegment;
													actor.pathOffset = (short)(pathRemainder + speedVal);
													actor.x = pointX << 16;
													actor.y = pointY << 16;
													if (cornerFlag && (baseScript.pieceIndex[pathSegment] & 0x3f) == 0) {
														actor.state = 0;
													}
												} else {
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
													actor.state = 0;
												}

												// carry the players standing on the platform along with it
												for (int i2 = actorCount - 1; i2 >= 0; i2--) {
													Actor anotherActor;
													// A character rides when, moved by the platform's
													// delta and one pixel lower, it overlaps the
													// platform and is not below it. It is then set on
													// top and shifted by the delta. A tile hit at the
													// new spot cancels the carry and zeroes its
													// velocity.
													if (((anotherActor = actors[i2]) == player || anotherActor == dialogPlayer)
															&& Sprite.collides(anotherActor.sprite, anotherActor.x + (actor.x - oldX) >> 16,
																	(anotherActor.y + (actor.y - oldY) >> 16) + 1, actor.sprite,
																	actor.x >> 16, actor.y >> 16)
															&& actor.y >= anotherActor.y + (actor.y - oldY)) {
														int riderX = anotherActor.x;
														int riderY = anotherActor.y;
														anotherActor.y = actor.y - (-sprite.getTop() << 16);
														anotherActor.dx = actor.x - oldX;
														anotherActor.x += anotherActor.dx;
														anotherActor.dy = actor.y - oldY;
														if (findTileHit(anotherActor, anotherActor.x >> 16, anotherActor.y >> 16, anotherActor.dx, 5, 15 << 16) != 0) {
															anotherActor.x = riderX;
															anotherActor.y = riderY;
															anotherActor.dx = 0;
															anotherActor.dy = 0;
														}
													}
												}
												break;
											}
											default:
												break;
										}
										sprite.update();
										break;
									}
									case 9: {
										sprite.visible = true;
										// Type 9 projectiles: 0 spawn animation and then flight, 3
										// ballistic flight, 4 path motion, 7 explosion, 9 resting.
										switch (state) {
											case -1: {
												sprite.visible = false;
												continue;
											}
											case 0: {
												sprite.update();
												if (sprite.getFrame() == -1) {
													actor.state = 3;
												}
												continue;
											}
											case 3: {
												// One flight step moves by (dx, dy), then adds speed
												// pixels of gravity to dy. The projectile explodes
												// once timer drops below zero; the explosion is
												// silent in kind 4.
												actor.timer--;
												actor.y += actor.dy;
												actor.x += actor.dx;
												actor.dy += actor.speed << 16;
												if (actor.timer < 0) {
													actor.state = 7;
													sprite.setSequence(2);
													if (entryKind[currentLevel] != 4) {
														SoundPlayer.play(12);
													}
												} else {
													sprite.setAnimation(1);
												}
												sprite.update();
												continue;
											}
											case 4: {
												sprite.visible = true;
												if (entryKind[currentLevel] == 4) {
													sprite.update();
													sprite.setAnimation(1);
												}
												short pathId;
												if ((pathId = actor.pathTarget) == -1) {
													sprite.setAnimation(2);
													actor.state = 9;
													continue;
												}
												if (baseScript.pieceLength[pathId] == 0) {
													actor.x = baseScript.pieceX[pathId] << 16;
													actor.y = baseScript.pieceY[pathId] << 16;
													continue;
												}
												if (walkPath(baseScript, pathId, actor.pathOffset)) {
													short speedVal;
													speedVal = actor.speed;
													actor.pathTarget = pathSegment;
													actor.pathOffset = (short)(pathRemainder + speedVal);
													actor.x = pointX << 16;
													actor.y = pointY << 16;
													continue;
												}
												sprite.setAnimation(2);
												actor.state = 9;
												continue;
											}
											case 7: {
												sprite.update();
												if (sprite.getFrame() == -1) {
													sprite.visible = false;
													actor.state = -1;
													sprite.setSequence(0);
													// In kind 6 a finished explosion strips the struck
													// actor's whole value, whose slot is held in value,
													// and adds it to saveBuffer[2]. The actor becomes
													// type 0 playing sequence 1. Once saveBuffer[2]
													// reaches the pickup total, the end text shows in
													// mode 7.
													if (entryKind[currentLevel] == 6 && actor.index != targetActorIndex) {
														Actor actor2;
														short health;
														actor2 = actors[actor.value];
														health = actors[actor.value].value;
														actor2.value -= health;
														if (actor2.value <= 0) {
															if (entryKind[currentLevel] == 6) {
																actor2.type = 0;
																actor2.state = 0;
																actor2.sprite.setSequence(1);
															} else {
																actor2.state = -1;
															}
														}
														saveBuffer[2] += health;
														if (saveBuffer[2] >= saveBuffer[5]) {
															saveBuffer[14]++;
															stopRequested = false;
															mode = 7;
															SoundPlayer.play(10);
															GameScreen2.messageLines = TextList.wrapText(GameBase.texts[82], GameBase.screenWidth - 4, 2);
														}
													}
												}
												if (entryKind[currentLevel] == 6 && saveBuffer[5] - saveBuffer[2] <= 10
														&& sprite.getFrame() == sprite.getFrameCount() / 2 && actor.value != -1) {
													saveBuffer[2] += actors[actor.value].value;
												}
												continue;
											}
											case 9: {
												// In kind 4 a resting projectile sends the boss to
												// fetch it in state 10.
												if (entryKind[currentLevel] == 4) {
													actors[bossIndex].state = 10;
													sprite.update();
												}
												continue;
											}
											default:
												continue;
										}
									}
									default:
										break;
								}
							}
						}
					}

					int savedFlags;
					// Hit-box triggers read the key flags as they were before this block clears
					// them.
					savedFlags = keyFlags;

					if (mode != 4) {
						int dialogKey;
						// The hit box under the player's feet decides the trigger. Boxes whose
						// state is above zero need the action key and mark the actor standing in
						// that cell. Other boxes start their script as soon as no dialog is open.
						// Standing in no box clears the dialog.
						if ((dialogKey = baseScript.hitTest((player.x >> 16) / baseScript.cellSize, ((player.y >> 16) - 1) / baseScript.cellSize)) >= 0) {
							if (baseScript.getState(dialogKey) > 0) {
								int tileSlot;
								int foundIdx = -1;
								tileSlot = dialogKey;
								for (int k = 0; k < actors.length; k++) {
									if (actors[k] != null && actors[k].cell == tileSlot) {
										foundIdx = k;
										break;
									}
								}
								if (foundIdx >= 0) {
									actors[foundIdx].flagged = true;
								}
								if ((savedFlags & 2) != 0) {
									// The action is used up here when a marked actor exists and
									// nothing is being pushed, so player state 0 does not also
									// start an attack.
									if (targetActorIndex == -1 && foundIdx >= 0) {
										keyFlags = 0;
									}

									if (activeDialog == -1 && player.state == 0) {
										activateTrigger(scriptOfHitBox(dialogKey));
										if (entryKind[currentLevel] != 4
												&& entryKind[currentLevel] != 6
												&& entryKind[currentLevel] != 3) {
											SoundPlayer.play(5);
										}
									}
								}
							} else if (activeDialog == -1) {
								activateTrigger(scriptOfHitBox(dialogKey));
							}
						} else {
							activeDialog = -1;
						}
					}

					playerMove: {
						if (mode != 4) {
							int inputFlags;
							boolean upHeld;
							boolean downHeld;
							boolean leftHeld;
							boolean rightHeld;
							boolean actionHeld;
							int dxVal;
							int dyVal;
							inputFlags = keyFlags;
							// Direction bits of keyFlags: 4 left, 8 right, 16 up, 32 down, 2
							// action. 64 and 128 add up-left and up-right, and 256 and 512, read
							// in state 4, add down-left and down-right. The state switch only
							// chooses dxVal and dyVal in 16.16 pixels per tick; moveActorPlayer
							// applies them.
							upHeld = (inputFlags & 16) != 0
									|| (inputFlags & 64) != 0
									|| (inputFlags & 128) != 0;
							downHeld = (inputFlags & 32) != 0;
							leftHeld = (inputFlags & 4) != 0 || (inputFlags & 64) != 0;
							rightHeld = (inputFlags & 8) != 0 || (inputFlags & 128) != 0;
							actionHeld = (inputFlags & 2) != 0;
							dxVal = player.dx;
							dyVal = player.dy;

							switch (player.state) {
								case 0: {
									dxVal = 0;
									dyVal = 0;
									// State 0 is standing; the character with kind 1 does nothing
									// here in level kind 4.
									if (entryKind[currentLevel] == 4 && player.kind == 1) {
										break;
									}
									int tileHereVal;
									tileHereVal = tileHere();
									if (actionHeld) {
										int hitA;
										// Action next to a pushable actor at the same height
										// (filter allows only type 5) starts pushing it in state
										// 6.
										if ((hitA = findCollidingActor(player, (player.x >> 16) + (playerSprite.facing == 0 ? 1 : -1), player.y >> 16, -1 - (1 << 5), true)) != -1
												&& player.y >> 16 == actors[hitA].y >> 16) {
											targetActorIndex = hitA;
											actors[hitA].flagged = false;
											player.state = 6;
											playerSprite.setSequence(7);
											keyFlags = 0;
											break;
										}

										int cell;
										// Inside an action hit box the action belongs to the
										// trigger, so no attack starts.
										if ((cell = baseScript.hitTest((player.x >> 16) / baseScript.cellSize, ((player.y >> 16) - 1) / baseScript.cellSize)) >= 0
												&& baseScript.getState(cell) > 0) {
											break;
										}

										if (entryKind[currentLevel] != 4
												&& entryKind[currentLevel] != 5
												&& !pauseFlag) {
											if (player.kind == 0) {
												// Starts an attack in state 5. Kind 0 lunges 12
												// pixels per tick (768 << 10) in its facing
												// direction.
												dxVal = 768 << 10;
												if (playerSprite.facing == 1) {
													dxVal = -dxVal;
												}
											}

											player.state = 5;
											playerSprite.setSequence(10);
											SoundPlayer.play(player.kind == 1 ? 3 : 4);
											break;
										}
									}
									if (upHeld || downHeld) {
										int tileAboveVal;
										tileAboveVal = tileAbove();
										// Tiles with bit 0x800000 start climbing: up tests the
										// point above the feet and down the point at the feet.
										// Climbing moves 9 pixels per tick.
										if ((upHeld && (tileAboveVal & 0x800000) == 0x800000)
												|| (downHeld && (tileHereVal & 0x800000) == 0x800000)) {
											dyVal = 576 << 10;
											if (upHeld) {
												dyVal = -dyVal;
											}
											player.state = 3;
											playerSprite.setSequence(2);
											break;
										}
										if (downHeld) {
											int dropMask;
											// Down drops through the floor when the probe one
											// pixel lower finds no tile matching the mask and no
											// actor other than types 0 to 2. Kind 1 adds bit 21 to
											// the mask.
											dropMask = 0xf << 16;
											if (player.kind == 1) {
												dropMask |= 1 << 21;
											}
											int groundHit = findTileHit(player, player.x >> 16, (player.y >> 16) + 1, 0, 5, dropMask);
											int actorHit = findCollidingActor(player, player.x >> 16, (player.y >> 16) + 1, 7, true);
											if (groundHit == 0 && actorHit == -1) {
												player.y += 1 << 16;
												player.state = 2;
												playerSprite.setSequence(4);
												dyVal = 0 + 262152;
												break;
											}
										}
									}
									// Jumps when no solid tile is above the head: kind 0 starts at
									// -20 pixels per tick and kind 1 at -14. With a direction
									// held, kind 0 trades 2 pixels of lift for 9 pixels sideways.
									// Kind 1 standing in bit 21 tiles cannot jump.
									if (upHeld && (findTileHit(player, player.x >> 16, (player.y >> 16) - 1, 0, 1, 0xff << 16) & 0xf0000) == 0) {
										if (player.kind == 1 && (tileHereVal & 2097152) != 0) {
											playerSprite.setAnimation(8);
											break;
										}
										dyVal = -(player.kind == 0 ? 20 << 16 : 14 << 16);
										player.state = 1;
										playerSprite.setSequence(3);
										if (!leftHeld && !rightHeld) {
											break;
										}
										dyVal = -(player.kind == 0 ? 18 << 16 : 14 << 16);
										dxVal = 9 << 16;
										if (leftHeld) {
											dxVal = -dxVal;
											playerSprite.facing = 1;
											break;
										}
										playerSprite.facing = 0;
										break;
									}
									// The idle animation is 8 in bit 21 tiles and 0 elsewhere.
									// Landing animation 5 is left to play out.
									if (!leftHeld && !rightHeld) {
										if (playerSprite.animId != 5) {
											playerSprite.setAnimation((tileHereVal & 2097152) != 0 ? 8 : 0);
										}
										break;
									}
									// Walking moves 9 pixels per tick, or 6 for kind 1 in bit 21
									// tiles.
									dxVal = 9 << 16;
									if (player.state == 1) {
										dxVal += player.dx;
									}
									if (player.kind == 1 && (tileHereVal & 2097152) != 0) {
										dxVal = 6 << 16;
										playerSprite.setAnimation(9);
									} else {
										playerSprite.setAnimation(1);
									}
									if (leftHeld) {
										dxVal = -dxVal;
										playerSprite.facing = 1;
										break;
									}
									if (rightHeld) {
										playerSprite.facing = 0;
									}
									break;
								}
								case 1: {
									if (leftHeld || rightHeld) {
										dxVal = 9 << 16;
										if (leftHeld) {
											dxVal = -dxVal;
											playerSprite.facing = 1;
										}
									}

									// While rising, gravity of just over 4 pixels per tick
									// (262152) is added, so a -20 jump turns into a fall after
									// five ticks.
									if ((dyVal += 262152) > 0) {
										player.state = 2;
										playerSprite.setAnimation(4);
									}
									break;
								}
								case 2: {
									// While falling, horizontal speed decays by one pixel per
									// tick, but a held direction sets it to 3 pixels.
									if (dxVal > 0) {
										dxVal -= 1 << 16;
									} else if (dxVal < 0) {
										dxVal += 1 << 16;
									}

									if (leftHeld || rightHeld) {
										dxVal = 3 << 16;
										if (leftHeld) {
											dxVal = -dxVal;
											playerSprite.facing = 1;
										} else {
											playerSprite.facing = 0;
										}
									}

									dyVal += 262152;
									break;
								}
								case 3: {
									dxVal = 0;
									dyVal = 0;
									// Climbing stops the animation when no vertical key is held.
									// Moving past the climbable tiles snaps the player to a cell
									// row and stands them: the current row going up, 24 pixels
									// lower going down.
									if (!upHeld && !downHeld) {
										playerSprite.stop();
									} else {
										dyVal = 576 << 10;
										if (upHeld) {
											dyVal = -dyVal;
										}
										if ((baseScript.getValueAt(player.x >> 16, (player.y + dyVal >> 16) + (upHeld ? -1 : 1)) & 0x800000) == 0) {
											int row;
											row = ((player.y >> 16) + (upHeld ? 0 : 24)) / baseScript.cellSize;
											player.y = row * baseScript.cellSize << 16;
											dyVal = 0;
											keyFlags = 0;
											player.state = 0;
											playerSprite.setAnimation(0);
											break;
										}
										playerSprite.setAnimation(2);
									}
									if (!leftHeld && !rightHeld) {
										break;
									}
									dxVal = 9 << 16;
									if (leftHeld) {
										dxVal = -dxVal;
										playerSprite.facing = 1;
									} else {
										playerSprite.facing = 0;
									}

									int hitA;
									// Moving sideways off a ladder jumps when up is held and no
									// wall is ahead (16 or 10 pixels). With no ground and no
									// ladder tile, the player starts to fall instead.
									hitA = findTileHit(player, player.x + dxVal >> 16, (player.y + dyVal >> 16) + 1, dxVal, 5, 0xff << 16);

									if (upHeld && (hitA & 0xf0000) == 0) {
										dyVal = -(player.kind == 0 ? 16 << 16 : 10 << 16);
										player.state = 1;
										playerSprite.setAnimation(3);
										break;
									}
									int hitB;
									hitB = baseScript.getValueAt(player.x >> 16, player.y + dyVal >> 16);
									if (hitA == 0
											&& (hitB & 0x800000) == 0) {
										player.state = 2;
										playerSprite.setAnimation(4);
									}
									break;
								}
								case 4: {
									if (playerSprite.animId == 1 && playerSprite.getFrame() == -1) {
										playerSprite.setSequence(0);
									}

									boolean anyDown;
									boolean anyLeft;
									boolean anyRight;
									// State 4 moves freely without gravity. Held directions add 4
									// pixels per tick, releasing all keys decays speed by 2, and a
									// stopped player drifts by a random amount up to 4. Speed is
									// capped at 10 per axis.
									anyDown = downHeld || (inputFlags & 256) != 0 || (inputFlags & 512) != 0;
									anyLeft = leftHeld || (inputFlags & 256) != 0;
									anyRight = rightHeld || (inputFlags & 512) != 0;

									if (actionHeld) {
										// Action during animation 0 strikes a type 3 actor in
										// reach. A pushed object is thrown from the player's
										// position, and the player goes to state -1 once the boss
										// has no health left.
										if (playerSprite.animId == 0) {
											int hitA;
											if ((hitA = findCollidingActor(player, player.x >> 16, player.y >> 16, -9, true)) != -1
													&& playerSprite.animId == 0) {
												reduceHealth(actors[hitA], 1);
												playerSprite.setSequence(1);
											}
											if (targetActorIndex != -1) {
												actors[targetActorIndex].x = player.x;
												actors[targetActorIndex].y = player.y;
												actors[targetActorIndex].state = 7;
												actors[targetActorIndex].sprite.setSequence(hitA == -1 ? 1 : 0);
												if (actors[bossIndex].value > 0) {
													playerSprite.setSequence(1);
												} else {
													player.state = -1;
												}
											}
											SoundPlayer.play(3);
										}
										player.dx = 0;
										player.dy = 0;
										keyFlags = 0;
										break;
									}
									if (anyLeft) {
										dxVal -= 4 << 16;
									} else if (anyRight) {
										dxVal += 4 << 16;
									}

									if (upHeld) {
										dyVal -= 4 << 16;
									} else if (anyDown) {
										dyVal += 4 << 16;
									}

									if (!upHeld && !anyDown && !anyLeft && !anyRight && !actionHeld) {
										if (dxVal != 0) {
											if (dxVal > 0) {
												dxVal -= 2 << 16;
												if (dxVal < 0) {
													dxVal = 0;
												}
											} else {
												dxVal += 2 << 16;
												if (dxVal > 0) {
													dxVal = 0;
												}
											}
										}
										if (dyVal != 0) {
											if (dyVal > 0) {
												dyVal -= 2 << 16;
												if (dyVal < 0) {
													dyVal = 0;
												}
											} else {
												dyVal += 2 << 16;
												if (dyVal > 0) {
													dyVal = 0;
												}
											}
										}
									}
									if (dxVal == 0 && dyVal == 0) {
										dxVal += ChunkDecoder.random(-(4 << 16), 4 << 16);
										dyVal += ChunkDecoder.random(-(4 << 16), 4 << 16);
									}

									if (dxVal > 10 << 16) {
										dxVal = 10 << 16;
									} else if (dxVal < -(10 << 16)) {
										dxVal = -(10 << 16);
									}
									if (dyVal > 10 << 16) {
										dyVal = 10 << 16;
										break;
									}
									if (dyVal < -(10 << 16)) {
										dyVal = -(10 << 16);
									}
									break;
								}
								case 5: {
									// State 5 attack. Kind 1 hurts a type 3 actor at most once
									// every 14 ticks, while kind 0 stuns it for 70 ticks. With no
									// enemy in reach, a type 6 actor that matches the character
									// breaks: a negative value for kind 0, a positive one for kind
									// 1.
									dxVal = 0;
									dyVal = 0;
									int hitA;
									if ((hitA = findCollidingActor(player, player.x >> 16, player.y >> 16, -9)) != -1) {
										if (entryKind[currentLevel] != 4) {
											if (player.kind == 1) {
												int nextHitTime = player.timer + 14;
												if (playTicks > nextHitTime) {
													reduceHealth(actors[hitA], 1);
													player.timer = playTicks;
												}
											} else {
												actors[hitA].timer = 70;
												actors[hitA].state = 6;
												actors[hitA].sprite.setAnimation(2);
											}
										}
									} else {
										int hitB;
										if ((hitB = findCollidingActor(player, player.x >> 16, player.y >> 16, -65)) != -1
												&& (actors[hitB].value < 0 && player.kind == 0
												|| actors[hitB].value > 0 && player.kind == 1)) {
											if (actors[hitB].sprite.sequenceLength() > 1) {
												actors[hitB].state = 1;
												actors[hitB].sprite.setAnimation(1);
											} else {
												actors[hitB].sprite.visible = false;
												actors[hitB].state = -1;
											}
											SoundPlayer.play(8);
										}
									}
									// The attack continues while action is held. It ends when its
									// animation finishes or when a direction key is pressed.
									if (playerSprite.getFrame() == -1
											|| (playerSprite.animId != 10 && playerSprite.animId != 13)) {
										if (actionHeld) {
											playerSprite.setSequence(10);
										} else {
											player.state = 0;
										}
									}
									if (player.kind == 1) {
										if (playerSprite.getFrame() == -1) {
											playerSprite.setSequence(13);
										} else if (actionHeld) {
											playerSprite.setAnimation(13);
										} else {
											player.state = 0;
										}
									}
									if (upHeld || downHeld || leftHeld || rightHeld) {
										player.state = 0;
										if (actionHeld) {
											keyFlags = 0;
										}
									}
									break;
								}
								case 6: {
									dxVal = 0;
									dyVal = 0;
									// Action ends the push unless the pushed object overlaps an
									// actor of the second character's type.
									if (actionHeld && targetActorIndex != -1) {
										int hitA;
										hitA = -1;
										if (dialogPlayer != null) {
											hitA = findCollidingActor(actors[targetActorIndex], actors[targetActorIndex].x >> 16, actors[targetActorIndex].y >> 16, ~(1 << dialogPlayer.type), true);
										}
										if (hitA == -1) {
											targetActorIndex = -1;
											player.state = 0;
											keyFlags = 0;
											break;
										}
									}

									// Pushing moves 6 pixels per tick. Animation 6 or 7 depends on
									// the held direction relative to the facing.
									if (!leftHeld && !rightHeld || upHeld) {
										playerSprite.stop();
										break;
									}
									dxVal = 6 << 16;
									if (leftHeld) {
										dxVal = -dxVal;
									}
									if (leftHeld) {
										playerSprite.setAnimation(playerSprite.facing == 0 ? 6 : 7);
										break;
									}
									playerSprite.setAnimation(playerSprite.facing == 0 ? 7 : 6);
									break;
								}
								case 7: {
									// State 7 is a path trip. Animation 11, set when op 35 starts
									// the trip, plays first. The player is then hidden while
									// walkPath moves them. At the end, animation 12 plays, after
									// which the player stands and scripts resume.
									if (playerSprite.animId == 11) {
										playerSprite.visible = true;
										playerSprite.update();
										if (playerSprite.getFrame() == -1) {
											playerSprite.visible = false;
											playerSprite.setSequence(0);
										}
										break playerMove;
									}
									if (playerSprite.animId == 12) {
										playerSprite.visible = true;
										playerSprite.update();
										if (playerSprite.getFrame() == -1) {
											player.state = 0;
											playerSprite.setSequence(0);
											scriptsWaiting = false;
										}
										break playerMove;
									}
									playerSprite.visible = false;
									short pathId;
									if ((pathId = player.pathTarget) == -1) {
										playerSprite.setSequence(12);
										SoundPlayer.play(9);
										break playerMove;
									}
									if (baseScript.pieceLength[pathId] == 0) {
										player.x = baseScript.pieceX[pathId] << 16;
										player.y = baseScript.pieceY[pathId] << 16;
										playerSprite.setSequence(12);
										SoundPlayer.play(9);
										break playerMove;
									}
									if (walkPath(baseScript, pathId, player.pathOffset)) {
										short speedVal;
										speedVal = player.speed;
										player.pathTarget = pathSegment;
										player.pathOffset = (short)(pathRemainder + speedVal);
										player.x = pointX << 16;
										player.y = pointY << 16;
										break playerMove;
									}
									player.x = pointX << 16;
									player.y = pointY << 16;
									playerSprite.setSequence(12);
									SoundPlayer.play(9);
									break playerMove;
								}
								default:
									break;
							}
							// moveActorPlayer applies the velocity with collisions; -1 means
							// nothing was moved.
							if (moveActorPlayer(player, playerSprite, dxVal, dyVal) == -1) {
								player.moveTo(0, 0);
							}
							int fallDy = dyVal;
							int moveDx = dxVal;
							int below;
							// Any actor one pixel below the feet, other than types 0, 1, 2 and 9,
							// counts as ground.
							below = findCollidingActor(player, player.x >> 16, (player.y >> 16) + 1, 1 << 9 | 1 << 2 | 1 << 1 | 1, false);
							// Direction for the tile probes: the move when there is one, else 0 or
							// 1 from the facing.
							int facingDir = moveDx != 0 ? moveDx : playerSprite.facing == 0 ? 0 : 1;

							switch (player.state) {
								case 0:
								case 5:
								case 6: {
									int hitFlags;
									// Grounded states start a fall, 3 pixels sideways, when there
									// is neither a matching tile nor an actor below. The fall also
									// drops any push.
									hitFlags = 13565952;
									if (player.kind == 1) {
										hitFlags |= 1 << 21;
									}
									int ground;
									ground = findTileHit(player, player.x >> 16, (player.y >> 16) + 1, facingDir, 5, hitFlags);
									if (below == -1 && ground == 0) {
										player.dx = 3 << 16;
										if (moveDx < 0) {
											player.dx = -player.dx;
										}
										targetActorIndex = -1;
										player.y += 1 << 16;
										player.state = 2;
										playerSprite.setAnimation(4);
										break;
									}
									int pushable;
									// A type 5 block beside the player at the same height shows
									// the marker while nothing is pushed. A pushed object at
									// another height, or one that is gone, ends the push.
									pushable = findCollidingActor(player, (player.x >> 16) + (playerSprite.facing == 0 ? 1 : -1), player.y >> 16, -1 - (1 << 5), false);
									if (targetActorIndex == -1 && pushable != -1 && player.y >> 16 == actors[pushable].y >> 16) {
										actors[pushable].flagged = true;
									}
									if (targetActorIndex != -1
											&& (actors[targetActorIndex].y >> 16 != player.y >> 16 || actors[targetActorIndex].state == -1)) {
										targetActorIndex = -1;
										player.state = 0;
									}
									break;
								}
								case 1: {
									// Rising into a climbable tile grabs it.
									if ((tileAbove() & 8388608) == 8388608) {
										player.state = 3;
										playerSprite.setAnimation(2);
									}
									break;
								}
								case 2: {
									int touchA;
									int tileHereVal;
									int hitA;
									touchA = tileAbove();
									tileHereVal = tileHere();
									// Landing checks. Outside bit 22 and 23 tiles, a solid tile
									// below ends the fall. In those tiles the player lands at the
									// tile's top only when the tile at the previous position was
									// empty, different or bit 23. Bit 21 tiles do not hold kind 0.
									hitA = findTileHit(player, player.x >> 16, (player.y >> 16) + 1, facingDir, 5, 13565952);
									if ((tileHereVal & 4194304) == 0
											&& (tileHereVal & 8388608) == 0
											&& (player.kind != 1 || (tileHereVal & 2097152) == 0)) {
										if ((hitA & 983040) != 0) {
											player.state = 0;
											playerSprite.setAnimation(5);
										}
									} else {
										int hitB;
										if ((hitB = baseScript.getValueAt(player.x >> 16, player.y - fallDy >> 16)) == 0
												|| (hitB & 4194304) != 0 && hitB != tileHereVal
												|| (hitB & 8388608) != 0) {
											if (player.kind == 0 && (tileHereVal & 2097152) != 0) {
												break;
											}
											player.y = (tileHereVal & 0x3fff) / baseScript.cols * baseScript.cellSize << 16;
											player.state = 0;
											playerSprite.setAnimation(5);
											break;
										}
									}
									if ((touchA & 8388608) == 8388608
											&& (tileHereVal & 8388608) == 8388608) {
										player.state = 3;
										playerSprite.setAnimation(2);
										break;
									}
									if ((tileHereVal & 8388608) != 0) {
										player.state = 0;
										playerSprite.setAnimation(5);
										break;
									}
									if ((touchA & 4194304) != 0) {
										if (below != -1) {
											player.state = 0;
											playerSprite.setAnimation(5);
										}
										break;
									}
									if ((hitA & 983040) != 0) {
										player.state = 0;
										playerSprite.setAnimation(5);
										break;
									}
									if (below != -1) {
										// Falling onto a type 3 actor from above, outside kinds 3
										// to 5, bounces the player with a jump and costs it one
										// health. A platform (type 8) catches the player at or
										// below its feet. Other actors below also land the player.
										if (actors[below].type == 3
												&& entryKind[currentLevel] != 4
												&& entryKind[currentLevel] != 5
												&& entryKind[currentLevel] != 3) {
											if (player.y - fallDy <= actors[below].y - (-actors[below].sprite.getTop() << 16)) {
												player.dy = -(player.kind == 0 ? 20 << 16 : 14 << 16);
												player.y = actors[below].y - (-actors[below].sprite.getTop() << 16);
												reduceHealth(actors[below], 1);
												player.state = 1;
												playerSprite.setAnimation(3);
											}
										} else if (actors[below].type == 8) {
											if (entryKind[currentLevel] == 3
													|| actors[below].y >= player.y) {
												player.y = actors[below].y - (-actors[below].sprite.getTop() << 16);
												player.state = 0;
												playerSprite.setAnimation(5);
											}
										} else if (entryKind[currentLevel] != 4
												&& entryKind[currentLevel] != 5
												&& entryKind[currentLevel] != 3) {
											player.state = 0;
											playerSprite.setAnimation(5);
										} else if (actors[below].type != 3) {
											player.state = 0;
											playerSprite.setAnimation(5);
										}
									}
									break;
								}
								case 3: {
									int touchA;
									touchA = tileHere();
									// Climbing ends on an actor other than type 3 or on a solid
									// tile. It turns into a fall when the tile at the feet is
									// empty or has bit 22.
									if (below != -1 && actors[below].type != 3
											|| (touchA & 983040) != 0 && (touchA & 4194304) == 0) {
										player.state = 0;
										playerSprite.setAnimation(0);
										break;
									}
									if (touchA != 0 && (touchA & 4194304) == 0) {
										break;
									}
									player.state = 2;
									playerSprite.setAnimation(4);
									break;
								}
								default:
									break;
							}
							// Blinks during invulnerability, with visibility flipping every two
							// ticks: 21 and 20 show, 19 and 18 hide, 17 and 16 show.
							if (waitTicks > 0) {
								waitTicks--;
								playerSprite.visible = (waitTicks & 2) != 2;
							} else {
								playerSprite.visible = true;
							}
							playerSprite.update();
						}
					}
					if (dialogPlayer != null) {
						switch (dialogPlayer.state) {
							// The inactive character takes no input and falls 4 pixels per tick
							// when nothing is under it.
							case 0: {
								int dyVal;
								int hitA;
								int hitB;
								dyVal = 262152;

								hitA = findTileHit(dialogPlayer, dialogPlayer.x >> 16, dialogPlayer.y + dyVal >> 16, dialogPlayer.dx, 5, 0xff << 16);

								hitB = findCollidingActor(dialogPlayer, dialogPlayer.x >> 16, (dialogPlayer.y >> 16) + 1, 7, false);

								if (hitA == 0 && hitB == -1 && moveActorPlayer(dialogPlayer, dialogPlayer.sprite, 0, dyVal) == -1) {
									dialogPlayer.moveTo(0, 0);
								}
								break;
							}
							case 3: {
								dialogPlayer.sprite.stop();
								break;
							}
							default:
								break;
						}
						dialogPlayer.sprite.update();
					}
					// The camera and the depth order follow this tick's moves.
					updateCamera();
					if (baseScript != null) {
						sortActors(baseScript.objects);
					}
				}
				break;
			}
			case 5: {
				// Mode 5 plays the results dialog, then shows the results page in mode 6.
				if (!advanceDialog(currentKey)) {
					GameScreen2.messageLines = null;
					mode = 6;
				}
				break;
			}
			case 6: {
				// A confirm key leaves the results. lastStep -1 restarts loading, and the level
				// counters are cleared. Demo play past level 1, level 99 and non-record play exit
				// to state 2 with finishedFlag 3, 4 or 2. Otherwise loading of the next level
				// begins.
				if (isConfirmKey(currentKey)) {
					currentKey = 0;
					keyFlags = 0;
					GameBase.lastStep = -1;
					ChunkDecoder.fill(saveBuffer, 0);
					if (GameBase.demoMode && currentLevel >= 2 && GameScreen2.recordMode != 0) {
						mode = 0;
						GameBase.state = 2;
						finishedFlag = 3;
						return;
					}
					if (currentLevel == 99) {
						mode = 0;
						GameBase.state = 2;
						finishedFlag = 4;
						return;
					}
					if (GameScreen2.recordMode == 0) {
						mode = 0;
						GameBase.state = 2;
						finishedFlag = 2;
						return;
					}
					if (GameBase.startLoading(0)) {
						return;
					}
				}
				break;
			}
			case 7: {
				keyFlags = 0;
				break;
			}
			case 8: {
				int cheatKey;
				if ((cheatKey = handleCheatKey(currentKey)) > 0) {
					runCheatCode(cheatKey);
				}
				keyFlags = 0;
				break;
			}
			default:
				break;
		}
		// Key presses last one tick; held flags are also dropped when inputState is 2.
		currentKey = 0;
		if (inputState == 2) {
			keyFlags = 0;
		}
		inputState = 0;
	}

	/**
	 * Chooses the scroll for cameraMode, clamps it to the map and derives the parallax offsets. It
	 * does nothing without baseScript and player.
	 */
	private static void updateCamera() {
		if (baseScript != null && player != null) {
			scrollOffsetY = Math.max(0, scrollOffsetY);
			scrollOffsetY = Math.min(baseScript.height - GameLogic.screenHeight, scrollOffsetY);
			int newScrollX;
			int newScrollY;
			newScrollX = scrollOffsetX;
			newScrollY = scrollOffsetY;
			switch (cameraMode) {
				case 0: {
					// Follow mode aims 12 pixels ahead in the player's facing direction and moves
					// at most 12 pixels per axis per tick. A gap of a full screen or more, or a
					// path trip, snaps the view at once.
					scrollOffsetY = Math.max(0, (player.y >> 16) - halfHeight);
					int clampedY = scrollOffsetY = Math.min(baseScript.height - GameLogic.screenHeight, scrollOffsetY);
					int playerX;
					int playerY;
					int dxCam;
					int dyCam;
					playerX = player.x >> 16;
					if (playerSprite.facing != 0) {
						playerX -= halfWidth + 12;
					} else {
						playerX -= (halfWidth - 12);
					}
					playerY = (player.y >> 16) - halfHeight;
					dxCam = playerX - newScrollX;
					dyCam = playerY - clampedY;
					if (player.state != 7) {
						if (Math.abs(dxCam) < GameLogic.screenWidth) {
							dxCam = ChunkDecoder.clamp(dxCam, -12, 12);
						}
						if (Math.abs(dyCam) < GameLogic.screenHeight) {
							dyCam = ChunkDecoder.clamp(dyCam, -12, 12);
						}
					}
					newScrollX += dxCam;
					newScrollY = clampedY + dyCam;
					break;
				}
				case 2: {
					newScrollX = cameraFocusX - halfWidth;
					newScrollY = cameraFocusY - halfHeight;
					int focusIdx;
					if ((focusIdx = findActorIndex(cameraFocusIndex)) != -1) {
						int viewX;
						int viewY;
						int stepX, stepY;
						viewX = (actors[focusIdx].x >> 16) - halfWidth;
						viewY = (actors[focusIdx].y >> 16) - halfHeight;
						int dxCam = viewX - newScrollX;
						int dyCam = viewY - newScrollY;
						// Clamping to 100 * cameraSpeed / 100 is plus or minus cameraSpeed. The
						// pan ends when both steps are zero, which releases waiting scripts.
						stepX = ChunkDecoder.clamp(dxCam, -(100 * cameraSpeed) / 100, 100 * cameraSpeed / 100);
						stepY = ChunkDecoder.clamp(dyCam, -(100 * cameraSpeed) / 100, 100 * cameraSpeed / 100);
						newScrollX += stepX;
						newScrollY += stepY;
						cameraFocusX += stepX;
						cameraFocusY += stepY;
						if (stepX == 0 && stepY == 0) {
							scriptsWaiting = false;
						}
					}
					break;
				}
				case 3: {
					// Path mode advances cameraSpeed pixels per tick. Corner style 3 slows it by
					// 30 percent, at least 1, and style 4 speeds it by 50 percent, so speed 24
					// becomes 17 or 36. At the path end the camera holds in mode -1 and scripts
					// resume.
					pathProgress += cameraSpeed;
					if (walkPath(baseScript, pathTargetIndex, pathProgress)) {
						boolean cornerFlag;
						cornerFlag = pathTargetIndex != pathSegment;
						pathTargetIndex = pathSegment;
						pathProgress = pathRemainder;
						newScrollX = pointX - halfWidth;
						newScrollY = pointY - halfHeight;
						if (cornerFlag) {
							int styleVal;
							int absSpeed;
							styleVal = baseScript.pieceIndex[pathTargetIndex] & 63;
							absSpeed = Math.abs(cameraSpeed);
							if (styleVal == 3) {
								cameraSpeed = absSpeed - Math.max(1, absSpeed * 30 / 100);
								break;
							}
							if (styleVal == 4) {
								cameraSpeed = absSpeed + Math.max(1, absSpeed * 50 / 100);
							}
						}
						break;
					}
					newScrollX = pointX - halfWidth;
					newScrollY = pointY - halfHeight;
					cameraMode = -1;
					scriptsWaiting = false;
					break;
				}
				case 4:
				case 5: {
					int centerX;
					int centerY;
					int targetX;
					int targetY;
					int stepX, stepY;
					// The return pans start from panX and panY and move toward the player, or
					// toward the second character in mode 5.
					centerX = panX - halfWidth;
					centerY = panY - halfHeight;
					targetX = (player.x >> 16) - halfWidth;
					targetY = (player.y >> 16) - halfHeight;
					if (cameraMode == 5 && dialogPlayer != null) {
						targetX = (dialogPlayer.x >> 16) - halfWidth;
						targetY = (dialogPlayer.y >> 16) - halfHeight;
					}
					int deltaX = targetX - centerX;
					int deltaY = targetY - centerY;

					stepX = ChunkDecoder.clamp(deltaX, -(100 * cameraSpeed) / 100, 100 * cameraSpeed / 100);
					stepY = ChunkDecoder.clamp(deltaY, -(100 * cameraSpeed) / 100, 100 * cameraSpeed / 100);
					newScrollX = centerX + stepX;
					newScrollY = centerY + stepY;
					panX += stepX;
					panY += stepY;
					if (stepX == 0 && stepY == 0) {
						scriptsWaiting = false;
					}
					break;
				}
				default:
					break;
			}

			// Final clamp to the map. The far layer scrolls at a quarter and the middle layer at
			// half of the horizontal scroll.
			scrollOffsetX = ChunkDecoder.clamp(newScrollX, 0, baseScript.width - GameLogic.screenWidth);
			scrollOffsetY = ChunkDecoder.clamp(newScrollY, 0, baseScript.height - GameLogic.screenHeight);
			resetX = scrollOffsetX / 4;
			resetY = scrollOffsetY;
			focusX = scrollOffsetX / 2;
			focusY = scrollOffsetY;
		}
	}

	/**
	 * Probes the tiles along one edge of the actor's box placed at (x, y): side 5 is the bottom, 1
	 * the top, 3 the right, 7 the left, and any other value the whole box. Callers read the result
	 * as flag bits plus a cell index in the low 14 bits, with 0 meaning nothing found.
	 */
	private static int findTileHit(Actor actor, int x, int y, int dx, int side, int filter) {
		int left = x + actor.sprite.getLeft();
		int top = y + actor.sprite.getTop();
		int right = x + actor.sprite.getRight();
		int bottom = y + actor.sprite.getBottom();
		if (side == 5) {
			return baseScript.findCell(left, bottom, right, bottom, dx > 0, filter);
		}
		if (side == 1) {
			return baseScript.findCell(left, top, right, top, dx > 0, filter);
		}
		if (side == 3) {
			return baseScript.findCell(right, top, right, bottom, dx > 0, filter);
		}
		if (side == 7) {
			return baseScript.findCell(left, top, left, bottom, dx > 0, filter);
		}
		return baseScript.findCell(left, top, right, bottom, dx > 0, filter);
	}

	/**
	 * Tile value one pixel above the player's feet; tileHere below gives the value at the feet.
	 */
	private static int tileAbove() {
		return baseScript.getValueAt(player.x >> 16, (player.y >> 16) - 1);
	}

	private static int tileHere() {
		return baseScript.getValueAt(player.x >> 16, player.y >> 16);
	}

	/**
	 * Moves an actor by (dx, dy) with collisions and returns the OR of the horizontal and vertical
	 * tile hits, or -1 for missing input. Steps are capped at 20 pixels per axis. The order
	 * matters: horizontal tiles, then the pushed object, damage, blocking actors, and finally
	 * vertical tiles and actors.
	 */
	private static int moveActorPlayer(Actor actor, Sprite sprite, int dx, int dy) {
		if (baseScript == null || actor == null || sprite == null) {
			return -1;
		}
		if (dx > 20 << 16) {
			dx = 20 << 16;
		}
		if (dy > 20 << 16) {
			dy = 20 << 16;
		}
		if (dx < -(20 << 16)) {
			dx = -(20 << 16);
		}
		if (dy < -(20 << 16)) {
			dy = -(20 << 16);
		}
		int newYPos = clampY(actor.y + dy);
		int newXPos = clampX(actor.x + dx);
		int targetStartX = targetActorIndex >= 0 ? actors[targetActorIndex].x : 0;
		int facingDir = dx != 0 ? dx : sprite.facing == 0 ? 0 : 1;
		int hitX;
		if (((hitX = findTileHit(actor, newXPos >> 16, actor.y >> 16, dx, facingDir > 0 ? 3 : 7, 0xff << 16)) & 0xf0000) != 0) {
			int tileLeft;
			int snapX;
			// A wall hit snaps the actor beside the cell's column: moving right it stops one pixel
			// left of the cell, moving left it stops at the cell's right edge.
			tileLeft = (hitX & 0x3fff) % baseScript.cols * baseScript.cellSize;
			if (dx > 0) {
				snapX = tileLeft - (sprite.getRight() + 1);
			} else {
				snapX = tileLeft + (baseScript.cellSize - sprite.getLeft());
			}
			newXPos = snapX << 16;
			dx = newXPos - actor.x;
			facingDir = dx != 0 ? dx : sprite.facing == 0 ? 0 : 1;
		}
		// push the carried object along with the actor
		if (actor.state == 6 && targetActorIndex >= 0 && actors[targetActorIndex].y >> 16 == actor.y >> 16) {
			int hitA;
			int snapX;
			int snapY;
			int jumpHit;
			int jumpBlock;
			// The pushed object moves by the same dx unless another type 5 actor blocks the player
			// (filter -33). Walls and types 5 and 6 (filter -97) snap it flush against them.
			hitA = findCollidingActor(actor, newXPos >> 16, actor.y >> 16, -33, false);
			snapX = actors[targetActorIndex].x + dx >> 16;
			snapY = actors[targetActorIndex].y >> 16;
			jumpHit = findTileHit(actors[targetActorIndex], snapX, snapY, dx, facingDir > 0 ? 3 : 7, 0xff << 16);
			jumpBlock = findCollidingActor(actors[targetActorIndex], snapX, snapY, -97, true);
			if (hitA == -1 || hitA == targetActorIndex) {
				if ((jumpHit & 0xf0000) == 0) {
					actors[targetActorIndex].x += dx;
					if (jumpBlock != -1) {
						actors[targetActorIndex].x = (actors[jumpBlock].x >> 16) + (facingDir > 0 ? -actors[targetActorIndex].sprite.getRight() - 1 + actors[jumpBlock].sprite.getLeft() : -actors[targetActorIndex].sprite.getLeft() + actors[jumpBlock].sprite.getRight() + 1) << 16;
					}
				} else {
					int snapJ;
					int offJ;
					snapJ = (jumpHit & 0x3fff) % baseScript.cols * baseScript.cellSize;
					offJ = facingDir > 0 ? -actors[targetActorIndex].sprite.getRight() - 1 : baseScript.cellSize - actors[targetActorIndex].sprite.getLeft() + 1;
					actors[targetActorIndex].x = snapJ + offJ << 16;
				}
			}
			actors[targetActorIndex].dx = dx;
		}

		// Damage contact. Only types 3 and 9 hurt: only type 3 in kind 4, and in kind 5 while the
		// projectile is not on its last explosion frame. Enemies hurt unless stunned, and outside
		// kind 3 not while the player falls. Nothing hurts while waitTicks runs.
		if (actor.state != 4) {
			int extra;
			extra = -1 - ((1 << 9) | (1 << 3));
			if (entryKind[currentLevel] == 4 || (entryKind[currentLevel] == 5 && projectileIndex >= 0 && (actors[projectileIndex].state != 7 || actors[projectileIndex].sprite.getFrame() != actors[projectileIndex].sprite.getFrameCount() - 1))) {
				extra = -1 - (1 << 3);
			}
			int hitCount;
			if ((hitCount = findCollidingActor(actor, newXPos >> 16, actor.y >> 16, extra, true)) != -1 && waitTicks == 0
					&& ((actors[hitCount].type == 3 && actors[hitCount].state != 6 && (player.state != 2 || entryKind[currentLevel] == 3)) || actors[hitCount].type == 9)) {
				// Each hit costs a life and is counted in saveBuffer[6]. Kind 3 loses every life
				// at once, and kind 4 puts the boss into state 2 with sequence 4. Outside kind 5,
				// a projectile explodes on contact.
				lives--;
				saveBuffer[6]++;
				if (entryKind[currentLevel] == 3) {
					lives = 0;
				} else if (entryKind[currentLevel] == 4) {
					actors[bossIndex].state = 2;
					actors[bossIndex].sprite.setSequence(4);
				}
				if (actors[hitCount].type == 9 && entryKind[currentLevel] != 5) {
					actors[hitCount].state = 7;
					actors[hitCount].sprite.setSequence(2);
				}
				// With no lives left the end text shows in mode 7; otherwise 21 ticks of
				// invulnerability start.
				if (lives <= 0) {
					saveBuffer[14]++;
					stopRequested = false;
					mode = 7;
					SoundPlayer.play(10);
					GameScreen2.messageLines = TextList.wrapText(GameBase.texts[82], GameBase.screenWidth - 4, 2);
				} else {
					waitTicks = 21;
					SoundPlayer.play(11);
				}
			}
		}
		int blockY;
		// Types 5 and 6 block sideways motion: the actor is placed flush against them, and a
		// pushed object keeps pace with the corrected dx.
		if (actor.state != 4 && (blockY = findCollidingActor(actor, newXPos >> 16, actor.y >> 16, -97, false)) != -1 && dx != 0) {
			if (dx > 0) {
				newXPos = actors[blockY].x - ((-actors[blockY].sprite.getLeft() + sprite.getRight() + 1) << 16);
			} else if (dx < 0) {
				newXPos = actors[blockY].x + ((actors[blockY].sprite.getRight() - sprite.getLeft() + 1) << 16);
			}
			dx = newXPos - actor.x;
			if (targetActorIndex >= 0 && actors[targetActorIndex].y >> 16 == actor.y >> 16) {
				actors[targetActorIndex].x = targetStartX + dx;
				actors[targetActorIndex].dx = dx;
			}
		}

		int hitY;
		// A vertical tile hit snaps the feet one pixel above the cell top when moving down, or the
		// head to the cell bottom when moving up, and stops vertical motion.
		if (((hitY = findTileHit(actor, newXPos >> 16, newYPos >> 16, facingDir, dy >= 0 ? 5 : 1, 0xff << 16)) & 0xf0000) != 0) {
			new StringBuffer().append(playTicks).append("\t\t Y-collision detected hitTile=").append(hitY).append(" [")
					.append((hitY & 0x3fff) % baseScript.cols).append("][").append((hitY & 0x3fff) / baseScript.cols)
					.append("] leftToRight ").append(facingDir).toString();
			Platform.incrementIdle();
			int tileHeight;
			int snapY;
			tileHeight = (hitY & 0x3fff) / baseScript.cols * baseScript.cellSize;
			if (dy >= 0) {
				snapY = tileHeight - (sprite.getBottom() + 1);
			} else {
				snapY = tileHeight + (baseScript.cellSize - sprite.getTop());
			}
			newYPos = snapY << 16;
			dy = 0;
		}
		int blockX;
		// Types 5 and 6 also stop vertical motion, standing the actor on top of them or holding it
		// below.
		if (actor.state != 4 && (blockX = findCollidingActor(actor, newXPos >> 16, newYPos >> 16, -97, false)) != -1 && dy != 0) {
			if (dy > 0) {
				newYPos = actors[blockX].y - (-actors[blockX].sprite.getTop() << 16);
			} else if (dy < 0) {
				newYPos = actors[blockX].y + (-sprite.getTop() << 16);
			}
			dy = 0;
		}

		// moveTo receives the corrected deltas before the new position is written.
		actor.moveTo(dx, dy);
		actor.x = newXPos;
		actor.y = newYPos;
		return hitX | hitY;
	}

	/**
	 * Subtracts damage, adds it to saveBuffer[11] and returns true on a kill. A kill counts in
	 * saveBuffer[1] and sets dying state 1, with an animation chosen by level kind. Survivors are
	 * stunned in state 6 except in kind 6, and kind 5 stuns them for 28 ticks.
	 */
	private static boolean reduceHealth(Actor actor, int dmg) {
		actor.value -= dmg;
		saveBuffer[11] += dmg;
		if (actor.value <= 0) {
			saveBuffer[1]++;
			actor.state = 1;
			if (entryKind[currentLevel] != 4) {
				if (entryKind[currentLevel] == 6) {
					actor.sprite.setAnimation((actor.sprite.animId / 4 << 2) + 2);
				} else {
					actor.sprite.setAnimation(1);
				}
			}
			SoundPlayer.play(8);
			return true;
		}
		if (entryKind[currentLevel] != 6) {
			actor.state = 6;
			if (entryKind[currentLevel] == 4) {
				actor.sprite.setAnimation(5);
				SoundPlayer.play(4);
			} else {
				if (entryKind[currentLevel] == 5) {
					actor.timer = 28;
				}
				actor.sprite.setAnimation(2);
			}
		}
		return false;
	}

	/**
	 * Swaps the active character with the second one and recentres the view on the new player. The
	 * leaving character returns to an idle pose. Returns false when either character is missing.
	 */
	private static boolean switchPlayer() {
		if (dialogPlayer != null && player != null) {
			if (player.state == 0) {
				if (playerSprite.animId != 8
						&& playerSprite.animId != 9) {
					playerSprite.setAnimation(0);
				} else {
					playerSprite.setAnimation(8);
				}
			}
			Actor swap;
			swap = player;
			player = dialogPlayer;
			dialogPlayer = swap;
			waitTicks = 0;
			playerSprite.visible = true;
			playerSprite = player.sprite;
			scrollOffsetX = (player.x >> 16) - halfWidth;
			// Wraps a negative scroll into the map width: x 10 with halfWidth 120 and width 960
			// gives 850. updateCamera clamps it later.
			scrollOffsetX = (scrollOffsetX + baseScript.width) % baseScript.width;
			SoundPlayer.play(5);
			return true;
		}
		return false;
	}

	/**
	 * Appends an actor with a new sprite of its kind. Bit 0 of subType sets the facing, and
	 * sequence picks the starting animation.
	 */
	private static void addActor(Actor source) {
		if (source == null) {
			return;
		}
		Actor actor;
		Sprite sprite;
		actor = source;
		sprite = new Sprite(actor.kind);
		sprite.posX = 0;
		sprite.posY = 0;
		sprite.variant = actor.variant;
		sprite.facing = (actor.subType & 1) == 0 ? (byte)0 : (byte)1;
		sprite.setSequence(actor.sequence);
		sprite.update();

		source.sprite = sprite;
		actors[actorCount] = source;
		actorCount++;
	}

	/**
	 * Linear search of all 60 slots by Actor.index; returns -1 when the id is absent.
	 */
	private static int findActorIndex(int id) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].index == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the slot of the last-registered actor that overlaps actor placed at (x, y), or -1.
	 * filter excludes types by bit 1 << type, so -9 leaves only type 3 and -97 leaves types 5 and
	 * 6. Actors in states 1, 5 and -1 are ignored, and onlyVisible also ignores actors off the
	 * screen.
	 */
	private static int findCollidingActor(Actor actor, int x, int y, int filter, boolean onlyVisible) {
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor other;
			other = actors[i];

			if (other.state == 1
					|| other.state == 5
					|| other.state == -1) {
				continue;
			}

			if (((1 << other.type) & filter) != 0) {
				continue;
			}

			if (other == actor) {
				continue;
			}

			int appX = (other.x >> 16) - scrollOffsetX;
			int appY = (other.y >> 16) - scrollOffsetY;

			if (onlyVisible) {
				if (!other.sprite.isInView(appX, appY, 0, 0, GameBase.screenWidth, GameBase.screenHeight)) {
					continue;
				}
			}

			if (Sprite.collides(actor.sprite, x, y, other.sprite, other.x >> 16, other.y >> 16)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same search, but limited to on-screen actors and using the collides overload with an extra
	 * -1 argument.
	 */
	private static int findCollidingActor(Actor actor, int x, int y, int filter) {
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor other;
			other = actors[i];

			if (other.state == 1
					|| other.state == 5
					|| other.state == -1) {
				continue;
			}

			if (((1 << other.type) & filter) != 0) {
				continue;
			}

			if (other == actor) {
				continue;
			}

			int appX = (other.x >> 16) - scrollOffsetX;
			int appY = (other.y >> 16) - scrollOffsetY;

			if (other.sprite.isInView(appX, appY, 0, 0, GameBase.screenWidth, GameBase.screenHeight)) {
				if (Sprite.collides(actor.sprite, x, y, -1, other.sprite, other.x >> 16, other.y >> 16)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Sorts the objects in place by y for drawing, so lower actors draw later. Temporary offsets
	 * adjust the order: the second character sorts one pixel higher and platforms 24 pixels
	 * higher. In kind 6 the player sorts last and the target slot near the end. The offsets are
	 * undone afterwards, so no position changes.
	 */
	private static void sortActors(Actor[] list) {
		int length;
		int savedY;
		int playerY;
		length = list.length;
		savedY = playerY = 0;
		if (dialogPlayer != null) {
			savedY = dialogPlayer.y;
			dialogPlayer.y -= 65536;
		}

		if (entryKind[currentLevel] == 6) {
			if (player != null) {
				playerY = player.y;
				player.y = 2147418112;
			}

			if (targetActorIndex != -1) {
				actors[targetActorIndex].y += 1073709056;
			}
		}

		for (int i = 0; i < length; i++) {
			if (list[i].type == 8) {
				list[i].y -= 24 << 16;
			}
		}

		// insertion sort by vertical position
		for (int i = 1; i < length; i++) {
			int j;
			Actor actor;
			j = i;
			actor = list[i];
			for (; j > 0; j--) {
				// Stopping at <= keeps equal-y actors in their earlier order, so the sort is
				// stable.
				if (list[j - 1].y <= actor.y) {
					break;
				}
				list[j] = list[j - 1];
			}
			list[j] = actor;
		}

		for (int i = 0; i < length; i++) {
			if (list[i].type == 8) {
				list[i].y += 24 << 16;
			}
		}

		if (dialogPlayer != null) {
			dialogPlayer.y = savedY;
		}

		if (entryKind[currentLevel] == 6) {
			if (player != null) {
				player.y = playerY;
			}

			if (targetActorIndex != -1) {
				actors[targetActorIndex].y -= 1073709056;
			}
		}
	}

	/**
	 * Starts script index at its body (read pointer 4) with cleared counters when it is idle, and
	 * counts it in runningScripts so the interpreter runs it.
	 */
	static final void activateTrigger(int index) {
		if (index < 0
				|| baseScript == null || baseScript.scripts == null) {
			return;
		}

		short[] flags;
		if ((flags = baseScript.scripts[index]) == null || flags[0] <= 0) {
			baseScript.scripts[index][0] = 4;
			baseScript.scripts[index][2] = 0;
			baseScript.scripts[index][1] = 0;
		}
		runningScripts++;
	}

	/**
	 * With no curtain, outside mode 4, draws the black message screen. Lines start at max(advance,
	 * height / 2 - lines * advance), so height 320 with 3 lines of 16 gives 112. Hint lines go
	 * above image 7's height at the bottom. Otherwise the curtain bands are drawn when no dialog
	 * is open, or in mode 4.
	 */
	private static void drawMessageScreen() {
		Graphics2 g;
		int width;
		int height;
		g = Platform.getScreen();
		width = GameBase.screenWidth;
		height = GameBase.screenHeight;
		g.clipRect(0, 0, width, height);
		if (slideOffset == 0 && mode != 4) {
			g.setColor(0);
			g.clipRect(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			int advance;
			int y;
			advance = FontRenderer.getAdvance(2);
			if (GameScreen2.messageLines != null) {
				y = Math.max(advance, height / 2 - GameScreen2.messageLines.length * advance);
				for (int i = 0; i < GameScreen2.messageLines.length; i++) {
					FontRenderer.drawString(2, GameScreen2.messageLines[i], GameBase.screenWidth / 2, y, 17);
					y += advance;
				}
			}
			g.clipRect(0, 0, width, height);
			GameScreen2.drawHint(width / 2, Math.min(0 + GameLogic.screenHeight, height), 33);
			if (GameScreen2.hintLines != null) {
				y = Math.min(0 + GameLogic.screenHeight, height)
						- GameBase.getImageHeight(7)
						- advance * 2 * GameScreen2.hintLines.length;
				for (int i = 0; i < GameScreen2.hintLines.length; i++) {
					FontRenderer.drawString(2, GameScreen2.hintLines[i], width / 2, y, 17);
					y += advance;
				}
			}
		} else if (activeDialog == -1 || mode == 4) {
			if (slideOffset < 0) {
				drawCurtain(0, GameBase.screenHeight - slideRange, width, slideRange, slideRange + slideOffset);
				return;
			}
			drawCurtain(0, GameBase.screenHeight - slideRange, width, slideRange, slideOffset);
		}
	}

	/**
	 * Fills a black band at the top and one ending at the screen bottom, each height - offsetR
	 * tall, so they shrink as offsetR grows.
	 */
	private static void drawCurtain(int offsetX, int offsetY, int width, int height, int offsetR) {
		Graphics2 g;
		g = Platform.getScreen();
		g.setColor(0);
		g.fillRect(0, offsetY + offsetR, width, height - offsetR);
		g.fillRect(0, 0, width, height - offsetR);
	}

	/**
	 * Draws the world. Modes 1, 6 and 8 clear to a fixed colour and return. Other modes fill with
	 * the level colour from entryTarget (the previous level in modes 5 and 6), then draw the two
	 * parallax layers, the map and the sprites in sorted order.
	 */
	protected final void onUpdate() {
		Graphics2 g;
		int screenWidth;
		int screenHeight;

		g = Platform.getScreen();
		screenWidth = GameBase.screenWidth;
		screenHeight = GameBase.screenHeight;
		switch (mode) {
			case 1:
				g.setColor(1704449);
				g.clipRect(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawMessageScreen();
				return;
			case 2:
			case 5:
				g.setColor(1704449);
				g.clipRect(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			case 6:
				g.setColor(1704449);
				g.clipRect(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				return;
			case 8:
				g.setColor(1704449);
				g.clipRect(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawCheatMenu();
				return;
			default:
				break;
		}

		if (currentLevel == 99) {
			g.setColor(entryTarget[entryTarget.length - 1]);
		} else if (mode != 5 && mode != 6) {
			g.setColor(entryTarget[currentLevel]);
		} else {
			g.setColor(entryTarget[Math.max(currentLevel - 1, 0)]);
		}

		g.clipRect(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (topScript != null) {
			topScript.draw(resetX, resetY);
		}

		if (layerScript != null) {
			layerScript.draw(focusX, focusY);
		}

		if (baseScript != null) {
			baseScript.draw(scrollOffsetX, scrollOffsetY);
			Actor[] lus;
			int count;
			lus = baseScript.objects;
			count = baseScript.objects.length;
			if (markerSprite != null) {
				markerSprite.visible = false;
			}

			Platform.getScreen().clipRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);

			for (int i = 0; i < count; i++) {
				Actor actor;
				byte state;
				Sprite sprite;
				actor = lus[i];
				state = actor.state;
				sprite = actor.sprite;

				// Both characters are hidden while a dialog runs in modes 2 and 5.
				if ((actor != player && actor != dialogPlayer) || (mode != 2 && mode != 5)) {
					int appX;
					int appY;
					appX = (actor.x >> 16) - scrollOffsetX;
					appY = (actor.y >> 16) - scrollOffsetY;
					// Off-screen sprites are skipped except the player's. The marker follows the
					// last flagged actor drawn.
					if (sprite != null && (sprite.isInView(appX, appY, 0, 0, GameBase.screenWidth, GameBase.screenHeight) || sprite == playerSprite)) {
						if (state != -1) {
							sprite.draw(appX, appY);
						}

						if (actor.flagged && markerSprite != null) {
							markerSprite.visible = true;
							markerSprite.posX = appX;
							markerSprite.posY = appY + sprite.getAnchorY(1);
							markerSprite.update();
						}
					}
				}
			}
		}

		if (markerSprite != null
				&& markerSprite.visible) {
			g.clipRect(0, 0, GameLogic.screenWidth, GameLogic.screenHeight);
			markerSprite.draw(0, 0);
		}
	}

	/**
	 * Draws the overlays after the world: dialogs, the play HUD in mode 3, the results page in
	 * mode 6, the end text in mode 7, and a tick counter when showFps is set. Mode 4 draws the
	 * curtain and then falls through to the default dialog drawing.
	 */
	protected final void onFrameEnd() {
		Graphics2 g;
		int screenWidth;
		int screenHeight;
		g = Platform.getScreen();
		screenWidth = GameBase.screenWidth;
		screenHeight = GameBase.screenHeight;

		g.clipRect(0, 0, screenWidth, screenHeight);

		switch (mode) {
			case 1:
				break;
			case 2:
				drawDialog();
				drawOverlay();
				break;
			case 3: {
				if (slideOffset != 0) {
					drawMessageScreen();
				}
				drawOverlay();
				int myX;
				int iconWidth;
				// Digit width: image 6 holds 13 equal cells. The life image 8 holds two, with
				// frame 0 drawn for each pair of lives and frame 1 for an odd one.
				myX = GameBase.images[6].image.getWidth() / 13;
				GameBase.images[6].image.getHeight();
				iconWidth = GameBase.images[8].image.getWidth() / 2;
				GameBase.images[8].image.getHeight();
				// Item counter, shown only when the level has type 7 items.
				if (saveBuffer[4] > 0) {
					if (GameBase.images[12] != null) {
						g.drawImage(GameBase.images[12], screenWidth, 0, 24);
					}

					int countX;
					countX = screenWidth - myX - 26;
					ChunkDecoder.drawSprite(GameBase.images[6], countX - myX, 20, 13, 1, 10, 0);
					ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[3], 2, countX + (myX * 2 + 3), 20, 1, true);
				}

				int spikeColX;
				spikeColX = screenWidth / 2;
				// Shows progress as count over total, for pickups in kind 1 or kills in kind 0. A
				// total above 9 shifts the total right by one digit width.
				if (entryKind[currentLevel] == 1) {
					if (saveBuffer[5] > 0) {
						ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[2], 2, spikeColX - myX / 2, 20, 1, false);
						ChunkDecoder.drawSprite(GameBase.images[6], spikeColX - myX / 2, 20, 13, 1, 12, 0);
						ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[5], 2, spikeColX + myX / 2 + myX + (saveBuffer[5] > 9 ? myX : 0), 20, 1, false);
					}
				} else if (entryKind[currentLevel] == 0) {
					if (saveBuffer[12] > 0) {
						ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[1], 2, spikeColX - myX / 2, 20, 1, false);
						ChunkDecoder.drawSprite(GameBase.images[6], spikeColX - myX / 2, 20, 13, 1, 12, 0);
						ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[12], 2, spikeColX + myX / 2 + myX + (saveBuffer[12] > 9 ? myX : 0), 20, 1, false);
					}
				} else if (entryKind[currentLevel] == 4) {
					// Kind 4 draws one icon per remaining boss health point, spaced 1.5 icon
					// widths apart; screens under 320 pixels tall align them to the right.
					if (saveBuffer[12] > 0 && GameBase.images[10] != null) {
						int iconW;
						int x;
						iconW = GameBase.images[10].image.getWidth();
						GameBase.images[10].image.getHeight();
						x = spikeColX - saveBuffer[12] * iconW / 2;
						if (screenHeight < 320) {
							x = screenWidth - saveBuffer[12] * 3 * iconW / 2;
						}
						for (int i2 = 0; i2 < saveBuffer[12]; i2++) {
							if (i2 < actors[bossIndex].value) {
								g.drawImage(GameBase.images[10], x, 0, 20);
								x += iconW * 3 / 2;
							}
						}
					}
				} else if ((entryKind[currentLevel] == 5 || entryKind[currentLevel] == 6) && saveBuffer[12] > 0
						&& (entryKind[currentLevel] == 5
						&& ((playTicks & 3) == 1 || actors[bossIndex].sprite.animId != 2)
						|| entryKind[currentLevel] == 6
						&& ((playTicks & 3) == 1 || targetActorIndex == -1 || actors[targetActorIndex].state == -1 || actors[targetActorIndex].sprite.animId == 1))) {
					int health;
					int[] healthBar;
					// The boss bar is scaled to four digit widths and switches frames below a half
					// and below a third of the starting health: with 12, value 5 uses the mid
					// frames and 3 the low frames. It shows on one tick in four while the boss
					// plays animation 2 in kind 5, or while the target is active in kind 6.
					health = actors[bossIndex].value * (myX * 4) / saveBuffer[12];
					healthBar = GameScreen2.fullFrames;
					if (actors[bossIndex].value < saveBuffer[12] / 3) {
						healthBar = GameScreen2.lowFrames;
					} else if (actors[bossIndex].value < saveBuffer[12] / 2) {
						healthBar = GameScreen2.midFrames;
					}
					GameScreen2.drawBar(spikeColX, 20 - 2 * GameScreen2.fullFrames.length, healthBar, GameScreen2.barColors, myX * 4, health, 0);
					ChunkDecoder.drawNumber(GameBase.images[6], actors[bossIndex].value, 2, spikeColX - myX / 2, 20, 1, false);
					ChunkDecoder.drawSprite(GameBase.images[6], spikeColX - myX / 2, 20, 13, 1, 12, 0);
					ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[12], 2, spikeColX + myX / 2 + myX + (saveBuffer[12] > 9 ? myX : 0), 20, 1, false);
				}

				// Kind 6 shows the remaining pickups as a bar at the bottom. Other kinds show
				// lives as half-icon pairs, so 5 lives give two full icons and one half.
				if (entryKind[currentLevel] == 6) {
					int barX;
					int barY;
					barX = screenWidth / 2;
					barY = screenHeight;

					if (saveBuffer[5] > 0) {
						int remaining;
						remaining = halfWidth - saveBuffer[2] * halfWidth / saveBuffer[5];
						GameScreen2.drawBar(barX, barY - 2 * GameScreen2.healthFrames.length, GameScreen2.healthFrames, GameScreen2.healthColors, halfWidth, remaining, 0);
					}
				} else {
					if (GameBase.images[11] != null) {
						g.drawImage(GameBase.images[11], 0, 0, 20);
					}
					int row;
					row = 21;
					for (int i2 = 0; i2 < lives / 2; i2++) {
						ChunkDecoder.drawSprite(GameBase.images[8], row, 14, 2, 1, 0, 0);
						row += iconWidth + 1;
					}

					if ((lives & 1) == 1) {
						ChunkDecoder.drawSprite(GameBase.images[8], row, 14, 2, 1, 1, 0);
					}
				}
				drawDialog();
				break;
			}
			case 4:
				drawMessageScreen();
			default:
				drawDialog();
				drawOverlay();
				break;
			case 5:
				drawDialog();
				drawOverlay();
				break;
			case 6: {
				drawMessageScreen();

				int myX;
				int cellX;
				int contentY;
				int spacingY;
				int spacingY2;
				int row;
				int time;
				// Results page: time as minutes and seconds (1690 ticks give 119 seconds, shown as
				// 1:59), the item count, and the total score in seven digits. Spacing grows on
				// screens taller than 325 pixels.
				myX = GameBase.images[6].image.getWidth() / 13;
				GameBase.images[6].image.getHeight();
				cellX = screenWidth / 2;
				contentY = FontRenderer.getAdvance(2);
				spacingY = GameBase.screenHeight > 325 ? contentY / 2 : contentY / 4;
				spacingY2 = GameBase.screenHeight > 325 ? contentY * 2 : contentY;
				row = GameBase.screenHeight > 325 ? screenHeight / 10 : 3;
				g.clipRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				FontRenderer.drawString(2, GameBase.texts[91], cellX, row, 17);
				row += spacingY2;
				time = playTicks * 71 / 1000;
				FontRenderer.drawString(2, GameBase.texts[92], cellX, row, 17);
				row += contentY + spacingY;
				ChunkDecoder.drawNumber(GameBase.images[6], time / 60, 2, cellX - myX / 2, row, 1, true);
				ChunkDecoder.drawSprite(GameBase.images[6], cellX - myX / 2, row, 13, 1, 11, 0);
				ChunkDecoder.drawNumber(GameBase.images[6], time % 60, 2, cellX + myX / 2 + myX * 2, row, 1, true);
				row += spacingY2;

				ChunkDecoder.drawSprite(GameBase.images[6], cellX - myX / 2, row, 13, 1, 10, 0);
				row += contentY + spacingY;
				ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[3], 2, cellX + myX, row, 1, true);
				row += spacingY2;

				FontRenderer.drawString(2, GameBase.texts[94], cellX, row, 17);

				ChunkDecoder.drawNumber(GameBase.images[6], saveBuffer[0], 7, cellX + 4 * myX, row + (contentY + spacingY), 1, true);
				break;
			}
			case 7: {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				if (GameScreen2.messageLines != null) {
					int advance;
					int y;
					advance = FontRenderer.getAdvance(2);
					y = Math.max(advance, screenHeight / 2 - GameScreen2.messageLines.length * advance);

					for (int i = 0; i < GameScreen2.messageLines.length; i++) {
						FontRenderer.drawString(2, GameScreen2.messageLines[i], GameBase.screenWidth / 2, y, 17);
						y += advance;
					}
				}

				drawOverlay();
				break;
			}
		}

		// Debug overlay showing the tick count.
		if (GameScreen2.showFps) {
			g.clipRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth / 2 + 10, 30);
			g.setColor(0x0000FF00);
			g.drawText(0, "Fr:" + playTicks, 0, 0, 0);
		}
	}

	/**
	 * Restores lives and flags for a fresh attempt. When the current character has a checkpoint,
	 * the player is placed 36 pixels right of the saved hit box's left edge, at its bottom: box x
	 * 3, y 4 and height 2 with cellSize 24 give 108 and 144. playerSprite must already be set.
	 */
	static final void resetActors() {
		lives = 6;
		inputLocked = false;
		pauseFlag = false;
		waitTicks = 0;
		playerSprite.visible = true;
		int checkpoint = saveBuffer[7];
		if (player != null && player.kind == 1) {
			checkpoint = saveBuffer[9];
		}
		if (checkpoint > 0 && baseScript != null) {
			int idx;
			int x;
			int y;
			idx = (player.kind == 1 ? saveBuffer[10] : saveBuffer[8]) * 5;
			x = baseScript.hitBoxes[idx] * baseScript.cellSize;
			y = (baseScript.hitBoxes[idx + 1] + baseScript.hitBoxes[idx + 3]) * baseScript.cellSize;
			if (player != null) {
				player.x = x + 24 + 12 << 16;
				player.y = y << 16;
				if (entryKind[currentLevel] != 6) {
					player.state = 0;
				}
			}
		}

		if (player != null) {
			player.timer = 0;
		}
		if (dialogPlayer != null) {
			dialogPlayer.timer = 0;
		}
	}

	/**
	 * Hit boxes take five ints each (x, y, width, height, packed value); the script index sits
	 * above the low 8 bits of the fifth.
	 */
	private static int scriptOfHitBox(int box) {
		return baseScript.hitBoxes[box * 5 + 4] >>> 8;
	}

	/**
	 * Reverse lookup: returns the first hit box whose packed value names script, or -1.
	 */
	private static int findHitBoxOfScript(int script) {
		int count;
		count = baseScript.hitBoxes.length / 5;
		for (int i = 0; i < count; i++) {
			if (baseScript.hitBoxes[i * 5 + 4] >>> 8 == script) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Walks a chain of path pieces. Each piece is a point, and pieceData[pieceStart[id]] names the
	 * next one. Returns true with pointX, pointY, pathSegment and pathRemainder set. Returns false
	 * at the end of the path, with the point set to the last piece, or on a zero-length segment,
	 * with the point unchanged.
	 */
	private static boolean walkPath(TileMap li, int pathId, int position) {
		short x1;
		short y1;
		short x2;
		short y2;
		int curDistance;
		while (true) {
			short next;
			next = li.pieceData[li.pieceStart[pathId]];
			x1 = li.pieceX[pathId];
			y1 = li.pieceY[pathId];
			x2 = li.pieceX[next];
			y2 = li.pieceY[next];
			int x = x2 - x1;
			int y = y2 - y1;
			if ((curDistance = ChunkDecoder.sqrt(x * x + y * y)) == 0) {
				return false;
			}
			// Distance beyond a segment carries into the next one: a 50-pixel segment with
			// position 70 moves on with 20 left, unless the next piece has pieceLength 0, which
			// ends the path.
			if (position <= curDistance) {
				break;
			}
			short flag;
			if ((flag = li.pieceLength[next]) == 0) {
				pointX = x2;
				pointY = y2;
				return false;
			}
			pathId = next;
			position -= curDistance;
		}

		int retX;
		int retY;
		retX = ChunkDecoder.lerp(x1, x2, position, curDistance);
		retY = ChunkDecoder.lerp(y1, y2, position, curDistance);

		pointX = retX;
		pointY = retY;
		pathSegment = (short)(pathId);
		pathRemainder = (short)position;
		return true;
	}

	/**
	 * Maps animation ids onto player sequences, 3 to sequence 4 and 5 to sequence 0. Other sprites
	 * and ids are ignored.
	 */
	static final void setAnimState(Sprite sprite, int animId) {
		if (sprite == null) {
			return;
		}
		if (sprite == playerSprite) {
			if (animId == 3) {
				playerSprite.setSequence(4);
				return;
			}
			if (animId == 5) {
				playerSprite.setSequence(0);
			}
		}
	}

}
