/*
 * Runs whole races with the keys on one phone that the class starts once. Each test begins at the
 * main menu through Phone.toMainMenu, reaches a race by key presses or Phone.race, and reads the
 * live GameState that Phone.world takes from the engine. world.phase as the asserts use it: 0
 * during the countdown, 1 while racing, 2 after a win, 3 after a loss and 4 when paused. Each test
 * ends at a pause menu quit or a result screen so that the next @Before can return to the main
 * menu. Statics such as GameConfig.carLocked, GameConfig.unlocked and GameScreen.vibrateEnabled
 * keep any change for the later tests, except where a test sets them back.
 */
package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 to 9 and 14: races from the main menu, with the keys. */
public class RaceTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void atMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(4, GameConfig.state);
    }

    /**
     * The loop is bounded at 100 ticks, and the countdown takes about 62 of them.
     */
    private static void afterCountdown(GameState world) {
        for (int i = 0; i < 100 && world.phase == 0; i++) {
            Phone.tick(1);
        }
    }

    /** Drives into the pedestrian that stands on tile 12,3, at 200,56. Returns the ticks. */
    private static int hitThePedestrian(GameState world) throws Exception {
        // The car is placed 24 px west of the pedestrian, heading 0 (along +x), and drives toward
        // 260,56 along the same row. At most 10 ticks are allowed, so the hit comes early, and the
        // returned count lets the caller separate the time driven from the hit's effect.
        world.car.place(176 << 16, 56 << 16, 0);
        return Phone.drive(new int[][] {{260, 56}}, 10);
    }

    @Test
    public void raceLoadsWaitsForAKeyAndCountsDown() throws Exception {
        // Row 1, then stage 0, then car 0, which leads to loading state 6.
        GameConfig.selection = 1;
        Phone.pressAndSettle(Phone.FIRE);
        Phone.pressAndSettle(Phone.FIRE);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(6, GameConfig.state);
        Phone.tickUntil(20, 100);
        // While the screen shows 20, the world's own state reads 4, and 30 more ticks leave the
        // screen at 20: the race waits for a key and does not start by itself.
        assertEquals(4, Phone.world().state);
        Phone.tick(30);
        assertEquals(20, GameConfig.state);
        Phone.pressAndSettle(Phone.FIRE);
        GameState world = Phone.world();
        assertEquals(5, GameConfig.state);
        assertEquals(0, world.phase);
        // The countdown ends after 59 to 62 ticks, that is 58 * 66 = 3828 ms to 62 * 66 = 4092 ms.
        Phone.tick(58);
        assertEquals(0, world.phase);
        Phone.tick(4);
        assertEquals(1, world.phase);
        Phone.quitRace();
    }

    @Test
    public void drivingPassesTheCheckpointsInRouteOrder() throws Exception {
        GameState world = Phone.race(1, 0, 0);
        afterCountdown(world);
        // Before any checkpoint, the target is the first checkpoint of the route.
        assertEquals(Waypoints.route[0], Waypoints.target);
        int startX = world.car.posX;
        int time = world.raceTime;
        // The first ring point, 520,72, lies east of the start, so 30 ticks of driving must raise
        // posX; raceTime counts up in this mode.
        Phone.drive(Phone.RING, 30);
        assertTrue(world.car.speed > 0);
        assertTrue(world.car.posX > startX);
        assertTrue(world.raceTime > time);
        // Driving goes one tick at a time so that the loop stops on the tick the first checkpoint
        // counts, while the notice timer is still running; the loop is capped at 100 ticks.
        for (int i = 0; i < 100 && world.car.checkpointCount == 0; i++) {
            Phone.drive(Phone.RING, 1);
        }
        assertEquals(1, world.car.checkpointCount);
        assertEquals(Waypoints.route[1], Waypoints.target);
        assertTrue(GameConfig.checkpointNoticeTimer > 0);
        // The menu music is closed when a race starts (see the last test), so this assert expects
        // a player that was started during the race.
        assertEquals(Player.STARTED, GameScreen.musicPlayer.getState());
        boolean minimap = GameWorld.showMinimap;
        // The '#' key toggles the minimap.
        Phone.press('#');
        assertEquals(!minimap, GameWorld.showMinimap);
        Phone.quitRace();
    }

    @Test
    public void brakeReversesSteeringTurnsAndWallsStopTheCar() throws Exception {
        GameState world = Phone.race(1, 0, 0);
        afterCountdown(world);
        // Holding down from a standstill must give a negative speed, and steering while reversing
        // must still change the heading.
        Phone.hold(Phone.DOWN);
        Phone.tick(20);
        Phone.release(Phone.DOWN);
        assertTrue(world.car.speed < 0);
        Phone.hold(Phone.LEFT);
        Phone.tick(20);
        Phone.release(Phone.LEFT);
        assertTrue(world.car.heading != 0);
        // facing the buildings north of the road, whose wall is at y 48
        world.car.place(120 << 16, 72 << 16, 4);
        // Forty ticks of throttle toward the wall must leave the car south of y 48.
        Phone.hold(Phone.UP);
        Phone.tick(40);
        Phone.release(Phone.UP);
        assertTrue(world.car.posY >> 16 > 48);
        Phone.quitRace();
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        // the second car, so that the car select leaves its row behind
        GameConfig.carLocked[1] = false;
        GameState world = Phone.race(1, 0, 1);
        afterCountdown(world);
        // a host pause puts the running race on the pause menu, on its first row
        Phone.midlet.pauseApp();
        assertEquals(4, world.phase);
        // Down then up returns to the first row, where fire resumes the race (phase 1); '*' pauses
        // it again.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, world.phase);
        Phone.press('*');
        assertEquals(4, world.phase);
        // The second row restarts the race through loading state 6.
        Phone.press(Phone.DOWN);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(6, GameConfig.state);
        Phone.tickUntil(20, 100);
        Phone.press(Phone.FIRE);
        Phone.quitRace();
        assertEquals(4, GameConfig.state);
    }

    @Test
    public void winOpensTheNextStageAndKeepsTheBestTime() throws Exception {
        GameState world = Phone.race(1, 0, 0);
        // Drive stops at phase 2, so 1500 ticks is only an upper bound. The winning score is
        // stored as the best time for stage 0.
        Phone.drive(Phone.RING, 1500);
        assertEquals(2, world.phase);
        assertEquals(world.score, GameConfig.stageTimes[0][0]);
        // Ten ticks let the result screen come up before fire leads back to stage select 7.
        Phone.tick(10);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
        // After the win, the asserts expect unlocked[3][0] to be 2 and unlocked[2][0] to be 1.
        assertEquals(2, GameConfig.unlocked[3][0]);
        assertEquals(1, GameConfig.unlocked[2][0]);
    }

    @Test
    public void timeRunningOutLosesBackRetriesFireReturns() throws Exception {
        // Row 2 starts a race whose raceTime is the time limit. limit / 66 + 2 ticks outlast it; a
        // 60000 ms limit, for example, gives 911 ticks, after which the phase is 3.
        GameState world = Phone.race(2, 0, 0);
        int limit = world.raceTime;
        afterCountdown(world);
        Phone.tick(limit / 66 + 2);
        assertEquals(3, world.phase);
        Phone.tick(10);
        // After a loss, back retries the race (loading state 6), while fire leads to stage select
        // 7.
        Phone.pressAndSettle(Phone.BACK);
        assertEquals(6, GameConfig.state);
        Phone.tickUntil(20, 100);
        Phone.press(Phone.FIRE);
        afterCountdown(world);
        // The 12 extra ticks cover the 10 that the result screen needs, plus a margin.
        Phone.tick(limit / 66 + 12);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
    }

    @Test
    public void opponentsDriveTheRouteAndCanWin() throws Exception {
        GameState world = Phone.race(1, 0, 0);
        Opponent opponent = GameConfig.opponents[0];
        // The player stays still, and opponent 0 must pass every route checkpoint within 1000
        // ticks.
        for (int i = 0; i < 1000 && opponent.checkpointCount < Waypoints.routeLength; i++) {
            Phone.tick(1);
        }
        assertEquals(Waypoints.routeLength, opponent.checkpointCount);
        Phone.drive(Phone.RING, 1500);
        assertEquals(3, world.phase);
        // The player finishes after one opponent; with the 1-based places that RulesTest's sort
        // shows, playerIndex 2 is second.
        assertEquals(2, world.playerIndex);
        Phone.tick(10);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
    }

    @Test
    public void theRivalsOfEveryLevelPassAllItsCheckpoints() throws Exception {
        // Every stage of every mode is unlocked so that each one can be chosen.
        for (int mode = 0; mode < 4; mode++) {
            for (int stage = 0; stage < 4; stage++) {
                GameConfig.unlocked[mode][stage] = 1;
            }
        }
        // The menu row for each mode: modes 0 and 1 both use row 0 (down switches it to mode 0),
        // mode 2 uses row 2 and mode 3 uses row 1.
        int[] rows = {0, 0, 2, 1};
        for (int mode = 0; mode < 4; mode++) {
            for (int stage = 0; stage < 4; stage++) {
                Phone.toMainMenu();
                GameConfig.selection = rows[mode];
                Phone.pressAndSettle(Phone.FIRE);
                if (mode == 0) {
                    Phone.press(Phone.DOWN);
                }
                // Row -1 makes Phone.race start from the stage select that is already open.
                GameState world = Phone.race(-1, stage, 0);
                assertEquals(mode, world.mode);
                int ticks = 0;
                for (int i = 0; i < GameConfig.opponentCount; i++) {
                    // The 600-tick budget covers a level's opponents together: ticks keeps
                    // growing, so an opponent that has already finished adds no more ticks.
                    for (; ticks < 600 && GameConfig.opponents[i].checkpointCount < Waypoints.routeLength; ticks++) {
                        Phone.tick(1);
                    }
                    assertEquals("mode " + mode + " stage " + stage, Waypoints.routeLength, GameConfig.opponents[i].checkpointCount);
                }
            }
        }
    }

    @Test
    public void modeTextShowsBeforeTheRaceAndAfterAWin() throws Exception {
        // Row 0, then down for mode 0; fire on the stage opens text state 17 before loading, while
        // the world is still in phase 0.
        GameConfig.selection = 0;
        Phone.pressAndSettle(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(17, GameConfig.state);
        assertEquals(0, Phone.world().phase);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(20, 100);
        Phone.press(Phone.FIRE);
        GameState world = Phone.world();
        // In this mode car 0 has image 153, where the mode-3 race in MenusTest gives 152.
        assertEquals(153, world.car.imageId);
        Phone.drive(Phone.RING, 1500);
        assertEquals(2, world.phase);
        Phone.tick(10);
        Phone.pressAndSettle(Phone.FIRE);
        // After a win, the mode text shows again and unlocked[1][0] becomes 1; fire then leads to
        // stage select 7.
        assertEquals(17, GameConfig.state);
        assertEquals(1, GameConfig.unlocked[1][0]);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
    }

    @Test
    public void pedestriansChangeTheTimeAndHitsVibrate() throws Exception {
        GameState world = Phone.race(1, 0, 0);
        afterCountdown(world);
        int time = world.raceTime;
        int vibrations = Phone.vibrations;
        int ticks = hitThePedestrian(world);
        // raceTime counts up by 66 ms a tick, and the hit takes 1500 ms off. With 5 ticks, for
        // example, the change is 330 - 1500 = -1170.
        assertEquals(ticks * 66 - 1500, world.raceTime - time);
        assertEquals("-1.5s", GameWorld.messageText);
        assertTrue(Phone.vibrations > vibrations);
        // a knock: the opponent drives into the player's car
        Opponent opponent = GameConfig.opponents[0];
        // The car is placed 30 px east of opponent 0, with heading 8, the opposite of heading 0.
        world.car.place(opponent.posX + (30 << 16), opponent.posY, 8);
        vibrations = Phone.vibrations;
        Phone.tick(20);
        assertTrue(Phone.vibrations > vibrations);
        Phone.quitRace();
    }

    @Test
    public void menuMusicStopsForTheRaceAndVibrationCanBeOff() throws Exception {
        assertEquals(Player.STARTED, GameScreen.musicPlayer.getState());
        // Vibration is turned off before the race, and the hit must then leave the count
        // unchanged; the flag is set back at the end because it is static.
        GameScreen.vibrateEnabled = false;
        GameState world = Phone.race(1, 0, 0);
        assertEquals(Player.CLOSED, GameScreen.musicPlayer.getState());
        afterCountdown(world);
        int vibrations = Phone.vibrations;
        hitThePedestrian(world);
        assertEquals(vibrations, Phone.vibrations);
        GameScreen.vibrateEnabled = true;
        Phone.quitRace();
    }
}
