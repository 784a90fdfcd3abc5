package game.racer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Map width, in tiles.
     */
    public int width = 0;

    /**
     * Map height, in tiles.
     */
    public int height = 0;

    /**
     * Tile data (listed sequentially).
     */
    public byte[] tiles;

    public static Image minimap;

    private static final int[] minimapColors = {0x000000, 0xFF9050, 0xFFB060, 0xFFD0C0, 0xFFFFFF};


    /*	========================================================================
        Loads a map from stream.
        ======================================================================= */
    public void load(DataInputStream stream) throws IOException {
        // check magic word
        if (stream.readShort() != 0x4D4D) {
            throw new IOException("Invalid map file");
        }
        // check file format version
        if (stream.readShort() != 4) {
            throw new IOException("Invalid map file version");
        }
        // read size (width and height, in tiles)
        short mapWidth = stream.readShort();
        short mapHeight = stream.readShort();
        // size the square grid used to group the waypoints, by the longer side
        GameConfig.tileGridSize = ((Math.max(mapWidth, mapHeight) << 4) / GameConfig.cellSize) + 1;
        GameConfig.tileStarts = new int[GameConfig.tileGridSize * GameConfig.tileGridSize];
        GameConfig.tileCounts = new int[GameConfig.tileGridSize * GameConfig.tileGridSize];
        // read tiles
        System.gc();
        System.gc();
        byte[] tileData = new byte[mapWidth * mapHeight];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                tileData[y * mapWidth + x] = stream.readByte();
            }
        }
        width = mapWidth;
        height = mapHeight;
        tiles = tileData;
        buildMinimap();
    }


    /*	========================================================================
        Builds a minimap thumbnail of the map.
        ======================================================================= */
    private void buildMinimap() {
        // The minimap is half size, one pixel per 2x2 block. An odd last row or column is dropped.
        minimap = Image.createImage(width / 2, height / 2);
        Graphics g = minimap.getGraphics();
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFF7E19);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xFEFFFF);
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                // count the number of road tiles in the 2x2 block at (x,y)
                int roadTiles = 0;
                roadTiles += (tiles[(y * 2 + 0) * width + x * 2 + 0] == 40) ? 1 : 0;
                roadTiles += (tiles[(y * 2 + 0) * width + x * 2 + 1] == 40) ? 1 : 0;
                roadTiles += (tiles[(y * 2 + 1) * width + x * 2 + 1] == 40) ? 1 : 0;
                roadTiles += (tiles[(y * 2 + 1) * width + x * 2 + 0] == 40) ? 1 : 0;
                // draw colored dot based on number of road tiles
                if (roadTiles > 0) {
                    // The colour index equals the count of tile-40 cells, 1 to 4. Index 0 is never
                    // drawn.
                    g.setColor(minimapColors[roadTiles]);
                    g.drawLine(x, y, x, y);
                }
            }
        }
    }


    /*	========================================================================
        Returns a bitmask indicating where the walls are, on which side of the
        tile specified (bit 0=top, 1=right, 2=bottom, 3=left).
        ======================================================================= */
    public int wallMask(int x, int y) {
        byte tile = tiles[y * width + x];
        int mask = 0;
        // Only tiles 33 or below can have walls. A neighbour below 33 opens that side. There is no
        // bounds check, so x and y must not be on the map border.
        if (tile <= 33) {
            mask = 15; // start with full wall mask
            if ((mask & 1) != 0 && tiles[(y - 1) * width + x] < 33) mask -= 1; // remove north wall
            if ((mask & 4) != 0 && tiles[(y + 1) * width + x] < 33) mask -= 4; // remove south wall
            if ((mask & 8) != 0 && tiles[y * width + x - 1] < 33) mask -= 8; // remove west wall
            if ((mask & 2) != 0 && tiles[y * width + x + 1] < 33) mask -= 2; // remove east wall
        }
        return mask;
    }


    /*	========================================================================
        Returns the tile value at position (x, y).
        ======================================================================= */
    public byte tileAt(int x, int y) {
        return tiles[y * width + x];
    }

}
