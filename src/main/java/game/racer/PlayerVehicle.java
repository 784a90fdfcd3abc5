package game.racer;

/**
 * Vehicle driven by throttle, brakes and steering input.
 */
public class PlayerVehicle extends Vehicle {

    /**
     * Maximum forward speed.
     */
    public int maxSpeed;
    /**
     * Forward acceleration per step.
     */
    private int accelForce;
    /**
     * Deceleration per step when braking.
     */
    private int brakeForce;
    /**
     * Weight (out of 256) of the new velocity when blending while steering.
     */
    private int friction;
    /**
     * Grip; sets how fast the sideways speed decays.
     */
    private int grip;
    /**
     * Set when accelerating during this frame.
     */
    private boolean throttling;
    /**
     * Set when braking during this frame.
     */
    private boolean braking;
    /**
     * Steering direction: 1=left, -1=right, 0=none.
     */
    private int steerInput;
    /**
     * Current speed along the vehicle's heading.
     */
    public int speed;
    /**
     * Current sideways speed.
     */
    public int sideSpeed;
    /**
     * Pending speed, to be reached in a near future.
     */
    private int pendingSpeed;
    /**
     * Counts consecutive steering frames. It drives the skid stages and is reset when steering
     * stops.
     */
    private int skidTicks;
    private boolean skidding = false;

    public PlayerVehicle() {
		/* default parameters */
        this.heading = 0;
        this.velX = 0;
        this.velY = 0;
        this.accelForce = 393216;
        this.brakeForce = 655360;
        this.maxSpeed = 8000000;
        this.friction = 75;
        this.grip = 200;
        this.throttling = false;
        this.braking = false;
        this.steerInput = 0;
        this.pendingSpeed = 0;
    }


    /**
     * Resets route progress and motion.
     */
    public void resetMotion() {
        routeIndex = 0;
        checkpointCount = 0;
        velX = 0;
        velY = 0;
        pendingSpeed = 0;
    }


    /**
     * Configures the vehicle (max speed, accel force, etc.)
     */
    public void configure(int maxSpeed, int accelForce, int grip, int friction) {
        this.maxSpeed = maxSpeed;
        this.accelForce = accelForce;
        this.grip = grip;
        this.friction = friction;
    }


    /**
     * Updates the state.
     */
    public void step(TileMap map, int period) {
        // convert global velocity to local velocity
        updateLocalVelocity();
        // sideways speed decay
        sideSpeed = (sideSpeed >> 8) * (128 + (grip >> 1));
        if (steerInput != 0) {
            // turning point moves with the speed
            skidTicks++;
            int eff = Math.abs(speed);
            int r;
            if (eff < 2000000) {
                // The pivot point along the body depends on speed. Below 2,000,000 it sits behind
                // the centre, at 4,000,000 or more it sits 3/4 of the length ahead. Rotating
                // around it moves posX and posY.
                r = -bodyHeight >> 17;
            } else if (eff < 4000000) {
                r = 0;
            } else {
                r = (bodyHeight * 6 / 8) >> 16;
            }
            int run_x = posX + ((r * MathUtil.cosTable[angleFixed >> 16]) << 8);
            int run_y = posY - ((r * MathUtil.sinTable[angleFixed >> 16]) << 8);
            int steeringSpeed;
            if (eff > maxSpeed / 2 || (skidding && eff > maxSpeed / 4))
            {
                // Above half of maxSpeed, steering speeds up after 3 and 5 frames and then enters
                // the skid state. The skid state keeps applying down to a quarter of maxSpeed.
                if (skidTicks <= 3) steeringSpeed = 240298;
                else if (skidTicks <= 5) steeringSpeed = 540672;
                else {
                    skidding = true;
                    steeringSpeed = 720896;
                }
            } else if (eff < maxSpeed / 10) {
                skidding = false;
                // At low speed the turn rate scales with speed, so a stopped car cannot turn.
                steeringSpeed = (Math.abs(speed) * 5 / (maxSpeed / 10)) << 16;
            } else {
                skidding = false;
                steeringSpeed = 240298;
            }
            // The first frame of a press turns exactly half a direction, so a tap rounds the
            // heading to the next index.
            if (skidTicks == 1) angleFixed += steerInput << 15; /* half a direction step */
            else angleFixed += steerInput * ((period * steeringSpeed) >> 10);
            // The angle wraps within 16 directions, because 0x40<<14 equals 16<<16.
            if (angleFixed >= (0x40 << 14)) angleFixed -= 0x40 << 14;
            else if (angleFixed < 0) angleFixed += 0x40 << 14;

            posX = run_x - ((r * MathUtil.cosTable[angleFixed >> 16]) << 8);
            posY = run_y + ((r * MathUtil.sinTable[angleFixed >> 16]) << 8);
        } else {
            skidTicks = 0;
            skidding = false;
            // Without steering, the angle snaps to the middle of the current direction.
            angleFixed = (heading << 16) + (1 << 15);
        }

        // direction index from the fixed-point angle
        heading = (angleFixed) >> 16;
        // apply acceleration or braking to the pending speed
        if (throttling) {
            // A throttle pressed while reversing fast brakes toward 0 first. Otherwise the pending
            // speed only rises.
            if (pendingSpeed >= -10000) pendingSpeed = Math.max(speed + accelForce, pendingSpeed);
            else pendingSpeed = Math.min(speed + brakeForce, 0);
        } else if (braking) {
            if (pendingSpeed > 0) pendingSpeed = Math.max(speed - brakeForce, 0);
            else pendingSpeed = Math.min(speed - (accelForce / 2), pendingSpeed);
        }
        // block absolute speed to [-maxSpeed/2, maxSpeed]
        if (pendingSpeed > maxSpeed) pendingSpeed = maxSpeed;
        else if (pendingSpeed < (-maxSpeed >> 1)) pendingSpeed = (-maxSpeed >> 1);
        else if (Math.abs(pendingSpeed) < 10000) pendingSpeed = 0;
        // move speed towards the pending speed
        if (speed < pendingSpeed) speed = Math.min(speed + accelForce, pendingSpeed);
        else speed = Math.max(speed - brakeForce, pendingSpeed);
        if (Math.abs(sideSpeed) < 10000) sideSpeed = 0; // snap small sideways speed to zero
        // keep the velocity before the update
        int vx = velX, vy = velY;
        // back to global velocity
        updateWorldVelocity();
        // blend old and new velocity when steering, by speed range
        int k;
        // The blend weight drops with speed. At 75 friction and low speed, k = 165/256 of the new
        // velocity. The weights sum to 255, so there is a slight loss.
        if (Math.abs(speed) < maxSpeed / 4) k = ((256 + friction) >> 1);
        else if (Math.abs(speed) < maxSpeed / 2) k = ((256 + friction * 2) / 3);
        else k = (friction);

        if (steerInput != 0) {
            velX = (255 - k) * (vx >> 8) + k * (velX >> 8);
            velY = (255 - k) * (vy >> 8) + k * (velY >> 8);
            steerInput = 0;
        }
        // reset actions for next frame
        throttling = false;
        braking = false;
        steerInput = 0;
    }


    /**
     * Accelerates forward.
     */
    public void accelerate() {
        throttling = true;
        braking = false;
    }


    /**
     * Applies the brakes.
     */
    public void brake() {
        throttling = false;
        braking = true;
    }


    /**
     * Turns left.
     */
    public void steerLeft() {
        steerInput = 1;
    }


    /**
     * Turns right.
     */
    public void steerRight() {
        steerInput = -1;
    }


    /**
     * Sets the body velocity in absolute coordinates from the speed and heading.
     */
    private void updateWorldVelocity() {
        // Speed and heading are turned into velocity, with tables scaled by 256. The speed is
        // pre-shifted by 8 to avoid int overflow. updateLocalVelocity is the inverse of this.
        velX = ((speed >> 8) * MathUtil.cosTable[angleFixed >> 16]) + ((sideSpeed >> 8) * MathUtil.sinTable[angleFixed >> 16]);
        velY = (-(speed >> 8) * MathUtil.sinTable[angleFixed >> 16]) + ((sideSpeed >> 8) * MathUtil.cosTable[angleFixed >> 16]);
    }


    /**
     * Sets the speed and sideways speed from the absolute velocity.
     */
    private void updateLocalVelocity() {
        speed = ((velX >> 8) * MathUtil.cosTable[angleFixed >> 16]) - ((velY >> 8) * MathUtil.sinTable[angleFixed >> 16]);
        sideSpeed = ((velX >> 8) * MathUtil.sinTable[angleFixed >> 16]) + ((velY >> 8) * MathUtil.cosTable[angleFixed >> 16]);
    }
}
