package game.racer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.jalvirel.mad.GameController;
import com.jalvirel.mad.GameView;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, stops its timer loop and drives it:
 * each tick is one update() of 66 ms and one paint, as the loop does, and keys go through the
 * canvas.
 */
public class Phone {

    /**
     * Key codes handed to the canvas; the digit, star and hash keys are passed as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    public static MidtownMadness3 midlet;
    public static Clock engine;
    private static Graphics screen;

    public static void start() throws Exception {
        // a fresh phone: no saved settings from an earlier run
        new File(System.getProperty("user.home"), ".microemulator/suite-null/settings.rs").delete();
        launch();
    }

    /** Starts the ended MIDlet again, with what it saved and with the fresh state of a new VM. */
    public static void restart() throws Exception {
        // A restart stays in this VM, so the statics the game fills are reset by hand to their
        // first values.
        GameConfig.state = GameConfig.nextState = 0;
        GameConfig.unlocked = new byte[4][4];
        GameConfig.carLocked = new boolean[4];
        GameConfig.stageTimes = new short[2][4];
        GameConfig.playerName = null;
        GameScreen.musicEnabled = GameScreen.vibrateEnabled = true;
        midlet = null;
        launch();
    }

    private static void launch() throws Exception {
        // the record stores in files, as on the phone, where they outlive the MIDlet
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "game.racer.MidtownMadness3"});
        // Waits up to 200 × 50 ms, 10 seconds, for the MIDlet and its engine.
        for (int i = 0; i < 200 && (midlet == null || midlet.engine == null); i++) {
            Thread.sleep(50);
            midlet = (MidtownMadness3) MIDletBridge.getCurrentMIDlet();
        }
        engine = midlet.engine;
        // With the timers stopped, only tick() advances the game, so each test sees a fixed number
        // of updates.
        GameController.canvas.stopTimers();
        Thread.sleep(200);
        // After a restart the device is already the counting proxy, and wrapping it again would
        // count each vibrate twice.
        if (!Proxy.isProxyClass(DeviceFactory.getDevice().getClass())) {
            countVibrations();
        }
        screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
    }

    /** Vibrations asked of the phone since start. */
    public static int vibrations;

    /** Counts the phone's vibrate calls, which MicroEmulator itself ignores. */
    private static void countVibrations() {
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            engine.update();
            // painted directly, so that a paint error fails the test
            engine.menu.paint(screen);
        }
    }

    /** Ticks until the screen is the given state, at most limit ticks. */
    public static void tickUntil(int state, int limit) {
        for (int i = 0; i < limit && GameConfig.state != state; i++) {
            tick(1);
        }
    }

    public static void press(int keyCode) throws Exception {
        canvasKey("keyPressed", keyCode);
        canvasKey("keyReleased", keyCode);
        // Both key events reach the canvas before the tick, so the update sees the press only
        // through what keyPressed recorded.
        tick(1);
    }

    /** Presses the key and ticks once more, so that a screen it asks for is shown. */
    public static void pressAndSettle(int keyCode) throws Exception {
        press(keyCode);
        tick(1);
    }

    public static void hold(int keyCode) throws Exception {
        canvasKey("keyPressed", keyCode);
    }

    public static void release(int keyCode) throws Exception {
        canvasKey("keyReleased", keyCode);
    }

    private static void canvasKey(String name, int keyCode) throws Exception {
        // Canvas key handlers are protected and the canvas lies in another package, so they are
        // reached by reflection.
        Method method = GameView.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(GameController.canvas, new Object[] {new Integer(keyCode)});
    }

    public static GameState world() throws Exception {
        Field field = Clock.class.getDeclaredField("world");
        field.setAccessible(true);
        return (GameState) field.get(engine);
    }

    /** From the intro, or back from a menu, to the main menu. */
    public static void toMainMenu() throws Exception {
        // States below 4 and state 21 belong to the intro, which reaches the main menu on its own.
        if (GameConfig.state < 4 || GameConfig.state == 21) {
            tickUntil(4, 400);
        }
        // A loading race is started with fire once it waits in state 20, so that it can be left
        // through the pause menu.
        if (GameConfig.state == 6 || GameConfig.state == 20) {
            tickUntil(20, 100);
            press(FIRE);
        }
        // A phase below 2 is a race still running; otherwise its result screen takes fire after
        // ten ticks.
        if (GameConfig.state == 5 && world().phase < 2) {
            quitRace();
        } else if (GameConfig.state == 5) {
            tick(10);
            pressAndSettle(FIRE);
        }
        for (int i = 0; i < 3 && GameConfig.state != 4; i++) {
            pressAndSettle(BACK);
        }
    }

    /**
     * From the main menu, opens the row and picks the stage and car, then starts the race. A row
     * of -1 starts from the stage select.
     */
    public static GameState race(int row, int stage, int car) throws Exception {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        if (row >= 0) {
            pressAndSettle(FIRE);
        }
        // the stage select starts on the first open stage
        for (int i = 0; i < 3; i++) {
            // Left stops at stage 0 without wrapping, so three presses reach it from any of the
            // four stages.
            press(LEFT);
        }
        for (int i = 0; i < stage; i++) {
            press(RIGHT);
        }
        pressAndSettle(FIRE);
        // Only some modes show the car select, state 8; the fire that follows either picks the car
        // or leaves the screen shown instead.
        if (GameConfig.state == 8) {
            for (int i = 0; i < car; i++) {
                press(RIGHT);
            }
        }
        press(FIRE);
        tickUntil(20, 100);
        pressAndSettle(FIRE);
        return world();
    }

    /** From a race, through the pause menu's last row, to the main menu. */
    public static void quitRace() throws Exception {
        GameState world = world();
        // Waits out the countdown, phase 0, before back opens the pause menu.
        for (int i = 0; i < 100 && world.phase == 0; i++) {
            tick(1);
        }
        press(BACK);
        // Two downs reach the third row, which quits.
        press(DOWN);
        press(DOWN);
        pressAndSettle(FIRE);
    }

    /**
     * Drives the player's car with the keys: full throttle, steering toward each point (pixels)
     * in turn, until the race ends or ticks run out. Returns the ticks driven.
     */
    public static int drive(int[][] points, int ticks) throws Exception {
        GameState world = world();
        hold(UP);
        int next = 0;
        int i = 0;
        for (; i < ticks && world.phase < 2; i++) {
            // Positions are 16.16 fixed point, so a shift by 16 gives pixels.
            int dx = points[next][0] - (world.car.posX >> 16);
            int dy = points[next][1] - (world.car.posY >> 16);
            // Within 16 px a point counts as reached, and after the last point the first comes
            // round again.
            if (Math.abs(dx) < 16 && Math.abs(dy) < 16) {
                next = (next + 1) % points.length;
            }
            // Headings run 0 to 15 with 4 up the screen, so y is negated. The difference, masked
            // to 0..15, picks the side: with heading 0, a target straight up gives 4, a left turn.
            // Values 9 to 15 turn right, and 0 goes straight.
            int turn = (MathUtil.angle(dx, -dy) - world.car.heading) & 15;
            // Both steering keys are released first, so at most one is held at a time.
            release(LEFT);
            release(RIGHT);
            if (turn > 0 && turn <= 8) {
                hold(LEFT);
            } else if (turn > 8) {
                hold(RIGHT);
            }
            tick(1);
        }
        release(UP);
        release(LEFT);
        release(RIGHT);
        return i;
    }

    /** The ring road's middle lane, clockwise from the top left, in pixels. */
    public static final int[][] RING = {{520, 72}, {568, 120}, {568, 520}, {520, 568}, {120, 568}, {72, 520}, {72, 120}, {120, 72}};
    public static final int[][] RING_BACKWARDS = {{72, 520}, {120, 568}, {520, 568}, {568, 520}, {568, 120}, {520, 72}, {120, 72}, {72, 120}};
}
