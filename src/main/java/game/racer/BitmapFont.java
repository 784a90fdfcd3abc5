/*
 * Draws strings with a proportional bitmap font whose metrics come from one binary resource and
 * whose glyphs come from one sheet image. The constructor reads the metrics and loads the sheet.
 * draw maps each character to a glyph slot, finds the glyph's row and column in the sheet, and
 * blits it through a clip the size of the glyph. stringWidth and getLineHeight supply the sizes
 * that draw uses for anchoring.
 */
package game.racer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.jalvirel.mad.ResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    /**
     * Per-glyph advance in pixels, indexed by character minus firstChar; read as signed bytes and
     * used both to move the pen and as the glyph's clip width.
     */
    private byte[] advances;
    /**
     * Per-glyph horizontal offset into the sheet, counted along one long strip that rowStarts cuts
     * into stacked rows of lineHeight pixels.
     */
    private short[] offsets;
    private int lineHeight;
    private Image sheet;
    private int firstChar;
    private int lastChar;
    private int spaceWidth;

    /**
     * Strip offsets at which rows 1 to 4 of the sheet begin; an offset below the first value lies
     * in row 0.
     */
    private final int[] rowStarts = {0x0080, 0x00FF, 0x017F, 0x01FD};


    public BitmapFont(int image, int data)
    {
        try
        {
            // If loading or reading throws, the exception is dropped and fields not yet assigned
            // keep their defaults, so sheet may stay null.
            byte[] bytes = ResourceReader.loadBytes(data);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream stream = new DataInputStream(byteStream);
            // Layout: four unsigned header bytes (line height, space width, first and last
            // character), then one advance byte and one big-endian short offset per character;
            // first 32 and last 143 give 112 of each.
            lineHeight = stream.readByte() & 0xFF;
            spaceWidth = stream.readByte() & 0xFF;
            firstChar = stream.readByte() & 0xFF;
            lastChar = stream.readByte() & 0xFF;
            final int count = lastChar - firstChar + 1;
            advances = new byte[count];
            for (int i = 0; i < count; i++)
            {
                advances[i] = stream.readByte();
            }
            offsets = new short[count];
            for (int i = 0; i < count; i++)
            {
                offsets[i] = stream.readShort();
            }
            // load font image
            sheet = ResourceReader.loadImage(image);
        }
        catch (Throwable t) {}
    }

    public void draw(Graphics g, String s, int x, int y, int anchor)
    {
        // RIGHT moves the start left by the full width and HCENTER by half of it, BOTTOM moves it
        // up one line height; LEFT and TOP need no change.
        if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(s);
        else if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(s) / 2;
        if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight;
        final int len = s.length();
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            if (c == ' ')
            {
                x += spaceWidth;
                continue;
            } // map accented and special letters to the font's slots
            else if (c > 'z')
            {
                switch (c)
                {
                    case 224: // a grave
                        c = 127;
                        break; // 00E0 0x7f
                    case 225: // a acute
                        c = 128;
                        break; // 00E1 0x80
                    case 228: // a umlaut
                        c = 129;
                        break; // 00E4 0x81
                    case 232: // e grave
                        c = 130;
                        break; // 00E8 0x82
                    case 233: // e acute
                        c = 131;
                        break; // 00E9 0x83
                    case 234: // e circumflex
                        c = 132;
                        break; // 00EA 0x84
                    case 237: // i acute
                        c = 133;
                        break; // 00ED 0x85
                    case 236: // i grave
                        c = 134;
                        break; // 00EC 0x86
                    case 238: // i circumflex
                        c = 135;
                        break; // 00EE 0x87
                    case 243: // o acute
                        c = 136;
                        break; // 00f3 0x88
                    case 246: // o umlaut
                        c = 137;
                        break; // 00f6 0x89
                    case 244: // o circumflex
                        c = 138;
                        break; // 00f4 0x8a
                    case 250: // u acute
                        c = 139;
                        break; // 00fa 0x8b
                    case 252: // u umlaut
                        c = 140;
                        break; // 00fc 0x8c
                    case 241: // n tilde
                        c = 141;
                        break; // 00f1 0x8d
                    case 231: // c cedilla
                        c = 142;
                        break; // 00e7 0x8e
                    case 176: // degree
                        c = 143;
                        break; // 00b0 0x8f
                    case 161: // !inverse
                        c = 123;
                        break; // 00a1 0x7b
                    case 191: // ?inverse
                        c = 126;
                        break; // 00bf 0x7e
                    case 169: // (c)
                        c = 124;
                        break; // 00a9 0x7c
                    case 174: // registered trademark
                        c = 125;
                        break; // 00ae 0x7d

                    // other characters are kept as they are
                    default:
                        break;
                }
            }
            // Characters still outside firstChar..lastChar after mapping are dropped without
            // moving the pen.
            if (c < firstChar || c > lastChar) continue;
            final int ci = c - firstChar;
            final int offset = offsets[ci];
            final int advance = advances[ci];
            int row;
            // Counts how many row thresholds the offset reaches; offset 256 passes 128 and 255 but
            // not 383, giving row 2.
            for (row = 0; (row < rowStarts.length) && (offset >= rowStarts[row]); row++)
            {
            }

            // Subtracting the start of the glyph's row gives its x inside that row: offset 256 in
            // row 2 becomes 256 - 255 = 1.
            int offsetInRow = offset;
            if (row > 0) offsetInRow -= rowStarts[row - 1];
            final int rowY = row * lineHeight;
            // The clip exposes only this glyph's cell, so drawing the whole shifted sheet shows
            // just that glyph; the clip stays set to the last glyph after draw returns.
            g.setClip(x, y, advance, lineHeight);
            g.drawImage(sheet, x - offsetInRow, y - rowY, Graphics.LEFT | Graphics.TOP);
            x += advance;
        }
    }

    /**
     * Width in pixels that draw uses for anchoring: spaceWidth per space, the advance per in-range
     * character up to 'z', nothing for out-of-range ones.
     */
    public int stringWidth(String s)
    {
        final int len = s.length();
        int width = 0;
        for (int i = 0; i < len; i++)
        {
            final char c = s.charAt(i);
            if (c == ' ')
            {
                width += spaceWidth;
            }
            else if (c > 'z')
            {
                width += 4; // characters above 'z' count as 4 pixels
            }
            else
            {
                if (c < firstChar || c > lastChar) continue;
                final int ci = c - firstChar;
                final int advance = advances[ci];
                width += advance;
            }
        }
        return width;
    }

    public int getLineHeight()
    {
        return lineHeight;
    }
}
