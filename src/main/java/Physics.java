/**
 * Holds mutable, package-visible static ints named for speeds, gravity, time step and scale
 * factors, with no logic of its own to read or change them.
 */
public final class Physics {
    static int speedType0Special = 200;
    static int speedType0 = 220;
    static int speedType0Alt = 190;
    static int cornerInfielderSpeed = 120;
    static int middleInfielderSpeed = 165;
    static int batterySpeed = 165;
    static int outfielderSpeed = 145;
    static int runnerSpeedFactor = 184;
    static int gravity = -72;
    static int dropGravity = -40;
    static int timeStep = 128;
    static int scaleX = 100;
    static int scaleY = 150;
    static int flaggedSpeedFactor = 96;
    static int speedBonus = 67;
}
