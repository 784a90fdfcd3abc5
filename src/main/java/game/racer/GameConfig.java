package game.racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state: the screen machine, progress, the car and level tables, the race, the
 * view grid and the fonts. load() and save() keep the settings and progress in one record store.
 */
public class GameConfig {

    // screen machine: state is the current screen, nextState the one asked for
    public static int state;
    public static int nextState;
    public static long stateTime;
    public static int selection;
    public static int tickCount;
    public static int selectedStage;  // the stage picked on the stage select
    public static int selectedCar; // the car picked on the car select

    // progress: 0 locked, 1 open, 2 completed; carLocked marks a car still locked
    public static byte[][] unlocked = new byte[4][4];
    public static boolean[] carLocked = new boolean[4];
    // best times in hundredths, row 0 mode 3, row 1 mode 2
    public static short[][] stageTimes = new short[2][4];
    public static TextInput playerName;

    // level index of each stage, by mode
    public static final int[][] stageLevels = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
    // max speed, acceleration, grip, friction, bounce factor out of 256
    public static final int[][] carSpecs = {
        {8000000, 393216, 200, 75, 160},
        {8800000, 360448, 180, 70, 176},
        {9600000, 425984, 210, 80, 144},
        {10400000, 458752, 225, 85, 128}
    };
    public static final int[] carImageIds = {152, 153, 154, 155};
    // speed, acceleration, grip and friction bars, 0 to 8
    public static final int[][] stats = {{4, 4, 5, 4}, {5, 3, 4, 5}, {6, 5, 6, 4}, {8, 6, 7, 3}};
    public static final int[] loadIds = {149, 150, 151};

    // the race
    public static int opponentCount;
    public static Opponent[] opponents;
    public static int checkpointNoticeTimer;
    public static int pendingIndex;
    public static int pendingSide;

    // the view grid that groups the waypoints
    public static int cellSize;
    public static int tileGridSize;
    public static int cellX = -1; // off the grid, so the first race computes cellIndices
    public static int cellY;
    public static int offsetX;
    public static int offsetY;
    public static int carCellX;
    public static int carCellY;
    public static int[] cellIndices = new int[4];
    public static int[] tileStarts;
    public static int[] tileCounts;

    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] headers = new String[4];
    public static String[] helpPrefixes = new String[6];

    // a win of {mode, stage} frees car 1, 2 or 3 in that order
    private static final int[][] carRewards = {{3, 1}, {3, 3}, {2, 3}};

    private static final String storeName = "settings";

    /**
     * Reads the settings and progress back, or starts locked with the default name. Runs after
     * Strings.loadTexts.
     */
    public static void load() {
        // Needs Strings.texts filled. headers 1 and 2 are not set here.
        headers[0] = Strings.texts[Strings.specialModeNameIds[0]];
        headers[3] = Strings.texts[Strings.specialModeNameIds[1]];
        for (int i = 0; i < helpPrefixes.length; i++) {
            helpPrefixes[i] = Strings.texts[13];
        }
        String name = "NAME";
        // Defaults before the store is read: stages 0 and 1 of modes 0 and 3 are open, cars 1 to 3
        // are locked and car 0 is free.
        unlocked[0][0] = unlocked[0][1] = unlocked[3][0] = unlocked[3][1] = 1;
        for (int i = 1; i < carLocked.length; i++) {
            carLocked[i] = true;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                // 32767 hundredths, 327.67 s, stands for no time yet, so any recorded time below
                // it counts as better.
                stageTimes[i][j] = Short.MAX_VALUE;
            }
        }
        // Any failure, including a missing or short record, is swallowed. Fields read before it
        // keep their stored values and the rest keep the defaults above.
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                // Record 1 is the only record. The read order must match save() field for field:
                // name, music, vibrate, then per index four stage bytes and that index's
                // carLocked, then the eight times.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                name = in.readUTF();
                GameScreen.musicEnabled = in.readBoolean();
                GameScreen.vibrateEnabled = in.readBoolean();
                for (int i = 0; i < 4; i++) {
                    in.readFully(unlocked[i]);
                    carLocked[i] = in.readBoolean();
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        stageTimes[i][j] = in.readShort();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Built after the try, so a name always exists, from the store or the default.
        playerName = new TextInput(4, name);
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same order as load() reads it. Changing one means changing both, or stored records
            // misread.
            out.writeUTF(playerName.text());
            out.writeBoolean(GameScreen.musicEnabled);
            out.writeBoolean(GameScreen.vibrateEnabled);
            for (int i = 0; i < 4; i++) {
                out.write(unlocked[i]);
                out.writeBoolean(carLocked[i]);
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    out.writeShort(stageTimes[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The first record added gets id 1, which setRecord here and load() rely on. Errors
            // are swallowed, leaving the old record as it was.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens what a won race earns: the next stage of its mode, the same stage of mode 2 after
     * mode 3 and of mode 1 after mode 0. Returns the reward text of a car it frees, else -1.
     */
    public static int openRewards(int mode, int stage) {
        // Stage 3 is the last, so winning it opens no next stage.
        if (stage < 3) {
            open(mode, stage + 1);
        }
        if (mode == 3) {
            open(2, stage);
        } else if (mode == 0) {
            open(1, stage);
        }
        for (int i = 0; i < carRewards.length; i++) {
            // Only the first match is taken, and only for a car still locked, so a repeat win
            // returns -1. Winning mode 3 stage 3 opens stage 3 of mode 2 and frees car 2.
            if (carRewards[i][0] == mode && carRewards[i][1] == stage && carLocked[i + 1]) {
                carLocked[i + 1] = false;
                return Strings.carRewardIds[i];
            }
        }
        return -1;
    }

    private static void open(int mode, int stage) {
        // Only a locked entry changes, so a completed stage (2) is never set back to 1.
        if (unlocked[mode][stage] == 0) {
            unlocked[mode][stage] = 1;
        }
    }
}
