/*
 * Checks that each menu row opens its screen and that back leads to the main menu. One phone
 * serves the whole class, and each test starts at main menu state 4 through Phone.toMainMenu, so a
 * test must end on a screen that method can leave. Tests pick a row by setting
 * GameConfig.selection directly, then send keys through the canvas and read GameConfig.state and
 * the race world's mode. A key that changes the screen uses pressAndSettle, because the new state
 * shows one tick later; a key that only moves the selection uses press.
 */
package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 3, 4, 10, 11 and 12: the menus, each from the main menu and back to it. */
public class MenusTest {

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
     * The caller must be at the main menu; the method fires on the row, checks the screen, and is
     * left on whatever screen one back leads to.
     */
    private static void opensRow(int row, int state) throws Exception {
        GameConfig.selection = row;
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(state, GameConfig.state);
        Phone.pressAndSettle(Phone.BACK);
    }

    @Test
    public void mainMenuRowsWrapAndOpenTheirScreens() throws Exception {
        // From row 0, up wraps to row 5 and down wraps back to 0, so the main menu has six rows.
        Phone.press(Phone.UP);
        assertEquals(5, GameConfig.selection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameConfig.selection);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
        // Row 0 opens stage select 7 with world mode 1, and down on that screen turns the mode to
        // 0, so the screen picks between two modes.
        assertEquals(1, Phone.world().mode);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.world().mode);
        Phone.pressAndSettle(Phone.BACK);
        // Rows 1 and 2 also open stage select 7, with modes 3 and 2; row 5 opens state 10, from
        // where back brings up state 19.
        opensRow(1, 7);
        assertEquals(3, Phone.world().mode);
        opensRow(2, 7);
        assertEquals(2, Phone.world().mode);
        opensRow(5, 10);
        // back asks to quit, back again returns
        Phone.pressAndSettle(Phone.BACK);
        assertEquals(19, GameConfig.state);
        Phone.pressAndSettle(Phone.BACK);
        assertEquals(4, GameConfig.state);
    }

    @Test
    public void stageSelectMovesAndRefusesLockedStages() throws Exception {
        // Row 1's stage select starts on stage 0, and left at stage 0 does not wrap.
        GameConfig.selection = 1;
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(0, GameConfig.selection);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameConfig.selection);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameConfig.selection);
        // Stage 2 of mode 3 is locked (0), so fire keeps state 7; stage 1 opens car select 8.
        assertEquals(0, GameConfig.unlocked[3][2]);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(7, GameConfig.state);
        Phone.press(Phone.LEFT);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(8, GameConfig.state);
        assertEquals(1, GameConfig.selectedStage);
        // Two backs are needed, from car select to stage select and from there to the main menu.
        Phone.pressAndSettle(Phone.BACK);
        Phone.pressAndSettle(Phone.BACK);
    }

    @Test
    public void carSelectRefusesLockedCarsAndLoadsTheRace() throws Exception {
        // Two fires from row 1 pass through stage 0 into the car select.
        GameConfig.selection = 1;
        Phone.pressAndSettle(Phone.FIRE);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(8, GameConfig.state);
        Phone.press(Phone.RIGHT);
        // Car 1 starts locked, so fire keeps state 8; car 0 loads the race in state 6.
        assertTrue(GameConfig.carLocked[1]);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(8, GameConfig.state);
        Phone.press(Phone.LEFT);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(6, GameConfig.state);
        assertEquals(152, Phone.world().car.imageId);
        // The test waits for state 20, fires to start, then quits through the pause menu so that
        // the next test's toMainMenu finds a known screen.
        Phone.tickUntil(20, 100);
        Phone.press(Phone.FIRE);
        Phone.quitRace();
    }

    @Test
    public void recordsPageThroughBothModesAndTheTotals() throws Exception {
        // Row 3 opens state 11; right and left step through pages 12 and 13, and fire returns to
        // the main menu from a page.
        GameConfig.selection = 3;
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(11, GameConfig.state);
        Phone.pressAndSettle(Phone.RIGHT);
        assertEquals(12, GameConfig.state);
        Phone.pressAndSettle(Phone.RIGHT);
        assertEquals(13, GameConfig.state);
        Phone.pressAndSettle(Phone.LEFT);
        assertEquals(12, GameConfig.state);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(4, GameConfig.state);
    }

    @Test
    public void optionsTypeTheNameSwitchMusicAndVibrationAndShowHelp() throws Exception {
        GameConfig.selection = 4;
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(9, GameConfig.state);
        // 7 7 7 is R, then 4 G, 9 W: the name replaces NAME
        Phone.press('7');
        Phone.press('7');
        Phone.press('7');
        // The third press of 7 only changes the pending letter; nothing is typed yet.
        assertEquals('R', GameConfig.playerName.pendingChar());
        // A different key commits R, and the 20 ticks let the pending W time out and join the
        // text.
        Phone.press('9');
        Phone.tick(20);
        assertEquals("RW", GameConfig.playerName.text());
        Phone.press(Phone.DOWN);
        assertEquals(1, GameConfig.selection);
        // On row 1, right turns music off and closes the player; left turns it on and starts the
        // player again.
        Phone.press(Phone.RIGHT);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(Player.CLOSED, GameScreen.musicPlayer.getState());
        Phone.press(Phone.LEFT);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(Player.STARTED, GameScreen.musicPlayer.getState());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(GameScreen.vibrateEnabled);
        // The count is read first because Phone.vibrations grows across all tests; turning
        // vibration on vibrates exactly once.
        int vibrations = Phone.vibrations;
        Phone.press(Phone.LEFT);
        assertTrue(GameScreen.vibrateEnabled);
        assertEquals(vibrations + 1, Phone.vibrations);
        // Row 3 shows pages 15 and 16, and a third fire returns to options 9.
        Phone.press(Phone.DOWN);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(15, GameConfig.state);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(16, GameConfig.state);
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(9, GameConfig.state);
        Phone.pressAndSettle(Phone.BACK);
        assertEquals(4, GameConfig.state);
    }

    @Test
    public void creditsScrollTheDataFileTextAndLeaveInTime() throws Exception {
        GameConfig.selection = 5;
        Phone.pressAndSettle(Phone.FIRE);
        assertEquals(10, GameConfig.state);
        assertNotNull(Strings.texts[7]);
        int lines = Phone.engine.menu.wrappedCount;
        assertTrue(lines > 10);
        // Each tick is 66 ms, so lines * 1000 / 66 ticks is about one second per wrapped line;
        // with 20 lines that is 303 ticks. Twenty ticks short of that the credits still show, and
        // they must end within 40 more.
        Phone.tick(lines * 1000 / 66 - 20);
        assertEquals(10, GameConfig.state);
        Phone.tickUntil(4, 40);
        assertEquals(4, GameConfig.state);
    }
}
