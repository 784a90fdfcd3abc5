/*
 * Draws the racing view of a tile map for a MIDP screen. Vehicle positions are 16.16 fixed point,
 * so `>> 16` gives map pixels, and tiles are 16 px squares. `followTarget` places a static camera
 * around the player car. `paint` then blits an off-screen ring-buffer cache of map tiles. Tiles
 * that change, and skid marks, are drawn into that cache. Racers, route markers, the HUD, the
 * minimap and a panel for the current `session.phase` are drawn on top. Call `setViewport`,
 * `setSession` and `loadMap` before the first `paint`.
 */
package game.racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

    public static boolean debugEnabled = false;

    private long startTime;

    /**
     * Incremented once per `paint` call.
     */
    private int frameCount;

    public static boolean showMinimap = true;

    /**
     * Map-pixel position of the view's top-left corner. It is written by `followTarget` and
     * subtracted from world coordinates by every drawing method.
     */
    public static int cameraX;

    public static int cameraY;

    public static int viewWidth;

    public static int viewHeight;

    private int viewX;

    private int viewY;

    /**
     * Cache size in tiles: one more than the number of tiles needed to cover the view. This lets a
     * camera that is part-way into a tile still be covered.
     */
    public static int cacheCols;

    public static int cacheRows;

    // Ring-buffer origin of the tile cache, in tiles
    private int cacheOffsetX = 0;

    /**
     * Invariant: cache row `cacheOffsetY` holds map row `cameraY >> 4`, and each following row,
     * wrapping at `cacheRows`, holds the next map row. `cacheOffsetX` works the same way for
     * columns.
     */
    private int cacheOffsetY = 0;

    /**
     * The `MIN_VALUE` start makes the first `drawMap` repaint the whole cache. Subtracting it from
     * any camera tile of 0 or more overflows to a negative number below -1.
     */
    private int lastTileX = Integer.MIN_VALUE;

    private int lastTileY = Integer.MIN_VALUE;

    private GameState session;

    private byte[] tileMap;

    private int mapWidth;

    private int mapHeight;

    private Image tileSheet;

    /**
     * Off-screen copy of the tiles around the camera, `cacheCols * 16` by `cacheRows * 16` px,
     * used as a ring buffer. `cacheGraphics` draws into it.
     */
    private Image cacheImage;

    private Graphics cacheGraphics;

    /**
     * Player position from the previous `paint`, in 16.16 fixed point. The skid mark uses it to
     * find the direction of motion.
     */
    private int lastCarX;

    private int lastCarY;

    /**
     * Tile coordinates of cache tiles to repaint from `tileMap`, queued elsewhere. There are
     * `dirtyCount` valid entries. As signed bytes they reach only tile 127.
     */
    public static byte[] dirtyTileX = new byte[6];

    public static byte[] dirtyTileY = new byte[6];

    public static byte dirtyCount = 0;

    /**
     * Map tile where the floating time message is drawn. `paint` converts it to pixels with `<<
     * 4`.
     */
    public static byte messageTileX;

    public static byte messageTileY;

    /**
     * `paint` draws `messageText` only while this is above zero.
     */
    public static short messageTimer;

    public static String messageText;

    public GameWorld() {
        startTime = Clock.clock;
        frameCount = 0;
    }

    /**
     * Example: width 176 gives `cacheCols` = (176 + 15) / 16 + 1 = 12, a 192 px wide cache.
     */
    public void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        viewWidth = width;
        viewHeight = height;
        cacheCols = (width + 16 - 1) / 16 + 1;
        cacheRows = (height + 16 - 1) / 16 + 1;
        // Only the first call creates the cache image. Later calls update the sizes but keep that
        // image.
        if (cacheImage == null) {
            cacheImage = Image.createImage(cacheCols * 16, cacheRows * 16);
            cacheGraphics = cacheImage.getGraphics();
        }
        tileSheet = SpriteCache.getImage(161);
    }

    public void setSession(GameState session) {
        this.session = session;
    }

    /**
     * The minimap is half the map's tile size. `drawMinimap` places markers with `>> 21`, which is
     * pixel / 32, or two tiles per minimap pixel.
     */
    public void loadMap(TileMap map) {
        tileMap = map.tiles;
        mapWidth = map.width;
        mapHeight = map.height;
        minimapWidth = map.width / 2;
        minimapHeight = map.height / 2;
        minimapImage = TileMap.minimap;
    }

    /**
     * -2 makes the next `drawMap` repaint the whole cache. The camera tile is 0 or more after
     * clamping, so the difference is at least 2.
     */
    public void reset() {
        cacheOffsetX = 0;
        cacheOffsetY = 0;
        lastTileX = -2;
        lastTileY = -2;
    }

    /**
     * `carTileX` and `carTileY` are map pixels, not tiles.
     */
    public final void followTarget(Vehicle car) {
        int carTileX = car.posX >> 16;
        int carTileY = car.posY >> 16;
        int prevCamX = cameraX;
        int prevCamY = cameraY;
        // Centers the view on the car. Example: a car at pixel 500 with a 176 px view gives
        // `cameraX` 412.
        cameraX = carTileX - (viewWidth >> 1);
        cameraY = carTileY - (viewHeight >> 1);
        // Keeps the view inside the map: the largest `cameraX` is the map width in pixels minus
        // `viewWidth` minus 1. The upper bound is tested first, so a map narrower than the view
        // leaves a negative maximum.
        int maxX = (mapWidth << 4) - viewWidth - 1;
        if (cameraX > maxX) {
            cameraX = maxX;
        } else if (cameraX < 0) {
            cameraX = 0;
        }
        int maxY = (mapHeight << 4) - viewHeight - 1;
        if (cameraY > maxY) {
            cameraY = maxY;
        } else if (cameraY < 0) {
            cameraY = 0;
        }
        // Large jumps are halved to smooth the camera movement
        if (Math.abs(cameraX - prevCamX) > 8 || Math.abs(cameraY - prevCamY) > 8) {
            // `+` binds before `>>`, so this is the average of the old and new positions. Both
            // axes are averaged when either moves more than 8 px. Example: old 400, new 412 gives
            // 406.
            cameraX = prevCamX + cameraX >> 1;
            cameraY = prevCamY + cameraY >> 1;
        }
    }

    /**
     * Copies the `tileW` by `tileH` area at (`sheetX`, `sheetY`) of `sheet` to screen (`screenX`,
     * `screenY`). It skips areas that lie wholly outside 0..`viewWidth` and 0..`viewHeight`.
     */
    private final void drawTileClipped(Graphics g, Image sheet, int screenX, int screenY, int tileW, int tileH, int sheetX, int sheetY) {
        if (screenX <= -tileW || screenX >= viewWidth || screenY <= -tileH || screenY >= viewHeight) {
            return;
        }
        g.setClip(screenX, screenY, tileW, tileH);
        // The clip keeps only the wanted area. Shifting the whole sheet by the area's offset puts
        // it at the target. Anchor 20 is `TOP | LEFT`.
        g.drawImage(sheet, screenX - sheetX, screenY - sheetY, 20);
    }

    // Draws into the wrapped tile cache, splitting across the ring-buffer seams
    private final void drawTileWrapped(Image sheet, int screenX, int screenY, int tileW, int tileH, int sheetX, int sheetY) {
        int camTileX = cameraX >> 4;
        int camTileY = cameraY >> 4;
        int camPixelX = cameraX & 15;
        int camPixelY = cameraY & 15;
        int visibleW = cacheCols - cacheOffsetX << 4;
        int wrapW = cacheOffsetX << 4;
        int visibleH = cacheRows - cacheOffsetY << 4;
        int wrapH = cacheOffsetY << 4;
        int spaceRight = visibleW - camPixelX;
        int spaceBelow = visibleH - camPixelY;
        int splitRight = spaceRight < viewWidth ? 1 : 0;
        int splitBelow = spaceBelow < viewHeight ? 1 : 0;
        // `screenX` and `screenY` here are map pixels. `mapOriginX` is the map pixel of the
        // camera's tile column, which lives at cache x `cacheTileOriginX`.
        int mapOriginX = (cameraX >> 4) << 4;
        int mapOriginY = (cameraY >> 4) << 4;
        int cacheTileOriginX = cacheOffsetX << 4;
        int cacheTileOriginY = cacheOffsetY << 4;
        int cacheTileWidth = cacheCols << 4;
        int cacheTileHeight = cacheRows << 4;
        // Example: `cacheOffsetX` 3 and `cacheCols` 12 give `visibleW` 144 and `wrapW` 48. A point
        // 150 px right of `mapOriginX` gives anchor 198, which is past the 192 px cache, so it is
        // skipped here. The wrapped pass draws it at 150 − 144 = 6.
        int cacheAnchorX = cacheTileOriginX + screenX - mapOriginX;
        int cacheAnchorY = cacheTileOriginY + screenY - mapOriginY;
        if (cacheAnchorX > -tileW && cacheAnchorX < cacheTileWidth && cacheAnchorY > -tileH && cacheAnchorY < cacheTileHeight) {
            cacheGraphics.setClip(cacheTileOriginX + screenX - mapOriginX, cacheTileOriginY + screenY - mapOriginY, tileW, tileH);
            cacheGraphics.clipRect(cacheTileOriginX, cacheTileOriginY, visibleW, visibleH);
            cacheGraphics.drawImage(sheet, cacheTileOriginX + screenX - mapOriginX - sheetX, cacheTileOriginY + screenY - mapOriginY - sheetY, 20);
        }
        // When the view reaches past the cache's right edge, the columns that wrapped to the cache
        // start get a second copy, clipped to x 0..`wrapW`.
        if (splitRight != 0) {
            int wrappedAnchorX = screenX - mapOriginX - visibleW;
            int wrappedAnchorY = cacheTileOriginY + screenY - mapOriginY;
            if (wrappedAnchorX > -tileW && wrappedAnchorX < cacheTileWidth && wrappedAnchorY > -tileH && wrappedAnchorY < cacheTileHeight) {
                cacheGraphics.setClip(screenX - mapOriginX - visibleW, cacheTileOriginY + screenY - mapOriginY, tileW, tileH);
                cacheGraphics.clipRect(0, cacheTileOriginY, wrapW, visibleH);
                cacheGraphics.drawImage(sheet, screenX - mapOriginX - visibleW - sheetX, cacheTileOriginY + screenY - mapOriginY - sheetY, 20);
            }
            // Handles the corner where both the columns and the rows have wrapped.
            if (splitBelow != 0) {
                int diagonalAnchorX = screenX - mapOriginX - visibleW;
                int diagonalAnchorY = screenY - mapOriginY - visibleH;
                if (diagonalAnchorX > -tileW && diagonalAnchorX < cacheTileWidth && diagonalAnchorY > -tileH && diagonalAnchorY < cacheTileHeight) {
                    cacheGraphics.setClip(screenX - mapOriginX - visibleW, screenY - mapOriginY - visibleH, tileW, tileH);
                    cacheGraphics.clipRect(0, 0, wrapW, wrapH);
                    cacheGraphics.drawImage(sheet, screenX - mapOriginX - visibleW - sheetX, screenY - mapOriginY - visibleH - sheetY, 20);
                }
            }
        }
        // Handles rows that wrapped to the cache top, for the unwrapped columns.
        if (splitBelow != 0) {
            int belowAnchorX = cacheTileOriginX + screenX - mapOriginX;
            int belowAnchorY = screenY - mapOriginY - visibleH;
            if (belowAnchorX > -tileW && belowAnchorX < cacheTileWidth && belowAnchorY > -tileH && belowAnchorY < cacheTileHeight) {
                cacheGraphics.setClip(cacheTileOriginX + screenX - mapOriginX, screenY - mapOriginY - visibleH, tileW, tileH);
                cacheGraphics.clipRect(wrapW, 0, visibleW, wrapH);
                cacheGraphics.drawImage(sheet, cacheTileOriginX + screenX - mapOriginX - sheetX, screenY - mapOriginY - visibleH - sheetY, 20);
            }
        }
    }

    /**
     * Example: 1234 gives "+12.3s" and -1234 gives "-12.3s". Zero is not above 0, so it shows as
     * "-0.0s". The tile coordinates are cast to byte.
     */
    public static final void setMessage(int tileX, int tileY, int timeMs) {
        messageTimer = 1000;
        messageTileX = (byte) tileX;
        messageTileY = (byte) tileY;
        messageText = timeMs > 0 ? "+" : "-";
        timeMs = Math.abs(timeMs);
        messageText = new StringBuffer().append(messageText).append(Integer.toString(timeMs / 100)).append(".").append(Integer.toString(timeMs / 10 % 10)).append("s").toString();
    }

    /**
     * Redraws each queued tile into the cache through `drawTileWrapped`, so it lands in the right
     * ring-buffer slot. It then empties the queue.
     */
    private final void flushDirtyTiles() {
        for (int i = 0; i < dirtyCount; i++) {
            int mapIndex = dirtyTileX[i] + dirtyTileY[i] * mapWidth;
            byte tileId = tileMap[mapIndex];
            int screenX = dirtyTileX[i] << 4;
            int screenY = dirtyTileY[i] << 4;
            int row = tileId / 8;
            int col = tileId - row * 8;
            drawTileWrapped(tileSheet, screenX, screenY, 16, 16, col * 16, row * 16);
        }
        dirtyCount = 0;
    }

    /**
     * The drawing order sets the layering. First the cached map, then marks drawn into the cache,
     * the minimap, opponents, the player, route markers and the message. Last come the HUD and
     * panels for the current phase.
     */
    public final void paint(Graphics g) {
        ++frameCount;
        drawMap(g);
        // The skid sprite is drawn into the cache, not the screen, so it stays on the road until
        // that cache area is repainted. 589824 is 9 px in 16.16 format.
        if (Math.abs(session.car.sideSpeed) > 2000000) {
            int skidX = session.car.posX - 589824 >> 16;
            int skidY = (session.car.posY - 589824 >> 16) + 9 - 2;
            // The y difference is reversed (previous minus current). The angle modulo 8 picks one
            // of eight 16 px frames in sheet 180.
            int skidAngle = MathUtil.angle(session.car.posX - lastCarX >> 16, lastCarY - session.car.posY >> 16) % 8;
            drawTileWrapped(SpriteCache.getImage(180), skidX, skidY, 16, 16, skidAngle * 16, 0);
        }
        // Saved after the skid test, so the next frame measures movement since this one.
        lastCarX = session.car.posX;
        lastCarY = session.car.posY;
        // Runs after `drawMap`, so queued tiles are written into slots that match this frame's
        // camera.
        if (dirtyCount > 0) {
            flushDirtyTiles();
        }
        if (session.camera.visible) {
            drawMinimap(g, session.camera);
        }
        // Racers are drawn only if their center is within 18 px of the view. This matches the 9 px
        // offset of an 18 px sprite in `drawRacer`.
        for (int i = 0; i < GameConfig.opponentCount; i++) {
            Opponent racer = GameConfig.opponents[i];
            int relX = (racer.posX >> 16) - cameraX;
            int relY = (racer.posY >> 16) - cameraY;
            if (relX + 18 >= 0 && relX - 18 < viewWidth && relY + 18 >= 0 && relY - 18 < viewHeight) {
                drawRacer(g, racer);
            }
        }
        // The player is drawn after the opponents, so it appears on top.
        drawRacer(g, session.car);
        // One call per route group, 0 to 3. In `Waypoints.mode` 1 each call draws the same current
        // waypoint.
        for (int i = 0; i < 4; i++) {
            drawRoute(g, GameConfig.cellIndices[i]);
        }
        g.setColor(16776960);
        // Restores a full-view clip, because earlier draws leave the clip set to their last tile.
        g.setClip(0, 0, viewWidth, viewHeight);
        if (messageTimer > 0) {
            g.drawString(messageText, (messageTileX << 4) - cameraX, (messageTileY << 4) - cameraY, 20);
        }
        // Phases as drawn: 0 countdown, 1 racing, 2 and 3 result panels using the win and lose
        // titles, 4 a three-row pause menu.
        switch (session.phase) {
            case 0:
                drawHud(g, session.car);
                // Example: 2500 ms after `stateStart` this gives 1500 / 1000 = 1, shown as "1".
                // After 3200 ms it gives 0, and `texts[24]` is shown instead.
                long countdownSec = (session.stateStart + 4000L - Clock.clock) / 1000L;
                String countdownText = countdownSec != 0L ? new StringBuffer().append("").append(countdownSec).toString() : Strings.texts[24];
                GameScreen.drawOutlinedText(g, viewWidth / 2, viewHeight / 3, countdownText, 16251046, GameConfig.largeFont, 3);
                break;
            case 1:
                drawHud(g, session.car);
                if (GameConfig.checkpointNoticeTimer > 0) {
                    // The test reads bit 3 of GameConfig.checkpointNoticeTimer, so the message shows for 8 timer steps
                    // and hides for the next 8.
                    boolean showMessage = (GameConfig.checkpointNoticeTimer >> 2 & 2) == 0;
                    // In mode 1 the notice also needs an odd `checkpointCount`.
                    if (showMessage && (session.mode != 1 || (session.car.checkpointCount & 1) != 0)) {
                        drawMessage(g);
                    }
                }
                break;
            case 2:
                // Result panels appear only once `session.timer` has run down to 0 or below.
                if (session.timer <= 0) {
                    // The panel holds a header plus one line each for GameConfig.opponentCount+1 standings rows
                    // and the column titles. Modes 2 and 3 add 30 px for the two time rows.
                    int panelH = 11 + GameConfig.largeFont.getHeight() + (GameScreen.titleFont.getLineHeight() + 1) * (GameConfig.opponentCount + 2);
                    int panelW = viewWidth - 6;
                    if (session.mode == 2 || session.mode == 3) {
                        panelH += 30;
                    } else {
                        // Without the time rows the panel is 1 px shorter, 10 + font height +
                        // rows.
                        --panelH;
                    }
                    GameScreen.drawTiledPanel(g, viewWidth / 2, viewHeight / 2, panelW, panelH);
                    int nextY = (viewHeight - panelH) / 2 + 3;
                    GameScreen.drawOutlinedText(g, viewWidth / 2, nextY, Strings.texts[Strings.winTitleIds[session.mode]], 16248684, GameConfig.largeFont, 1);
                    GameScreen.drawLabelTag(g, viewWidth, viewHeight, Strings.texts[22], GameConfig.smallFont, 40);
                    nextY += GameConfig.largeFont.getHeight() + 2 + 3;
                    if (session.mode == 2 || session.mode == 3) {
                        int labelX = 6;
                        int valueX = viewWidth - 6;
                        GameScreen.drawColoredText(g, labelX, nextY, Strings.texts[76], 16248684, GameConfig.smallFont, 20);
                        GameScreen.drawColoredText(g, valueX, nextY, GameScreen.formatTime(session.score), 16777215, GameConfig.smallFont, 24);
                        GameScreen.drawColoredText(g, labelX, nextY + 13, Strings.texts[77], 16248684, GameConfig.smallFont, 20);
                        // Modes 2 and 3 compare `session.score` with a stored stage time. Mode 2
                        // reads row 1 of `stageTimes` and mode 3 reads row 0, indexed by
                        // `session.variant`.
                        GameScreen.drawColoredText(g, valueX, nextY + 13, GameScreen.formatTime(GameConfig.stageTimes[session.mode == 2 ? 1 : 0][session.variant]), 16777215, GameConfig.smallFont, 24);
                        nextY += 27;
                    }
                    drawStandings(g, nextY, panelW);
                }
                break;
            case 3:
                if (session.timer <= 0) {
                    int panelH = 8 + GameConfig.largeFont.getHeight() + (GameScreen.titleFont.getLineHeight() + 1) * (GameConfig.opponentCount + 2);
                    int panelW = viewWidth - 6;
                    GameScreen.drawTiledPanel(g, viewWidth / 2, viewHeight / 2, panelW, panelH);
                    int nextY = (viewHeight - panelH) / 2 + 3;
                    GameScreen.drawOutlinedText(g, viewWidth / 2, nextY, Strings.texts[Strings.loseTitleIds[session.mode]], 16711680, GameConfig.largeFont, 1);
                    nextY += GameConfig.largeFont.getHeight() + 2 + 3;
                    GameScreen.drawLabelTag(g, viewWidth, viewHeight, Strings.texts[22], GameConfig.smallFont, 40);
                    // The second tag, `texts[23]`, is shown only when `isSpecialMode` is false.
                    if (!session.isSpecialMode()) {
                        GameScreen.drawLabelTag(g, viewWidth, viewHeight, Strings.texts[23], GameConfig.smallFont, 36);
                    }
                    drawStandings(g, nextY, panelW);
                }
                break;
            case 4:
                // Room for the title and three menu rows, each `lineHeight + 2`.
                int panelH = 8 + GameConfig.largeFont.getHeight() + (GameScreen.titleFont.getLineHeight() + 2) * 3;
                int panelW = viewWidth - 6;
                int nextY = (viewHeight - panelH) / 2 + 3;
                GameScreen.drawTiledPanel(g, viewWidth / 2, viewHeight / 2, panelW, panelH);
                GameScreen.drawOutlinedText(g, viewWidth / 2, nextY, Strings.texts[26], 16251046, GameConfig.largeFont, 1);
                nextY += 3 + GameConfig.largeFont.getHeight();
                for (int i = 0; i < 3; i++) {
                    // The row matching `GameConfig.selection` is drawn in the highlight color.
                    int textColor = GameConfig.selection == i ? 16159488 : 16251046;
                    GameScreen.drawColoredText(g, viewWidth / 2, nextY, Strings.texts[Strings.pauseRowIds[i]], textColor, GameConfig.smallFont, 1);
                    nextY += GameScreen.titleFont.getLineHeight() + 1;
                }
                GameScreen.drawLabelTag(g, viewWidth, viewHeight, Strings.texts[17], GameConfig.smallFont, 40);
        }
    }

    /**
     * Draws a three-column header at `nextY`, then one row per car: place number, name and
     * `checkpointCount`. The left and right columns are inset 2 px from the panel edge. Anchors
     * 20, 17 and 24 are `TOP` with `LEFT`, `HCENTER` and `RIGHT`.
     */
    private final void drawStandings(Graphics g, int nextY, int panelW) {
        int panelLeft = (viewWidth - panelW) / 2;
        GameScreen.drawColoredText(g, panelLeft + 2, nextY, Strings.texts[33], 16251046, GameConfig.smallFont, 20);
        GameScreen.drawColoredText(g, viewWidth / 2, nextY, Strings.texts[34], 16251046, GameConfig.smallFont, 17);
        GameScreen.drawColoredText(g, viewWidth - panelLeft - 2, nextY, Strings.texts[35], 16251046, GameConfig.smallFont, 24);
        nextY += GameScreen.titleFont.getLineHeight() + 4;
        // GameConfig.opponentCount+1 rows include the player, listed in the order of session.sprites.
        for (int i = 0; i < GameConfig.opponentCount + 1; i++) {
            Vehicle current = session.sprites[i];
            String carName;
            if (current == session.car) {
                // An empty player name falls back to `texts[34]`, the same string as the middle
                // header.
                if (GameConfig.playerName.text().equals("")) {
                    carName = Strings.texts[34];
                } else {
                    carName = GameConfig.playerName.text();
                }
            } else {
                // The rival's name index comes from `layer >> 1`.
                carName = Strings.texts[Strings.rivalNameIds[current.layer >> 1]];
            }
            GameScreen.drawColoredText(g, panelLeft + 2 + 5, nextY, new StringBuffer().append("").append(i + 1).toString(), 16777215, GameConfig.smallFont, 20);
            // While bit 2 (value 4) of GameConfig.tickCount, the frame count, is set, the player's name
            // column is left blank, so it blinks.
            if (current != session.car || (GameConfig.tickCount & 4) == 0) {
                GameScreen.drawColoredText(g, viewWidth / 2, nextY, carName, 16777215, GameConfig.smallFont, 17);
            }
            GameScreen.drawColoredText(g, viewWidth - panelLeft - 2 - 5, nextY, new StringBuffer().append("").append(current.checkpointCount).toString(), 16777215, GameConfig.smallFont, 24);
            nextY += GameScreen.titleFont.getLineHeight();
        }
    }

    /**
     * In mode 1, only the waypoint at the player's `routeIndex` is drawn, and `routeIdx` is
     * ignored. Otherwise each waypoint in group `routeIdx` with flag bit 0 set is drawn. A group
     * runs from `tileStarts[routeIdx]` for `tileCounts[routeIdx]` entries.
     */
    private final void drawRoute(Graphics g, int routeIdx) {
        if (Waypoints.mode == 1 && session.car.routeIndex < Waypoints.routeLength) {
            int wpId = session.car.routeIndex;
            drawSegment(g, Waypoints.route[wpId]);
        } else {
            for (int j = 0; j < GameConfig.tileCounts[routeIdx]; j++) {
                int wpIdx = GameConfig.tileStarts[routeIdx] + j;
                if ((Waypoints.flags[wpIdx] & 1) != 0) {
                    drawSegment(g, wpIdx);
                }
            }
        }
    }

    /**
     * Waypoints are line segments in map pixels.
     */
    private final void drawSegment(Graphics g, int wpIdx) {
        if (!session.isSpecialMode()) {
            int x1 = Waypoints.startX[wpIdx] - cameraX;
            int y1 = Waypoints.startY[wpIdx] - cameraY;
            int x2 = Waypoints.endX[wpIdx] - cameraX;
            int y2 = Waypoints.endY[wpIdx] - cameraY;
            // Three 1 px lines, one shifted left and one shifted up, give a thicker line. It is
            // not drawn in special mode.
            g.setColor(65280);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawLine(x1 - 0, y1, x2 - 0, y2);
            g.drawLine(x1 - 1 - 0, y1, x2 - 1 - 0, y2);
            g.drawLine(x1 - 0, y1 - 1, x2 - 0, y2 - 1);
        }
        int midX = (Waypoints.startX[wpIdx] + Waypoints.endX[wpIdx]) / 2 - cameraX;
        int midY = (Waypoints.startY[wpIdx] + Waypoints.endY[wpIdx]) / 2 - cameraY;
        if (session.isSpecialMode()) {
            midX -= 15;
            midY -= 10;
            // The 31x19 sprite is centered on the midpoint. Mode 0 uses image 168 and other modes
            // use 169.
            drawTileClipped(g, session.mode == 0 ? SpriteCache.getImage(168) : SpriteCache.getImage(169), midX - 0, midY, 31, 19, 0, 0);
        } else {
            // Centers the 15 px wide marker and puts its 26 px height 3 px above the midpoint.
            midX -= 7;
            midY -= 29;
            // The offset cycles 0,1,2,1 as bits 1–2 of GameConfig.tickCount step, making the marker bob.
            int bobY = (GameConfig.tickCount >> 1) % 4;
            if (bobY == 3) {
                bobY = 1;
            }
            drawTileClipped(g, SpriteCache.getImage(167), midX - 0, midY + bobY, 15, 26, 0, 0);
        }
    }

    /**
     * The sprite's top-left is 9 px left of and above the car's position, in the same way as the
     * skid mark.
     */
    private final void drawRacer(Graphics g, Vehicle car) {
        int renderX = car.posX - 589824 >> 16;
        int renderY = car.posY - 589824 >> 16;
        SpriteCache.drawTile(g, renderX - cameraX - 0, renderY - cameraY, car.heading, car.imageId);
    }

    // Updates the tile cache for camera movement and blits it to the screen in up to four parts
    private final void drawMap(Graphics g) {
        int camTileX = cameraX >> 4;
        int camTileY = cameraY >> 4;
        int camPixelX = cameraX & 15;
        int camPixelY = cameraY & 15;
        int tileDiffX = camTileX - lastTileX;
        int tileDiffY = camTileY - lastTileY;
        // A move of more than one tile on either axis, including the first frame or after `reset`,
        // repaints every cache tile row by row. It sets the ring offsets back to 0.
        if (tileDiffX > 1 || tileDiffX < -1 || tileDiffY > 1 || tileDiffY < -1) {
            // `startIndex` walks the map row-major. `mapRowSkip` moves it from the end of one
            // cache row to the start of the next map row.
            int startIndex = camTileX + camTileY * mapWidth;
            int mapRowSkip = mapWidth - cacheCols;
            for (int row = 0; row < cacheRows; row++) {
                for (int col = 0; col < cacheCols; col++) {
                    drawTile(cacheGraphics, startIndex, col << 4, row << 4);
                    startIndex++;
                }
                startIndex += mapRowSkip;
            }
            cacheOffsetX = 0;
            cacheOffsetY = 0;
        } else {
            // The horizontal scroll uses the old row `lastTileY`, which matches the rows the cache
            // still holds. The vertical scroll then uses the new column, so both stay consistent
            // after a diagonal step.
            if (tileDiffX == 1) {
                scrollRight(cacheGraphics, camTileX, lastTileY);
            } else if (tileDiffX == -1) {
                scrollLeft(cacheGraphics, camTileX, lastTileY);
            }
            if (tileDiffY == 1) {
                scrollDown(cacheGraphics, camTileX, camTileY);
            } else if (tileDiffY == -1) {
                scrollUp(cacheGraphics, camTileX, camTileY);
            }
        }
        lastTileX = camTileX;
        lastTileY = camTileY;
        // Cache column `cacheOffsetX` must appear `camPixelX` px left of `viewX`. Drawing the
        // image `wrapW` further left achieves this.
        int drawX = viewX - camPixelX;
        int drawY = viewY - camPixelY;
        int visibleW = cacheCols - cacheOffsetX << 4;
        int visibleH = cacheRows - cacheOffsetY << 4;
        int wrapW = cacheOffsetX << 4;
        int wrapH = cacheOffsetY << 4;
        int spaceRight = visibleW - camPixelX;
        int spaceBelow = visibleH - camPixelY;
        int splitRight = spaceRight < viewWidth ? 1 : 0;
        int splitBelow = spaceBelow < viewHeight ? 1 : 0;
        // Example: `cacheCols` 12, offset 3 and `camPixelX` 5 in a 176 px view give `visibleW` 144
        // and `spaceRight` 139. The first blit fills 139 px.
        g.setClip(viewX - 0, viewY, Math.min(spaceRight, viewWidth), Math.min(spaceBelow, viewHeight));
        g.drawImage(cacheImage, drawX - wrapW - 0, drawY - wrapH, 20);
        // The wrapped columns are drawn so that cache x 0 lands right after the first part. In the
        // example they land at `viewX` + 139 and fill the last 37 px.
        if (splitRight != 0) {
            g.setClip(viewX + spaceRight - 0, viewY, viewWidth - spaceRight, Math.min(spaceBelow, viewHeight));
            g.drawImage(cacheImage, drawX + visibleW - 0, drawY - wrapH, 20);
            if (splitBelow != 0) {
                g.setClip(viewX + spaceRight - 0, viewY + spaceBelow, viewWidth - spaceRight, viewHeight - spaceBelow);
                g.drawImage(cacheImage, drawX + visibleW - 0, drawY + visibleH, 20);
            }
        }
        if (splitBelow != 0) {
            g.setClip(viewX - 0, viewY + spaceBelow, Math.min(spaceRight, viewWidth), viewHeight - spaceBelow);
            g.drawImage(cacheImage, drawX - wrapW - 0, drawY + visibleH, 20);
        }
    }

    /**
     * Scrolling left moves the ring origin back one slot, wrapping to `cacheCols - 1`. The new
     * left map column `newTileX` is drawn into that slot.
     */
    private final void scrollLeft(Graphics g, int newTileX, int tileY) {
        if (--cacheOffsetX == -1) {
            cacheOffsetX = cacheCols - 1;
        }
        int mapIndex = newTileX + tileY * mapWidth;
        int screenX = cacheOffsetX << 4;
        // Rows are walked from `cacheOffsetY` to the end and then from 0. The map rows therefore
        // go in the order they are stored in the cache.
        for (int row = cacheOffsetY; row < cacheRows; row++) {
            drawTile(g, mapIndex, screenX, row << 4);
            mapIndex += mapWidth;
        }
        for (int row = 0; row < cacheOffsetY; row++) {
            drawTile(g, mapIndex, screenX, row << 4);
            mapIndex += mapWidth;
        }
    }

    /**
     * The slot at `cacheOffsetX` holds the column that has just left the view on the left. It
     * receives the new right-hand column, `tileX + cacheCols - 1`. The origin then moves forward
     * one slot.
     */
    private final void scrollRight(Graphics g, int tileX, int tileY) {
        int mapIndex = tileX + cacheCols - 1 + tileY * mapWidth;
        int screenX = cacheOffsetX << 4;
        for (int row = cacheOffsetY; row < cacheRows; row++) {
            drawTile(g, mapIndex, screenX, row << 4);
            mapIndex += mapWidth;
        }
        for (int row = 0; row < cacheOffsetY; row++) {
            drawTile(g, mapIndex, screenX, row << 4);
            mapIndex += mapWidth;
        }
        cacheOffsetX++;
        if (cacheOffsetX == cacheCols) {
            cacheOffsetX = 0;
        }
    }

    /**
     * Same as `scrollLeft` on the other axis. The new top row `tileY` goes into the slot before
     * the old origin.
     */
    private final void scrollUp(Graphics g, int tileX, int tileY) {
        if (--cacheOffsetY == -1) {
            cacheOffsetY = cacheRows - 1;
        }
        int mapIndex = tileX + tileY * mapWidth;
        int screenY = cacheOffsetY << 4;
        for (int col = cacheOffsetX; col < cacheCols; col++) {
            drawTile(g, mapIndex, col << 4, screenY);
            mapIndex++;
        }
        for (int col = 0; col < cacheOffsetX; col++) {
            drawTile(g, mapIndex, col << 4, screenY);
            mapIndex++;
        }
    }

    /**
     * Same as `scrollRight` on the other axis. The slot at `cacheOffsetY` receives row `tileY +
     * cacheRows - 1`, and the origin then moves down one.
     */
    private final void scrollDown(Graphics g, int tileX, int tileY) {
        int mapIndex = tileX + (tileY + cacheRows - 1) * mapWidth;
        int screenY = cacheOffsetY << 4;
        for (int col = cacheOffsetX; col < cacheCols; col++) {
            drawTile(g, mapIndex, col << 4, screenY);
            mapIndex++;
        }
        for (int col = 0; col < cacheOffsetX; col++) {
            drawTile(g, mapIndex, col << 4, screenY);
            mapIndex++;
        }
        cacheOffsetY++;
        if (cacheOffsetY == cacheRows) {
            cacheOffsetY = 0;
        }
    }

    /**
     * Indices outside `tileMap` are skipped, so that cache slot keeps its old contents.
     */
    private final void drawTile(Graphics g, int idx, int screenX, int screenY) {
        if (idx < 0) {
            return;
        }
        if (idx >= tileMap.length) {
            return;
        }
        byte tileId = tileMap[idx];
        // The sheet has 8 tiles per row.
        int sheetRow = tileId / 8;
        int sheetCol = tileId - sheetRow * 8;
        g.setClip(screenX, screenY, 16, 16);
        g.drawImage(tileSheet, screenX - sheetCol * 16, screenY - sheetRow * 16, 20);
    }

    private final void drawHud(Graphics g, PlayerVehicle car) {
        // The bar length runs from 0 to 7 steps at `maxSpeed`. Each step reveals 3 px after a 4 px
        // start. Example: half speed gives 3 steps, 13 px.
        int barWidth = Math.abs(car.speed) * 7 / car.maxSpeed;
        Image spriteSheet = SpriteCache.getImage(163);
        int frameH = spriteSheet.getHeight() / 2;
        g.setClip(1, viewHeight - frameH - 1, spriteSheet.getWidth(), frameH);
        g.drawImage(spriteSheet, 1, viewHeight - frameH - 1, 20);
        // Sheet 163 holds two frames stacked vertically. The top frame is drawn in full. The
        // bottom frame is drawn into the same place, clipped to the bar length, and covers it.
        g.setClip(1, viewHeight - frameH - 1, 4 + barWidth * 3, frameH);
        g.drawImage(spriteSheet, 1, viewHeight - 2 * frameH - 1, 20);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(SpriteCache.getImage(165), 3, 2, 20);
        // The timer is hidden only in mode 2 when raceTime is 10000 or less and bit 3 of
        // GameConfig.tickCount, the frame count, is set, so the low timer blinks.
        if (session.mode != 2 || session.raceTime > 10000 || (GameConfig.tickCount >> 3 & 1) == 0) {
            drawTileClipped(g, SpriteCache.getImage(166), 22, 3, 4, 10, 70, 0);
            drawTileClipped(g, SpriteCache.getImage(166), 40, 3, 4, 10, 70, 0);
            // raceTime is read as milliseconds and shown as minutes, seconds and hundredths, so
            // 83456 shows 1, 23, 45.
            SpriteCache.drawNumber(g, session.raceTime / 60000, 15, 2, 166, 7, 1, false);
            SpriteCache.drawNumber(g, Math.max(0, session.raceTime / 1000 % 60), 25, 2, 166, 7, 2, true);
            SpriteCache.drawNumber(g, session.raceTime / 10 % 100, 43, 2, 166, 7, 2, true);
        }
        // Shows checkpoints reached over `Waypoints.routeLength`. The right number moves from x 28
        // to 34 when it has two digits.
        drawTileClipped(g, SpriteCache.getImage(170), 3, 15, 10, 10, 0, 0);
        int displayHits = car.checkpointCount;
        int displayMax = Waypoints.routeLength;
        // In mode 1 both numbers are halved. Example: 5 of 12 shows as 2 of 6.
        if (session.mode == 1) {
            displayHits /= 2;
            displayMax /= 2;
        }
        SpriteCache.drawNumber(g, displayHits, 15, 15, 166, 7, 1, false);
        drawTileClipped(g, SpriteCache.getImage(166), 23, 15, 4, 10, 74, 0);
        SpriteCache.drawNumber(g, displayMax, displayMax < 10 ? 28 : 34, 15, 166, 7, 1, false);
        // The arrow points to the midpoint of the target segment when `shape` is 0, or to its
        // start point otherwise. It is not shown in mode 2 or after the last checkpoint.
        if (session.car.checkpointCount < Waypoints.routeLength && session.mode != 2) {
            int wpIdx = Waypoints.target;
            int relX, relY;
            if (Waypoints.shape == 0) {
                relX = (Waypoints.startX[wpIdx] + Waypoints.endX[wpIdx] >> 1) - (car.posX >> 16);
                relY = (Waypoints.startY[wpIdx] + Waypoints.endY[wpIdx] >> 1) - (car.posY >> 16);
            } else {
                relX = Waypoints.startX[wpIdx] - (car.posX >> 16);
                relY = Waypoints.startY[wpIdx] - (car.posY >> 16);
            }
            int angle = MathUtil.angle(relX, relY);
            // Example: angle 0 gives 8 % 8 = 0, and angle 3 gives 8 − 2 = 6.
            int arrowIdx = (8 - (angle + 1 >> 1)) % 8;
            g.setClip(0, 0, viewWidth, viewHeight);
            SpriteCache.drawIndicator(g, viewWidth - 15 - 5, 5, arrowIdx);
        }
        if (showMinimap) {
            drawMinimap(g, car);
        }
    }

    private int minimapWidth;

    private int minimapHeight;

    private Image minimapImage;

    /**
     * Draws the minimap in the bottom-right corner, then waypoint markers, then the opponents,
     * then the player. Each map pixel / 32 is one minimap pixel.
     */
    private final void drawMinimap(Graphics g, PlayerVehicle car) {
        if (minimapImage == null) {
            return;
        }
        int mapX = viewWidth - minimapWidth - 1;
        int mapY = viewHeight - minimapHeight - 1;
        g.setClip(mapX + 1, mapY + 1, minimapWidth, minimapHeight);
        int carScale = car.posX >> 21;
        int carScaleY = car.posY >> 21;
        g.drawImage(minimapImage, mapX + 1, mapY, 20);
        g.setColor(65280);
        // Mode 1 shows only the current route waypoint. Otherwise every route waypoint with flag
        // bit 0 set is shown, with the target blinking.
        if (Waypoints.mode == 1) {
            if (session.car.routeIndex < Waypoints.routeLength) {
                int wpId = session.car.routeIndex;
                drawMinimapMarker(g, Waypoints.route[wpId], mapX, mapY, true);
            }
        } else {
            for (int wpIdx = 0; wpIdx < Waypoints.routeLength; wpIdx++) {
                int wpId = Waypoints.route[wpIdx];
                if ((Waypoints.flags[wpId] & 1) != 0) {
                    drawMinimapMarker(g, wpId, mapX, mapY, wpId == Waypoints.target);
                }
            }
        }
        g.setClip(mapX + 1, mapY + 1, viewWidth, viewHeight);
        g.setColor(16728128);
        // Each racer is a 2x2 `drawRect`, which outlines 3x3 px around its position.
        for (int j = 0; j < GameConfig.opponentCount; j++) {
            Opponent racer = GameConfig.opponents[j];
            g.drawRect(mapX + (racer.posX >> 21) - 1, mapY + (racer.posY >> 21) - 1, 2, 2);
        }
        // The player is drawn last, so it stays visible over the opponents.
        g.setColor(0);
        g.drawRect(mapX + carScale - 1, mapY + carScaleY - 1, 2, 2);
    }

    private final void drawMinimapMarker(Graphics g, int wpId, int offsetX, int offsetY, boolean target) {
        // The segment midpoint in map pixels, divided by 32 to match the minimap scale.
        int midX = (Waypoints.startX[wpId] + Waypoints.endX[wpId]) / 2;
        int midY = (Waypoints.startY[wpId] + Waypoints.endY[wpId]) / 2;
        midX >>= 5;
        midY >>= 5;
        // The current target grows to 5 px only when bit 3 of GameConfig.tickCount, the frame
        // count, is set, so it blinks. All other markers are 3 px.
        int size = target ? (GameConfig.tickCount >> 3 & 1) == 0 ? 3 : 5 : 3;
        g.setClip(offsetX + 1, offsetY + 1, viewWidth, viewHeight);
        g.fillRect(offsetX + midX - (size >> 1), offsetY + midY - (size >> 1), size, size);
    }

    private final void drawMessage(Graphics g) {
        int msgIdx = Strings.checkpointNoticeIds[session.mode];
        String msgText = Strings.texts[msgIdx];
        int msgY = viewHeight / 3;
        // Long messages are split into two lines at a space near the middle
        if (GameScreen.titleFont.stringWidth(msgText) > viewWidth * 5 / 6) {
            // Splits at the first space at or after length / 2 − 2. The second line keeps that
            // leading space and is drawn `lineHeight + 4` below the first.
            int splitIdx = msgText.indexOf(" ", msgText.length() / 2 - 2);
            GameScreen.drawColoredText(g, viewWidth / 2, msgY, msgText.substring(0, splitIdx), 16248684, GameConfig.smallFont, 3);
            msgText = msgText.substring(splitIdx);
            msgY += GameScreen.titleFont.getLineHeight() + 4;
        }
        GameScreen.drawColoredText(g, viewWidth / 2, msgY, msgText, 16248684, GameConfig.smallFont, 3);
    }
}
