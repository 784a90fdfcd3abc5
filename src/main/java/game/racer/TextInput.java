package game.racer;

/**
 * A short name typed on the phone keypad by multi-tap: pressing the same digit again before the
 * pause cycles its letters, another digit commits the pending letter and starts the next one.
 * The first letter after the start or after nextChar() begins a new name.
 */
public class TextInput {

    private static final String[] keyLetters = {
        "0", "1", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };

    /** Ticks without a key press after which the pending letter is committed. */
    private static final int commitTicks = 15;

    private int maxLength;
    private StringBuffer text;
    private int pendingKey = -1;
    private int pendingIndex;
    private int idleTicks;
    private boolean fresh = true;

    public TextInput(int maxLength, String text) {
        this.maxLength = maxLength;
        this.text = new StringBuffer(text);
    }

    public void addChar(int keyCode) {
        // Only the key codes of '0' to '9' count. Any other key is ignored and does not restart
        // the pause.
        int key = keyCode - '0';
        if (key < 0 || key > 9) {
            return;
        }
        idleTicks = 0;
        if (key == pendingKey) {
            // Presses wrap round the key's letters, so 7 pressed five times gives P, Q, R, S, then
            // P again.
            pendingIndex = (pendingIndex + 1) % keyLetters[key].length();
            return;
        }
        // The pending letter is committed before the length check below, so once the first key has
        // cleared the starting text, the text never grows past maxLength.
        commit();
        if (fresh) {
            text.setLength(0);
            fresh = false;
        }
        // At the limit the key is dropped and nothing stays pending.
        if (text.length() < maxLength) {
            pendingKey = key;
            pendingIndex = 0;
        }
    }

    /**
     * Commits the pending letter, if any, and lets the next letter begin a new name.
     */
    public void nextChar() {
        commit();
        fresh = true;
    }

    public void update() {
        // The pause counts only while a letter is pending, and the letter is committed on the 16th
        // tick without a press.
        if (pendingKey != -1 && ++idleTicks > commitTicks) {
            commit();
        }
    }

    private void commit() {
        if (pendingKey != -1) {
            text.append(pendingChar());
            pendingKey = -1;
        }
    }

    public String text() {
        return text.toString();
    }

    public char pendingChar() {
        // Char 0 means no letter is pending.
        return pendingKey == -1 ? 0 : keyLetters[pendingKey].charAt(pendingIndex);
    }
}
