/*
 * Base class for a game: subclasses implement the input, visibility, resize, paint and update
 * callbacks, and constructing one builds a GameView that forwards canvas events to them and makes
 * it the MIDlet's current display.
 */
package com.jalvirel.mad;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameController {

    /**
     * Static, so it holds the view of the most recently constructed controller.
     */
    public static GameView canvas;
    private static MIDlet midlet;

    public GameController(MIDlet mid, int width, int height) {
	midlet = mid;
	canvas = new GameView(this);
	Display.getDisplay(midlet).setCurrent(canvas);
    }
	
    public abstract void onKeyPressed(int keyCode, int gameAction);
    public abstract void onKeyRepeated(int keyCode, int gameAction);
    public abstract void onKeyReleased(int keyCode, int gameAction);
    public abstract void onPointerPressed(int x, int y);
    public abstract void onPointerReleased(int x, int y);
    public abstract void onPointerDragged(int x, int y);
    public abstract void onShow();
    public abstract void onHide();
    public abstract void onSizeChanged(int width, int height);
    public abstract void onPaint(Graphics g);
    public abstract void update();

}
