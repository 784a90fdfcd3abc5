/*
 * Empty static hooks that GameView runs on each paint, key press, release and tick; suppressed
 * withholds those events from the controller.
 */
package com.jalvirel.mad;

import javax.microedition.lcdui.Graphics;

public class GameEvents {
    
    public static boolean suppressed = false;
	
    public static void onKeyPressed(int keyCode, int gameAction) {}
    public static void onKeyReleased(int keyCode, int gameAction) {}
    public static void onTick(){}
    public static void onPaint(Graphics g) {}

}
