/*
 * Runs the game as a state machine keyed on GameConfig.state, with a simulated clock that advances
 * 66 ms on every update call. Each update first checks canvas visibility and pauses or resumes on
 * a change. It then checks whether GameConfig.nextState differs from the current state; if so, it
 * runs leaveState for the old state, stamps stateTime, switches, and runs updateState for the new
 * one. Finally it calls tick, which handles input for that state. Within this class, transitions
 * are only requested through setPendingState, so they take effect on the next update. During a
 * race, processTurn turns keys into car controls and feeds the elapsed time into GameState.
 */
package game.racer;

import com.jalvirel.mad.GameController;
import com.jalvirel.mad.ResourceReader;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Clock extends GameController {

	/**
	 * Gates the main-menu shortcut that unlocks or locks every stage and car when a key is held.
	 */
	private static boolean unlockHoldEnabled = false;
	private GameState world = null;
	public GameScreen menu = null;
	private static Display display = null;
	/**
	 * Records whether the canvas was visible at the last update, so a change in visibility
	 * triggers pause or resume exactly once.
	 */
	private static boolean active;
	/**
	 * Holds simulated milliseconds, advanced by a fixed 66 per update rather than read from the
	 * system, so every timeout counts updates.
	 */
	public static long clock = 0;
	/**
	 * Records whether menu music has been started since the canvas was last found shown;
	 * syncDisplay and stopAll maintain it.
	 */
	private boolean wasShown = false;
	public static MidtownMadness3 app;
	private boolean exitRequested;
	private long startTime;
	/**
	 * Holds the clock value when the current hold of key 5 or 6 began, or 0 when neither key is
	 * held.
	 */
	private long holdStart;
	private int frameCount;
	private long lastTick;
	/**
	 * Holds world.phase from the previous race frame, so processTurn can detect the first frame of
	 * phases 2 and 3.
	 */
	private int lastPhase;
	private long elapsedTime = 0;

	public Clock(MidtownMadness3 application) {
		super(application, 149, 36);
		this.canvas.setFullScreenMode(true);
		ResourceReader.setMode(0);
		this.menu = new GameScreen();
		this.world = new GameState();
		app = application;
		active = true;
		resetTimer();
		Strings.loadTexts();
		GameConfig.load();
		this.menu.setGameState(this.world);
		this.startTime = clock;
		this.frameCount = 0;
		this.lastTick = this.startTime;
		this.world.loadTunes();
		GameScreen.loadMidi(4);
		this.exitRequested = false;
	}

	/**
	 * Only records the target state; update performs the switch, with its exit and entry actions,
	 * on its next call.
	 */
	public void setPendingState(int newState) {
		GameConfig.nextState = newState;
	}

	/**
	 * Runs the entry actions for a state once, right after update has switched to it.
	 */
	public void updateState() {
		switch (GameConfig.state) {
		case 1:
			this.world.loadResources();
			GameConfig.stateTime = clock;
			return;
		case 2:
		case 5:
		case 11:
		case 12:
		case 13:
		default:
			return;
		case 3:
			GameConfig.stateTime = clock;
			return;
		case 4:
			GameConfig.selection = 0;
			this.menu.clearAllKeys();
			return;
		case 6:
			stopAll();
			this.world.active = true;
			GameScreen.loadingDots = -1;
			this.world.state = 0;
			return;
		case 7:
			// Preselects the first open stage among the first four of the current mode. If none
			// is open, idx ends at 4 and the selection falls back to 0.
			int idx = 0;
			while (idx < 4) {
				if (GameConfig.unlocked[this.world.mode][idx] == 1) {
					GameConfig.selection = idx;
					break;
				}
				idx++;
			}
			if (idx == 4) {
				GameConfig.selection = 0;
			}
			this.world.phase = 0;
			this.menu.clearAllKeys();
			return;
		case 8:
			GameConfig.selection = 0;
			return;
		case 9:
			// Drains buffered digit presses so that earlier presses do not reach the name field.
			while (this.menu.consumeDigit() != -1) {
			}
			GameConfig.selection = 0;
			return;
		case 10:
			// Prepares the wrapped text; the startTime set here drives the timeout for state 10 in
			// tick.
			this.menu.wrapLines();
			this.menu.startTime = clock;
			return;
		case 20:
			GameConfig.tickCount = 0;
			return;
		case 21:
			GameConfig.stateTime = clock;
			return;
		}
	}

	/**
	 * Runs the exit actions for the state being left, before update changes GameConfig.state.
	 */
	public void leaveState() {
		switch (GameConfig.state) {
		case 2:
			// Leaving state 2 releases its slide images and text 16, then preloads the shared
			// images and initialises the level.
			for (int i = 0; i < GameConfig.loadIds.length; i++) {
				SpriteCache.releaseImage(GameConfig.loadIds[i]);
			}
			SpriteCache.releaseImage(173);
			Strings.texts[16] = null;
			SpriteCache.preloadImages();
			this.menu.initLevel();
			return;
		case 5:
			SpriteCache.releaseGame();
			return;
		case 10:
			this.menu.clearWrappedLines();
			return;
		case 21:
			SpriteCache.releaseImage(184);
			SpriteCache.releaseImage(173);
			return;
		default:
			return;
		}
	}

	/**
	 * Keeps the next tick's dt from including time spent paused.
	 */
	public void resetTimer() {
		this.lastTick = clock;
	}

	/**
	 * Runs once per visible update. dt is normally 66, but after a resume it is 0, because resume
	 * sets lastTick to the current clock before tick runs.
	 */
	public void tick() {
		GameConfig.tickCount++;
		long now = clock;
		long dt = now - this.lastTick;
		this.lastTick = now;
		this.frameCount++;
		GameScreen.noop();
		switch (GameConfig.state) {
		case 0:
			setPendingState(1);
			break;
		case 1:
			// The splash ends on key 4 or after more than 2000 ms, which takes 31 updates (31 × 66
			// = 2046).
			if (this.menu.consumeKey(4) || clock - GameConfig.stateTime > 2000) {
				setPendingState(2);
				break;
			}
			break;
		case 2:
			// n counts the 2000 ms slides already shown. Key 4 moves stateTime back by 2000 to
			// skip one slide. For example, with three loadIds, state 3 begins once n reaches 3, at
			// 6000 ms.
			int n = (int) ((clock - GameConfig.stateTime) / 2000);
			if (this.menu.consumeKey(4)) {
				GameConfig.stateTime -= 2000L;
				break;
			} else if (n >= GameConfig.loadIds.length) {
				setPendingState(3);
				break;
			}
			break;
		case 3:
			// Uses keyPressedFlag rather than consumeKey, so any key ends this screen.
			if (this.menu.keyPressedFlag || clock - GameConfig.stateTime > 2000) {
				setPendingState(21);
				break;
			}
			break;
		case 4:
			syncDisplay();
			// Up and down wrap around the six menu rows, 0 to 5.
			if (this.menu.consumeKey(0)) {
				GameConfig.selection--;
				if (GameConfig.selection < 0) {
					GameConfig.selection = 5;
				}
			}
			if (this.menu.consumeKey(1)) {
				GameConfig.selection++;
				if (GameConfig.selection > 5) {
					GameConfig.selection = 0;
				}
			}
			if (this.menu.consumeKey(4)) {
				// Rows 0 to 2 choose modes 1, 3 and 2 and open stage selection; the remaining rows
				// open states 11, 9 and 10.
				switch (GameConfig.selection) {
				case 0:
					this.world.mode = 1;
					setPendingState(7);
					break;
				case 1:
					this.world.mode = 3;
					setPendingState(7);
					break;
				case 2:
					this.world.mode = 2;
					setPendingState(7);
					break;
				case 3:
					setPendingState(11);
					break;
				case 4:
					setPendingState(9);
					break;
				case 5:
					setPendingState(10);
					break;
				}
			}
			if (this.menu.consumeKey(7)) {
				setPendingState(19);
			}
			// Holding key 5 or 6 for five seconds unlocks or locks all stages and cars.
			if (unlockHoldEnabled) {
				if (this.menu.isKeyDown(5)) {
					// The first frame of a hold records holdStart. Once the key has been held for
					// more than 5000 ms, the change is reapplied on every frame it stays down.
					// Releasing both keys resets holdStart to 0.
					if (this.holdStart > 0) {
						if (clock - this.holdStart > 5000) {
							for (int i = 0; i < GameConfig.unlocked.length; i++) {
								for (int j = 0; j < GameConfig.unlocked[i].length; j++) {
									GameConfig.unlocked[i][j] = 1;
								}
							}
							for (int j = 0; j < GameConfig.carLocked.length; j++) {
								GameConfig.carLocked[j] = false;
							}
						}
					} else {
						this.holdStart = clock;
					}
				} else if (this.menu.isKeyDown(6)) {
					if (this.holdStart > 0) {
						if (clock - this.holdStart > 5000) {
							for (int i = 0; i < GameConfig.unlocked.length; i++) {
								for (int j = 0; j < GameConfig.unlocked[i].length; j++) {
									GameConfig.unlocked[i][j] = 0;
								}
							}
							// Locking keeps the first two stages of modes 0 and 3 open and
							// leaves carLocked[0] free.
							for (int j = 0; j < 2; j++) {
								GameConfig.unlocked[0][j] = 1;
								GameConfig.unlocked[3][j] = 1;
							}
							for (int j = 1; j < GameConfig.carLocked.length; j++) {
								GameConfig.carLocked[j] = true;
							}
						}
					} else {
						this.holdStart = clock;
					}
				} else {
					this.holdStart = 0L;
				}
			}
			break;
		case 5:
			processTurn(dt);
			break;
		case 6:
			// While world.state is below 4, each frame advances loading for the chosen stage's
			// level, and key 4 presses are discarded. At 4 the game moves to state 20.
			if (this.world.state < 4) {
				int idx = GameConfig.stageLevels[this.world.mode][GameConfig.selectedStage];
				this.world.updateState(idx);
				this.menu.consumeKey(4);
				break;
			} else if (this.world.state == 4) {
				this.menu.tick();
				setPendingState(20);
				break;
			}
			break;
		case 7:
			syncDisplay();
			boolean selChanged = false;
			// Modes 1 and 0 share one stage-selection screen, and up and down switch between them.
			// The selection resets because the two stageLevels rows can differ in length.
			if (this.world.mode == 1) {
				if (this.menu.consumeKey(1)) {
					this.world.mode = 0;
					GameConfig.selection = 0;
					selChanged = true;
				}
			} else if (this.world.mode == 0 && this.menu.consumeKey(0)) {
				this.world.mode = 1;
				GameConfig.selection = 0;
				selChanged = true;
			}
			// Clamps the selection after a mode switch. For example, selection 5 on a row of
			// length 3 becomes 2.
			if (GameConfig.selection < 0) {
				GameConfig.selection = 0;
			} else if (GameConfig.selection >= GameConfig.stageLevels[this.world.mode].length) {
				GameConfig.selection = GameConfig.stageLevels[this.world.mode].length - 1;
			}
			if (this.menu.consumeKey(2) && GameConfig.selection > 0) {
				GameConfig.selection--;
				selChanged = true;
			} else if (this.menu.consumeKey(3)
					&& GameConfig.selection < GameConfig.stageLevels[this.world.mode].length - 1) {
				GameConfig.selection++;
				selChanged = true;
			}
			if (this.menu.consumeKey(7)) {
				setPendingState(4);
				break;
			} else if (this.menu.consumeKey(4) && GameConfig.unlocked[this.world.mode][GameConfig.selection] != 0) {
				GameConfig.selectedStage = GameConfig.selection;
				if (this.world.mode == 0 || this.world.mode == 1) {
					setPendingState(17);
					break;
				} else {
					setPendingState(8);
					break;
				}
			}
			break;
		case 8:
			syncDisplay();
			// Car rows run from 0 to 3, and only an unlocked car is accepted. Accepting one stores
			// the choice, configures the world and starts loading through state 6.
			if (this.menu.consumeKey(2) && GameConfig.selection > 0) {
				GameConfig.selection--;
				break;
			} else if (this.menu.consumeKey(3) && GameConfig.selection < 3) {
				GameConfig.selection++;
				break;
			} else if (this.menu.consumeKey(7)) {
				setPendingState(7);
				break;
			} else if (this.menu.consumeKey(4) && !GameConfig.carLocked[GameConfig.selection]) {
				GameConfig.selectedCar = GameConfig.selection;
				this.world.setMode(this.world.mode, (byte) GameConfig.selectedStage);
				this.world.setCarType((byte) GameConfig.selectedCar);
				setPendingState(6);
				break;
			}
			break;
		case 9:
			syncDisplay();
			// Row 0 edits the name, rows 1 and 2 toggle music and vibration with keys 2 and 3, and
			// row 3 opens state 15 with key 4.
			switch (GameConfig.selection) {
			case 0:
				if (this.menu.hasDigitPressed()) {
					int digit = this.menu.consumeDigit();
					GameConfig.playerName.addChar(digit);
					// Pending up and down presses are dropped, so typing a digit does not also
					// move the row below.
					this.menu.consumeKey(0);
					this.menu.consumeKey(1);
				}
				if (this.menu.isKeyDown(0) || this.menu.isKeyDown(1)) {
					GameConfig.playerName.nextChar();
					if (GameConfig.playerName.text().length() == 0) {
						// An empty name is replaced with a fresh default input.
						GameConfig.playerName = new TextInput(4, "NAME");
					}
				}
				break;
			case 1:
				if (this.menu.consumeKey(2) || this.menu.consumeKey(3)) {
					GameScreen.musicEnabled = !GameScreen.musicEnabled;
					if (GameScreen.musicEnabled) {
						GameScreen.playMusic(4, -1);
					} else {
						GameScreen.stopMusic();
					}
				}
				break;
			case 2:
				if (this.menu.consumeKey(2) || this.menu.consumeKey(3)) {
					GameScreen.vibrateEnabled = !GameScreen.vibrateEnabled;
					if (GameScreen.vibrateEnabled) {
						// Gives a short vibration as feedback when vibration is turned on.
						GameScreen.vibrate(100, 1000);
					}
				}
				break;
			case 3:
				if (this.menu.consumeKey(4)) {
					setPendingState(15);
				}
				break;
			}
			GameConfig.playerName.update();
			if (this.menu.consumeKey(0)) {
				GameConfig.selection--;
				// Row 2 is skipped in both directions when sound is unavailable. The row count
				// comes from optionRowIds.length (4).
				if (GameConfig.selection == 2 && !GameScreen.soundEnabled) {
					GameConfig.selection--;
				}
				if (GameConfig.selection < 0) {
					GameConfig.selection = Strings.optionRowIds.length - 1;
				}
			}
			if (this.menu.consumeKey(1)) {
				GameConfig.selection++;
				if (GameConfig.selection == 2 && !GameScreen.soundEnabled) {
					GameConfig.selection++;
				}
				if (GameConfig.selection == Strings.optionRowIds.length) {
					GameConfig.selection = 0;
				}
			}
			if (this.menu.consumeKey(7)) {
				// Leaving the options restores an empty name, saves the config and returns to the
				// main menu.
				if (GameConfig.selection == 0 && GameConfig.playerName.text().length() == 0) {
					GameConfig.playerName = new TextInput(4, "NAME");
				}
				GameConfig.save();
				setPendingState(4);
				break;
			}
			break;
		case 10:
			syncDisplay();
			// The text closes itself after one second per wrapped line. For example, with 10 lines
			// it closes once 11000 ms have passed, because the integer division must exceed 10.
			if ((clock - this.menu.startTime) / 1000 > this.menu.wrappedCount || this.menu.consumeKey(7)) {
				setPendingState(4);
				break;
			}
			break;
		case 11:
			syncDisplay();
			// States 11 to 13 form pages stepped with keys 2 and 3; key 4 returns to the main menu
			// from any of them.
			if (this.menu.consumeKey(4)) {
				setPendingState(4);
				break;
			} else if (this.menu.consumeKey(3)) {
				setPendingState(12);
				break;
			}
			break;
		case 12:
			syncDisplay();
			if (this.menu.consumeKey(4)) {
				setPendingState(4);
				break;
			} else if (this.menu.consumeKey(3)) {
				setPendingState(13);
				break;
			} else if (this.menu.consumeKey(2)) {
				setPendingState(11);
				break;
			}
			break;
		case 13:
			syncDisplay();
			if (this.menu.consumeKey(4)) {
				setPendingState(4);
				break;
			} else if (this.menu.consumeKey(2)) {
				setPendingState(12);
				break;
			}
			break;
		case 15:
			// States 15 and 16 form a two-step confirmation that returns to the options screen.
			if (this.menu.consumeKey(4)) {
				setPendingState(16);
				break;
			} else if (this.menu.consumeKey(7)) {
				setPendingState(9);
				break;
			}
			break;
		case 16:
			if (this.menu.consumeKey(7)) {
				setPendingState(15);
				break;
			} else if (this.menu.consumeKey(4)) {
				setPendingState(9);
				break;
			}
			break;
		case 17:
			syncDisplay();
			// In phase 0, key 7 goes back to stage selection and key 4 starts the stage with car 1
			// in mode 0 or car 0 in mode 1. In other phases, key 4 goes back to stage selection.
			if (this.world.phase == 0) {
				if (this.menu.consumeKey(7)) {
					setPendingState(7);
					break;
				} else if (this.menu.consumeKey(4)) {
					this.world.setMode(this.world.mode, (byte) GameConfig.selectedStage);
					this.world.setCarType(this.world.mode == 0 ? (byte) 1 : (byte) 0);
					setPendingState(6);
					break;
				}
			} else if (this.menu.consumeKey(4)) {
				setPendingState(7);
				break;
			}
			break;
		case 18:
			syncDisplay();
			if (this.menu.consumeKey(4)) {
				byte mode = this.world.mode;
				// After a reward message, modes 2 and 3 return to stage selection and the other
				// modes go to state 17.
				setPendingState(mode == 2 || mode == 3 ? 7 : 17);
				break;
			}
			break;
		case 19:
			if (this.menu.consumeKey(4) || this.menu.consumeKey(4)) {
				this.exitRequested = true;
				app.exitGame();
				break;
			} else if (this.menu.consumeKey(7)) {
				setPendingState(4);
				break;
			}
			break;
		case 20:
			// Any key starts the race by stamping world.stateStart, resetting the phase and
			// entering state 5.
			if (this.menu.keyPressedFlag) {
				this.world.stateStart = clock;
				this.world.phase = 0;
				setPendingState(5);
			}
			break;
		case 21:
			syncDisplay();
			// The screen closes on key 4 or after more than 6000 ms.
			if (this.menu.consumeKey(4) || clock - GameConfig.stateTime > 6000) {
				setPendingState(4);
				break;
			}
			break;
		}
		// Clears per-frame tap state after every state's handling.
		this.menu.clearTapped();
	}

	/**
	 * Handles one race frame according to world.phase. Every path records lastPhase and calls
	 * world.update(dt) exactly once, so the world advances even on frames that request a state
	 * change.
	 */
	private final void processTurn(long dt) {
		switch (this.world.phase) {
		case 1:
		case 4:
			// Phase 4 is a three-row menu that wraps from 0 to 2. Row 0 returns to phase 1, row 1
			// reloads the same car and stage through state 6, and row 2 sets phase 1 and goes to
			// the main menu.
			if (this.world.phase == 4) {
				if (this.menu.consumeKey(1)) {
					GameConfig.selection++;
					if (GameConfig.selection > 2) {
						GameConfig.selection = 0;
					}
				} else if (this.menu.consumeKey(0)) {
					GameConfig.selection--;
					if (GameConfig.selection < 0) {
						GameConfig.selection = 2;
					}
				} else if (this.menu.consumeKey(4)) {
					switch (GameConfig.selection) {
					case 0:
						this.world.phase = 1;
						break;
					case 1:
						this.world.setCarType((byte) this.world.car.carType);
						this.world.setMode(this.world.mode, (byte) GameConfig.selectedStage);
						setPendingState(6);
						break;
					case 2:
						this.world.phase = 1;
						setPendingState(4);
						break;
					}
				}
			}
			// Driving keys are read in both phase 1 and phase 4.
			if (this.menu.isKeyDown(0)) {
				this.world.car.accelerate();
			}
			if (this.menu.isKeyDown(1)) {
				this.world.car.brake();
			}
			// Key 5 or 7 opens phase 4 on its first row.
			if (this.menu.consumeKey(5) || this.menu.consumeKey(7)) {
				this.world.phase = 4;
				GameConfig.selection = 0;
			}
			if (this.menu.consumeKey(6)) {
				GameWorld.showMinimap = !GameWorld.showMinimap;
			}
			if (this.menu.isKeyDown(2)) {
				this.world.car.steerLeft();
			}
			if (this.menu.isKeyDown(3)) {
				this.world.car.steerRight();
			}
			this.lastPhase = this.world.phase;
			this.world.update((int) dt);
			return;
		case 2:
			// On the first frame of phase 2, a buffered key 4 press is discarded so that it cannot
			// confirm the result straight away.
			if (this.lastPhase != 2) {
				this.menu.consumeKey(4);
			}
			if (this.menu.consumeKey(4)) {
				// The value 2 marks this stage as completed, distinct from 1 for unlocked.
				GameConfig.unlocked[this.world.mode][this.world.variant] = 2;
				// openRewards returns a text id or -1. A real id is handed to the menu and shown
				// in state 18.
				int rewardTextId = GameConfig.openRewards(this.world.mode, this.world.variant);
				if (rewardTextId != -1) {
					setPendingState(18);
					this.menu.rewardTextId = rewardTextId;
				} else {
					setPendingState(this.world.isSpecialMode() ? 17 : 7);
				}
				GameConfig.save();
			}
			this.lastPhase = this.world.phase;
			this.world.update((int) dt);
			return;
		case 3:
			// On the first frame of phase 3, a buffered key 4 press is likewise discarded. Outside
			// special mode, key 7 retries with the same car and stage.
			if (this.lastPhase != 3) {
				this.menu.consumeKey(4);
			}
			if (!this.world.isSpecialMode() && this.menu.consumeKey(7)) {
				this.world.setCarType((byte) GameConfig.selectedCar);
				this.world.setMode(this.world.mode, (byte) GameConfig.selectedStage);
				setPendingState(6);
			} else if (this.menu.consumeKey(4)) {
				if (this.world.isSpecialMode()) {
					setPendingState(17);
				} else {
					setPendingState(7);
				}
			} else {
				this.lastPhase = this.world.phase;
				this.world.update((int) dt);
				return;
			}
			break;
		default:
			this.lastPhase = this.world.phase;
			this.world.update((int) dt);
			return;
		}
		// This point is reached only from phase 3 after a transition was requested there.
		this.lastPhase = this.world.phase;
		this.world.update((int) dt);
	}

	/**
	 * Clearing wasShown through stopAll lets syncDisplay restart the music once the screen is
	 * shown again.
	 */
	public void pause() {
		stopAll();
		// A race hidden mid-drive comes back on the pause menu, on its first row, instead of running.
		this.menu.pauseRace();
	}

	public void resume() {
		resetTimer();
		// Drops key presses made while the canvas was hidden.
		this.menu.clearAllKeys();
	}

	public void update() {
		// The clock advances by 66 per call regardless of real elapsed time.
		clock += 66;
		try {
			boolean visible = this.canvas.isShown();
			if (active) {
				if (!visible) {
					pause();
					active = false;
				}
			} else if (visible) {
				resume();
				active = true;
			}
			if (!active) {
				// While hidden, each update sleeps 500 ms and skips tick, so the clock moves only
				// 66 per such call.
				Thread.sleep(500L);
				return;
			}
			// Order matters here: exit actions see the old state, and entry actions see the new
			// state with stateTime already set to clock.
			if (GameConfig.nextState != GameConfig.state) {
				leaveState();
				GameConfig.stateTime = clock;
				GameConfig.state = GameConfig.nextState;
				updateState();
			}
			tick();
		} catch (Exception e) {
		}
	}

	public void onPaint(Graphics g) {
		try {
			if (this.menu != null) {
				this.menu.paint(g);
			}
		} catch (Exception e) {
		}
	}

	public void onSizeChanged(int w, int h) {
		GameScreen.screenWidth = w;
		GameScreen.screenHeight = h;
		// Rounds the larger screen side up to the next multiple of 16, always strictly above it.
		// For example, 240×320 gives (20 + 1) × 16 = 336, and 320 itself also gives 336.
		GameConfig.cellSize = GameScreen.screenWidth >= GameScreen.screenHeight
				? ((GameScreen.screenWidth >> 4) + 1) << 4
				: ((GameScreen.screenHeight >> 4) + 1) << 4;
	}

	public void onKeyPressed(int keyCode, int gameAction) {
		this.menu.onKeyDown(keyCode);
	}

	public void onKeyRepeated(int keyCode, int gameAction) {
		this.menu.onKeyRepeat(keyCode);
	}

	public void onKeyReleased(int keyCode, int gameAction) {
		this.menu.onKeyUp(keyCode);
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	public void onPointerDragged(int x, int y) {
	}

	/**
	 * Pauses the race before suspending the canvas; onShow resets keys before resuming.
	 */
	public void onHide() {
		if (this.menu != null) {
			this.menu.pauseRace();
		}
		this.canvas.suspend();
	}

	public void onShow() {
		if (this.menu != null) {
			this.menu.resetKeys();
		}
		this.canvas.resume();
	}

	public void startLoop() {
		// The 66 here matches the clock step added in update.
		this.canvas.startLoop(66, 1);
	}

	public void stopLoop() {
		this.canvas.stopTimers();
	}

	public void stop() {
		stopAll();
		this.canvas.stopTimers();
	}

	/**
	 * Stops the music while the canvas is hidden, and starts music 4 once each time it becomes
	 * shown again.
	 */
	private void syncDisplay() {
		if (!this.canvas.isShown()) {
			GameScreen.stopMusic();
			this.wasShown = false;
		} else if (!this.wasShown) {
			GameScreen.playMusic(4, -1);
			this.wasShown = true;
		}
	}

	public void stopAll() {
		GameScreen.stopMusic();
		this.wasShown = false;
	}

}
