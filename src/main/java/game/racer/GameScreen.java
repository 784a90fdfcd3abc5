/*
 * Draws the game's menu, info, loading and credits screens on a MIDP Canvas and hands the race
 * view to GameWorld. It also turns raw key codes into a small set of held and latched key slots
 * and plays MIDI music through a single Player. paint() dispatches on GameConfig.state to one
 * painter per screen. Painters share the textLines buffer, which wrapText fills and drawTextLines
 * reads, so each wrap must be drawn before the next wrap. The constructor needs Clock.canvas to
 * exist, and it sets the static instance, screen size and fonts that the static drawing helpers
 * rely on. End-of-media events from the Player come back to this object and drive the repeat
 * count.
 */
package game.racer;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import com.jalvirel.mad.ResourceReader;

public class GameScreen implements PlayerListener {
    /**
     * Set by the constructor; playMusic registers it as the listener on each new Player, so music
     * needs a constructed screen.
     */
    public static GameScreen instance;

    /**
     * The order of these actions fixes key slots 0 to 4 as up, down, left, right and fire;
     * setKeyState's digit mapping uses the same slots.
     */
    private static final int[] gameActionCodes = {
        Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE
    };

    public boolean keyPressedFlag;

    public static int screenWidth;
    public static int screenHeight;

    private GameWorld world;
    /**
     * Shared by every formatTime call and reset on each use, so only the String it returns should
     * be kept.
     */
    private static StringBuffer timeBuffer = new StringBuffer();
    private GameState gameState;

    /**
     * Held state per key slot: set on press and cleared on release. Slots 0-4 follow
     * gameActionCodes, 5 is '*', 6 is '#', and 7 is key code -7.
     */
    private boolean[] keyDown;

    /**
     * Latched on press and left set on release, so a press and release that both land between two
     * reads still counts. Cleared only by consumeKey, clearTapped or clearAllKeys.
     */
    private boolean[] keyTapped;

    /**
     * Indexed by key code minus 48, so digit keys '0' to '9' map to 0 to 9. setKeyState sets
     * entries only on press; consumeDigit clears them.
     */
    private boolean[] digitDown;

    /**
     * Read and cleared together with digitDown by hasDigitPressed and consumeDigit.
     */
    private boolean[] digitQueued;

    /**
     * Line buffer filled by wrapText and read by drawTextLines. A text must wrap to at most 25
     * lines, the size of this array.
     */
    private String[] textLines = new String[25];

    /**
     * Number of valid entries in textLines after the latest wrapText call.
     */
    private int lineCount;

    /**
     * Index into Strings.texts shown by paintReward. It must be set to a valid index before state
     * 18 is painted, because -1 cannot index the array.
     */
    public int rewardTextId = -1;

    /**
     * Credits lines built by wrapLines and scrolled by paintCredits. A leading '$' marks a line
     * drawn in highlightFont; wrappedCount is the number of filled entries.
     */
    private String[] wrappedLines;
    public int wrappedCount;

    /**
     * Time origin of the credits scroll; paintCredits measures elapsed time from Clock.clock minus
     * this value.
     */
    public long startTime;

    /**
     * Each rectangle is {x, y, width, height} of a 16x16 frame in sprite 174. paintStageInfo picks
     * one frame per stage from its GameConfig.unlocked value.
     */
    public static final int[] blankFrameRect = {0, 0, 16, 16};
    public static final int[] activeFrameRect = {16, 0, 16, 16};
    public static final int[] dimFrameRect = {32, 0, 16, 16};

    /**
     * {x, y, width, height} frames in sprite 178. Entry 1 is the strip that drawTiledImage repeats
     * for option rows and stat bars.
     */
    public static final int[][] tabFrames = {{0, 0, 20, 12}, {20, 0, 20, 12}};

    /**
     * Offsets of the 9x9 arrow images in sprite 178. drawOptionRow uses entries 0 and 1 for
     * vertically moving arrows and entries 2 and 3 for horizontally moving ones.
     */
    public static final int[][] arrowOffsets = {{0, 12}, {9, 12}, {18, 12}, {28, 12}};

    /**
     * Step counter for paintLoading. Each loading paint moves it one step toward gameState.state
     * and adds one dot.
     */
    public static int loadingDots = 0;

    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static BitmapFont highlightFont;

    /**
     * Height of the strip at the bottom that drawTag boxes occupy. It equals the same titleFont
     * line height plus 5 that drawTag subtracts for bottom-anchored tags.
     */
    public static int footerHeight;

    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;

    /**
     * How many more plays are left for the current tune. At -1 playerUpdate never decrements it,
     * so the tune repeats until stopped.
     */
    private static int loopsRemaining;

    public static boolean musicEnabled = true;

    /**
     * One MIDI byte array per tune slot, filled by loadMidi. A slot must be loaded before
     * playMusic uses it.
     */
    private static byte[][] midiData = new byte[5][];

    /**
     * The single active music Player. playMusic closes the previous one before it creates the
     * next.
     */
    public static Player musicPlayer;

    /**
     * Must run after Clock.canvas is set, because the screen size and the derived cell size come
     * from it.
     */
    public GameScreen() {
        this.keyDown = new boolean[8];
        this.keyTapped = new boolean[8];
        this.digitDown = new boolean[10];
        this.digitQueued = new boolean[10];
        instance = this;
        screenWidth = Clock.canvas.getWidth();
        screenHeight = Clock.canvas.getHeight();

        int longest = screenWidth >= screenHeight ? screenWidth : screenHeight;
        // Shifts bind after addition, so the cell size is the longest side rounded up to the next
        // multiple of 16, always strictly larger than that side. For example, 176 gives (11 + 1)
        // << 4 = 192 and 160 gives 176.
        GameConfig.cellSize = (longest >> 4) + 1 << 4;

        titleFont = new BitmapFont(181, 142);
        bodyFont = new BitmapFont(183, 142);
        highlightFont = new BitmapFont(182, 142);
        // Matches the box height of a titleFont tag in drawTag, so the footer covers exactly one
        // bottom tag.
        footerHeight = titleFont.getLineHeight() + 4 + 1;
        this.world = new GameWorld();
    }

    public void setGameState(GameState state) {
        this.gameState = state;
    }

    public boolean isKeyDown(int index) {
        return this.keyDown[index] || this.keyTapped[index];
    }

    /**
     * Digits are checked by key code 48 to 57, which are '0' to '9'.
     */
    public boolean hasDigitPressed() {
        for (int digit = 48; digit <= 57; digit++) {
            if (this.digitDown[digit - 48] || this.digitQueued[digit - 48]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a press once: the slot's held and latched flags are both cleared, so a held key
     * reads as pressed again only after a new press or repeat event.
     */
    public boolean consumeKey(int index) {
        boolean pressed = this.keyDown[index] || this.keyTapped[index];
        if (pressed) {
            this.keyDown[index] = false;
            this.keyTapped[index] = false;
        }
        return pressed;
    }

    /**
     * Returns the key code rather than the digit value, lowest digit first. For example, with '3'
     * pressed it returns 51 and clears that entry; with no digit pending it returns -1.
     */
    public int consumeDigit() {
        for (int digit = 48; digit <= 57; digit++) {
            if (this.digitDown[digit - 48] || this.digitQueued[digit - 48]) {
                this.digitDown[digit - 48] = false;
                this.digitQueued[digit - 48] = false;
                return digit;
            }
        }
        return -1;
    }

    /**
     * Requires setGameState first, since the session and the map both come from gameState.
     */
    public void initLevel() {
        this.world.setViewport(0, 0, screenWidth, screenHeight);
        this.world.setSession(this.gameState);
        this.world.loadMap(this.gameState.track);
    }

    /**
     * After the world moves its camera onto the car and resets, updateViewport recomputes the 2x2
     * cell block under the new camera position.
     */
    public void tick() {
        this.world.followTarget(this.gameState.car);
        this.world.followTarget(this.gameState.car);
        this.world.reset();
        updateViewport();
    }

    private void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics g) {
        // Nothing is drawn while the canvas is hidden, so state changes made then show only on the
        // next visible paint.
        if (!Clock.canvas.isShown()) return;

        // States 5, 6 and 20 skip the full clear: the world view repaints everything itself, while
        // the loading and blink-hint painters redraw only a small area and rely on the earlier
        // frame staying on screen.
        if (GameConfig.state != 5 && GameConfig.state != 6 && GameConfig.state != 20) {
            clearScreen(g, 0x101a55);
        }

        switch (GameConfig.state) {
            case 1: paintMessage(g); break;
            case 2: paintSlideshow(g); break;
            case 3: paintTitle(g); break;
            case 4: paintMainMenu(g); break;
            case 5:
                // The camera follows the car on every paint as well as in tick, so the block of
                // cells matches the frame being drawn.
                this.world.followTarget(this.gameState.car);
                updateViewport();
                this.world.paint(g);
                break;
            case 6: paintLoading(g); break;
            case 7: paintStageInfo(g); break;
            case 8: paintCarSelect(g); break;
            case 9: paintOptions(g); break;
            case 10: paintCredits(g); break;
            case 11: paintStats(g, 0); break;
            case 12: paintStats(g, 1); break;
            case 13: paintTotals(g); break;
            case 15: paintHelp(g); break;
            case 16: paintInfo(g); break;
            case 17: paintModeText(g); break;
            case 18: paintReward(g); break;
            case 19: paintQuit(g); break;
            case 20: paintBlinkHint(g); break;
            case 21: paintLogo(g); break;
        }
    }

    private void updateViewport() {
        // The previous block is kept so the derived values below are recomputed only when the
        // camera crosses into a different cell.
        int prevX = GameConfig.cellX;
        int prevY = GameConfig.cellY;
        GameConfig.cellX = this.world.cameraX / GameConfig.cellSize;
        GameConfig.cellY = this.world.cameraY / GameConfig.cellSize;

        // Clamping keeps the block's right and bottom neighbours (cellX + 1, cellY + 1) inside the
        // grid. Both axes are tested against GameConfig.tileGridSize, so the grid is assumed to be square.
        if (GameConfig.cellX >= GameConfig.tileGridSize - 1) GameConfig.cellX--;
        if (GameConfig.cellY >= GameConfig.tileGridSize - 1) GameConfig.cellY--;

        // offsetX and offsetY are the pixel origin of the block. The car's cell divides its
        // position by cellSize and then shifts it right 16 bits, unlike the camera values.
        if (prevX != GameConfig.cellX || prevY != GameConfig.cellY) {
            GameConfig.offsetX = GameConfig.cellX * GameConfig.cellSize;
            GameConfig.offsetY = GameConfig.cellY * GameConfig.cellSize;
            GameConfig.carCellX = this.gameState.car.posX / GameConfig.cellSize >> 16;
            GameConfig.carCellY = this.gameState.car.posY / GameConfig.cellSize >> 16;
            // The four indices name the 2x2 block of cells under the camera, in the order
            // top-left, bottom-left, top-right, bottom-right, with rows GameConfig.tileGridSize wide.
            GameConfig.cellIndices[0] = GameConfig.cellY * GameConfig.tileGridSize + GameConfig.cellX;
            GameConfig.cellIndices[1] = (GameConfig.cellY + 1) * GameConfig.tileGridSize + GameConfig.cellX;
            GameConfig.cellIndices[2] = GameConfig.cellY * GameConfig.tileGridSize + GameConfig.cellX + 1;
            GameConfig.cellIndices[3] = (GameConfig.cellY + 1) * GameConfig.tileGridSize + GameConfig.cellX + 1;
        }
    }

    /**
     * Greedy wrap: the end of the line moves from space to space while the text from i up to the
     * following space is narrower than width. A single word wider than width still gets its own
     * line. Example: for "aa bb cc", if "aa bb" fits but the whole text does not, the first line
     * ends at the space after "bb" and the second line is " cc" trimmed to "cc". Empty text gives
     * zero lines.
     */
    private int wrapText(String text, int width, BitmapFont font) {
        int i = 0;
        // The first line takes at least the first word, as every later line does.
        int n = text.indexOf(' ');
        this.lineCount = 0;
        while (i < text.length()) {
            int end;
            if (n == -1) {
                end = text.length();
            } else {
                do {
                    end = n;
                    n = text.indexOf(' ', end + 1);
                    if (n == -1) break;
                } while (font.stringWidth(text.substring(i, n)) < width);
                // On the last word, the whole rest of the text is taken when it fits; otherwise
                // the line stops before that word and the next pass takes it alone.
                if (n == -1 && font.stringWidth(text.substring(i, text.length())) < width) {
                    end = text.length();
                }
            }
            this.textLines[this.lineCount] = text.substring(i, end).trim();
            // The next line starts at the space itself, which the trim removes.
            i = end;
            this.lineCount++;
        }
        return this.lineCount;
    }

    /**
     * Lines stack downward from y, one font line height apart, all with the same anchor.
     */
    private void drawTextLines(Graphics g, int x, int y, BitmapFont font, int align) {
        for (int i = 0; i < this.lineCount; i++) {
            font.draw(g, this.textLines[i], x, y + i * font.getLineHeight(), align);
        }
    }

    /**
     * Each part is optional: -1 skips that string. The bottom tag (align 40) is drawn at the left
     * and the middle tag (align 36) at the right.
     */
    private void drawHeader(Graphics g, boolean panel, int idxTop, int idxMed, int idxBottom) {
        if (idxTop != -1) {
            drawTopBar(g, Strings.texts[idxTop]);
        }
        if (panel) {
            drawSidePanel(g);
        }
        if (idxBottom != -1) {
            drawTag(g, Strings.texts[idxBottom], titleFont, 40);
        }
        if (idxMed != -1) {
            drawTag(g, Strings.texts[idxMed], titleFont, 36);
        }
    }

    /**
     * Lines are one pixel tighter than the font's line height, and the block is centered
     * vertically using that reduced spacing.
     */
    private void paintMessage(Graphics g) {
        clearScreen(g, 16777215);
        g.setColor(0);
        int lines = wrapText(Strings.texts[16], screenWidth, titleFont);
        int y = (screenHeight - lines * (titleFont.getLineHeight() - 1)) / 2;
        for (int i = 0; i < this.lineCount; i++) {
            titleFont.draw(g, this.textLines[i], screenWidth / 2, y + i * (titleFont.getLineHeight() - 1), 17);
        }
    }

    private void paintTitle(Graphics g) {
        clearScreen(g, 16777215);
        g.setColor(0);
        g.setFont(GameConfig.smallFont);
        int lines = wrapText(Strings.texts[122], screenWidth - 15, titleFont);
        drawTextLines(g, screenWidth / 2, (screenHeight - lines * titleFont.getLineHeight()) / 2, titleFont, 17);
    }

    /**
     * Draws the full screen only on the step where loadingDots reaches 0; later steps repaint just
     * the label at the bottom and add one more dot per step.
     */
    private void paintLoading(Graphics g) {
        // Once loadingDots equals gameState.state, further paints in this state draw nothing and
        // leave the last frame on screen.
        if (loadingDots < this.gameState.state) {
            loadingDots++;
            if (loadingDots == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x192466);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHeader(g, true, 38, -1, -1);
                int w = getContentWidth();
                int lines = wrapText(Strings.texts[Strings.modeTextIds[this.gameState.mode]], w, bodyFont);
                g.setColor(0xffffff);
                // The text block is centered in the area below the 28-pixel top bar and above a
                // 15-pixel bottom margin, within the content width left of the side panel.
                drawTextLines(g, w / 2, 28 + (screenHeight - lines * bodyFont.getLineHeight() - 28 - 15) / 2, bodyFont, 17);
                drawTextWithShadow(g, 5, screenHeight - 8, Strings.texts[37], bodyFont, 6);
            } else {
                // Only the label's own box is cleared, and the dots are drawn 5 pixels apart after
                // it. Each step therefore extends the row without repainting the rest of the
                // screen.
                int w = bodyFont.stringWidth(Strings.texts[37]);
                int h = bodyFont.getLineHeight();
                g.setClip(5, screenHeight - 8 - h / 2, w, h);
                g.setColor(0x192466);
                g.fillRect(5, screenHeight - 8 - h / 2, w, h);
                drawTextWithShadow(g, 5, screenHeight - 8, Strings.texts[37], bodyFont, 6);
                int x = bodyFont.stringWidth(Strings.texts[37]);
                for (int i = 0; i < loadingDots; i++) {
                    drawTextWithShadow(g, 5 + x, screenHeight - 8, ".", bodyFont, 6);
                    x += 5;
                }
            }
        }
    }

    /**
     * Clears the hint strip each paint, then draws the text only when bit 4 of tickCount is 0. The
     * text shows for 16 ticks and hides for the next 16: ticks 0-15 visible, 16-31 hidden.
     */
    private void paintBlinkHint(Graphics g) {
        int w = screenWidth - 20;
        int h = bodyFont.getLineHeight();
        g.setClip(0, screenHeight - 8 - h / 2, w, h + 1);
        g.setColor(0x192466);
        g.fillRect(0, screenHeight - 8 - h / 2, w, h + 1);
        if ((GameConfig.tickCount >> 4 & 1) == 0) {
            drawTextWithShadow(g, 5, screenHeight - 8, Strings.texts[1], bodyFont, 6);
        }
    }

    private void paintSlideshow(Graphics g) {
        clearScreen(g, 16777215);
        // Each image stays for 2000 ms. For example, 4500 ms after the state began, idx is 2.
        // After the last image only the white background remains.
        int idx = (int) ((Clock.clock - GameConfig.stateTime) / 2000L);
        if (idx < GameConfig.loadIds.length) {
            g.drawImage(SpriteCache.getImage(GameConfig.loadIds[idx]), screenWidth / 2, screenHeight / 2, 3);
        }
    }

    private void paintLogo(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Image 173 is drawn over image 184 with the same centered-top anchor, both top edges at
        // the y that centers the logo vertically.
        Image logo = SpriteCache.getImage(184);
        int y = (screenHeight - logo.getHeight()) / 2;
        g.drawImage(logo, screenWidth / 2, y, 17);
        g.drawImage(SpriteCache.getImage(173), screenWidth / 2, y, 17);
    }

    private void paintCredits(Graphics g) {
        int top = 28;
        // The clip keeps scrolled text out of the 28-pixel top bar and a 28-pixel bottom strip.
        g.setClip(0, top, screenWidth, screenHeight - top - 28);
        long elapsed = Clock.clock - this.startTime;
        int y = (int) (elapsed * bodyFont.getLineHeight() / 1000L);
        int firstLine = (int) (elapsed / 1000L) - 1;
        if (firstLine < 0) firstLine = 0;
        int modY = y - firstLine * bodyFont.getLineHeight();
        // One screen's worth of lines plus two is drawn from firstLine, capped at wrappedCount.
        int visible = (screenHeight - top) / bodyFont.getLineHeight() + 1;
        int lastLine = firstLine + visible + 1;
        if (lastLine > this.wrappedCount) lastLine = this.wrappedCount;
        int curY = top - modY;
        for (int i = firstLine; i < lastLine; i++) {
            // A leading '$' switches to highlightFont and is not drawn itself.
            if (this.wrappedLines[i].length() > 0 && this.wrappedLines[i].charAt(0) == '$') {
                drawTextWithShadow(g, screenWidth / 2, curY, this.wrappedLines[i].substring(1), highlightFont, 1);
            } else {
                drawTextWithShadow(g, screenWidth / 2, curY, this.wrappedLines[i], bodyFont, 1);
            }
            curY += bodyFont.getLineHeight();
        }
        // The footer strip is repainted after the text so scrolled lines never show under the
        // tags.
        g.setColor(0x101a55);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
        drawTopBar(g, Strings.texts[7]);
        drawTag(g, Strings.texts[28], titleFont, 36);
    }

    private void paintHelp(Graphics g) {
        drawHeader(g, false, 42, 28, 30);
        int y = 43;
        for (int i = 0; i < Strings.helpLineIds.length; i++) {
            String line = GameConfig.helpPrefixes[i] + Strings.texts[Strings.helpLineIds[i]];
            // The last help line is split into two rows at the first space at or after its middle,
            // so that line must contain a space in its second half.
            if (i == Strings.helpLineIds.length - 1) {
                int splitAt = line.indexOf(" ", line.length() / 2);
                drawTextWithShadow(g, screenWidth / 2, y, line.substring(0, splitAt), bodyFont, 1);
                drawTextWithShadow(g, screenWidth / 2, y + bodyFont.getLineHeight(), line.substring(splitAt, line.length()), bodyFont, 1);
            } else {
                drawTextWithShadow(g, screenWidth / 2, y, line, bodyFont, 1);
                y += bodyFont.getLineHeight();
            }
        }
    }

    private void paintInfo(Graphics g) {
        drawHeader(g, false, 42, 28, 22);
        // y is the vertical middle of the area between the 28-pixel top bar and the footer.
        int y = 28 + (screenHeight - (28 + footerHeight)) / 2;
        int lines1 = wrapText(Strings.texts[123], screenWidth - 10, bodyFont);
        // The first block ends half a line above the middle and the second starts half a line
        // below it. The first block must be drawn before the second wrapText call replaces
        // textLines.
        int y1 = y - bodyFont.getLineHeight() / 2 - bodyFont.getLineHeight() * lines1;
        drawTextLines(g, screenWidth / 2, y1, bodyFont, 17);
        wrapText(Strings.texts[124], screenWidth - 10, bodyFont);
        int y2 = y + bodyFont.getLineHeight() / 2;
        drawTextLines(g, screenWidth / 2, y2, bodyFont, 17);
    }

    private void paintOptions(Graphics g) {
        int w = getContentWidth();
        drawHeader(g, false, 6, 28, GameConfig.selection == 3 ? 17 : -1);
        int y = 43;
        for (int i = 0; i < Strings.optionRowIds.length; i++) {
            // drawRow returns the next row's y, so each row sits one line height plus 2 pixels
            // below the previous one.
            y = drawRow(g, y, 0, Strings.texts[Strings.optionRowIds[i]], i == GameConfig.selection ? highlightFont : bodyFont);
        }
        int nameY = 43;
        String name = GameConfig.playerName.text();
        // A character still being chosen (nonzero) is shown after a space, apart from the
        // committed name.
        char pending = GameConfig.playerName.pendingChar();
        if (pending != 0) {
            name = name + " " + pending;
        }
        // The cursor is visible when tickCount % 10 is 6 to 9, so it is shown 4 ticks out of every
        // 10 while the name row is selected.
        int showCursor = GameConfig.tickCount % 10 > 5 ? 1 : 0;
        if (GameConfig.selection == 0 && showCursor != 0) {
            name = name + "_";
        }
        drawTextWithShadow(g, screenWidth / 2 + 5, nameY + bodyFont.getLineHeight() / 2 + 2, name, bodyFont, 2);
        // Row 1's text top is its row y + 2 = 43 + line height + 4, which is this y. The value in
        // the second column therefore lines up with the second option row; vibY lines up with the
        // third the same way.
        int soundY = nameY + (bodyFont.getLineHeight() + 2 + 2);
        // The second row shows musicEnabled, not soundEnabled.
        String soundText = musicEnabled ? Strings.texts[44] : Strings.texts[45];
        drawColoredText(g, screenWidth / 2 + 5, soundY, soundText, 0xffffff, GameConfig.smallFont, 16);
        int vibY = soundY + (bodyFont.getLineHeight() + 2);
        String vibText = vibrateEnabled ? Strings.texts[44] : Strings.texts[45];
        drawTextWithShadow(g, screenWidth / 2 + 5, vibY, vibText, bodyFont, 16);
        if (GameConfig.selection == 0) {
            drawTextWithShadow(g, 5, screenHeight - 25, Strings.texts[43], bodyFont, 2);
        }
    }

    public static void drawLabelTag(Graphics g, int x, int y, String text, Font font, int align) {
        drawTag(g, text, titleFont, align);
    }

    /**
     * Bit 4 of align puts the box against the right edge, otherwise x is 0. Bit 0x20 lifts the box
     * by footerHeight from the bottom, otherwise it starts at screenHeight. For example, 36 gives
     * a right-bottom tag and 40 a left-bottom one. Width and text always come from titleFont; the
     * box height comes from font.
     */
    public static void drawTag(Graphics g, String text, BitmapFont font, int align) {
        int w = titleFont.stringWidth(text) - 2;
        int x = 0;
        int y = screenHeight;
        if ((align & 4) != 0) x = screenWidth - (w + 6);
        if ((align & 0x20) != 0) y -= titleFont.getLineHeight() + 4 + 1;
        g.setClip(x, y, w + 6, font.getLineHeight() + 5);
        g.setColor(0);
        g.drawRect(x, y, w + 6 - 1, font.getLineHeight() + 5 - 1);
        g.setColor(0xf79400);
        g.fillRect(x + 1, y + 1, w + 6 - 2, font.getLineHeight() + 5 - 2);
        x += 2; y += 3;
        g.setClip(x, y, w, font.getLineHeight());
        titleFont.draw(g, text, x, y, 20);
    }

    /**
     * Converts HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (0x20) anchors into a top-left
     * point, then draws black copies at the four diagonal one-pixel offsets under the colored text
     * to outline it.
     */
    public static final void drawOutlinedText(Graphics g, int x, int y, String text, int color, Font font, int align) {
        int w = font.stringWidth(text) + 2;
        if ((align & 1) != 0) x -= w / 2;
        else if ((align & 8) != 0) x -= w;
        if ((align & 2) != 0) y -= font.getHeight() / 2;
        else if ((align & 0x20) != 0) y -= font.getHeight();
        // Text that would reach the right edge drops from largeFont to mediumFont, or from any
        // other font to smallFont, and then to smallFont if still too wide. The anchor shift above
        // was computed with the original font.
        if (w + x >= screenWidth) {
            if (font == GameConfig.largeFont) font = GameConfig.mediumFont;
            else font = GameConfig.smallFont;
            if (font.stringWidth(text) + 2 + x >= screenWidth) font = GameConfig.smallFont;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, 20);
        g.drawString(text, x - 1, y + 1, 20);
        g.drawString(text, x + 1, y + 1, 20);
        g.drawString(text, x + 1, y - 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static void drawColoredText(Graphics g, int x, int y, String text, int color, Font font, int align) {
        // The color only chooses the bitmap font: these two values draw in highlightFont, and all
        // other colors draw in bodyFont.
        if (color == 0xf7ef6c || color == 0xf69300) {
            drawTextWithShadow(g, x, y, text, highlightFont, align);
        } else {
            drawTextWithShadow(g, x, y, text, bodyFont, align);
        }
    }

    /**
     * Converts the anchor to top-left the same way as drawOutlinedText, then draws a titleFont
     * copy one pixel down and right under the text. The clip is left set to the text box, so
     * callers reset it before drawing shapes.
     */
    public static void drawTextWithShadow(Graphics g, int x, int y, String text, BitmapFont font, int align) {
        int w = font.stringWidth(text) + 2;
        if ((align & 1) != 0) x -= w / 2;
        else if ((align & 8) != 0) x -= w;
        if ((align & 2) != 0) y -= font.getLineHeight() / 2;
        else if ((align & 0x20) != 0) y -= font.getLineHeight();
        g.setClip(x, y, w, font.getLineHeight());
        g.setColor(0);
        titleFont.draw(g, text, x + 1, y + 1, 20);
        font.draw(g, text, x, y, 20);
    }

    /**
     * Tiles image 172 over a w by h box centered on (cx, cy). The clip is one pixel larger than
     * the box so the outline's right and bottom edges are kept.
     */
    public static void drawTiledPanel(Graphics g, int cx, int cy, int w, int h) {
        Image face = SpriteCache.getImage(172);
        g.setClip(cx - w / 2, cy - h / 2, w + 1, h + 1);
        for (int sx = cx - w / 2; sx < cx + w / 2; sx += face.getWidth()) {
            for (int sy = cy - h / 2; sy < cy + h / 2; sy += face.getHeight()) {
                g.drawImage(face, sx, sy, 20);
            }
        }
        g.setColor(0);
        g.drawRect(cx - w / 2, cy - h / 2, w, h);
    }

    private void drawTopBar(Graphics g, String title) {
        g.setClip(0, 0, screenWidth, 28);
        g.setColor(0x1550c8);
        g.fillRect(0, 0, screenWidth, 23);
        Image leaf = SpriteCache.getImage(176);
        // One image more than the width divides into covers any partial tile at the right edge.
        int count = screenWidth / leaf.getWidth() + 1;
        for (int i = 0; i < count; i++) {
            g.drawImage(leaf, i * leaf.getWidth(), 23, 20);
        }
        int tw = GameConfig.largeFont.stringWidth(title);
        int x = 0;
        // Narrow titles are inset 10 pixels, titles that fit with a 5-pixel margin are inset 3,
        // and wider titles start at 0 and may then be shrunk by drawOutlinedText.
        if (tw < 100) x = 10;
        else if (tw + 5 < screenWidth) x = 3;
        drawOutlinedText(g, x, 12, title, 0xffffff, GameConfig.largeFont, 2);
    }

    /**
     * Repeats the frame {x, y, width, height} of a sprite sheet across width pixels, clipping each
     * copy to the frame, and clips the last copy to the remaining pixels. Example: width 45 with a
     * 20-pixel frame draws two full copies and a 5-pixel piece.
     */
    private void drawTiledImage(Graphics g, Image img, int x, int y, int width, int[] frame) {
        int w = width;
        int dx = x;
        while (w >= frame[2]) {
            g.setClip(dx, y, frame[2], frame[3]);
            g.drawImage(img, dx - frame[0], y - frame[1], 20);
            w -= frame[2];
            dx += frame[2];
        }
        if (w > 0) {
            g.setClip(dx, y, w, frame[3]);
            g.drawImage(img, dx - frame[0], y - frame[1], 20);
        }
    }

    private void drawOptionRow(Graphics g, int x, int y, int width, boolean left, boolean right, String title, BitmapFont font, boolean rotating) {
        drawTiledImage(g, SpriteCache.getImage(178), x + 1, y + 1, width - 2, tabFrames[1]);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(x, y, width - 1, 12);
        // (tickCount >> 1) % 3 cycles 0,0,1,1,2,2, moving the arrows up to 2 pixels. Without
        // rotating they move outward sideways; with rotating the left arrow moves up and the right
        // one down.
        int base = rotating ? 0 : 2;
        int shift = rotating ? 0 : (GameConfig.tickCount >> 1) % 3;
        int vshift = rotating ? (GameConfig.tickCount >> 1) % 3 : 0;
        if (left) {
            g.setClip(x + 4 - shift, y + 2 - vshift, 9, 9);
            g.drawImage(SpriteCache.getImage(178), x + 4 - arrowOffsets[base + 1][0] - shift, y + 2 - arrowOffsets[base + 1][1] - vshift, 20);
        }
        if (right) {
            g.setClip(x + width - 13 + shift, y + 2 + vshift, 9, 9);
            g.drawImage(SpriteCache.getImage(178), x + width - 13 - arrowOffsets[base][0] + shift, y + 2 - arrowOffsets[base][1] + vshift, 20);
        }
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        font.draw(g, title, x + width / 2, y + 3, 17);
    }

    private int getContentWidth() {
        return screenWidth - 20;
    }

    /**
     * Counts 100 per second and 6000 per minute and pads seconds and hundredths to two digits.
     * Example: 12345 gives 2 minutes, 345 / 100 = 3 seconds and 45 hundredths, so "2:03.45".
     */
    public static String formatTime(int ticks) {
        timeBuffer.setLength(0);
        timeBuffer.append(ticks / 6000);
        timeBuffer.append((ticks % 6000) / 100 > 9 ? ":" : ":0");
        timeBuffer.append((ticks % 6000) / 100);
        timeBuffer.append(ticks % 100 > 9 ? "." : ".0");
        timeBuffer.append(ticks % 100);
        return timeBuffer.toString();
    }

    private void paintStats(Graphics g, int mode) {
        int w = getContentWidth();
        drawHeader(g, false, 5, -1, 22);
        int y = 34;
        // Pages run stats 0, stats 1, then totals. The left arrow shows only on page 1, and the
        // right arrow on both stats pages.
        drawOptionRow(g, 0, y, 120, mode == 1, true, Strings.texts[Strings.raceModeNameIds[mode]], titleFont, false);
        y += 19;
        int total = 0;
        for (int i = 0; i < 4; i++) {
            int time = GameConfig.stageTimes[mode][i];
            // Mode 0 lists the names at stageNameIds[3] and mode 1 those at stageNameIds[2],
            // matching paintStageInfo, where mode 3 shows stageTimes[0] and mode 2 shows
            // stageTimes[1].
            int idx = Strings.stageNameIds[mode == 0 ? 3 : 2] + i;
            drawTextWithShadow(g, 1, y, Strings.texts[idx], bodyFont, 4);
            // A name wider than 74 pixels is covered from x = 69 and ends in "...", so it does not
            // run into the right-aligned time.
            if (bodyFont.stringWidth(Strings.texts[idx]) + 1 > 75) {
                g.setClip(69, 0, screenWidth - 69, screenHeight);
                g.setColor(0x101a55);
                g.fillRect(69, y, screenWidth - 69, bodyFont.getLineHeight() + 2);
                drawTextWithShadow(g, 70, y, "...", bodyFont, 4);
            }
            // Align 8 anchors the time's right edge at the screen edge.
            drawTextWithShadow(g, screenWidth, y, formatTime(time), bodyFont, 8);
            total += time;
            y += bodyFont.getLineHeight() + 2;
        }
        y += 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xf7f8a6);
        g.drawLine(1, y, screenWidth - 1, y);
        g.setColor(0xffffff);
        g.drawLine(1, y + 1, screenWidth - 1, y + 1);
        y += 5;
        drawTextWithShadow(g, 1, y, Strings.texts[73], bodyFont, 4);
        drawTextWithShadow(g, screenWidth, y, formatTime(total), bodyFont, 8);
    }

    private void paintTotals(Graphics g) {
        int w = getContentWidth();
        drawHeader(g, false, 5, -1, 22);
        int y = 34;
        drawOptionRow(g, 0, y, 120, true, false, Strings.texts[70], titleFont, false);
        y += 19;
        int total = 0;
        // Sums the four stage times of each of the two rows of stageTimes, with the name on one
        // line and its right-aligned total on the next.
        for (int i = 0; i < 2; i++) {
            int sum = 0;
            for (int j = 0; j < 4; j++) {
                sum += GameConfig.stageTimes[i][j];
            }
            drawTextWithShadow(g, 1, y, Strings.texts[Strings.raceModeNameIds[i]], bodyFont, 4);
            y += bodyFont.getLineHeight();
            drawTextWithShadow(g, screenWidth, y, formatTime(sum), bodyFont, 8);
            y += bodyFont.getLineHeight() + 2;
            total += sum;
        }
        y += 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xf7f8a6);
        g.drawLine(1, y, screenWidth - 1, y);
        g.setColor(0xffffff);
        g.drawLine(1, y + 1, screenWidth - 1, y + 1);
        y += 5;
        drawTextWithShadow(g, 1, y, Strings.texts[73], bodyFont, 4);
        drawTextWithShadow(g, screenWidth, y, formatTime(total), bodyFont, 8);
    }

    private void paintStageInfo(Graphics g) {
        // p, the stage level for the current mode and selection, is read but not drawn.
        int p = GameConfig.stageLevels[this.gameState.mode][GameConfig.selection];
        int header;
        String bestTime;
        // Modes 0 and 1 show no best time. Mode 2 shows row 1 of stageTimes and any other mode row
        // 0.
        if (this.gameState.mode == 0 || this.gameState.mode == 1) {
            header = Strings.specialModeNameIds[this.gameState.mode];
            bestTime = "";
        } else if (this.gameState.mode == 2) {
            header = 3;
            bestTime = formatTime(GameConfig.stageTimes[1][GameConfig.selection]);
        } else {
            header = 4;
            bestTime = formatTime(GameConfig.stageTimes[0][GameConfig.selection]);
        }
        drawHeader(g, false, header, 28, GameConfig.unlocked[this.gameState.mode][GameConfig.selection] != 0 ? 17 : -1);
        int index = Strings.stageNameIds[this.gameState.mode] + GameConfig.selection;
        int y = 34;
        if (this.gameState.mode == 0 || this.gameState.mode == 1) {
            // In modes 0 and 1 the row shows one arrow, left in mode 0 and right in mode 1, moving
            // vertically. Other modes show left and right arrows only when another stage lies that
            // way among the four.
            drawOptionRow(g, 0, y, screenWidth, this.gameState.mode == 0, this.gameState.mode == 1, Strings.texts[index], titleFont, true);
        } else {
            drawOptionRow(g, 0, y, screenWidth, GameConfig.selection != 0, GameConfig.selection != 3, Strings.texts[index], titleFont, false);
        }
        if (GameConfig.unlocked[this.gameState.mode][GameConfig.selection] == 0) {
            drawTextWithShadow(g, screenWidth / 2, 93, Strings.texts[31], bodyFont, 17);
        } else if (this.gameState.mode == 2 || this.gameState.mode == 3) {
            drawTextWithShadow(g, screenWidth / 2, 93, bestTime, bodyFont, 1);
        }
        // Four 16-pixel icons span 64 pixels centered on the screen. GameConfig.unlocked value 0
        // picks the dim frame, 2 the blank frame, and any other value the active frame.
        int startX = screenWidth / 2 - 32;
        int startY = 67;
        for (int i = 0; i < 4; i++) {
            int[] frame = activeFrameRect;
            if (GameConfig.unlocked[this.gameState.mode][i] == 0) {
                frame = dimFrameRect;
            } else if (GameConfig.unlocked[this.gameState.mode][i] == 2) {
                frame = blankFrameRect;
            }
            g.setClip(startX + i * 16, startY, frame[2], frame[3]);
            g.drawImage(SpriteCache.getImage(174), startX + i * 16 - frame[0], startY - frame[1], 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawRect(startX + GameConfig.selection * 16 - 1, startY, 16, 16);
    }

    private void paintCarSelect(Graphics g) {
        drawHeader(g, false, 49, 28, GameConfig.carLocked[GameConfig.selection] ? -1 : 17);
        int y = 34;
        String label = GameConfig.carLocked[GameConfig.selection] ? "???" : Strings.texts[Strings.carNameIds[GameConfig.selection]];
        drawOptionRow(g, 0, y, screenWidth, GameConfig.selection > 0, GameConfig.selection < 3, label, titleFont, false);
        int spriteY = 52;
        // Four 16-pixel cars spaced 26 apart span 94 pixels, so starting 47 left of center centers
        // them. A locked car shows frame 4 instead of its own.
        int startX = screenWidth / 2 - 47;
        for (int i = 0; i < 4; i++) {
            int frame = GameConfig.carLocked[i] ? 4 : i;
            g.setClip(startX + i * 26, spriteY, 16, 16);
            g.drawImage(SpriteCache.getImage(179), startX + i * 26 - frame * 16, spriteY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawRect(startX + GameConfig.selection * 26 - 1, spriteY - 1, 16, 16);
        if (GameConfig.carLocked[GameConfig.selection]) {
            drawTextWithShadow(g, screenWidth / 2, 80, Strings.texts[31], bodyFont, 17);
        } else {
            int maxW = screenWidth / 2 - 6;
            for (int i = 0; i < 2; i++) {
                // A stat of 8 fills the bar. Example with a 176-pixel screen: maxW = 82, so a stat
                // of 5 fills 5 * 82 / 8 = 51 pixels, and the remaining 30 pixels are filled grey.
                int w = GameConfig.stats[GameConfig.selection][i] * maxW / 8;
                drawTiledImage(g, SpriteCache.getImage(178), 4, 78 + 14 * i + 1, w, tabFrames[1]);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x8c8c8c);
                g.fillRect(w + 4, 78 + 14 * i, maxW - w - 1, 13);
                g.setColor(0);
                g.drawRect(3, 78 + 14 * i, maxW, 13);
                g.drawLine(w + 4 - 1, 78 + 14 * i, w + 4 - 1, 78 + 14 * i + 13);
                drawTextWithShadow(g, 4, 78 + 14 * i + 3, Strings.texts[Strings.statNameIds[i]], bodyFont, 16);
            }
            for (int i = 0; i < 2; i++) {
                // Stats 2 and 3 fill from the right edge leftward, mirroring the left pair, with
                // their labels right-aligned (align 24).
                int w = GameConfig.stats[GameConfig.selection][2 + i] * maxW / 8;
                drawTiledImage(g, SpriteCache.getImage(178), screenWidth - 4 - w, 78 + 14 * i + 1, w, tabFrames[1]);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x8c8c8c);
                g.fillRect(screenWidth / 2 + 2, 78 + 14 * i, maxW - w - 1, 13);
                g.setColor(0);
                g.drawRect(screenWidth / 2 + 2, 78 + 14 * i, maxW, 13);
                g.drawLine(screenWidth - 5 - w, 78 + 14 * i, screenWidth - 5 - w, 78 + 14 * i + 13);
                drawTextWithShadow(g, screenWidth - 1, 78 + 14 * i + 3, Strings.texts[Strings.statNameIds[2 + i]], bodyFont, 24);
            }
        }
    }

    /**
     * Fills a 16-pixel-wide strip under the top bar at the right and tiles image 177 down the last
     * 20 pixels. getContentWidth leaves out the same 20 pixels.
     */
    private void drawSidePanel(Graphics g) {
        g.setClip(screenWidth - 20, 29, screenWidth, screenHeight);
        g.setColor(0xec7321);
        g.fillRect(screenWidth - 20 + 4, 29, 16, screenHeight - 28);
        Image img = SpriteCache.getImage(177);
        int count = screenHeight / img.getHeight() + 1;
        for (int i = 0; i < count; i++) {
            g.drawImage(img, screenWidth - 20, 28 + i * img.getHeight(), 20);
        }
    }

    /**
     * Draws the title vertically centered so its top sits 2 pixels below y, and returns the y of
     * the next row.
     */
    private int drawRow(Graphics g, int y, int height, String title, BitmapFont font) {
        drawTextWithShadow(g, 3, y + font.getLineHeight() / 2 + 2, title, font, 2);
        return y + font.getLineHeight() + 2;
    }

    private void paintMainMenu(Graphics g) {
        drawTopBar(g, "");
        drawSidePanel(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(SpriteCache.getImage(173), screenWidth - 2, 0, 24);
        drawTag(g, Strings.texts[17], titleFont, 40);
        drawTag(g, Strings.texts[8], titleFont, 36);
        int y = 35;
        for (int i = 0; i < Strings.mainMenuRowIds.length; i++) {
            y = drawRow(g, y, 0, Strings.texts[Strings.mainMenuRowIds[i]], i == GameConfig.selection ? highlightFont : bodyFont);
        }
    }

    private void paintModeText(Graphics g) {
        // The middle tag appears only in phase 0. Phase 0 shows a briefing text, phase 2 a win
        // text, and any other phase a lose text, each picked by adding selectedStage to the mode's
        // base id.
        int arrow = this.gameState.phase == 0 ? 28 : -1;
        drawHeader(g, true, -1, arrow, 22);
        int topIdx = this.gameState.mode == 0 ? 0 : 3;
        drawTopBar(g, GameConfig.headers[topIdx]);
        int w = getContentWidth();
        int y = 34;
        g.setColor(0xffffff);
        String text;
        if (this.gameState.phase == 0) {
            text = Strings.texts[Strings.briefingIds[this.gameState.mode] + GameConfig.selectedStage];
        } else if (this.gameState.phase == 2) {
            text = Strings.texts[Strings.winTextIds[this.gameState.mode] + GameConfig.selectedStage];
        } else {
            text = Strings.texts[Strings.loseTextIds[this.gameState.mode] + GameConfig.selectedStage];
        }
        int lines = wrapText(text, w - 6, bodyFont);
        drawTextLines(g, w / 2, y + (screenHeight - lines * bodyFont.getLineHeight() - 28 - 15) / 2, bodyFont, 17);
    }

    private void paintReward(Graphics g) {
        drawHeader(g, false, 60, -1, 22);
        int w = getContentWidth();
        int y = 34;
        g.setColor(0xffffff);
        wrapText(Strings.texts[this.rewardTextId], w - 10, bodyFont);
        // The text starts 60 pixels from the top: 34 plus 26.
        drawTextLines(g, w / 2, y + 26, bodyFont, 17);
    }

    private void paintQuit(Graphics g) {
        drawHeader(g, false, 27, 28, 22);
        wrapText(Strings.texts[63], screenWidth, bodyFont);
        int y = 28 + (screenHeight - 28 - 15) / 2;
        g.setColor(0xffffff);
        drawTextLines(g, screenWidth / 2, y, bodyFont, 17);
    }

    /**
     * The blank lines at the start fill the visible area, so the first real line scrolls in from
     * the bottom. Example: screen height 160 and line height 10, with footerHeight 15, give (160 -
     * 28 - 15) / 10 = 11 blank lines.
     */
    public void wrapLines() {
        this.wrappedLines = new String[Strings.loadWrappedText() / 10 + 20];
        int idx = 0;
        int skipping = (screenHeight - 28 - footerHeight) / titleFont.getLineHeight();
        for (int i = 0; i < skipping; i++) {
            this.wrappedLines[idx++] = "";
        }
        for (int i = 0; i < Strings.wrappedLines.length; i++) {
            // Lines wider than the screen minus 10 pixels in titleFont are split; others are
            // copied unchanged.
            if (titleFont.stringWidth(Strings.wrappedLines[i]) > screenWidth - 10) {
                int before = idx;
                idx = wrapTextWithFont(Strings.wrappedLines[i], screenWidth - 10, GameConfig.smallFont, idx);
                // A '$' line keeps its marker on the first piece; the later pieces get one
                // prepended so the whole entry stays highlighted.
                if (Strings.wrappedLines[i].charAt(0) == '$') {
                    for (int j = before + 1; j < idx; j++) {
                        this.wrappedLines[j] = "$" + this.wrappedLines[j];
                    }
                }
            } else {
                this.wrappedLines[idx++] = Strings.wrappedLines[i];
            }
        }
        this.wrappedCount = idx;
        // The source lines are dropped after wrapping, so this can run only once unless Strings.wrappedLines
        // is reloaded.
        Strings.wrappedLines = null;
    }

    /**
     * Uses the same greedy rule as wrapText, but measures with bodyFont and writes into
     * wrappedLines from idx, returning the next free index. Each piece is stored untrimmed, and
     * the next starts after the space, so the last piece moves i past the end and stops the loop.
     */
    private int wrapTextWithFont(String text, int width, Font font, int idx) {
        int i = 0;
        // The first line takes at least the first word, as every later line does.
        int n = text.indexOf(' ');
        while (i < text.length()) {
            int end;
            if (n == -1) {
                end = text.length();
            } else {
                do {
                    end = n;
                    n = text.indexOf(' ', end + 1);
                    if (n == -1) break;
                } while (bodyFont.stringWidth(text.substring(i, n)) < width);
                if (n == -1 && bodyFont.stringWidth(text.substring(i, text.length())) < width) {
                    end = text.length();
                }
            }
            this.wrappedLines[idx++] = text.substring(i, end);
            i = end + 1;
        }
        return idx;
    }

    public void clearWrappedLines() {
        this.wrappedLines = null;
    }

    public void onKeyRepeat(int code) {
        setKeyState(code, true);
    }

    /**
     * Sets keyPressedFlag as well as the key state, so any recognised or unrecognised press raises
     * it until clearTapped.
     */
    public void onKeyDown(int code) {
        this.keyPressedFlag = true;
        setKeyState(code, true);
    }

    public void onKeyUp(int code) {
        setKeyState(code, false);
    }

    /**
     * The direction digits 2, 8, 4, 6 and 5 map to slots up, down, left, right and fire and are
     * also recorded as digits. '*' (42) and '#' (35) get slots 5 and 6. Digits without a fixed
     * slot, such as 49, still fall through to getGameAction below.
     */
    private void setKeyState(int code, boolean down) {
        int index = -1;
        if (code >= 48 && code <= 57) {
            switch (code) {
                case 50: index = 0; break;
                case 52: index = 2; break;
                case 56: index = 1; break;
                case 54: index = 3; break;
                case 53: index = 4; break;
            }
            if (down) {
                this.digitDown[code - 48] = true;
            }
        } else {
            switch (code) {
                case -6: index = 4; break;
                case -7: index = 7; break;
                case 42: index = 5; break;
                case 35: index = 6; break;
            }
        }
        if (index == -1) {
            // A code with no fixed slot takes the slot of its game action in gameActionCodes
            // order; codes with neither are ignored.
            int ga = Clock.canvas.getGameAction(code);
            for (int i = 0; i < gameActionCodes.length; i++) {
                if (ga == gameActionCodes[i]) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            this.keyDown[index] = down;
            if (down) {
                this.keyTapped[index] = true;
            }
        }
    }

    /**
     * Clears only the latches and keyPressedFlag; keys still held stay set in keyDown.
     */
    public void clearTapped() {
        for (int i = 0; i < this.keyDown.length; i++) {
            this.keyTapped[i] = false;
        }
        this.keyPressedFlag = false;
    }

    public void clearAllKeys() {
        for (int i = 0; i < this.keyDown.length; i++) {
            this.keyDown[i] = false;
            this.keyTapped[i] = false;
        }
    }

    public void resetKeys() {
        clearAllKeys();
    }

    /**
     * Only a race in phase 1 while state 5 is showing moves to phase 4, and the menu selection
     * restarts at the first row.
     */
    public void pauseRace() {
        if (GameConfig.state == 5 && this.gameState.phase == 1) {
            this.gameState.phase = 4;
            GameConfig.selection = 0;
        }
    }

    public static void vibrate(int kind, int ms) {
        if (vibrateEnabled) {
            // The ms argument is the vibration length in milliseconds.
            Display.getDisplay(Clock.app).vibrate(ms);
        }
    }

    public static void noop() {
    }

    public static void loadMidi(int index) {
        // Slot index reads resource 144 + index, so slots 0 to 4 cover resources 144 to 148.
        midiData[index] = ResourceReader.loadBytes(144 + index);
    }

    /**
     * Does nothing while music is off. Otherwise the previous Player is released first and a new
     * one is started on the chosen slot's MIDI bytes. Any failure is swallowed and leaves no music
     * playing.
     */
    public static void playMusic(int idx, int loops) {
        if (!musicEnabled) return;
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
        } catch (Exception e) {
        }
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[idx]), "audio/midi");
            musicPlayer.addPlayerListener(instance);
            musicPlayer.start();
            // loops counts total plays: 1 plays once, 3 plays three times, and -1 repeats forever.
            // 0 is decremented to -1 at the first end and then also repeats forever.
            loopsRemaining = loops;
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                loopsRemaining = 0;
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only end-of-media events matter: the count drops unless it is -1, the tune restarts while
     * the count is not zero, and at zero the Player is released.
     */
    public void playerUpdate(Player p, String event, Object data) {
        try {
            if (event.equals("endOfMedia")) {
                if (loopsRemaining != -1) {
                    loopsRemaining--;
                }
                if (loopsRemaining != 0) {
                    p.start();
                } else {
                    p.stop();
                    p.deallocate();
                    p.close();
                }
            }
        } catch (Exception e) {
        }
    }
}
