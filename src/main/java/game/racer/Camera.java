package game.racer;

/**
 * The camera car of a race (image 160). When enabled it drives after the player's car, and a knock
 * throws it spinning away; when idle it stays out of the race, unseen. Races leave it idle.
 */
public class Camera extends PlayerVehicle {

    public static TileMap currentTrack;

    private static Camera current;

    public boolean enabled;
    public boolean visible;
    /** 3 while thrown by a knock, 0 otherwise. */
    public int impactState;
    /** Turn per tick while thrown, 16.16 directions. */
    public int spin;

    public Camera() {
        imageId = 160;
        current = this;
    }

    /**
     * Puts the camera on the car when it is farther than the view, cols by rows tiles, from it.
     */
    public static void snapTo(Vehicle car, int cols, int rows) {
        // Shifting 16.16 positions right by 20 gives 16 px tiles. current is the last Camera made;
        // with none made, this does nothing.
        if (current != null && (Math.abs(current.posX - car.posX) >> 20 > cols
                || Math.abs(current.posY - car.posY) >> 20 > rows)) {
            current.place(car.posX, car.posY, car.heading);
        }
    }

    /**
     * Spins and slows while thrown, else trails the car. cols and rows are the view in tiles.
     */
    public void follow(Vehicle car, int cols, int rows) {
        visible = true;
        if (impactState == 3) {
            // Masking to 20 bits keeps 16 whole directions in 16.16, so heading stays 0 to 15.
            angleFixed = (angleFixed + spin) & 0xFFFFF;
            heading = angleFixed >> 16;
            velX = velX * 7 / 8;
            velY = velY * 7 / 8;
            // Velocity shrinks by an eighth each tick. The spin ends once the speeds sum below
            // 65536, which is 1.0 in 16.16.
            if (Math.abs(velX) + Math.abs(velY) < 65536) {
                impactState = 0;
            }
            return;
        }
        // trails the car, closing an eighth of the gap each tick
        posX += (car.posX - posX) / 8;
        // Integer division toward zero leaves a gap under 8 units on either axis unclosed.
        posY += (car.posY - posY) / 8;
        heading = car.heading;
    }

    public void idle() {
        visible = false;
        impactState = 0;
        spin = 0;
        velX = 0;
        velY = 0;
    }
}
