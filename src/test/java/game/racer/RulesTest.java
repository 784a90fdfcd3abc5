/*
 * Checks single parts of the game apart from the menus: car motion, map loading, checkpoint lines,
 * pedestrians, standings, time text, text wrapping, rewards, the math tables and multi-tap text
 * input. The phone is started once so that the game's static resources (fonts, strings, the menu
 * screen) exist. The helpers map and checkpoints build byte streams in the layout that the loaders
 * read, and both load a map before reading checkpoint lines. Statics in GameConfig and Waypoints
 * are changed here without being restored.
 */
package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, part by part. */
public class RulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** A map of width by height road tiles with buildings at the given x,y pairs. */
    private static TileMap map(int width, int height, int[] buildings) throws IOException {
        // The stream holds the marker short, version 4, width, height, then width * height tile
        // bytes, row by row. Every tile starts as 40 and each building is set to 1 at y * width +
        // x; for example, 2,1 on a map 5 wide is index 7.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0x4D4D);
        out.writeShort(4);
        out.writeShort(width);
        out.writeShort(height);
        byte[] tiles = new byte[width * height];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = 40;
        }
        for (int i = 0; i < buildings.length; i += 2) {
            tiles[buildings[i + 1] * width + buildings[i]] = 1;
        }
        out.write(tiles);
        TileMap map = new TileMap();
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return map;
    }

    @Test
    public void carAcceleratesToItsTopSpeedBrakesReversesAndTurnsOnlyWhenMoving() {
        // Steering at speed 0 leaves the heading at 0; 40 ticks of throttle reach the first
        // configured value, 8000000, which then caps the speed.
        PlayerVehicle car = new PlayerVehicle();
        car.configure(8000000, 393216, 200, 75);
        car.place(0, 0, 0);
        car.steerLeft();
        car.step(null, 66);
        assertEquals(0, car.heading);
        for (int i = 0; i < 40; i++) {
            car.accelerate();
            car.step(null, 66);
        }
        assertEquals(8000000, car.speed);
        assertTrue(car.velX > 0);
        for (int i = 0; i < 6; i++) {
            car.steerLeft();
            car.step(null, 66);
        }
        // left turns the heading up from 0 (along +x) toward 4 (up the screen)
        int left = car.heading;
        assertTrue(left > 0 && left < 8);
        for (int i = 0; i < 3; i++) {
            car.steerRight();
            car.step(null, 66);
        }
        assertTrue(car.heading < left);
        for (int i = 0; i < 60; i++) {
            car.brake();
            car.step(null, 66);
        }
        // Braking past zero reverses the car to half the top speed.
        assertEquals(-4000000, car.speed);
    }

    @Test
    public void mapLoadingChecksTheHeaderAndWallsFaceTheRoad() throws Exception {
        // a building at 2,2 with another above it: walls on all sides but the north
        TileMap map = map(5, 5, new int[] {2, 2, 2, 1});
        assertEquals(5, map.width);
        // Each load rebuilds the shared static TileMap.minimap; a road tile with no building
        // beside it has wall mask 0.
        assertEquals(2, TileMap.minimap.getWidth());
        assertEquals(14, map.wallMask(2, 2));
        assertEquals(0, map.wallMask(1, 1));
        // The same header, but with version 3, must be refused with an IOException.
        byte[] bad = {0x4D, 0x4D, 0, 3, 0, 1, 0, 1, 40};
        try {
            new TileMap().load(new DataInputStream(new ByteArrayInputStream(bad)));
            fail("version 3 was read");
        } catch (IOException expected) {
        }
        // a map taller than wide keeps the checkpoints in its lower part
        map(4, 40, new int[0]);
        byte[] line = {0, 1, 0, 16, 2, 88, 0, 48, 2, 88};
        Waypoints.loadNodes(new DataInputStream(new ByteArrayInputStream(line)), GameConfig.tileGridSize, GameConfig.cellSize, true);
        assertEquals(1, Waypoints.nodeCount);
    }

    private static void checkpoints(byte shape, byte mode, int[] lines, int[] route) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Checkpoint stream: a short count of lines, four shorts per line (x1, y1, x2, y2), then a
        // byte for the route length and one byte per route entry.
        out.writeShort(lines.length / 4);
        for (int i = 0; i < lines.length; i++) {
            out.writeShort(lines[i]);
        }
        out.writeByte(route.length);
        for (int i = 0; i < route.length; i++) {
            out.writeByte(route[i]);
        }
        map(14, 14, new int[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Waypoints.loadNodes(in, GameConfig.tileGridSize, 224, true);
        Waypoints.loadRoute(in);
        Waypoints.shape = shape;
        Waypoints.mode = mode;
        Waypoints.hitRadius = 24;
        Waypoints.setLayers(1);
        for (int i = 0; i < 4; i++) {
            GameConfig.cellIndices[i] = 0;
        }
    }

    /**
     * Each call moves the car from wherever the last call left it, so successive calls make a
     * path, and the result is what collide reports for that move.
     */
    private static boolean driveTo(Vehicle car, int x, int y) {
        car.posX = x << 16;
        car.posY = y << 16;
        return Waypoints.collide(car);
    }

    @Test
    public void routeCheckpointsCountInOrderAndOnlyWhenCrossed() throws Exception {
        // two vertical lines across y 40 to 80, at x 100 and x 160; the route takes them backwards
        checkpoints((byte) 0, (byte) 1, new int[] {100, 40, 100, 80, 160, 40, 160, 80}, new int[] {1, 0});
        Vehicle car = new Vehicle();
        // The route is {1, 0}, so the line at x 160 comes first. Crossing x 100 while it is not
        // the target does not count, and 150 to 170 does.
        assertEquals(Waypoints.route[0], Waypoints.target);
        assertFalse(driveTo(car, 90, 60));
        assertFalse(driveTo(car, 110, 60));
        assertEquals(0, car.checkpointCount);
        assertFalse(driveTo(car, 150, 60));
        assertTrue(driveTo(car, 170, 60));
        assertEquals(Waypoints.route[1], Waypoints.target);
        // touching the line without crossing it does not count
        assertFalse(driveTo(car, 110, 60));
        assertFalse(driveTo(car, 105, 60));
        assertTrue(driveTo(car, 95, 60));
        assertEquals(2, car.checkpointCount);
    }

    @Test
    public void freeOrderCheckpointsCountOnceAndTheNearestIsTheTarget() throws Exception {
        // Shape 1 with mode 0: from x 150, the nearest line, at x 160 (10 px away against 50), is
        // chosen as the target.
        checkpoints((byte) 1, (byte) 0, new int[] {100, 40, 100, 80, 160, 40, 160, 80}, new int[] {0, 1});
        Vehicle car = new Vehicle();
        car.posX = 150 << 16;
        Waypoints.selectTarget(car);
        assertEquals(160, Waypoints.startX[Waypoints.target]);
        assertTrue(driveTo(car, 165, 65));
        // A line that has already counted does not count again, even when the car stands on it.
        assertFalse(driveTo(car, 160, 60));
        Waypoints.selectTarget(car);
        assertEquals(100, Waypoints.startX[Waypoints.target]);
        // Here 60,60, 40 px from x 100, does not count, even right after a jump across from 160;
        // then 90,50, 10 px away, counts without crossing.
        assertFalse(driveTo(car, 60, 60));
        assertTrue(driveTo(car, 90, 50));
        assertEquals(2, car.checkpointCount);
    }

    @Test
    public void pedestrianHitsChangeTheTimeAndTheTilesComeBack() throws Exception {
        // With 16 px tiles, tile 2,2 covers pixels 32 to 47, so the car at 40,38 stands on it.
        // updateOffsets runs before checkHit.
        TileMap map = map(6, 6, new int[0]);
        map.tiles[2 * 6 + 2] = 48;
        GameState race = new GameState();
        race.mode = 2;
        Vehicle car = new Vehicle();
        car.place(40 << 16, 38 << 16, 0);
        car.updateOffsets();
        assertTrue(Pedestrians.checkHit(map, car, race));
        // In mode 2 the hit adds 2000 ms and shows "+2.0s".
        assertEquals(2000, race.raceTime);
        assertEquals("+2.0s", GameWorld.messageText);
        // The hit tile goes from 48 to 46, and four 66 ms ticks take it to 44, marking one dirty
        // tile.
        assertEquals(46, map.tiles[2 * 6 + 2]);
        GameWorld.dirtyCount = 0;
        for (int i = 0; i < 4; i++) {
            Pedestrians.tick(map, 66);
        }
        assertEquals(44, map.tiles[2 * 6 + 2]);
        assertEquals(1, GameWorld.dirtyCount);
        GameWorld.dirtyCount = 0;
        // opponents knock pedestrians down without changing the time
        car.layer = 1;
        map.tiles[2 * 6 + 2] = 47;
        assertTrue(Pedestrians.checkHit(map, car, race));
        assertEquals(2000, race.raceTime);
        // Reset puts the standing tile value, 47, back.
        Pedestrians.reset(map);
        assertEquals(47, map.tiles[2 * 6 + 2]);
        GameWorld.dirtyCount = 0;
        // an opponent driving through a crowd, one tile a frame
        for (int i = 0; i < map.tiles.length; i++) {
            map.tiles[i] = 47;
        }
        // Four frames, at x 31, 47, 63 and 79 on y 31, move one tile per frame.
        for (int x = 31; x < 80; x += 16) {
            car.place(x << 16, 31 << 16, 0);
            Pedestrians.checkHit(map, car, race);
            GameWorld.dirtyCount = 0;
        }
        // six are down; the seventh still stands
        assertEquals(45, map.tiles[2 * 6 + 3]);
        assertEquals(47, map.tiles[2 * 6 + 4]);
        Pedestrians.reset(map);
    }

    @Test
    public void standingsPutTheMostCheckpointsFirst() throws Exception {
        GameState race = new GameState();
        // Two opponents make three sprites: the player with 0 checkpoints, and opponents with 1
        // and 2. sortSprites orders them by count, highest first, and playerIndex counts places
        // from 1, so the player is 3rd.
        GameConfig.opponentCount = 2;
        race.sprites[0] = race.car;
        for (int i = 1; i < 3; i++) {
            race.sprites[i] = new Vehicle();
            race.sprites[i].checkpointCount = i;
        }
        Method sort = GameState.class.getDeclaredMethod("sortSprites", new Class[0]);
        sort.setAccessible(true);
        sort.invoke(race, new Object[0]);
        assertEquals(2, race.sprites[0].checkpointCount);
        assertEquals(1, race.sprites[1].checkpointCount);
        assertEquals(3, race.playerIndex);
    }

    @Test
    public void timesShowMinutesSecondsAndHundredths() {
        // formatTime takes hundredths: 12345 is 123.45 s, shown as 2:03.45, and 6000 is exactly
        // 1:00.00.
        assertEquals("2:03.45", GameScreen.formatTime(12345));
        assertEquals("0:00.05", GameScreen.formatTime(5));
        assertEquals("1:00.00", GameScreen.formatTime(6000));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() throws Exception {
        // wrapText is private; it returns the line count and fills the private textLines array, so
        // the lines are read by reflection.
        Method wrap = GameScreen.class.getDeclaredMethod("wrapText", new Class[] {String.class, int.class, BitmapFont.class});
        wrap.setAccessible(true);
        String text = "Pass every checkpoint before the others";
        int lines = ((Integer) wrap.invoke(Phone.engine.menu, new Object[] {text, new Integer(100), GameScreen.bodyFont})).intValue();
        assertTrue(lines > 1);
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("textLines");
        field.setAccessible(true);
        String[] textLines = (String[]) field.get(Phone.engine.menu);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines; i++) {
            assertTrue(GameScreen.bodyFont.stringWidth(textLines[i]) < 100);
            joined.append(i > 0 ? " " : "").append(textLines[i]);
        }
        // Joining the lines with single spaces must rebuild the text: lines break only at spaces,
        // and the space at each break is dropped.
        assertEquals(text, joined.toString());
    }

    @Test
    public void winsOpenStagesAndFreeEachRewardCarOnce() {
        GameConfig.unlocked[3][2] = 2;
        GameConfig.carLocked[1] = true;
        // A win in mode 3, stage 1, returns the first reward car id, unlocks car 1, and sets
        // unlocked[2][1] to 1 while leaving unlocked[3][2] at 2.
        assertEquals(Strings.carRewardIds[0], GameConfig.openRewards(3, 1));
        assertFalse(GameConfig.carLocked[1]);
        assertEquals(2, GameConfig.unlocked[3][2]);
        assertEquals(1, GameConfig.unlocked[2][1]);
        // A second win gives no reward (-1); a win in mode 0, stage 3, gives none but still sets
        // unlocked[1][3] to 1.
        assertEquals(-1, GameConfig.openRewards(3, 1));
        assertEquals(-1, GameConfig.openRewards(0, 3));
        assertEquals(1, GameConfig.unlocked[1][3]);
    }

    @Test
    public void headingsSquareRootsAndTheTables() {
        // There are 16 headings, and angle returns i for the table vector at heading i.
        for (int i = 0; i < 16; i++) {
            assertEquals(i, MathUtil.angle(MathUtil.cosTable[i], MathUtil.sinTable[i]));
        }
        // 3,100 is almost straight along +y, which is heading 4; sqrt rounds down, since 12 * 12 =
        // 144 and 13 * 13 = 169.
        assertEquals(4, MathUtil.angle(3, 100));
        assertEquals(12, MathUtil.sqrt(150));
        assertEquals(0, MathUtil.sqrt(0));
    }

    @Test
    public void multiTapCyclesLettersAndANewVisitStartsANewName() {
        TextInput name = new TextInput(4, "NAME");
        // Two presses of 2 give a pending B; a different key commits the B and starts a pending D.
        name.addChar('2');
        name.addChar('2');
        assertEquals('B', name.pendingChar());
        name.addChar('3');
        assertEquals("B", name.text());
        for (int i = 0; i < 16; i++) {
            // Sixteen updates let the pending D time out, so it is committed and nothing is left
            // pending.
            name.update();
        }
        assertEquals("BD", name.text());
        assertEquals(0, name.pendingChar());
        // Once the text has been committed, new typing replaces it: the result is W, not BDW.
        name.nextChar();
        name.addChar('9');
        name.nextChar();
        assertEquals("W", name.text());
    }
}
