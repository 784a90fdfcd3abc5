/*
 * Runs one race: loading the track and level, advancing each frame, and deciding the finish.
 * loadResources reads the shared track and waypoint data and creates two opponents. updateState is
 * then called repeatedly, moving one loading step per call, to read a level file and prepare
 * sprites and images. update advances a frame: it moves the camera, the player and the opponents
 * through moveSprite, which resolves tile walls, while collide and hitTest handle contact between
 * vehicles. The sprites array, kept ordered by checkpoint count, gives the player's race position,
 * and phase moves from countdown to racing and then to won or lost.
 */
package game.racer;

import com.jalvirel.mad.ResourceReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GameState {
    public PlayerVehicle car = new PlayerVehicle();
    /**
     * Slot 0 holds the player until the first sort; after sortSprites the slots run from most to
     * fewest checkpoints, and only the first opponentCount + 1 are used.
     */
    public Vehicle[] sprites = new Vehicle[3];

    public TileMap track;
    public Camera camera;

    /**
     * Modes 0 and 1 count as special; mode also picks the level file block and timing rules in
     * updateState and the best-time row in update.
     */
    public byte mode = 3;
    public byte variant;
    public byte phase; // 0=countdown, 1=racing, 2=won, 3=lost
    /**
     * Phase 0 ends once Clock.clock is more than 4000 ms past this value; phase 4 makes update
     * return at once.
     */
    public long stateStart;

    /**
     * Zeroed when a level is prepared and set to Clock.clock each time the race order is
     * re-sorted.
     */
    public long tickTime;
    public int score;
    /**
     * One-based race position of the player, so 1 means the player has the most checkpoints.
     */
    public int playerIndex;
    /**
     * Set to 500 when the race is won and reduced by dt each frame while the phase is 2 or 3.
     */
    public int timer;
    /**
     * Milliseconds; counts down from the level limit when countingDown is set, otherwise counts up
     * from zero.
     */
    public int raceTime;
    private boolean countingDown; // true when the clock counts down
    /**
     * Starting countdown of a mode 2 level; the win score subtracts the remaining raceTime from it
     * to get elapsed time.
     */
    private static int timeBudget;

    /**
     * Loading step for updateState, advancing 0 to 1 to 2 to 3 to 4 with one step per call.
     */
    public int state;
    
    public boolean active  = true;
    
    private static boolean paused = false;
    private static boolean muted= false;
    /**
     * Indexed by opponent layer, which is 1 or 2, so slot 0 is never set by the opponent checks in
     * update.
     */
    private boolean[] finished = new boolean[3];
    private int levelIndex;

    public boolean isSpecialMode() {
        return mode == 0 || mode == 1;
    }

    /**
     * Resets the phase to countdown and clears every finish flag, so a new race starts without
     * leftover results.
     */
    public void setMode(byte newMode, byte selVariant) {
        mode = newMode;
        variant = selVariant;
        phase = 0;
        Waypoints.shape = isSpecialMode() ? (byte) 1 : (byte) 0;
        for (int i = 0; i < finished.length; i++) {
            finished[i] = false;
        }
    }

    /**
     * Specs columns 0 to 3 go to configure; column 4 is used by collide as the damping factor when
     * this car hits the camera.
     */
    public void setCarType(byte type) {
        car.carType = type;
        car.imageId = GameConfig.carImageIds[type];
        car.configure(GameConfig.carSpecs[type][0],
                GameConfig.carSpecs[type][1],
                GameConfig.carSpecs[type][2],
                GameConfig.carSpecs[type][3]);
        car.resetMotion();
    }

    /**
     * Must run before updateState and update, which use the track, camera and opponents it
     * creates.
     */
    public void loadResources() {
        try {
            track = new TileMap();
            // The track map and the waypoint nodes share one stream, so track.load has to read
            // first to leave the stream at the node data.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceReader.loadBytes(143)));
            track.load(dis);
            Waypoints.loadNodes(dis, GameConfig.tileGridSize, GameConfig.cellSize, !isSpecialMode());
            Waypoints.clearFlags();
            dis.close();
            // Exactly two opponents exist, so a level's rival count has to stay within two.
            GameConfig.opponents = new Opponent[2];
            for (int i = 0; i < 2; i++) {
                GameConfig.opponents[i] = new Opponent();
            }
            Camera.currentTrack = track;
            camera = new Camera();
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with only its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each call runs one step of the level setup and advances state, so callers repeat it until it
     * reaches 4; since 4 is handled like 0, a further call loads the level again.
     */
    public void updateState(int levelIndex) {
        try {
            switch (state) {
                case 0:
                case 4:
                    try {
                        System.gc();
                        // Each mode owns a block of four level ids, for example mode 2 with level
                        // index 1 reads resource 126 + 8 + 1 = 135.
                        int levelBase = 126 + mode * 4;
                        DataInputStream dis = new DataInputStream(
                                new ByteArrayInputStream(
                                        ResourceReader.loadBytes(levelBase + levelIndex)));
                        // Level header order: route mode, time limit in seconds, rival count,
                        // player x, y and heading, then one record per rival.
                        byte routeMode = dis.readByte();
                        short limit = dis.readShort();
                        byte rivalCount = dis.readByte();
                        short px = dis.readShort();
                        short py = dis.readShort();
                        byte heading = dis.readByte();
                        car.checkpointCount = 0;
                        // Shifting by 16 makes positions fixed point; moveSprite finds tiles with
                        // a shift of 20, so one file unit is a sixteenth of a tile.
                        car.place(px << 16, py << 16, heading);
                        GameConfig.opponentCount = rivalCount;
                        // rivalCount comes from the file and must not exceed the two opponents
                        // created in loadResources.
                        for (int i = 0; i < rivalCount; i++) {
                            short ox = dis.readShort();
                            short oy = dis.readShort();
                            byte oh = dis.readByte();
                            byte ot = dis.readByte();
                            Opponent op = GameConfig.opponents[i];
                            op.setCarType(ot);
                            op.place(ox << 16, oy << 16, oh);
                            // Layer 0 is the player; opponents get 1 and 2, which index finished
                            // and keep wall turning and vibration to the player.
                            op.layer = i + 1;
                            // The opponent's car type and image are then taken from the player's
                            // car, replacing what setCarType set.
                            op.carType = car.carType;
                            // Opponents use the car image four ids after the player's.
                            op.imageId = car.imageId + 4;
                            op.routeIndex = 0;
                            op.checkpointCount = 0;
                        }
                        // routeMode applies while loadRoute reads the route; the mode checks below
                        // then replace it.
                        Waypoints.mode = routeMode;
                        Waypoints.hitRadius = 24;
                        Waypoints.loadRoute(dis);
                        byte routeLen = dis.readByte();
                        short[] routeX = new short[routeLen];
                        short[] routeY = new short[routeLen];
                        for (int i = 0; i < routeLen; i++) {
                            // Each byte is a cell index turned into the cell centre, for example
                            // byte 3 gives 3 × 16 + 8 = 56.
                            routeX[i] = (short) ((dis.readByte() << 4) + 8);
                            routeY[i] = (short) ((dis.readByte() << 4) + 8);
                        }
                        for (int i = 0; i < rivalCount; i++) {
                            // Every opponent receives the same route arrays.
                            GameConfig.opponents[i].setRoute(routeX, routeY, true);
                        }
                        // Mode 2 counts down from the limit and keeps the start in timeBudget;
                        // mode 1 counts down; other modes count up from zero.
                        if (mode == 2) {
                            countingDown = true;
                            raceTime = limit * 1000;
                            timeBudget = raceTime;
                            Waypoints.mode = 0;
                        } else if (mode == 1) {
                            countingDown = true;
                            raceTime = limit * 1000;
                            Waypoints.mode = 1;
                        } else {
                            countingDown = false;
                            raceTime = 0;
                            Waypoints.mode = 1;
                        }
                        dis.close();
                        if (isSpecialMode()) {
                            this.levelIndex = levelIndex;
                        }
                        System.gc();
                        // A successful read moves on to step 1 at the next call.
                        state = 1;
                        break;
                    } catch (IOException e) {
                    }
                case 1:
                    System.gc();
                    // One waypoint layer per vehicle, the player plus each opponent.
                    Waypoints.setLayers(GameConfig.opponentCount + 1);
                    Waypoints.selectTarget(car);
                    System.gc();
                    sprites[0] = car;
                    // Opponents fill the slots after the player before the first sort sets the
                    // starting order.
                    for (int i = 0; i < GameConfig.opponentCount; i++) {
                        sprites[i + 1] = GameConfig.opponents[i];
                    }
                    sortSprites();
                    tickTime = 0L;
                    GameConfig.pendingIndex = -1;
                    GameConfig.pendingSide = -1;
                    state = 2;
                    break;
                case 2:
                    SpriteCache.releaseHud();
                    // Loads the player image and the one four ids later, which updateState gave
                    // every opponent.
                    SpriteCache.preloadSet(car.imageId, mode);
                    state = 3;
                    break;
                case 3:
                    System.gc();
                    camera.enabled = false;
                    // Final step; the next call finds state 4 and reloads the level.
                    Pedestrians.reset(track);
                    state = 4;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Advances one frame of dt milliseconds; a zero dt or phase 4 leaves everything unchanged.
     */
    public void update(int dt) {
        if (dt == 0) {
            return;
        }
        if (phase == 4) {
            return;
        }

        Camera.snapTo(car, GameWorld.cacheCols, GameWorld.cacheRows);

        if (camera.enabled) {
            // Impact state 3 is set by collide when a car hits the camera; a dt of 1024 makes
            // moveSprite move the camera by its whole velocity, with no clamp.
            if (camera.impactState == 3) {
                moveSprite(camera, 1024);
            }
            camera.follow(car, GameWorld.cacheCols, GameWorld.cacheRows);
        } else {
            camera.idle();
        }

        // The player stays still during the countdown.
        if (phase != 0) {
            car.step(track, dt);
            moveSprite(car, dt);
        }

        switch (phase) {
            case 0:
                if (Clock.clock - stateStart > 4000L) {
                    for (int i = 0; i < GameConfig.opponentCount; i++) {
                        // Delays count updateSprites calls, so opponent 0 starts at once and
                        // opponent 1 eight frames later.
                        GameConfig.opponents[i].delay = i * 8;
                    }
                    phase = 1;
                    break;
                }
                break;
            case 1:
                raceTime += countingDown ? -dt : dt;
                Opponent opponent;
                for (int i = 0; i < GameConfig.opponentCount; i++) {
                    opponent = GameConfig.opponents[i];
                    if (collide(opponent, car)) {
                    	GameScreen.vibrate(100, 150);
                    }
                    for (int j = 0; j < GameConfig.opponentCount; j++) {
                        if (i != j) {
                            collide(opponent, GameConfig.opponents[j]);
                        }
                    }
                    if (Waypoints.collide(opponent)) {
                        // An opponent finishes once its checkpoints equal the route length, which
                        // later decides whether the player lost.
                        if (opponent.checkpointCount == Waypoints.routeLength) {
                            finished[opponent.layer] = true;
                        }
                        sortSprites();
                    }
                }

                updateSprites(dt);
                Pedestrians.tick(track, dt);


                if (Waypoints.collide(car)) {
                    GameScreen.playMusic(checkpointTune, 1);
                    // The phase check makes sure the finish is handled only once.
                    if (car.checkpointCount == Waypoints.routeLength && phase == 1) {
                        phase = 2;
                        // Starts at 1 because opponent flags live at their layers, 1 and 2.
                        for (int i = 1; i < finished.length; i++) {
                            if (finished[i] == true) {
                                phase = 3;
                                GameScreen.playMusic(loseTune, 1);
                                break;
                            }
                        }
                        if (phase == 2) {
                            GameScreen.playMusic(winTune, 1);
                            if (mode == 1) {
                                car.checkpointCount /= 2;
                            }
                            timer = 500;
                            if (mode == 3) {
                                // Mode 3 scores the counted-up time in hundredths, for example
                                // 83450 ms gives 8345.
                                score = raceTime / 10;
                            } else {
                                // Other modes score the used part of the budget, for example a
                                // 60000 ms budget with 20000 ms left gives 4000.
                                score = (timeBudget - raceTime) / 10;
                            }
                            if (mode == 3 || mode == 2) {
                                int index = mode == 3 ? 0 : 1;
                                // Lower is better; row 0 holds mode 3 times and row 1 mode 2
                                // times, one column per variant.
                                if (score < GameConfig.stageTimes[index][variant]) {
                                    GameConfig.stageTimes[index][variant] = (short) score;
                                }
                            }
                        }
                    } else {
                        // Any checkpoint that doesn't end the race starts a 1.5-second checkpoint
                        // notice.
                        GameConfig.checkpointNoticeTimer = 1500;
                    }
                    sortSprites();
                }
                Waypoints.selectTarget(car);
                if (GameConfig.checkpointNoticeTimer > 0) {
                    GameConfig.checkpointNoticeTimer -= dt;
                }
                // A countdown at zero or below, or a count-up reaching 600000 ms, which is ten
                // minutes, ends the race as lost.
                if ((countingDown && raceTime <= 0) || (!countingDown && raceTime >= 600000)) {
                    // The countdown ran out or the time cap was reached
                    if (mode == 1) {
                        car.checkpointCount /= 2;
                    }
                    phase = 3;
                }
                break;
            case 2:
            case 3:
                if (timer > 0) {
                    timer -= dt;
                }
                // After the finish the player's speed is driven toward zero from either direction.
                if (car.speed > 0) {
                    car.brake();
                } else if (car.speed < 0) {
                    car.accelerate();
                }
                break;
        }
    }

    /**
     * Insertion sort by checkpoint count, highest first; it moves an entry only past strictly
     * lower counts, so ties keep their previous order.
     */
    private final void sortSprites() {
        for (int i = 1; i <= GameConfig.opponentCount; i++) {
            Vehicle v = sprites[i];
            int j;
            for (j = i; j > 0 && sprites[j - 1].checkpointCount < v.checkpointCount; j--) {
                sprites[j] = sprites[j - 1];
            }
            sprites[j] = v;
        }
        // Finds the player's slot to set the one-based race position.
        for (int i = 0; i < GameConfig.opponentCount+1; i++) {
            if (sprites[i] == car) {
                playerIndex = i + 1;
                break;
            }
        }
        tickTime = Clock.clock;
    }

    /**
     * Opponents still waiting only count their delay down; finished ones coast, the rest steer,
     * and each then moves and picks a new target when needed.
     */
    private final void updateSprites(int dt) {
        for (int i = 0; i < GameConfig.opponentCount; i++) {
            Opponent opponent = GameConfig.opponents[i];
            if (opponent.delay > 0) {
                opponent.delay--;
            } else {
                if (finished[opponent.layer] == true) {
                    // Velocity drops by a tenth each frame, for example 1000 becomes 900 and then
                    // 810.
                    opponent.velX = opponent.velX * 9 / 10;
                    opponent.velY = opponent.velY * 9 / 10;
                } else {
                    opponent.steer();
                }
                moveSprite(opponent, dt);
                if (opponent.needsTarget()) {
                    opponent.chooseTarget();
                }
            }
        }
    }

    /**
     * Moves a vehicle by its velocity, bounces it off wall edges of the tiles under its box
     * corners, and then stores its tile bounds and new position.
     */
    private final void moveSprite(Vehicle sprite, int dt) {

        sprite.updateOffsets();
        if (sprite != camera) {
            // Long frames are capped at 166 ms for vehicles so one step cannot skip far past a
            // wall.
            dt = Math.min(dt, 166);
        }
        if(camera.enabled) {
	        if (collide(sprite, camera)) {
	        	if(sprite.layer == 0) {
	             	GameScreen.vibrate(100, 150);
	             }
	        }
        }
        // The shifts give velocity × dt / 1024, for example velX 65536 with dt 32 moves 2048.
        int newX = sprite.posX + (((sprite.velX >> 5) * dt) >> 5);
        int newY = sprite.posY + (((sprite.velY >> 5) * dt) >> 5);
        int oldX = sprite.posX;
        int oldY = sprite.posY;
        // The box reaches half the offset on each side; shifting by 20 turns positions into tile
        // indices.
        int minX = (newX - (( sprite.offsetX * 64) >> 7)) >> 20;
        int maxX = (newX + (( sprite.offsetX * 64) >> 7)) >> 20;
        int maxY = (newY + (( sprite.offsetY * 64) >> 7)) >> 20;
        int minY = (newY - (( sprite.offsetY * 64) >> 7)) >> 20;
        int tl = track.wallMask(minX, minY);
        int tr = track.wallMask(maxX, minY);
        int bl = track.wallMask(minX, maxY);
        int br = track.wallMask(maxX, maxY);
        int wallTileHits = 0;
        int wallNormalHeading = 0;

        // Mask bits choose the side: bit 1 on a bottom corner or bit 4 on a top corner stops
        // vertical motion; bit 8 on a right corner or bit 2 on a left corner stops horizontal
        // motion.
        if ((br & 1) != 0 || (bl & 1) != 0) {
            // Places the box one unit above the blocking row and sends back half the velocity,
            // reversed.
            newY = (maxY << 20) - sprite.offsetY - 65536;
            sprite.velY = -sprite.velY / 2;
            wallTileHits++;
            wallNormalHeading = 0;
        } else if ((tr & 4) != 0 || (tl & 4) != 0) {
            newY = ((minY + 1) << 20) + sprite.offsetY + 65536;
            sprite.velY = -sprite.velY / 2;
            wallTileHits++;
            wallNormalHeading = 0;
        }

        if ((tr & 8) != 0 || (br & 8) != 0) {
            newX = (maxX << 20) - sprite.offsetX - 65536;
            sprite.velX = -sprite.velX / 2;
            wallTileHits++;
            wallNormalHeading = 4;
        } else if ((tl & 2) != 0 || (bl & 2) != 0) {
            newX = ((minX + 1) << 20) + sprite.offsetX + 65536;
            sprite.velX = -sprite.velX / 2;
            wallTileHits++;
            wallNormalHeading = 4;
        }
    
        // Only the player, hitting walls on exactly one axis, gets its heading turned; any wall
        // hit by the player vibrates.
        if (wallTileHits > 0 && sprite.layer == 0) {
            if (wallTileHits == 1) {

                // Headings use 16 steps; taking 16 off brings a far heading onto the same side of
                // the wall value, for example 14 against 0 becomes -2.
                if (Math.abs(sprite.heading - wallNormalHeading) > 8) {
                    sprite.heading -= 16;
                }
                int difference = sprite.heading - wallNormalHeading;
                int sign = difference >= 0 ? 1 : -1;
                int diff = Math.abs(difference);
                // A heading 1 to 3 steps from the wall value moves one step closer, more than 4
                // moves one step further, and exactly 4 stays; for example 2 against 0 gives 1,
                // and 7 against 0 gives 8.
                if (diff > 0 && diff < 4) {
                    sprite.heading = wallNormalHeading + (sign * (diff - 1));
                } else if (diff > 4) {
                    sprite.heading = wallNormalHeading + (sign * (diff + 1));
                }
                sprite.heading &= 0xf;
            }
             	
            	GameScreen.vibrate(100, 150);
           
        }
        // Pedestrian hits vibrate only for the player, with a shorter pulse than wall hits.
        if (Pedestrians.checkHit(track, sprite, this)) {
            if(sprite.layer == 0) {
                GameScreen.vibrate(100, 50);
            }
        }

        sprite.tileMinX = minX;
        sprite.tileMaxX = maxX;
        sprite.tileMinY = maxY;
        sprite.tileMaxY = minY;
        sprite.posX = newX;
        sprite.posY = newY;
       
    }

    /**
     * Returns true when the two vehicles touch. Against the camera it sends the camera flying;
     * otherwise it exchanges normal speed between the vehicles and pushes them apart.
     */
    private boolean collide(Vehicle sprite1, Vehicle sprite2) {
        // A quick box check rules out pairs more than 20 whole units apart on either axis before
        // the costlier hitTest.
        int maxDist = 1310720;
        if (Math.abs(sprite1.posX - sprite2.posX) <= maxDist
                && Math.abs(sprite1.posY - sprite2.posY) <= maxDist
                && hitTest(sprite1.posX >> 8, sprite1.posY >> 8, sprite1.heading, sprite1,
                        sprite2.posX >> 8, sprite2.posY >> 8, sprite2.heading)) {

            int dx = (sprite2.posX >> 8) - (sprite1.posX >> 8);
            int dy = (sprite2.posY >> 8) - (sprite1.posY >> 8);
            int dist = MathUtil.sqrt(dx * dx + dy * dy);
            
           
            // Coincident centres have no normal direction, and returning here avoids dividing by
            // zero.
            if (dist == 0) {
                return false;
            }
            // Unit normal scaled by 256.
            int nx = (dx << 8) / dist;
            int ny = (dy << 8) / dist;
            // Sum of both vehicles' speed magnitudes along the normal from sprite1 to sprite2.
            dx = Math.abs((sprite1.velX >> 8) * nx + (sprite1.velY >> 8) * ny)
                    + Math.abs((sprite2.velX >> 8) * nx + (sprite2.velY >> 8) * ny);
            dx = dx >> 10;
            // sprite1's speed across the normal, which it keeps after the exchange.
            dy = (sprite1.velX >> 8) * (-ny) + (sprite1.velY >> 8) * nx;
            dy = dy >> 8;
            int throwX, throwY;
 
            // Image 160 marks the camera as the second sprite; the cast below depends on
            // that.
            if (sprite2.imageId == 160) {

                // Knock the camera away from the impact
                sprite1.velX = (sprite1.velX * GameConfig.carSpecs[sprite1.carType][4]) >> 8;
                sprite1.velY = (sprite1.velY * GameConfig.carSpecs[sprite1.carType][4]) >> 8;

                // The camera's throw is three quarters of the combined normal speed, scaled by the
                // car's specs factor and sent along the normal.
                dx = ((dx * 3 / 4) * GameConfig.carSpecs[sprite1.carType][4]) >> 8;
                throwX = (dx * nx) >> 7;
                throwY = (dx * ny) >> 7;

                int vx = (throwX > 0) ? 1 : -1;
                throwX = Math.min(Math.abs(throwX), 2560);
                int vy = (throwY > 0) ? 1 : -1;
                throwY = Math.min(Math.abs(throwY), 2560);
                // Each axis is capped at 2560; if both are under 96, the larger is raised to 256
                // so a light touch still moves the camera.
                if (throwX < 96 && throwY < 96) {
                    if (throwX > throwY) {
                        throwX = 256;
                    } else {
                        throwY = 256;
                    }
                }
                throwX = vx * throwX;
                throwY = vy * throwY;
                Camera cam = (Camera) sprite2;
                cam.impactState = 3;
                cam.velX = throwX << 8;
                cam.velY = throwY << 8;
                // Spins the camera one way or the other at random.
                cam.spin = (((MathUtil.random() & 1) * 2) - 1) << 16;
            } else {
                // Exchange velocity along the contact normal and push both apart
                sprite1.setVelocity(-dx * nx + dy * (-ny), -dx * ny + dy * nx);
                // Pushes apart along the normal by up to one whole unit each, since the normal is
                // scaled to 256.
                sprite1.posX -= nx << 8;
                sprite1.posY -= ny << 8;

                dy = (sprite2.velX >> 8) * (-ny) + (sprite2.velY >> 8) * nx;
                dy = dy >> 8;
                sprite2.setVelocity(dx * nx + dy * (-ny), dx * ny + dy * nx);
                sprite2.posX += nx << 8;
                sprite2.posY += ny << 8;
                // Tile bounds are recomputed from the moved position with the full offset.
                sprite2.tileMinX = sprite2.posX - sprite2.offsetX >> 20;
                sprite2.tileMaxX = sprite2.posX + sprite2.offsetX >> 20;
                sprite2.tileMaxY = sprite2.posY + sprite2.offsetY >> 20;
                sprite2.tileMinY = sprite2.posY - sprite2.offsetY >> 20;
               
            }
            return true;
        }
        return false;
    }

    /**
     * Treats each vehicle as two circles at the ends of its length and reports contact when any
     * end pair is close enough; both vehicles use sprite1's dimensions.
     */
    private boolean hitTest(int x1, int y1, int heading1, Vehicle sprite1,
            int x2, int y2, int heading2) {

        int ax1 = x1 + (sprite1.halfHeightCos[heading1] >> 9);
        int ay1 = y1 + (sprite1.halfHeightSin[heading1] >> 9);
        int ax2 = x2 + (sprite1.halfHeightCos[heading2] >> 9);
        int ay2 = y2 + (sprite1.halfHeightSin[heading2] >> 9);
        int bx1 = x1 - (sprite1.halfHeightCos[heading1] >> 9);
        int by1 = y1 - (sprite1.halfHeightSin[heading1] >> 9);
        int bx2 = x2 - (sprite1.halfHeightCos[heading2] >> 9);
        int by2 = y2 - (sprite1.halfHeightSin[heading2] >> 9);
        // Adds 256 to the half width.
        int radius = (sprite1.bodyWidth >> 9) + 256;
        int dx1, dy1;

        dx1 = ax1 - ax2;
        dy1 = ay1 - ay2;
        // Squared distance within twice the squared radius means the ends are closer than radius ×
        // √2.
        if (dx1 * dx1 + dy1 * dy1 <= 2 * radius * radius) {
            return true;
        }
        dx1 = ax1 - bx2;
        dy1 = ay1 - by2;
        if (dx1 * dx1 + dy1 * dy1 <= 2 * radius * radius) {
            return true;
        }
        dx1 = bx1 - ax2;
        dy1 = by1 - ay2;
        if (dx1 * dx1 + dy1 * dy1 <= 2 * radius * radius) {
            return true;
        }
        dx1 = bx1 - bx2;
        dy1 = by1 - by2;
        if (dx1 * dx1 + dy1 * dy1 <= 2 * radius * radius) {
            return true;
        }
        return false;
    }
    
    private int firstTune;
    private int winTune;
    private int loseTune;
    private int checkpointTune;
    /**
     * Must run before update plays sounds, since update passes these fields to playMusic.
     */
    public void loadTunes() {
    	firstTune = 0; 
    	winTune = 1;
    	loseTune = 2;
    	checkpointTune = 3;
    	GameScreen.loadMidi(firstTune);
    	GameScreen.loadMidi(winTune);
    	GameScreen.loadMidi(loseTune);
    	GameScreen.loadMidi(checkpointTune);
    }
}
