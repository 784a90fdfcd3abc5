/*
 * Canvas that relays platform input, visibility and resize events to its GameController and drives
 * the game loop with a java.util.Timer. Each tick calls GameEvents.onTick, then controller.update,
 * then repaints and waits for painting, so each update is drawn before the tick ends. While
 * GameEvents.suppressed is set, the controller's paint, update, key press and key release are
 * skipped, but the GameEvents hooks still run.
 */
package com.jalvirel.mad;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    private GameController controller;
    private boolean running = false;
	
    private Timer frameTimer;
    private Timer secondaryTimer;
    private TimerTask frameTask;
    private TimerTask secondaryTask;
    private int periodMs;
    private int timerMode;
	
    private boolean paused;
    
    /**
     * Used only when the platform does not double-buffer this canvas; the controller draws into
     * it, and paint copies it to the screen's top-left corner.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    private boolean firstPaint = true;

    GameView(GameController controller) {
	super(false);
	if (!isDoubleBuffered()) {
	    backBuffer = Image.createImage(getWidth(), getHeight());
	    backGraphics = backBuffer.getGraphics();
	}
	this.controller = controller;
    }

    public void paint(Graphics g) {
	// The first paint call draws nothing and only clears this flag.
	if (firstPaint) {
	    firstPaint = false;
	    return;
	}
	if (!GameEvents.suppressed) {
	    if (isDoubleBuffered()) 
		controller.onPaint(g);
	    else {
		controller.onPaint(backGraphics);
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	    }
	}
	GameEvents.onPaint(g);
    }
	
    protected void keyPressed(int keyCode) {
	if (!GameEvents.suppressed) {
	    controller.onKeyPressed(keyCode, getGameAction(keyCode));
	}
	GameEvents.onKeyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
	// Unlike press and release, repeats reach the controller even while suppressed is set, and
	// they have no GameEvents hook.
	controller.onKeyRepeated(keyCode, getGameAction(keyCode));
    }
	
    protected void keyReleased(int keyCode) {
	if (!GameEvents.suppressed) {
	    controller.onKeyReleased(keyCode, getGameAction(keyCode));
	}
	GameEvents.onKeyReleased(keyCode, getGameAction(keyCode));
    }

	
    protected void pointerPressed(int x, int y) {
	controller.onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
	controller.onPointerReleased(x, y);
    }
	
    protected void pointerDragged(int x, int y) {
	controller.onPointerDragged(x, y);
    }

    protected void hideNotify() {
	controller.onHide();
    }

    protected void showNotify() {
	controller.onShow();
    }

    protected void sizeChanged(int w, int h) {
	controller.onSizeChanged(w, h);
    }

    // timerMode 1 runs the loop with fixed delay, any other value at a fixed rate
    public void startLoop(final int periodMs, int timerMode) {
	// Restarting cancels the old timer first, so only one frame task fires.
	if (frameTask != null) 
	    stopTimers();
	this.timerMode = timerMode;
	this.periodMs  = periodMs;
	running = true;
	paused = false;
	frameTask = new TimerTask() {
		public void run() {
		    // After suspend, the timer keeps firing, but each tick returns here until resume sets
		    // running again.
		    if (!running) return;
		    if (GameView.this.timerMode == 4) {
			long delta = System.currentTimeMillis() -
			    scheduledExecutionTime();
			if (delta >= periodMs) {
			}
		    }
		    GameEvents.onTick();
		    if (!GameEvents.suppressed)
			controller.update();
		    if (!paused) {
			// serviceRepaints blocks until the pending paint has run, so the frame is drawn before
			// this tick ends.
			repaint();
			serviceRepaints();
		    }
		}
	    };
	frameTimer = new Timer();
	if (timerMode == 1) 
	    frameTimer.schedule(frameTask, 0, periodMs);
	else 
	    frameTimer.scheduleAtFixedRate(frameTask, 0, periodMs);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startLoop always creates a new
     * one.
     */
    public void stopTimers() {
	if (frameTimer != null) 
	    frameTimer.cancel();
	if (frameTask != null)
	    frameTask.cancel();
	if (paused) {
	    if (secondaryTimer != null) 
		secondaryTimer.cancel();
	    if (secondaryTask != null)
		secondaryTask.cancel();
	}
	running = false;
	paused = false;
	secondaryTimer = null;
	secondaryTask = null;
	frameTimer = null;
    }
	
    public void suspend() {
	running = false;
    }
	
    public void resume() {
	running = true;
    }

}
