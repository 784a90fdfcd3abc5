/*
 * Turns the text sources under one directory into a single id-indexed data file. main fills the
 * static entries array one id at a time, and write then lays it out behind an offset table. Ids 0
 * to 125 are texts, prefilled with empty strings. levels, images and tunes put each built entry at
 * the id in the first field of its source line, while map and font go to fixed ids. images runs
 * font first, because images sized "font" take their height from fontRows, which only font sets.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Builds the game's data file, res/data.res, from the readable sources in src/main/data: texts,
 * credits, the town map with its checkpoints, the levels, the placeholder images and the tunes.
 * Usage: java src/build/DataFile.java SOURCE_DIR OUTPUT_FILE
 *
 * The file is an int, the length of all that follows, then an int offset for each id counted
 * from the start of the file, then the entries: writeUTF text for the texts and the credits, an
 * int length and that many bytes for everything else.
 */
@SuppressWarnings("unchecked")
public class DataFile {

    /**
     * Ids run from 0 to entryCount - 1, and the offset table in write has exactly this many slots.
     * Every id from 126 up must be filled by map, levels, images or tunes, since write reads each
     * entry's length.
     */
    static final int entryCount = 185;
    static final int fontMetricsId = 142;
    static final int mapId = 143;
    // map characters and their tiles: building, road, two pedestrians
    static final String tileChars = "#.pq";
    /**
     * Paired by index with tileChars: the map char at index i becomes tile id tileIds[i], so '.'
     * becomes 40. Both arrays must keep the same order.
     */
    static final int[] tileIds = {1, 40, 47, 48};
    /**
     * Start offset of each glyph row in the font sheet; font adds a glyph's x to the start of its
     * row.
     */
    static final int[] rowStarts = {0x0000, 0x0080, 0x00FF, 0x017F, 0x01FD};

    /**
     * Built bytes of each entry by id, filled by main and the parsers and read by write.
     */
    static byte[][] entries = new byte[entryCount][];
    /**
     * Marks entries stored as writeUTF output, which carries its own two-byte length, so write
     * gives them no int length prefix.
     */
    static boolean[] isText = new boolean[entryCount];
    /**
     * Height in pixels of the rows font used, set by font and read by images for entries sized
     * "font".
     */
    static int fontRows;

    public static void main(String[] args) throws IOException {
        String dir = args[0];
        // Every text id starts as an empty string, so an id missing from texts.txt still has an
        // entry; the bound includes the credits id 125.
        for (int i = 0; i <= 125; i++) {
            isText[i] = true;
            entries[i] = utf("");
        }
        Vector lines = read(dir + "/texts.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            // Each line is an id, one space, then the text, which may hold more spaces: "16
            // Loading..." puts "Loading..." at id 16. A later line with the same id replaces an
            // earlier one.
            entries[Integer.parseInt(line.substring(0, space))] = utf(line.substring(space + 1));
        }
        lines = read(dir + "/credits.txt");
        StringBuffer credits = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            // Puts a newline between lines and none after the last.
            credits.append(i > 0 ? "\n" : "").append(lines.elementAt(i));
        }
        // Overwrites whatever texts.txt put at id 125.
        entries[125] = utf(credits.toString());
        entries[mapId] = map(read(dir + "/map.txt"));
        levels(read(dir + "/levels.txt"));
        // Also builds the font metrics entry and sets fontRows.
        images(read(dir + "/images.txt"));
        tunes(read(dir + "/tunes.txt"));
        // Runs last, since it reads every entry.
        write(args[1]);
    }

    /** The lines of a source file, less blank lines and '#' comments (a line of '#' is map data). */
    static Vector read(String path) throws IOException {
        Vector lines = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(path));
        String line;
        while ((line = in.readLine()) != null) {
            // Only lines starting with '#' and a space are dropped, so map rows made of '#'
            // buildings are kept; a '#' line without a following space counts as data.
            if (line.length() > 0 && !line.startsWith("# ")) {
                lines.addElement(line);
            }
        }
        in.close();
        return lines;
    }

    static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF gives a two-byte length then modified UTF-8, and throws for text over 65535
        // encoded bytes.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    static int[] numbers(String list) {
        // A comma list such as "12, 3,4" gives {12, 3, 4}; spaces around each number are trimmed,
        // and a non-number throws NumberFormatException.
        String[] parts = list.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    /** TileMap.load's layout, then Waypoints.loadNodes' on the same stream. */
    static byte[] map(Vector lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector rows = new Vector();
        Vector nodes = new Vector();
        // Lines starting "node " are checkpoint nodes wherever they stand in the file; all others
        // are map rows in top-to-bottom order.
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            (line.startsWith("node ") ? nodes : rows).addElement(line);
        }
        // The width is the first row's length, so every row must be that long for a reader of
        // width times height tile bytes to stay in step.
        String first = (String) rows.elementAt(0);
        out.writeShort(0x4D4D);
        out.writeShort(4);
        out.writeShort(first.length());
        out.writeShort(rows.size());
        for (int y = 0; y < rows.size(); y++) {
            String row = (String) rows.elementAt(y);
            for (int x = 0; x < row.length(); x++) {
                // A char outside tileChars gives index -1 and fails with
                // ArrayIndexOutOfBoundsException, so the map may use only those four chars.
                out.writeByte(tileIds[tileChars.indexOf(row.charAt(x))]);
            }
        }
        // The node count follows the last tile directly, so a node reader continues on the same
        // stream.
        out.writeShort(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            // A node line is "node" then four integers, each written as a short; words after the
            // fourth are ignored.
            String[] parts = ((String) nodes.elementAt(i)).split(" ");
            for (int j = 1; j <= 4; j++) {
                out.writeShort(Integer.parseInt(parts[j]));
            }
        }
        return bytes.toByteArray();
    }

    /** GameState.updateState's layout, one level a line. */
    static void levels(Vector lines) throws IOException {
        // Maps a path name to its whole split line, including the leading "path" and the name.
        Hashtable paths = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            // A level line has seven space-separated fields: id, a byte, a short, the start as
            // "x,y,h", opponents as ";"-separated "x,y,a,b" groups, the route as a comma list and
            // a path name.
            String[] parts = ((String) lines.elementAt(i)).split(" ");
            if (parts[0].equals("path")) {
                paths.put(parts[1], parts);
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(Integer.parseInt(parts[1]));
            out.writeShort(Integer.parseInt(parts[2]));
            String[] opponents = parts[4].split(";");
            // The opponent count is written before the start position, the order the level layout
            // expects.
            out.writeByte(opponents.length);
            int[] start = numbers(parts[3]);
            out.writeShort(start[0]);
            out.writeShort(start[1]);
            out.writeByte(start[2]);
            for (int j = 0; j < opponents.length; j++) {
                int[] opponent = numbers(opponents[j]);
                out.writeShort(opponent[0]);
                out.writeShort(opponent[1]);
                out.writeByte(opponent[2]);
                out.writeByte(opponent[3]);
            }
            int[] route = numbers(parts[5]);
            // writeByte keeps only the low eight bits of the count and of each value.
            out.writeByte(route.length);
            for (int j = 0; j < route.length; j++) {
                out.writeByte(route[j]);
            }
            // The path must stand on an earlier line, since paths holds only the lines read so
            // far.
            String[] path = (String[]) paths.get(parts[6]);
            // Less two for the "path" and name words: "path a 3,4 5,6" gives 2 points, written as
            // x,y byte pairs.
            out.writeByte(path.length - 2);
            for (int j = 2; j < path.length; j++) {
                int[] point = numbers(path[j]);
                out.writeByte(point[0]);
                out.writeByte(point[1]);
            }
            entries[Integer.parseInt(parts[0])] = bytes.toByteArray();
        }
    }

    /** The font metrics, then one flat-coloured PNG an image id. */
    static void images(Vector lines) throws IOException {
        // A first pass finds the font line wherever it stands, so fontRows is set before the
        // second pass draws any image sized "font".
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = ((String) lines.elementAt(i)).split(" ");
            if (parts[0].equals("font")) {
                entries[fontMetricsId] = font(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = ((String) lines.elementAt(i)).split(" ");
            if (parts[0].equals("font")) {
                continue;
            }
            // An image line is id, width and height, then the colour as hex in the last field;
            // with "font" in place of the sizes the image is 128 wide and fontRows high.
            int width = 128;
            int height = fontRows;
            if (!parts[1].equals("font")) {
                width = Integer.parseInt(parts[1]);
                height = Integer.parseInt(parts[2]);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            // The last field is read as base-16 RGB, and the image is one filled rectangle of it.
            g.setColor(new Color(Integer.parseInt(parts[parts.length - 1], 16)));
            g.fillRect(0, 0, width, height);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The entry is the PNG file's bytes as ImageIO encodes them.
            ImageIO.write(image, "png", bytes);
            entries[Integer.parseInt(parts[0])] = bytes.toByteArray();
        }
    }

    /**
     * BitmapFont's layout: line height, space width, first and last char, an advance byte a char
     * (capitals 7, small letters and digits 6, the rest 4, the accented slots from 127 on 6), then
     * a sheet offset short a char, laid over the sheet's rows so that no glyph crosses a row end.
     */
    static byte[] font(int lineHeight, int spaceWidth, int firstChar, int lastChar) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(lineHeight);
        out.writeByte(spaceWidth);
        out.writeByte(firstChar);
        out.writeByte(lastChar);
        // Kept so the layout pass below can place each glyph by its width.
        int[] advances = new int[lastChar - firstChar + 1];
        for (int c = firstChar; c <= lastChar; c++) {
            int advance = 4;
            if (c >= 'A' && c <= 'Z') {
                advance = 7;
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c >= 127) {
                advance = 6;
            }
            advances[c - firstChar] = advance;
            out.writeByte(advance);
        }
        int row = 0;
        int x = 0;
        for (int i = 0; i < advances.length; i++) {
            // Width of the current row: the gap to the next row's start, or 128 for the last row,
            // capped at 128 in the test below.
            int rowEnd = row + 1 < rowStarts.length ? rowStarts[row + 1] - rowStarts[row] : 128;
            // A glyph that would pass the row's end moves to the next row: at x 124 an advance of
            // 6 reaches 130, past 128, so it starts the next row at x 0.
            if (x + advances[i] > Math.min(rowEnd, 128)) {
                row++;
                x = 0;
            }
            out.writeShort(rowStarts[row] + x);
            x += advances[i];
        }
        // Sheet height for the rows used: three rows at a line height of 10 give 30.
        fontRows = (row + 1) * lineHeight;
        return bytes.toByteArray();
    }

    /** Format 0 MIDI files: a quarter note a number, 96 ticks each. */
    static void tunes(Vector lines) throws IOException {
        // Each line is the tune's id then note numbers, one note each.
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = ((String) lines.elementAt(i)).split(" ");
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            for (int j = 1; j < parts.length; j++) {
                int note = Integer.parseInt(parts[j]);
                // A note-on at delta 0 with velocity 100, then, after the fixed two-byte
                // variable-length delta, the note-off with velocity 0.
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, (byte) 0x81, 0x40, (byte) 0x80, (byte) note, 0});
            }
            // End-of-track meta event, which closes every MIDI track.
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            out.writeInt(6);
            // Format 0, one track, 96 ticks a quarter note.
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            // The chunk length is the size of the track bytes gathered above, written before them.
            out.writeInt(track.size());
            track.writeTo(out);
            entries[Integer.parseInt(parts[0])] = bytes.toByteArray();
        }
    }

    static void write(String path) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first entry begins after the 4-byte total length and one 4-byte offset per id: 4 +
        // 185 * 4 = 744.
        int offset = 4 + entryCount * 4;
        DataOutputStream table = new DataOutputStream(body);
        for (int i = 0; i < entryCount; i++) {
            table.writeInt(offset);
            // A text entry takes just its writeUTF bytes; other entries add a 4-byte length. An
            // empty text is 2 bytes, so id 0 at 744 puts id 1 at 746.
            offset += entries[i].length + (isText[i] ? 0 : 4);
        }
        for (int i = 0; i < entryCount; i++) {
            if (!isText[i]) {
                table.writeInt(entries[i].length);
            }
            // Entries follow in id order, matching the offsets computed in the loop above.
            table.write(entries[i]);
        }
        new File(path).getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        // The leading int counts the table and the entries, not itself.
        out.writeInt(body.size());
        body.writeTo(out);
        out.close();
    }
}
