/**
 * Mutable package-level statics, so any class in the package can change these values at runtime.
 */
public final class Physics {
    static int constantA = 200;
    static int constantB = 220;
    static int constantC = 190;
    static int constantD = 120;
    static int constantE = 165;
    static int constantF = 165;
    static int constantG = 145;
    static int constantH = 184;
    static int constantI = -72;
    static int constantJ = -40;
    static int constantK = 128;
    static int constantL = 100;
    static int constantM = 150;
    static int constantN = 96;
    static int constantO = 67;
}
