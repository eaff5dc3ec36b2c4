/*
 * Boots the game once in a headless emulator, then checks its rules and timing against the live
 * static state of Game and Unit. Tests work in one of two ways. Some press keys on the running
 * canvas and poll with waitFor until the loop thread reaches a state. Others set fields directly
 * and call rule methods while gameState is MENU, where the loop leaves units alone. All tests
 * share one emulator and one set of static fields, so each test relies on toMenu and newGame to
 * reset them first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Boots the MIDlet in MicroEmulator once, as the host does, and drives the real Game and Unit code. */
public class GameTest {

  /**
   * Launches only when GloftDJ09.instance is null, so a JVM gets one emulator for every test; the
   * 240 by 320 device size is what startsAndTicks checks.
   */
  @BeforeClass
  public static void boot() throws Exception {
    if (GloftDJ09.instance == null) {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GloftDJ09"});
    }
  }

  /**
   * The 200 ms sleep gives the loop thread time to act on MENU before the test changes anything.
   */
  @Before
  public void toMenu() throws Exception {
    Game.gameState = Game.MENU;
    Thread.sleep(200);
  }

  /**
   * Press and release go out back to back, so the key is seen as newly down while keysHeld is
   * cleared again straight after.
   */
  static void press(int key) {
    GloftDJ09.gameLoop.keyPressed(key);
    GloftDJ09.gameLoop.keyReleased(key);
  }

  /** A game for the rule tests, left in the start screen's state so that the loop leaves its units alone. */
  static void newGame() throws Exception {
    // startGame(0) sets up units and runners, and the switch back to MENU keeps the loop from
    // moving them while a test calls rule methods directly.
    Game.startGame(0);
    Game.gameState = Game.MENU;
    Thread.sleep(100);
  }

  interface Check {
    boolean ok();
  }

  /**
   * Polls every 50 ms, seconds * 20 times; with seconds = 2 that is 40 checks, about two seconds,
   * before the test fails with the given label.
   */
  static void waitFor(String what, Check c, int seconds) throws Exception {
    for (int i = 0; i < seconds * 20; i++) {
      if (c.ok()) return;
      Thread.sleep(50);
    }
    fail("timed out waiting for " + what);
  }

  @Test
  public void startsAndTicks() throws Exception {
    // These values match the size passed to the emulator in boot.
    assertEquals(240, GloftDJ09.gameLoop.getWidth());
    assertEquals(320, GloftDJ09.gameLoop.getHeight());
    press(Canvas.KEY_NUM1);
    waitFor("a game", () -> Game.gameState == Game.BEFORE_PITCH, 2);
    // In a fresh game, units 0 to 9, 14 and 15 each have a type equal to their index.
    for (int t = 0; t <= 9; t++) assertEquals(t, Game.units[t].type);
    assertEquals(14, Game.units[14].type);
    assertEquals(15, Game.units[15].type);
    int tick = Game.stateTimer;
    // stateTimer must climb by more than 5 within two seconds, which shows the loop is ticking.
    waitFor("ticks", () -> Game.stateTimer > tick + 5, 2);
  }

  @Test
  public void keyMasks() {
    GloftDJ09.gameLoop.keyPressed(Canvas.KEY_NUM5);
    // KEY_NUM5 maps to bit 0x40 in both the held and the newly pressed masks.
    assertEquals(0x40, Game.keysHeld & 0x40);
    assertEquals(0x40, Game.keysDown & 0x40);
    GloftDJ09.gameLoop.keyReleased(Canvas.KEY_NUM5);
    assertEquals(0, Game.keysHeld);
    // The digits map to consecutive bits, KEY_NUM0 to bit 1 through KEY_NUM9 to bit 10, which puts
    // KEY_NUM5 at 1 << 6 = 0x40.
    assertEquals(1 << 1, GloftDJ09.gameLoop.keyBit(Canvas.KEY_NUM0));
    assertEquals(1 << 10, GloftDJ09.gameLoop.keyBit(Canvas.KEY_NUM9));
    assertEquals(1 << 22, GloftDJ09.gameLoop.keyBit(GloftDJ09.gameLoop.getKeyCode(Canvas.FIRE)));
    assertEquals(1 << 18, GloftDJ09.gameLoop.keyBit(GloftDJ09.gameLoop.getKeyCode(Canvas.UP)));
    // Clears the masks so that no key state carries over into the next test.
    Game.clearInput();
  }

  @Test
  public void animationHelpers() {
    // Pitcher sheet 43: animation 2 is a one-shot of several frames.
    int[] a = Game.loadAnim(43);
    Game.setAnimation(a, 2, false);
    int frames = Game.tileMaps[43].getPartCount(2);
    int ticks = 0;
    // The summed frame times give the one-shot's length in ticks; for example, three frames of 2
    // ticks each make 6 ticks, and the animation must read as done only after the sixth advance.
    for (int f = 0; f < frames; f++) ticks += Game.tileMaps[43].getPartTime(2, f);
    for (int t = 0; t < ticks; t++) {
      assertFalse("done at tick " + t, Game.isAnimationDone(a));
      Game.advanceAnimation(a);
    }
    assertTrue(Game.isAnimationDone(a));
    // Passing -1 leaves the current animation in place: index 5 of the state array still holds 2
    // after an advance.
    Game.setAnimation(a, -1);
    Game.advanceAnimation(a);
    assertEquals(2, a[5]);
    Game.setAnimation(a, 2, false);
    assertTrue("setting the current animation does not rewind it", Game.isAnimationDone(a));
    Game.restartAnimation(a);
    assertFalse(Game.isAnimationDone(a));
  }

  @Test
  public void sheetDrawsAlphaAndKeepsPalette() {
    TileMap m = new TileMap();
    m.load(Game.readResource("/s43"), 0);
    // Turning on the cache before drawing makes drawModule store the module image in images[0],
    // which is the image read back below.
    m.useCache = true;
    assertFalse(m.hasAlpha);
    m.setAlpha(0x80);
    m.drawModule(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics(), 0, 0, 0, 0);
    int[] px = new int[1];
    m.images[0].getRGB(px, 0, 1, 0, 0, 1, 1);
    // The unsigned shift takes the top byte of the ARGB pixel, its alpha, without sign extension.
    assertEquals("the module is cached at half alpha", 0x80, px[0] >>> 24);
    m.currentPalette = 1;
    m.buildAllImages();
    assertEquals("building stops at the cached module and restores the palette", 1, m.currentPalette);
  }

  @Test
  public void pitchingCountsAPitch() throws Exception {
    press(Canvas.KEY_NUM1);
    waitFor("the player to pitch", () -> Game.gameState == Game.BEFORE_PITCH && !Game.userBatting, 2);
    press(Canvas.KEY_NUM9);
    press(Canvas.KEY_NUM5);
    waitFor("the pitch", () -> Game.gameState == Game.PITCHING, 2);
    // KEY_NUM9 chose pitch type 3 before KEY_NUM5 threw the pitch.
    assertEquals(3, Game.playerPitchType);
    // A change in the count or a ball in play both show that the pitch was handled.
    waitFor("a counted pitch", () -> Game.balls + Game.strikes + Game.outs > 0 || Game.gameState == Game.IN_PLAY, 15);
  }

  @Test
  public void battingCountsAPitch() throws Exception {
    press(Canvas.KEY_NUM2);
    waitFor("the phone's pitch", () -> Game.gameState == Game.BATTING && Game.userBatting, 5);
    // A ball deeper than 34000 is near enough to the plate for the swing to meet it; a count that
    // has already changed means the pitch went by.
    waitFor("the pitch near the plate", () -> Game.units[0].posY > 34000 || Game.balls + Game.strikes > 0, 10);
    press(Canvas.KEY_NUM5);
    waitFor("a swing counted", () -> Game.outs + Game.homeRuns > 0, 15);
  }

  /** Count rules at the start screen, where the loop leaves the game state alone. */
  @Test
  public void countRules() throws Exception {
    newGame();
    Game.gameMode = 0;
    Game.balls = 3;
    Game.batterSwung = false;
    Unit.pitchCall = 2;
    // With three balls, no swing and pitchCall 2, the fourth ball ends the at-bat and puts a
    // runner on.
    Game.pitchCrossed();
    assertTrue("ball four walks", Game.atBatOver);
    assertNotNull(Game.runnerAt(4, null));
    Game.balls = 0;
    Game.strikes = 2;
    // atBatOver must be cleared again here, because the walk set it.
    Game.atBatOver = false;
    Game.batterSwung = true;
    Game.pitchCrossed();
    assertEquals(1, Game.outs);
    assertTrue("strike three", Game.atBatOver);
    // A foul with two strikes leaves the count alone.
    Game.strikes = 2;
    Game.playOutcome = 1;
    Game.endPlay();
    assertEquals(2, Game.strikes);
  }

  @Test
  public void sideChangeAfterThreeOuts() throws Exception {
    newGame();
    // A new game starts with the player fielding.
    assertFalse(Game.userBatting);
    Game.outs = 3;
    Game.batterDone();
    assertTrue("the player bats in the bottom", Game.userBatting);
    assertEquals(0, Game.outs);
    // After three outs, batterDone switches sides, clears outs and sets battingTeam to 0.
    assertEquals(0, Game.battingTeam);
    Game.gameState = Game.MENU;
  }

  @Test
  public void hitByPitchTakesFirst() throws Exception {
    newGame();
    Game.batterHitByPitch();
    assertTrue(Game.atBatOver);
    // Pitcher state 4 and ball state 12 are the states this call sets.
    assertEquals(4, Game.pitcher.state);
    assertEquals(12, Game.units[0].state);
  }

  @Test
  public void demoPlaysAHalfInning() throws Exception {
    press(Canvas.KEY_NUM3);
    waitFor("the demo", () -> Game.demoMode && Game.gameState != Game.MENU, 2);
    int[] x0 = new int[10];
    for (int i = 1; i <= 9; i++) x0[i] = Game.units[i].posX;
    boolean[] ran = {false};
    waitFor("three outs and the start screen", () -> {
      // A fielder counts as having run once his x position moves more than 40 << 7 = 5120 from
      // where the demo began.
      for (int i = 1; i <= 9; i++) ran[0] |= Math.abs(Game.units[i].posX - x0[i]) > 40 << 7;
      return Game.gameState == Game.MENU;
    }, 170);
    assertEquals(3, Game.outs);
    assertTrue("fielders run to the ball", ran[0]);
  }

  @Test
  public void homeRunScoresEveryRunnerBelowThreeOuts() throws Exception {
    newGame();
    // Bit n of the mask puts a runner on base n, so 1 << 1 | 1 << 3 fills first and third.
    Game.placeRunners(1 << 1 | 1 << 3);
    Game.playOver = 0;
    Game.homeRun();
    // The two placed runners score, which gives 2.
    assertEquals(2, Game.score[Game.battingTeam]);
    assertNull(Game.runnerAt(1, null));
    Game.placeRunners(1 << 2);
    Game.outs = 3;
    Game.playOver = 0;
    Game.homeRun();
    // The lone runner on second does not score, and the total stays at 2.
    assertEquals("no run counts at three outs", 2, Game.score[Game.battingTeam]);
  }

  @Test
  public void forcesAndFlyCaught() throws Exception {
    newGame();
    Game.placeRunners(1 << 1 | 1 << 3);
    Unit first = Game.runnerAt(1, null);
    Game.toField();
    Game.gameState = Game.MENU;
    assertEquals("the batter is forced at first", Game.batterRunner.slot, Game.forcedRunners[0]);
    assertEquals("the runner on first is forced at second", first.slot, Game.forcedRunners[1]);
    // A zero slot means no forced runner: with second base empty, the runner on third has no
    // force.
    assertEquals("the runner on third is not forced", 0, Game.forcedRunners[2]);
    Game.flyCaught();
    assertEquals(1, Game.outs);
    assertEquals("two runners are left", 2, Unit.runnerCount);
    // After the catch, slot 0 of forcedRunners holds the runner who must return to first.
    assertEquals("the runner must tag up at first", first.slot, Game.forcedRunners[0]);
    assertEquals(8, Game.batterRunner.state);
  }

  @Test
  public void runnersWhoScoredFreeTheirSlots() throws Exception {
    newGame();
    // A mask of 1 << 1 | 1 << 2 | 1 << 3 loads the bases.
    Game.placeRunners(1 << 1 | 1 << 2 | 1 << 3);
    Unit first = Game.runnerAt(1, null), third = Game.runnerAt(3, null);
    Game.scoreRun(third, true);
    Game.toField();
    Game.gameState = Game.MENU;
    assertSame("the runner on first keeps his slot", first, Game.units[first.slot]);
    // Scoring frees the scorer's slot in units, and toField hands that slot to the batter.
    assertSame("the batter takes the scorer's slot", Game.batterRunner, Game.units[third.slot]);
  }

  @Test
  public void playEndsWhenTheBallLiesStill() throws Exception {
    newGame();
    Game.placeRunners(1 << 1);
    Unit ball = Game.units[0];
    ball.active = true;
    ball.velX = 300;
    ball.velY = 0;
    Game.playOver = Game.quietTicks = 0;
    // The play timer starts at 2400 so that it does not end the play during these ticks.
    Game.playTimer = 2400;
    for (int i = 0; i < 20; i++) Game.playTick();
    assertEquals("a rolling ball keeps the play going", Game.MENU, Game.gameState);
    ball.velX = 0;
    // After 20 ticks with the ball moving, 17 ticks with it at rest are enough to bring the game
    // back to BEFORE_PITCH.
    for (int i = 0; i < 17; i++) Game.playTick();
    assertEquals("a ball at rest with no runner running ends it", Game.BEFORE_PITCH, Game.gameState);
    Game.gameState = Game.MENU;
  }

  /** The player pitches until a batted ball goes to a fielder he steers (userControlled), runs him to it, and throws to first. */
  @Test
  public void playerFieldsAndThrowsToFirst() throws Exception {
    press(Canvas.KEY_NUM1);
    Canvas c = GloftDJ09.gameLoop;
    int held = 0;
    Unit fielder = null;
    // Runs up to 5000 rounds of 40 ms, pitching with KEY_NUM5 whenever a pitch is due and the
    // state is more than 10 ticks old.
    for (int i = 0; i < 5000 && fielder == null; i++) {
      Unit ball = Game.units[0];
      int key = 0;
      if (Game.gameState == Game.BEFORE_PITCH && Game.stateTimer > 10) press(Canvas.KEY_NUM5);
      for (int t = 1; t <= 9 && Game.gameState == Game.IN_PLAY; t++) {
        Unit f = Game.units[t];
        // Unit 3 is skipped because the throw must go to it at first; only the first fielder the
        // player controls is steered.
        if (!f.userControlled || t == 3) continue;
        if (f.isBallCarrier) {
          // The search ends once the player's fielder holds the ball and his energy equals 2.
          if (f.energy == 2) fielder = f;
        } else {
          int dx = ball.posX - f.posX, dy = ball.posY - f.posY;
          // Steers along the larger gap; for example, dx = 5000 and dy = -2000 give RIGHT.
          if (Math.abs(dx) > Math.abs(dy)) key = c.getKeyCode(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
          else key = c.getKeyCode(dy > 0 ? Canvas.DOWN : Canvas.UP);
        }
        break;
      }
      // Holds one direction key at a time, releasing the old one before pressing the new one, so
      // that the loop sees a steady held key.
      if (key != held) {
        if (held != 0) GloftDJ09.gameLoop.keyReleased(held);
        if (key != 0) GloftDJ09.gameLoop.keyPressed(key);
        held = key;
      }
      Thread.sleep(40);
    }
    assertNotNull("the player's fielder has the ball", fielder);
    press(Canvas.KEY_NUM6);
    // KEY_NUM6 throws; the ball becomes active with flag 8 set.
    waitFor("the throw to first", () -> Game.units[0].active && (Game.units[0].flags & 8) != 0, 3);
    // The ball reaches first base; whether a fielder covers the bag is the fielders' own play.
    waitFor("the ball at first", () -> Game.units[3].isBallCarrier
        || Math.abs(Game.units[0].posX - Game.BASE_X[1]) < 2560 && Math.abs(Game.units[0].posY - Game.BASE_Y[1]) < 2560, 6);
  }

  @Test
  public void zonesAndWalls() {
    // The point at second base lies in zone 127, and the point at (100864, 3000) lies in zone 0.
    assertEquals(127, Game.zoneAt(Game.BASE_X[2], Game.BASE_Y[2]));
    assertEquals(0, Game.zoneAt(100864, 3000));
    assertTrue(Game.depthAbove(100864, 24320) > 0);
    assertTrue(Game.depthAbove(100864, 3000) <= 0);
    int[] v = {0, -1000};
    int[] n = Game.surfaceNormal(100864, 6176);
    // The shift doubles the dot product, as the reflection v − 2(v·n)n needs; a starting v[1] of
    // -1000 must come back positive.
    Game.scale(Game.dot(v, n) << 1, n);
    Game.subtract(v, n);
    assertTrue("a ball off the fence comes back", v[1] > 0);
  }

  @Test
  public void derbyRunsToItsEnd() throws Exception {
    press(Canvas.KEY_NUM2);
    waitFor("the derby", () -> Game.gameMode == 5 && Game.gameState != Game.MENU, 2);
    // Plays for up to 4000 rounds of 50 ms, about 200 s, swinging each time the pitch passes the
    // 34000 depth used in battingCountsAPitch.
    for (int i = 0; i < 4000 && Game.gameState != Game.MENU; i++) {
      if (Game.gameState == Game.BATTING && Game.units[0] != null && Game.units[0].posY > 34000) press(Canvas.KEY_NUM5);
      Thread.sleep(50);
    }
    assertEquals(Game.MENU, Game.gameState);
    assertEquals(Game.DERBY_OUTS, Game.outs);
  }

  @Test
  public void replayChangesNothing() throws Exception {
    press(Canvas.KEY_NUM3);
    waitFor("a batted ball's play to end", () -> Game.replayAvailable && Game.gameState == Game.BEFORE_PITCH, 170);
    // Takes a snapshot of outs, the first team's score and the runner mask before the replay, so
    // any change the replay makes would show.
    int outs = Game.outs, runs = Game.score[0], mask = Game.runnerMask();
    press(Canvas.KEY_NUM0);
    waitFor("the replay", () -> Game.replaying, 2);
    waitFor("the replay's end", () -> !Game.replaying, 60);
    assertEquals(outs, Game.outs);
    assertEquals(runs, Game.score[0]);
    assertEquals(mask, Game.runnerMask());
  }
}
