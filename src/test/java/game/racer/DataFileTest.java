/*
 * Checks the built data file by reading it back. startPhone parses the map entry once into a
 * TileMap and the waypoint tables, which the geometry test checks positions against. One test
 * compares texts, the map header and an image across both ResourceReader modes. Another loads a
 * second ResourceReader whose streams return at most 16 bytes per read, and checks it gives the
 * same entries and leaves at most one stream open. The rest check that the listed text ids are
 * non-empty and that each level's positions lie on road tiles.
 */
package game.racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvirel.mad.ResourceReader;

/** The data file, read back through ResourceReader in both of its modes. */
public class DataFileTest {

    /**
     * Parsed once in startPhone and shared by onRoad and the level checks.
     */
    private static TileMap town;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // The map entry holds the tile map and then the waypoint nodes on one stream, so the same
        // stream goes to both readers in this order.
        DataInputStream map = new DataInputStream(new ByteArrayInputStream(ResourceReader.loadBytes(143)));
        town = new TileMap();
        town.load(map);
        Waypoints.loadNodes(map, GameConfig.tileGridSize, GameConfig.cellSize, true);
    }

    @Test
    public void bothReadModesGiveTheSameEntries() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            ResourceReader.setMode(mode);
            // Entry 143's first byte is the high byte of the first header short written by
            // DataFile.map.
            assertEquals("Loading...", ResourceReader.loadString(16));
            assertEquals(0x4D, ResourceReader.loadBytes(143)[0]);
            Image digits = ResourceReader.loadImage(166);
            assertEquals(78, digits.getWidth());
            assertEquals(10, digits.getHeight());
            // Texts are prefilled empty, so a missing credits entry would fail here on charAt
            // rather than on loading.
            assertEquals('$', ResourceReader.loadString(125).charAt(0));
        }
    }

    /** Streams of the data file that pieceReader served and that are not closed. */
    private static int openStreams;

    /**
     * ResourceReader in a class loader of its own, so with fresh statics, that serves the data
     * file in reads of at most 16 bytes, as a compressed stream in a jar may.
     */
    private static Class pieceReader() throws Exception {
        // Reset for each fresh reader, so each mode's count starts at zero.
        openStreams = 0;
        return new ClassLoader(DataFileTest.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class but ResourceReader comes from the parent, so only ResourceReader
                // gets fresh statics.
                if (!name.equals(ResourceReader.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                ByteArrayOutputStream code = new ByteArrayOutputStream();
                try {
                    InputStream in = getParent().getResourceAsStream("com/jalvirel/mad/ResourceReader.class");
                    // Copies the class file byte by byte; an IOException is reported as the class
                    // not being found.
                    for (int b = in.read(); b != -1; b = in.read()) {
                        code.write(b);
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, code.toByteArray(), 0, code.size());
            }

            public InputStream getResourceAsStream(String name) {
                // Counts each stream requested through this loader; the wrapper's close takes it
                // off again.
                openStreams++;
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each bulk read at 16 bytes, so a reader that expects one read to
                        // fill its buffer gets short reads.
                        return super.read(b, off, Math.min(len, 16));
                    }

                    public void close() throws IOException {
                        openStreams--;
                        super.close();
                    }
                };
            }
        }.loadClass(ResourceReader.class.getName());
    }

    @Test
    public void aDataFileReadInPiecesGivesTheSameEntriesAndIsClosed() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            // A fresh loader per mode, so nothing carries over from the previous mode.
            Class reader = pieceReader();
            Class[] id = {int.class};
            // The class is a different Class from the linked ResourceReader, so it is driven by
            // reflection.
            reader.getMethod("setMode", id).invoke(null, new Object[] {new Integer(mode)});
            Method bytes = reader.getMethod("loadBytes", id);
            assertArrayEquals(ResourceReader.loadBytes(143), (byte[]) bytes.invoke(null, new Object[] {new Integer(143)}));
            assertEquals("Loading...", reader.getMethod("loadString", id).invoke(null, new Object[] {new Integer(16)}));
            Image digits = (Image) reader.getMethod("loadImage", id).invoke(null, new Object[] {new Integer(166)});
            assertEquals(78, digits.getWidth());
            // At most one of the streams used for the three loads may stay open.
            assertTrue(openStreams <= 1);
        }
    }

    @Test
    public void everyTextTheGameReadsIsThere() {
        // Every id in each table must load as non-empty text; an id absent from texts.txt still
        // loads, as an empty string.
        int[][] tables = {Strings.helpLineIds, Strings.winTitleIds, Strings.loseTitleIds, Strings.optionRowIds,
            Strings.rivalNameIds, Strings.carNameIds, Strings.pauseRowIds, Strings.carRewardIds, Strings.checkpointNoticeIds,
            Strings.statNameIds, Strings.specialModeNameIds, Strings.raceModeNameIds, Strings.modeTextIds, Strings.mainMenuRowIds,
            {1, 16, 17, 22, 23, 24, 26, 27, 28, 30, 31, 33, 34, 35, 37, 38, 43, 44, 45, 49, 60, 63, 70, 73, 76, 77, 122, 123, 124}};
        for (int i = 0; i < tables.length; i++) {
            for (int j = 0; j < tables[i].length; j++) {
                assertTrue("text " + tables[i][j], ResourceReader.loadString(tables[i][j]).length() > 0);
            }
        }
        for (int id = 82; id < 122; id++) {
            assertTrue("text " + id, ResourceReader.loadString(id).length() > 0);
        }
    }

    private static boolean onRoad(int x, int y) {
        // Positions are pixels and tiles are 16 pixels, so x >> 4 is the tile column; tile ids
        // from 40 up are the road and pedestrian tiles.
        return town.tileAt(x >> 4, y >> 4) >= 40;
    }

    @Test
    public void everyLevelStartsOnTheRoadWithCheckpointsAndPathsOnIt() throws Exception {
        for (int i = 0; i < Waypoints.nodeCount; i++) {
            // Each waypoint node's midpoint must lie on road.
            assertTrue(onRoad((Waypoints.startX[i] + Waypoints.endX[i]) / 2, (Waypoints.startY[i] + Waypoints.endY[i]) / 2));
        }
        for (int id = 126; id < 142; id++) {
            // Fields are read in DataFile.levels' order; a bare readByte skips a field that is not
            // checked.
            DataInputStream level = new DataInputStream(new ByteArrayInputStream(ResourceReader.loadBytes(id)));
            level.readByte();
            assertTrue(level.readShort() >= 40);
            int opponents = level.readByte();
            assertTrue(opponents >= 1 && opponents <= 2);
            assertTrue(onRoad(level.readShort(), level.readShort()));
            level.readByte();
            for (int i = 0; i < opponents; i++) {
                assertTrue(onRoad(level.readShort(), level.readShort()));
                level.readByte();
                assertTrue(level.readByte() < 4);
            }
            int checkpoints = level.readByte();
            // The checkpoint count must be even, and each entry must index a node.
            assertEquals(0, checkpoints % 2);
            for (int i = 0; i < checkpoints; i++) {
                assertTrue(level.readByte() < Waypoints.nodeCount);
            }
            int points = level.readByte();
            for (int i = 0; i < points; i++) {
                // Path points are stored as tile coordinates, so they go to tileAt without a
                // shift.
                assertTrue(town.tileAt(level.readByte(), level.readByte()) >= 40);
            }
        }
    }
}
