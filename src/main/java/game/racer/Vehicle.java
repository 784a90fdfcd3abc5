package game.racer;

/**
 * Stores basic parameters of a moving vehicle and its progress along the waypoints.
 */
public class Vehicle {

    /**
     * Vehicle body width, in fp 16.16 pixels.
     */
    public int bodyWidth = 10 << 16;
    /**
     * Vehicle body height (length), in fp 16.16 pixels.
     */
    public int bodyHeight = 16 << 16;
    /**
     * Bounding box along x, in tiles.
     */
    public int tileMinX;
    public int tileMaxX;
    /**
     * Bounding box along y, in tiles.
     */
    public int tileMinY;
    public int tileMaxY;
    /**
     * Image id of the vehicle's sprite sheet.
     */
    public int imageId;
    /**
     * Vehicle position x, in fp 16.16 pixels.
     */
    public int posX;
    /**
     * Vehicle position y, in fp 16.16 pixels.
     */
    public int posY;
    /**
     * Heading of the vehicle, as one of 16 directions.
     */
    public int heading;

    /**
     * x-component of the velocity, in fp 16.16.
     */
    public int velX;
    /**
     * y-component of the velocity, in fp 16.16.
     */
    public int velY;
    /**
     * x-component of the vector from the vehicle origin to the corner point, in fp 16.16 pixels.
     */
    public int offsetX;
    /**
     * y-component of the vector from the vehicle origin to the corner point, in fp 16.16 pixels.
     */
    public int offsetY;

    /**
     * Current heading in fp 16.16; the integer part is the direction index.
     */
    protected int angleFixed;

    /**
     * Number of waypoints passed so far.
     */
    public int checkpointCount;

    /**
     * Index of next waypoint to reach, within the route array.
     */
    public int routeIndex;

    /**
     * Last waypoint line tested against.
     */
    public int lastNode;

    /**
     * Side of the last node tested against.
     */
    public boolean lastSide;

    /**
     * Index of the vehicle's bit in the waypoint flags.
     */
    public int layer;


    /**
     * Index of the car type in the car tables of GameConfig.
     */
    public int carType;

    // precalculated rotated half sizes for the 16 directions
    public final int[] halfHeightCos = new int[16];
    public final int[] halfHeightSin = new int[16];
    public final int[] halfWidthSin = new int[16];
    public final int[] halfWidthCos = new int[16];


    /*	========================================================================
        Class constructor
        ======================================================================= */
    public Vehicle() {
        for (int i = 0; i < 16; i++) {
            // The tables are scaled by 256, so >>8 keeps the result in 16.16.
            halfHeightCos[i] = (bodyHeight / 2) * MathUtil.cosTable[i] >> 8;
            halfHeightSin[i] = -((bodyHeight / 2) * MathUtil.sinTable[i] >> 8);
            halfWidthSin[i] = (bodyWidth / 2) * MathUtil.sinTable[i] >> 8;
            halfWidthCos[i] = (bodyWidth / 2) * MathUtil.cosTable[i] >> 8;
        }
    }

    /**
     * Precalculates the corner offset from the current heading.
     * <p/>
     * Sets [offsetX,offsetY] from the precalculated half sizes, per quadrant of the heading.
     */
    public void updateOffsets() {
        // Quadrants are 4 directions each. The signs select the corner so that offsetX and offsetY
        // stay the half extents of the rotated box used for tile bounds.
        if (heading < 4) {
            offsetX = halfHeightCos[heading] + halfWidthSin[heading];
            offsetY = -halfHeightSin[heading] + halfWidthCos[heading];
        } else if (heading < 8) {
            offsetX = -halfHeightCos[heading] + halfWidthSin[heading];
            offsetY = -halfHeightSin[heading] - halfWidthCos[heading];
        } else if (heading < 12) {
            offsetX = -halfHeightCos[heading] - halfWidthSin[heading];
            offsetY = halfHeightSin[heading] - halfWidthCos[heading];
        } else {
            offsetX = halfHeightCos[heading] - halfWidthSin[heading];
            offsetY = halfHeightSin[heading] + halfWidthCos[heading];
        }
    }


    /**
     * Sets the vehicle's position and angle.
     */
    public void place(int x, int y, int angle) {
        posX = x;
        posY = y;
        heading = angle;
        angleFixed = heading << 16;
        updateOffsets();
        velX = 0;
        velY = 0;
        // Shifting by 20 turns 16.16 pixels into 16-pixel tiles.
        tileMinX = (posX - offsetX) >> 20;
        tileMaxX = (posX + offsetX) >> 20;
        tileMaxY = (posY + offsetY) >> 20;
        tileMinY = (posY - offsetY) >> 20;
    }


    /**
     * Sets the vehicle's velocity vector.
     */
    public void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }


}
