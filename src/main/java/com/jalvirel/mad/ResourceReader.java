package com.jalvirel.mad;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader {
	
    // 0: whole data file cached in memory, 1: read from the resource stream each time
    private static int mode = 1;
    private static DataInputStream stream = null;
    private static byte[] data=null;

    /**
     * The file begins with an int, then a table of int offsets counted from the file start. For
     * resID 3, the entry at byte 16 is read and the stream ends up at that stored offset.
     */
    ResourceReader(int resID) {
	try {
	    // The previous load's stream is closed before the next one is opened.
	    setMode(mode);
	    if (mode == 0 && data == null) {
		DataInputStream allStream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
		// In mode 0 the cached array omits the leading int, so the stream starts at file offset 4.
		// The same skip arithmetic then lands on the same offset.
		byte[] all = new byte[allStream.readInt()];
		allStream.readFully(all);
		allStream.close();
		data = all;
	    }
	    if (mode == 0)
		stream = new DataInputStream(new ByteArrayInputStream(data));
	    else if (mode == 1) {
		stream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
		stream.readInt();
	    }
	    stream.skipBytes(resID*4);
	    stream.skipBytes(stream.readInt() - (resID+2)*4);
	} catch (Exception e) {
	    // Closes and drops the stream, so that the load returns null rather than what follows.
	    setMode(mode);
	}
    }
	
    public static void setMode(int readMode) {
	mode = readMode;
	// Closes and drops the stream so that the next read reopens it under the new mode.
	try {
	    if (stream != null)
		stream.close();
	} catch (Exception e) {}
	stream = null;
    }
	
    public static Image loadImage(int resID) {
	Image image = null;
	try {
	    new ResourceReader(resID);
	    // Image and byte resources are a length int followed by that many bytes.
	    byte[] buffer = new byte[stream.readInt()];
	    stream.readFully(buffer);
	    image = Image.createImage(buffer, 0, buffer.length);
	    buffer = null;
	} catch (Exception e) {}
	return image;
    }
	
    public static String loadString(int resID) {
	try {
	    new ResourceReader(resID);
	    return stream.readUTF();
	} catch (Exception e) {
	    return null;
	}
    }
	
    public static byte[] loadBytes(int resID) {
	try {
	    new ResourceReader(resID);
	    byte[] buffer = new byte[stream.readInt()];
	    stream.readFully(buffer);
	    return buffer;
	} catch (Exception e) {
	    return null;
	}
    }
}
