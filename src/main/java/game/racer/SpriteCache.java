/*
 * Lazily caches images for resource ids 149 to 184 and draws frames cut from sheet images. Each id
 * maps to slot id − 149, and an id outside that range throws ArrayIndexOutOfBoundsException.
 * Drawing calls getImage, so any image drawn is loaded on first use. The preload methods fill
 * slots in advance, and the release methods clear slots and request garbage collection.
 */
package game.racer;

import com.jalvirel.mad.ResourceReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteCache {
    // Cached images, indexed by resource id minus 149
    private static Image[] images = new Image[36];

    static {
        int index = 0;
        for(index = 0; index < 36; index++) 
            images[index] = null;
    }

    /**
     * Loads on a cache miss, so the first call for an id reads the resource and later calls reuse
     * it.
     */
    public static Image getImage(int id) {
        if (images[id - 149] == null)
            loadImage(id);
        return images[id - 149];
    }

    public static void loadImage(int id) {
        if (images[id - 149] != null) {
            return;
        }
        images[id - 149] = ResourceReader.loadImage(id);
    }

    public static final void drawTile(Graphics g, int x, int y, int tileIndex, int imageId) {
        g.setClip(x, y, 18, 18);
        // Sheets hold 18-pixel tiles four per row, for example tile 6 is column 2, row 1, so the
        // sheet is drawn 36 pixels left and 18 up; anchor 20 is Graphics.TOP | Graphics.LEFT.
        int srcX = x - (tileIndex & 3) * 18;
        int srcY = y - (tileIndex >> 2) * 18;
        g.drawImage(getImage(imageId), srcX, srcY, 20);
    }

    public static final void drawIndicator(Graphics g, int x, int y, int slot) {
        g.setClip(x - 7, 5, 15, 15);
        // Frames of sheet 171 are 15 pixels wide, side by side, and the clip shows only the chosen
        // slot.
        g.drawImage(getImage(171), x - 7 - (slot * 15), y, 20);
    }

    public static void releaseImage(int id) {
        images[id - 149] = null;
        System.gc();
    }

    /**
     * Draws digits right to left. Each step moves left by digitWidth − 1, so neighbours overlap
     * one pixel, and the frame at digit × digitWidth is shown; a value of 0 still draws one 0.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int imageId, int digitWidth, int digitCount, boolean blank) {
        Image img = getImage(imageId);
        int fullWidth = digitCount * digitWidth;
        g.setClip(x, y, fullWidth, img.getHeight());
        // For example 42 with width 8 and three slots starts at x + 23, draws 2 at x + 16 and 4 at
        // x + 9, and with blank set a 0 at x + 2.
        x += fullWidth - 1;
        int digitIndex = 0;
        while (true) {
            int digit = value % 10;
            value /= 10;
            x -= (digitWidth - 1);
            digitIndex++;
            g.setClip(x, y, digitWidth, img.getHeight());
            g.drawImage(img, x - (digit * digitWidth), y, 20);
            if (value <= 0) {
                if (blank) {
                    // Pad the remaining slots with the first digit frame
                    for (int d = digitIndex; d < digitCount; d++) {
                        x -= (digitWidth - 1);
                        g.setClip(x, y, digitWidth, img.getHeight());
                        g.drawImage(img, x, y, 20);
                    }
                }
                return;
            }
        }
    }

    public static void releaseHud() {
        releaseImage(173);
        releaseImage(174);
        releaseImage(176);
        releaseImage(177);
        releaseImage(178);
        releaseImage(179);
    }

    public static void releaseGame() {
        for (int tile = 152; tile < 160; tile++) {
            releaseImage(tile);
        }
        releaseImage(160);
        releaseImage(168);
        releaseImage(169);
        releaseImage(167);
        releaseImage(180);
    }

    public static void preloadImages() {
        loadImage(161);
        loadImage(163);
        loadImage(165);
        loadImage(166);
        loadImage(170);
        loadImage(171);
        loadImage(172);
        loadImage(173);
        loadImage(174);
        loadImage(176);
        loadImage(177);
        loadImage(178);
        loadImage(179);
    }

    /**
     * Loads the player's car image, the opponent image four ids later, image 160, which collide
     * uses to spot the camera, and one image chosen by mode.
     */
    public static void preloadSet(int tile0, int mode) {
        loadImage(tile0);
        loadImage(tile0 + 4);
        loadImage(160);
        if (mode == 0)
            loadImage(168);
        else if (mode == 1)
            loadImage(169);
        else
            loadImage(167);
        System.gc();
        System.gc();
    }
}
