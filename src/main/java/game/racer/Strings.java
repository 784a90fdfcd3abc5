/*
 * Holds the game's text table and the fixed lists of text ids that index into it. loadTexts fills
 * texts from resource strings 0 to 124. loadWrappedText splits resource string 125 at newlines
 * into wrappedLines and returns the total number of characters, not counting the newlines. Other
 * classes read these arrays directly.
 */
package game.racer;

import com.jalvirel.mad.ResourceReader;

public class Strings {

    public static final int[] helpLineIds = { 9, 10, 11, 12, 14, 15 };
    public static final int[] winTitleIds = { 19, 19, 18, 18 };
    public static final int[] loseTitleIds = { 21, 21, 20, 20 };
    public static final int[] optionRowIds = { 39, 40, 41, 42 };
    public static final int[] rivalNameIds = { 47, 48 };
    public static final int[] carNameIds = { 50, 51, 52, 53 };
    public static final int[] pauseRowIds = { 46, 23, 27 };
    public static final int[] carRewardIds = { 54, 55, 56 };
    public static final int[] checkpointNoticeIds = { 57, 58, 59, 59 };
    public static final int[] statNameIds = { 64, 65, 66, 67 };
    public static final int[] specialModeNameIds = { 68, 69 };
    public static final int[] raceModeNameIds = { 4, 3 };
    public static final int[] modeTextIds = { 78, 79, 80, 81 };
    public static final int[] stageNameIds = { 82, 86, 90, 94 };
    public static final int[] briefingIds = { 98, 102 };
    public static final int[] winTextIds = { 106, 110 };
    public static final int[] loseTextIds = { 114, 118 };
    public static final int[] mainMenuRowIds = { 2, 4, 3, 5, 6, 7 };

    /**
     * Indexed by resource string id. Clock sets entry 16 to null when leaving state 2.
     */
    public static String[] texts;
    public static String[] wrappedLines;

    public static void loadTexts() {
        texts = new String[125];
        for (int i = 0; i < 125; i++) {
            texts[i] = ResourceReader.loadString(0 + i);
        }
    }

    /**
     * The first pass counts lines to size the array. For example, "ab\ncd" gives 2 lines and
     * returns 4. A trailing newline, as in "ab\n", sizes two slots but fills only the first,
     * leaving the second null.
     */
    public static int loadWrappedText() {
        String text = ResourceReader.loadString(125);
        int total = 0;
        int lines = 1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }

        wrappedLines = new String[lines];
        String line = "";
        int idx = 0;

        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '\n') {
                wrappedLines[idx++] = line;
                total += line.length();
                line = "";
            } else {
                line = new StringBuffer().append(line).append(text.charAt(j)).toString();
            }
        }

        // A final line without a trailing newline is stored only if it is non-empty.
        if (line.length() != 0) {
            wrappedLines[idx++] = line;
            total += line.length();
        }

        return total;
    }
}
