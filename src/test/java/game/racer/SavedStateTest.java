package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.microemu.MIDletBridge;

import org.junit.Test;

/** Job 13: what the player set and won is there after the MIDlet starts again. */
public class SavedStateTest {

    @Test
    public void nameSwitchesProgressAndBestTimesSurviveARestart() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        GameConfig.selection = 4;
        Phone.pressAndSettle(Phone.FIRE);
        // These keys type the name checked after the restart.
        Phone.press('2');
        Phone.press('3');
        Phone.tick(20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // Leaving with BACK must keep the name and switches set above.
        Phone.pressAndSettle(Phone.BACK);
        GameState world = Phone.race(1, 1, 0);
        Phone.drive(Phone.RING_BACKWARDS, 1500);
        assertEquals(2, world.phase);
        short best = (short) world.score;
        Phone.tick(10);
        Phone.pressAndSettle(Phone.FIRE);
        // the win freed car 1: the reward text, then back to the stage select
        assertEquals(18, GameConfig.state);

        // back on the main menu asks to quit, fire ends the MIDlet
        Phone.pressAndSettle(Phone.FIRE);
        Phone.toMainMenu();
        Phone.pressAndSettle(Phone.BACK);
        assertEquals(19, GameConfig.state);
        Phone.press(Phone.FIRE);
        // The old MIDlet must no longer be current, so every check below runs against the
        // restarted one.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.restart();
        assertEquals("AD", GameConfig.playerName.text());
        assertFalse(GameScreen.musicEnabled);
        assertFalse(GameScreen.vibrateEnabled);
        assertEquals(2, GameConfig.unlocked[3][1]);
        assertEquals(1, GameConfig.unlocked[3][2]);
        assertEquals(1, GameConfig.unlocked[0][0]);
        assertEquals(0, GameConfig.unlocked[2][0]);
        assertFalse(GameConfig.carLocked[1]);
        assertEquals(best, GameConfig.stageTimes[0][1]);
        // The untouched entry keeps Short.MAX_VALUE, so saving the won time must not spill into
        // other slots.
        assertEquals(Short.MAX_VALUE, GameConfig.stageTimes[0][0]);
    }
}
