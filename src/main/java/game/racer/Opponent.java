package game.racer;

/**
 * A computer driven car. It follows the level's path point by point with the same throttle,
 * brakes and steering as the player's car.
 */
public class Opponent extends PlayerVehicle {

    /** Ticks to wait before starting to drive. */
    public int delay;

    private short[] pathX;
    private short[] pathY;
    private boolean loop;
    private int pathIndex;

    public void setCarType(int type) {
        carType = type;
        configure(GameConfig.carSpecs[type][0], GameConfig.carSpecs[type][1],
                GameConfig.carSpecs[type][2], GameConfig.carSpecs[type][3]);
        resetMotion();
    }

    public void setRoute(short[] xs, short[] ys, boolean loop) {
        pathX = xs;
        pathY = ys;
        this.loop = loop;
        pathIndex = 0;
    }

    /**
     * Turns toward the current path point and drives at three quarters of its top speed, braking
     * down to a third of it for a turn of more than one heading.
     */
    public void steer() {
        if (pathIndex < pathX.length) {
            // Positions are fixed point with 16 fraction bits. The shift gives whole pixels, the
            // unit of the path points.
            int dx = pathX[pathIndex] - (posX >> 16);
            int dy = pathY[pathIndex] - (posY >> 16);
            // screen y grows downwards, the headings count upwards
            int turn = (MathUtil.angle(dx, -dy) - heading) & 15;
            // The mask wraps the difference into 0 to 15 and values above 8 become negative, so
            // turn runs from -7 to 8. A point straight behind counts as a left turn.
            if (turn > 8) {
                turn -= 16;
            }
            if (turn > 0) {
                steerLeft();
            } else if (turn < 0) {
                steerRight();
            }
            // With a top speed of 300, the car brakes above 100 on a sharp turn and otherwise
            // accelerates up to 225.
            if ((turn > 1 || turn < -1) && speed > maxSpeed / 3) {
                brake();
            } else if (speed < maxSpeed * 3 / 4) {
                accelerate();
            }
        }
        // This runs even after a non-looping path ends, so the car still moves with no further
        // steering or throttle.
        step(Camera.currentTrack, 66);
    }

    /**
     * True once the car is within 24 pixels (half a road's width) of the current path point.
     */
    public boolean needsTarget() {
        // The index check must come first, because a finished non-looping path leaves pathIndex
        // equal to the length.
        return pathIndex < pathX.length
                && Math.abs(pathX[pathIndex] - (posX >> 16)) < 24
                && Math.abs(pathY[pathIndex] - (posY >> 16)) < 24;
    }

    public void chooseTarget() {
        pathIndex++;
        // Without loop the index stays at the length, which steer and needsTarget treat as the end
        // of the path.
        if (pathIndex == pathX.length && loop) {
            pathIndex = 0;
        }
    }
}
