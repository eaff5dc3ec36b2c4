/**
 * Declares a table of twelve four-int rows and a started flag set by initialize, which returns
 * true; interface fields are implicitly static and final.
 */
interface Drawable {
    int[][] data = {
        {104, 16, 116, 96},
        {83, -32, 119, 36},
        {113, -52, 120, 60},
        {84, -44, 118, 84},
        {104, -58, 120, 52},
        {111, -70, 116, 17},
        {78, -81, 109, 0},
        {115, -52, 122, 8},
        {98, -41, 111, 99},
        {93, -41, 116, 17},
        {79, -54, 98, -25},
        {74, -54, 112, 105}
    };
    boolean started = initialize();

    static boolean initialize() {
        return true;
    }
}
