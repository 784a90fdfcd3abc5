package game.racer;

/**
 * Tracks up to six pedestrian tiles hit recently. While six are tracked, no further pedestrian is
 * hit.
 */
public class Pedestrians {
    private static byte[] tileX = new byte[6];
    private static byte[] tileY = new byte[6];
    private static byte[] timers = new byte[6];
    private static byte count = 0;
    private static final short[] scoreValues = {150, 200};


    /*	========================================================================
        Vehicle hits a pedestrian: mark the tile, slow the car, add score.
        ======================================================================= */
    public static final boolean checkHit(TileMap map, Vehicle car, GameState state) {
        int points;
        boolean hit = false;
        // first tile to check, at the car's offset corner
        int cx = car.posX - car.offsetX >> 20;
        int cy = car.posY - car.offsetY >> 20;
        // check the 2x2 tiles starting there
        for (int col = 0; col < 2; col++)
        {
            for (int row = 0; row < 2; row++)
            {
                byte tile = map.tiles[(cy + row) * map.width + cx + col];
                // Tiles from 47 upwards are pedestrians. scoreValues is indexed by tile - 47, so
                // only 47 and 48 have a score.
                if (tile >= 47 && count < timers.length) {
                    // distance between vehicle and tile center
                    int dx = ((cx + col) << 4) + 8 - (car.posX >> 16);
                    int dy = ((cy + row) << 4) + 8 - (car.posY >> 16);
                    int radius = (car.bodyWidth >> 16) + 5;
                    if (dx * dx + dy * dy <= radius * radius) {
                        // hit: mark the tile for a few frames
                        Pedestrians.tileX[count] = (byte) (cx + col);
                        Pedestrians.tileY[count] = (byte) (cy + row);
                        timers[count] = 4;
                        GameWorld.dirtyTileX[GameWorld.dirtyCount] = Pedestrians.tileX[count];
                        GameWorld.dirtyTileY[GameWorld.dirtyCount] = Pedestrians.tileY[count];
                        GameWorld.dirtyCount++;
                        count++;
                        // A hit tile moves down by 2, into the 45/46 range. tick lowers it by 2
                        // again, and reset walks it back up to 47 or 48.
                        map.tiles[(cy + row) * map.width + cx + col] = (byte) (tile - 2);
                        // The speed is scaled by the bounce factor of the car type, out of 256.
                        car.velX = car.velX * GameConfig.carSpecs[car.carType][4] / 256;
                        car.velY = car.velY * GameConfig.carSpecs[car.carType][4] / 256;
                        hit = true;
                        // award points
                        if (car.layer == 0) {
                            // Only layer 0 scores and stops the scan at the first hit. Other
                            // layers keep scanning and can mark more than one tile.
                            points = scoreValues[tile - 47];
                            if (state.mode == 0 || state.mode == 3) {
                                // In modes 0 and 3 hitting a pedestrian costs points rather than
                                // giving them.
                                points = -points;
                            }
                            state.raceTime += points * 10;
                            GameWorld.setMessage(cx, cy, points);
                            return true;
                        }
                    }
                }
            }
        }
        return hit;
    }


    /*	========================================================================
        Step the hit timers, and update the marked tiles once done.
        ======================================================================= */
    public static void tick(TileMap map, int dt){
        for (int i = 0; i < count; i++) {
            timers[i]--;
            if (timers[i] == 0) {
                // change the tile again and schedule a refresh of it
                map.tiles[tileY[i] * map.width + tileX[i]] -= 2;
                GameWorld.dirtyTileX[GameWorld.dirtyCount] = tileX[i];
                GameWorld.dirtyTileY[GameWorld.dirtyCount] = tileY[i];
                GameWorld.dirtyCount++;
                // remove from the list
                for (int v = i; v < count - 1; v++) {
                    tileX[v] = tileX[v + 1];
                    tileY[v] = tileY[v + 1];
                    timers[v] = timers[v + 1];
                }
                count--;
                // Step back so that the entry shifted into slot i is not skipped.
                i--;
            }
        }
        // step the message timer
        if (GameWorld.messageTimer > 0)
            GameWorld.messageTimer -= dt;
    }


    /*	========================================================================
        Restore the map after the game.
        ======================================================================= */
    public static void reset(TileMap map) {
        // Every tile from 43 upwards is a lowered pedestrian. Adding 2 until it reaches 47 or more
        // restores its parity, so 43 becomes 47 and 44 becomes 48.
        for (int i = 0; i < map.tiles.length; i++) {
            final byte t = map.tiles[i];
            if (t >= 43) {
                byte base;
                for (base = t; base < 47; base += 2) {}
                map.tiles[i] = base;
            }
        }
        /* reset the message timer and the hit list */
        GameWorld.messageTimer = -1;
        count = 0;
    }
}
