/*
 * Starts a fresh phone and steps the intro one tick or one key press per turn until main menu
 * state 4, noting each state change in order and timing splash state 2 with the shared
 * Clock.clock.
 */
package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the start and the intro. */
public class IntroTest {

    @Test
    public void startShowsLoadingSplashesTitleLogoThenMainMenu() throws Exception {
        Phone.start();
        assertEquals("Loading...", Strings.texts[16]);
        StringBuffer seen = new StringBuffer();
        long splashStart = 0;
        long splashTime = 0;
        boolean skipped = false;
        for (int i = 0; i < 400 && GameConfig.state != 4; i++) {
            int before = GameConfig.state;
            // Fire is pressed once, and only after 500 ms in the splash, so the first image is
            // already up when one is skipped.
            if (GameConfig.state == 2 && !skipped && Clock.clock - splashStart > 500) {
                // fire skips one of the three splash images
                Phone.press(Phone.FIRE);
                skipped = true;
            } else {
                Phone.tick(1);
            }
            if (GameConfig.state != before) {
                seen.append(GameConfig.state).append(' ');
                if (GameConfig.state == 2) {
                    splashStart = Clock.clock;
                    assertNotNull(SpriteCache.getImage(GameConfig.loadIds[0]));
                } else if (before == 2) {
                    splashTime = Clock.clock - splashStart;
                }
            }
        }
        // The string is cut at the first "2 " so that states shown before the splash do not
        // matter.
        assertEquals("2 3 21 4 ", seen.toString().substring(seen.indexOf("2 ")));
        // three images of two seconds, less the one skipped
        assertEquals(4000, splashTime, 200);
    }
}
