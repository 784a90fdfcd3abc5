package game.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvirel.mad.ResourceReader;

/** The data file, read back through ResourceReader in both of its modes. */
public class DataFileTest {

    private static TileMap town;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        DataInputStream map = new DataInputStream(new ByteArrayInputStream(ResourceReader.loadBytes(143)));
        town = new TileMap();
        town.load(map);
        Waypoints.loadNodes(map, GameConfig.tileGridSize, GameConfig.cellSize, true);
    }

    @Test
    public void bothReadModesGiveTheSameEntries() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            ResourceReader.setMode(mode);
            assertEquals("Loading...", ResourceReader.loadString(16));
            assertEquals(0x4D, ResourceReader.loadBytes(143)[0]);
            Image digits = ResourceReader.loadImage(166);
            assertEquals(78, digits.getWidth());
            assertEquals(10, digits.getHeight());
            assertEquals('$', ResourceReader.loadString(125).charAt(0));
        }
    }

    @Test
    public void everyTextTheGameReadsIsThere() {
        int[][] tables = {Strings.menuRowIds, Strings.bulletIds, Strings.shieldIds, Strings.weaponIds,
            Strings.missileIds, Strings.oilIds, Strings.boostIds, Strings.tireIds, Strings.smokeIds,
            Strings.sparkIds, Strings.doorIds, Strings.hornIds, Strings.ramIds, Strings.scoreIds,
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
        return town.tileAt(x >> 4, y >> 4) >= 40;
    }

    @Test
    public void everyLevelStartsOnTheRoadWithCheckpointsAndPathsOnIt() throws Exception {
        for (int i = 0; i < Waypoints.nodeCount; i++) {
            assertTrue(onRoad((Waypoints.startX[i] + Waypoints.endX[i]) / 2, (Waypoints.startY[i] + Waypoints.endY[i]) / 2));
        }
        for (int id = 126; id < 142; id++) {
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
            assertEquals(0, checkpoints % 2);
            for (int i = 0; i < checkpoints; i++) {
                assertTrue(level.readByte() < Waypoints.nodeCount);
            }
            int points = level.readByte();
            for (int i = 0; i < points; i++) {
                assertTrue(town.tileAt(level.readByte(), level.readByte()) >= 40);
            }
        }
    }
}
