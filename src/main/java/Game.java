import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The canvas and its loop: one tick every TICK_MS reads the keys, runs the game state, updates the
 * active units (Unit clears active to hold a unit still), moves the camera and paints once, every
 * unit drawn (animations advance while drawing).
 */
public class Game extends Canvas implements Runnable {
  static final int TICK_MS = 60;
  static Unit[] units = new Unit[16];
  static Random random = new Random();
  static TileMap[] tileMaps = new TileMap[49];
  static int keysPressed, keysHeld, keysDown;
  static int gameState = 60, stateTimer, phaseLimit, gameMode;
  static int cameraX, cameraY;
  static Graphics graphics;
  static int viewX, viewY, viewW = 240, viewH = 320;
  // Sprites queued by drawSprite during one paint, painted by layer 1, 2, 3 when it ends.
  static int[][] queued = new int[40][];
  static int[] queuedLayer = new int[40];
  static int[] queuedClip = new int[40];
  static int queuedCount;
  static int[] landingEffect, catcherAnim, sceneAnim;
  static String[] texts;
  static String message;
  static int messageTimer;

  public Game() {
    setFullScreenMode(true);
    load();
  }

  public void resume() {
    Display.getDisplay(GloftDJ09.instance).setCurrent(this);
  }

  public void run() {
    while (true) {
      long start = System.currentTimeMillis();
      // Presses that keyPressed latched since the last tick become this tick's keysPressed, so a
      // key pressed and released within one tick still counts once.
      keysPressed = keysDown;
      keysDown = 0;
      tick();
      repaint();
      serviceRepaints();
      long wait = TICK_MS - (System.currentTimeMillis() - start);
      try {
        // Never sleeps less than 5 ms, so a tick that overran TICK_MS still leaves the event
        // thread time to deliver keys.
        Thread.sleep(wait > 5 ? wait : 5);
      } catch (InterruptedException e) {
      }
    }
  }

  static void load() {
    // tileMaps is indexed by sheet number, and only these sheets are loaded, so every animation's
    // a[0] must be one of them.
    int[] sheets = {2, 3, 4, 5, 7, 20, 43, 48};
    for (int i = 0; i < sheets.length; i++) {
      tileMaps[sheets[i]] = new TileMap();
      tileMaps[sheets[i]].load(readResource("/s" + sheets[i]), 0);
      tileMaps[sheets[i]].useCache = true;
    }
    landingEffect = loadAnim(3);
    catcherAnim = loadAnim(4);
    sceneAnim = loadAnim(5);
    texts = new String[200];
    String s = new String(readResource("/text.txt"));
    for (int i = 0, end; i < s.length(); i = end + 1) {
      // The last line needs no newline; its end is then the end of the text.
      if ((end = s.indexOf('\n', i)) < 0) end = s.length();
      int eq = s.indexOf('=', i);
      // Each line is "id=text". A line with no '=' before its end, or one starting with '=', is
      // skipped. Both sides are trimmed, which also drops a trailing '\r'. An id must be below
      // 200.
      if (eq > i && eq < end) texts[Integer.parseInt(s.substring(i, eq).trim())] = s.substring(eq + 1, end).trim();
    }
    loadRatings();
  }

  static byte[] readResource(String name) {
    try {
      InputStream in = Game.class.getResourceAsStream(name);
      byte[] data = new byte[in.available()];
      int n = 0, r;
      while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) n += r;
      in.close();
      return data;
    } catch (Exception e) {
      // A missing resource (getResourceAsStream gives null) or a read error yields an empty array,
      // and the parsers then see empty text.
      return new byte[0];
    }
  }

  static String getText(int id) {
    return texts[id];
  }

  static void showMessage(int id) {
    message = getText(id);
    // 25 ticks is 1.5 s. A new message replaces the one shown and restarts the time.
    messageTimer = 25;
  }

  static void announce(int id) {
    showMessage(id);
  }

  static void playSound(int id) {
    startSound(id, 0, false);
  }

  /** Sound is best effort: a phone without audio (or without the file) plays nothing. */
  static void startSound(int id, int priority, boolean force) {
    try {
      Player p = Manager.createPlayer(Game.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
      p.start();
    } catch (Throwable e) {
    }
  }

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    keysDown |= bit;
    keysHeld |= bit;
  }

  protected void keyReleased(int keyCode) {
    // Releasing only clears the held bit; a press still in keysDown reaches the next tick.
    keysHeld &= ~keyBit(keyCode);
  }

  /** NUM0..NUM9 are bits 1..10, the game actions UP, LEFT, RIGHT, DOWN, FIRE bits 18..22. */
  int keyBit(int keyCode) {
    // The bit is the digit plus 1: NUM1 is 4, NUM5 is 64 and NUM9 is 1024. Bit 0 and bits 11..17
    // are never set.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << keyCode - KEY_NUM0 + 1;
    int action = 0;
    try {
      // getGameAction throws IllegalArgumentException for a code that is no key; such a key then
      // maps to 0.
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    switch (action) {
      case UP: return 1 << 18;
      case LEFT: return 1 << 19;
      case RIGHT: return 1 << 20;
      case DOWN: return 1 << 21;
      case FIRE: return 1 << 22;
    }
    return 0;
  }

  static void clearInput() {
    keysPressed = keysHeld = keysDown = 0;
  }

  static void addUnit(Unit u) {
    // A unit takes its slot, replacing any unit already there.
    units[u.slot] = u;
  }

  static void removeUnit(Unit u) {
    // Only the unit still in the slot is removed, so a stale unit cannot clear the one that
    // followed it.
    if (units[u.slot] == u) units[u.slot] = null;
  }

  // ---- animation state: [0] sheet, [2] [3] screen x y, [4] tick in frame, [5] animation, [6] queued
  // animation (-1 none), [7] frame (-1 not started), [8] loop, [9] frame time, [10] done, [11] 0 clip
  // to the viewport, [13] frame time override ----

  static int[] newAnim() {
    int[] a = new int[14];
    a[6] = -1;
    a[7] = -1;
    return a;
  }

  static int[] loadAnim(int sheet) {
    int[] a = newAnim();
    setAnimSheet(a, sheet);
    return a;
  }

  static void setAnimSheet(int[] a, int sheet) {
    a[0] = sheet;
  }

  static void setAnimPos(int[] a, int x, int y) {
    a[2] = x;
    a[3] = y;
  }

  /** Starts animation id; the current one goes on unchanged. */
  static void setAnimation(int[] a, int id, boolean loop) {
    a[6] = -1;
    // The queued animation is dropped even when id is negative or already current. The current
    // animation is then neither restarted nor given the new loop flag.
    if (id < 0 || id == a[5]) return;
    a[5] = id;
    a[8] = loop ? 1 : 0;
    a[7] = -1;
    a[4] = 0;
    a[10] = 0;
  }

  /** Queues a looping animation for the end of the current frame; -1 or the current one keeps it. */
  static void setAnimation(int[] a, int id) {
    a[6] = id == a[5] ? -1 : id;
    // The loop flag is set at once, so a one-shot animation now running also loops until the
    // queued one replaces it.
    a[8] = 1;
  }

  static void setAnimFrame(int[] a, int id, int frame, int tick, boolean loop) {
    a[5] = id;
    a[6] = -1;
    a[8] = loop ? 1 : 0;
    a[10] = 0;
    // a[5] must be set before enterFrame, which reads that animation's frame time. a[4] must be
    // set after it, since enterFrame zeroes it.
    enterFrame(a, frame);
    a[4] = tick;
  }

  static void restartAnimation(int[] a) {
    // A queued animation becomes the current one from frame -1; the loop flag is left as it is.
    if (a[6] >= 0) a[5] = a[6];
    a[6] = -1;
    a[7] = -1;
    a[4] = 0;
    a[10] = 0;
  }

  /** True once a one-shot animation has shown its last frame for that frame's whole time. */
  static boolean isAnimationDone(int[] a) {
    // a[10] is set once the last frame has run out. A looping animation keeps it from its first
    // pass until it is restarted, so it reads done from then on. An unstarted animation (a[7] -1)
    // is never done.
    return a[7] >= 0 && (a[10] != 0 || a[7] >= tileMaps[a[0]].getPartCount(a[5]) - 1 && a[4] >= a[9] - 1);
  }

  static void enterFrame(int[] a, int frame) {
    a[7] = frame;
    a[4] = 0;
    int time = a[13] > 0 ? a[13] : tileMaps[a[0]].getPartTime(a[5], frame);
    // At least 1, so the ++a[4] >= a[9] test moves on after one tick even when the sheet gives 0.
    a[9] = time > 0 ? time : 1;
  }

  /** One tick of animation time. */
  static void advanceAnimation(int[] a) {
    if (a[7] < 0) {
      // The first call only enters frame 0, with the tick counter at 0.
      enterFrame(a, 0);
    } else if (++a[4] >= a[9]) {
      // A queued animation takes over at the end of whichever frame is running, not only the last
      // one.
      if (a[6] >= 0) {
        a[5] = a[6];
        a[6] = -1;
        a[10] = 0;
        enterFrame(a, 0);
      } else if (a[7] + 1 < tileMaps[a[0]].getPartCount(a[5])) {
        enterFrame(a, a[7] + 1);
      } else {
        a[10] = 1;
        // A one-shot animation stays on its last frame. a[4] is left one below the frame time, so
        // every later call reaches this branch again.
        if (a[8] != 0) enterFrame(a, 0); else a[4] = a[9] - 1;
      }
    }
  }

  static void drawSprite(int[] a, int layer) {
    // Drawing advances the animation, so a sprite drawn twice in one paint runs at double speed.
    // Past 40 queued sprites the frame still advances but is not drawn.
    advanceAnimation(a);
    if (queuedCount < queued.length) {
      queued[queuedCount] = a;
      queuedLayer[queuedCount] = layer;
      queuedClip[queuedCount++] = a[11];
    }
  }

  static void releaseAnim(int[] a) {
  }

  static void setViewport(int x, int y, int w, int h) {
    viewX = x;
    viewY = y;
    viewW = w;
    viewH = h;
  }

  static void flushSprites(Graphics g) {
    for (int layer = 1; layer <= 3; layer++) {
      for (int i = 0; i < queuedCount; i++) {
        if (queuedLayer[i] != layer) continue;
        int[] a = queued[i];
        // Clip flag 0 (a[11]) keeps the sprite inside the viewport; any other value allows the
        // whole 240x320 screen.
        if (queuedClip[i] == 0) g.setClip(viewX, viewY, viewW, viewH); else g.setClip(0, 0, 240, 320);
        tileMaps[a[0]].drawFrame(g, a[5], a[7], a[2], a[3], a[1], 0, 0);
      }
    }
    queuedCount = 0;
    g.setClip(0, 0, 240, 320);
  }

  // ---- the at-bat and the game: team 0 is the player's, team 1 the phone's; the player bats in the
  // bottom of each inning ----
  static final int MENU = 60, BEFORE_PITCH = 21, PITCHING = 1, BATTING = 7, BATTED = 2, IN_PLAY = 3;
  static final int INNINGS = 3, DERBY_OUTS = 5;
  // Where the fielders 1..9 stand when a batter comes up (x128 fixed point).
  static final int[][] FIELD_SPOTS = {{100864, 59904}, {100864, 74112}, {132352, 57600}, {117120, 49920},
    {69376, 57600}, {87040, 49920}, {48768, 31488}, {100608, 24320}, {153088, 31488}};
  static boolean userBatting, replaying, demoMode, frozen, paused, forceOverride, boosted, hideBall,
    recordTrail, holdRunners, busy, statsChanged, actionPending, batterSwung, awaitingPitch, inputEnabled,
    restartRequested, hitByPitch, replayActive, selfTarget, landingEffectShown;
  static int stage, substage, matchType, difficulty = 1, controlMode, inputMode, tickKeysPressed,
    displayFlags, playerPitchType, comboCount, skillBonus, penalty;
  static int balls, strikes, outs, inning;
  static int[] score = new int[2];
  static int fieldingTeam = 1, battingTeam;
  static int[][] lineups = new int[2][9];
  static int[] battingOrderPos = new int[2];
  static int selectedPlayer, pitcherStatsRow, pitcherHand;
  static int[] playerCodes = new int[18];
  static int[][] playerStats = new int[40][30];
  static Unit batter, pitcher, controlled, activeUnit, selectedUnit, batterRunner, lastUnit;
  static int newRunnerBase, lastTag;
  static int[] weightsA = {0, 1, 2, 3}, easyPitchTypes = {0, 1, 2}, pitchTypePercents = {40, 25, 20};
  // Speed bias by pitch type 0..11: fastballs are quicker than breaking balls.
  static int[] pitchSpeedBias = {4, 0, -2, -1, 2, 0, -2, -1, 4, 0, -2, -1};
  // Reaction ticks, (userBatting ? 0 : 8) + 2 * difficulty, +1 for the outfield.
  static int[] reactionDelays = {8, 10, 6, 8, 4, 6, 3, 5, 10, 12, 8, 10, 6, 8, 5, 7};
  static int[][] bounds = new int[6][];
  static byte jitter, drift;
  static int moveFlags, cursorX, cursorY, plateCrossX, plateCrossY, altMarkerX, altMarkerY;
  static int derbyHomeRunChance = 30, replayHitSpeed, replayLaunchAngle, replaySprayAngle, startX, startY, focusX, focusY;
  static int[] inputState = new int[3];
  static int playTimer, idleTicks, returnTimer, moveCounter, delayCounter, touchCount, suggestedThrowBase;
  static int[] timers = new int[14];
  // What the current pitch came to: set by the count, acted on when the pitcher has the ball back.
  static boolean atBatOver, replayAvailable;
  static int homeRuns, battedBalls, playOutcome;
  static int[] replayBases = new int[4];

  static void loadRatings() {
    String s = new String(readResource("/ratings.txt"));
    int row = 0, col = 0, value = 0;
    boolean minus = false;
    // A comma-separated table with one player row per line, at most 40 rows of 30 values.
    // Characters other than digits, '-', ',' and newline are skipped.
    for (int i = 0; i < s.length() && row < 40; i++) {
      char c = s.charAt(i);
      if (c == '-') {
        minus = true;
      } else if (c >= '0' && c <= '9') {
        value = value * 10 + c - '0';
      } else if (c == ',' || c == '\n') {
        playerStats[row][col] = minus ? -value : value;
        value = 0;
        minus = false;
        // A value is stored only when a comma or newline follows it. A line with no comma does not
        // advance the row: its value lands in column 0 and the next line overwrites it, so blank
        // lines do no harm.
        if (c == ',') col++; else if (col > 0) { row++; col = 0; }
      }
    }
    for (int i = 0; i < 9; i++) {
      lineups[0][i] = lineups[1][i] = i;
      // Column 10 of rows 0..8 fills playerCodes 9..17.
      playerCodes[9 + i] = playerStats[i][10];
    }
    // Every range in bounds starts as 0..10 (lowerOf, upperOf).
    for (int i = 0; i < 6; i++) bounds[i] = new int[] {0, 10};
  }

  static int upperOf(int[] b) {
    return b[1];
  }

  static int lowerOf(int[] b) {
    return b[0];
  }

  // The strike zone's left edge in the close-up: the zone is 3584 wide, centred on the screen.
  static int strikeZoneX() {
    // 15360 is x 120 px, the screen centre. The edge is therefore at 13568 (106 px), where paint
    // draws the 28 px box.
    return 15360 - 1792;
  }

  static int releaseX() {
    return 15360;
  }

  /** Starts a game (mode 0), a Home Run Derby (mode 5) or the demo. */
  static void startGame(int mode) {
    gameMode = mode;
    demoMode = mode == 3;
    balls = strikes = outs = inning = homeRuns = battedBalls = 0;
    score[0] = score[1] = 0;
    battingOrderPos[0] = battingOrderPos[1] = 0;
    // Slots are cleared first, so units of an earlier game do not stay in play.
    for (int i = 0; i < 16; i++) units[i] = null;
    Unit.runnerCount = 0;
    new Unit(0, 15360, 38272, 0, 0, false, false);
    Unit.ball = units[0];
    // Fielder t stands at FIELD_SPOTS[t - 1]: fielder 1 on the mound, fielder 2 just behind home
    // plate.
    for (int t = 1; t <= 9; t++) new Unit(t, FIELD_SPOTS[t - 1][0], FIELD_SPOTS[t - 1][1], 0, 0, true, false);
    // The batter and pitcher use slots 14 and 15; runners use 10..13.
    batter = new Unit(14, 0, 0, 0, 0, true, false);
    pitcher = new Unit(15, 0, 0, 0, 0, true, false);
    // The player bats in the derby and the demo; in a game the phone bats first. Every fielder
    // takes the ratings of the fielding team, in the derby too.
    setSides(mode == 0 ? 1 : 0);
    nextBatter();
  }

  /** batting = the team at bat; the other one fields and pitches. */
  static void setSides(int batting) {
    battingTeam = batting;
    fieldingTeam = 1 - batting;
    userBatting = batting == 0;
    // Pitcher ratings are read from row 0 for team 0 and row 20 for team 1.
    pitcherStatsRow = fieldingTeam * 20;
    // Stops at the first empty fielder slot, so this may run before the fielders exist.
    for (int t = 1; t <= 9 && units[t] != null; t++) units[t].loadFielderStats(t);
  }

  static void setState(int state, int limit) {
    gameState = state;
    stateTimer = 0;
    phaseLimit = limit;
  }

  static void nextBatter() {
    balls = strikes = 0;
    atBatOver = false;
    batter.loadBatterStats();
    nextPitch();
  }

  /** The batter becomes a runner: a new runner unit at home that runs to first. */
  static void batterRuns() {
    // newRunnerBase is set just before the runner is built, here and in placeRunners; keep that
    // order.
    newRunnerBase = 4;
    batterRunner = new Unit(10, BASE_X[4], BASE_Y[4], 0, 0, true, false);
    batterRunner.setRunSpeed(playerStats[batter.statsRow][13]);
    batterRunner.baseHeadedFor = 1;
    batterRunner.endAction();
  }

  /** The pitcher has the ball: fielders set, the close-up placed, the pitch waits for its start. */
  static void nextPitch() {
    for (int t = 1; t <= 9; t++) {
      Unit f = units[t];
      f.posX = FIELD_SPOTS[t - 1][0];
      f.posY = FIELD_SPOTS[t - 1][1];
      f.velX = f.velY = 0;
      f.state = 0;
      f.flags = 16;
      f.isBallCarrier = f.userControlled = false;
    }
    // These are close-up screen coordinates (x128). When the player bats, handedness 0 stands at
    // 65 px and the other at 176 px; when the phone bats, at 90 or 150 px.
    batter.posX = userBatting ? (batter.handedness == 0 ? 8320 : 22528) : (batter.handedness == 0 ? 11520 : 19200);
    batter.posY = userBatting ? 39040 : 30080;
    batter.active = true;
    batter.reset();
    pitcher.posX = 15360;
    pitcher.posY = userBatting ? 25856 : 40960;
    pitcher.state = 4;
    Game.setAnimation(pitcher.sprite, 1, false);
    pitcherHand = playerStats[pitcherStatsRow][15];
    Unit.ball.resetForPitch();
    Unit.ball.active = false;
    Unit.pitchCall = 0;
    // setAnimation returns early when animation 0 is already current, so the restartAnimation
    // calls below are what rewind these two to the first frame.
    setAnimation(catcherAnim, 0, false);
    setAnimation(sceneAnim, 0, false);
    restartAnimation(catcherAnim);
    restartAnimation(sceneAnim);
    cameraX = cameraY = 0;
    forceOverride = !userBatting;
    awaitingPitch = inputEnabled = userBatting;
    batterSwung = hitByPitch = false;
    // Ticks before the pitch goes by itself: 15 (0.9 s) in the demo, 25 (1.5 s) when the phone
    // pitches to the player, and 1000 (60 s) for the player's own pitch.
    setState(BEFORE_PITCH, demoMode || !userBatting && gameMode != 0 ? 15 : userBatting ? 25 : 1000);
  }

  static void pitch() {
    Unit.ball.targetX = cursorX;
    Unit.ball.targetY = cursorY;
    pitcher.state = 1;
    // The pitch goes where the cursor is; for the phone's pitch, that is wherever the cursor was
    // left.
    setState(userBatting ? BATTING : PITCHING, 1000);
  }

  /** One tick of the game state, before the units update. */
  static void tick() {
    stateTimer++;
    if (messageTimer > 0 && --messageTimer == 0) message = null;
    // Held keys are joined with the presses, so a tap shorter than one tick still moves the aim.
    int keys = keysPressed | keysHeld;
    tickKeysPressed = keysPressed;
    switch (gameState) {
      case MENU:
        // 4, 8 and 16 are NUM1, NUM2 and NUM3.
        if ((keysPressed & 4) != 0) startGame(0);
        else if ((keysPressed & 8) != 0) startGame(5);
        else if ((keysPressed & 16) != 0) startGame(3);
        return;
      case BEFORE_PITCH:
        if (userBatting || demoMode) {
          if (stateTimer >= phaseLimit) pitch();
        } else {
          // The player aims with the direction keys, picks the pitch with 1/3/7/9, and pitches with FIRE or 5.
          if ((keys & 0x80020) != 0 && cursorX > strikeZoneX() - 1024) cursorX -= 128;
          if ((keys & 0x100080) != 0 && cursorX < strikeZoneX() + 4608) cursorX += 128;
          if ((keys & 0x40008) != 0 && cursorY > 21504) cursorY -= 128;
          if ((keys & 0x200200) != 0 && cursorY < 29696) cursorY += 128;
          // 4, 16, 256 and 1024 are NUM1, NUM3, NUM7 and NUM9.
          if ((keysPressed & 4) != 0) playerPitchType = 0;
          if ((keysPressed & 16) != 0) playerPitchType = 1;
          if ((keysPressed & 256) != 0) playerPitchType = 2;
          if ((keysPressed & 1024) != 0) playerPitchType = 3;
          // 0x400040 is FIRE or NUM5. With no key pressed, the pitch goes when phaseLimit runs
          // out.
          if ((keysPressed & 0x400040) != 0 || stateTimer >= phaseLimit) pitch();
        }
        break;
      case PITCHING:
      case BATTING:
        // pitcher.state 4 means the pitcher has the ball back, and batterHitByPitch sets it too.
        // The next pitch or batter then starts here.
        if (pitcher.state == 4) nextPitchOrBatter();
        // In the demo the phone swings for the player's batter when the pitch comes near the plate.
        if (demoMode && Unit.ball.posY > 34560 && Unit.ball.posY < 36000 && batter.sprite[5] == 1 && random.nextInt() % 3 == 0) keysPressed |= 0x400040;
        break;
      case BATTED:
        if (stateTimer >= 12) toField();
        break;
      case IN_PLAY:
        playTick();
        break;
    }
    // NUM0 (bit 1) starts a replay. It is checked after the switch, so a tick that has just
    // pitched is no longer in BEFORE_PITCH and cannot replay.
    if ((keysPressed & 2) != 0 && replayAvailable && gameState == BEFORE_PITCH) startReplay();
    // Units update in slot order, the ball (slot 0) first, and only while active.
    for (int i = 0; i < 16; i++) if (units[i] != null && units[i].active) units[i].update();
    // The camera moves after the updates, so it follows this tick's positions.
    moveCamera();
  }

  /** A batted ball leaves the close-up: the field view takes it from home plate. */
  static void ballBatted() {
    Unit.ball.state = 15;
    landingEffectShown = false;
    playOutcome = 0;
    if (gameMode == 5) battedBalls++;
    // BATTED lasts 12 ticks (720 ms) before toField.
    setState(BATTED, 12);
  }

  static void toField() {
    Unit b = Unit.ball;
    b.posX = BASE_X[4];
    b.posY = BASE_Y[4];
    // The ball leaves home at height 1920 (15 px).
    Unit.height = 1920;
    b.velX = Unit.battedVelX;
    b.velY = Unit.battedVelY;
    Unit.velZ = Unit.battedVelZ;
    b.state = 13;
    b.flags = 257;
    b.active = true;
    b.setSize(4);
    for (int t = 1; t <= 9; t++) {
      units[t].state = 3;
      units[t].flags = 16;
    }
    // Runners who scored or were put out walk off and are never removed by Unit: free their slots.
    for (int i = 10; i < 14; i++) if (units[i] != null && units[i].state >= 7) units[i] = null;
    // The batter and every runner pushed by the one behind him are forced at the next base.
    forcedRunners[0] = forcedRunners[1] = forcedRunners[2] = 0;
    for (int i = 10; i < 14; i++) if (units[i] != null) contactBase[i] = units[i].lastBase;
    // Recorded only outside a replay, so a replay always starts from the bases at the first
    // contact.
    if (!replaying) replayBases[0] = runnerMask();
    Unit r = null;
    // A runner is forced only while every base behind him is full: a runner on second counts only
    // with one on first. A runner on third gets no entry, since forcedRunners covers bases 1..3.
    for (int base = 1; base <= 2 && (r = runnerAt(base, null)) != null; base++) forcedRunners[base] = r.slot;
    if (gameMode != 5) {
      batterRuns();
      // There is no batter runner in the derby, so base 1 has no forced runner there.
      forcedRunners[0] = batterRunner.slot;
    }
    controlled = units[1];
    focusOn(0, 0, b, true);
    if (!userBatting) b.assignFielder();
    // 2400 ms is 40 ticks of TICK_MS, after which playTick ends the play regardless.
    playTimer = 2400;
    playOver = 0;
    setState(IN_PLAY, 0);
  }

  static void pitchCrossed() {
    // In the derby only a swing and miss counts, as an out; a taken pitch counts for nothing.
    if (gameMode == 5) {
      if (batterSwung) derbyOut();
      return;
    }
    // pitchCall 1 is a called strike; any other pitch the batter did not swing at is a ball.
    if (batterSwung || Unit.pitchCall == 1) {
      showMessage(104);
      if (++strikes == 3) {
        showMessage(105);
        outs++;
        atBatOver = true;
      }
    } else {
      showMessage(103);
      if (++balls == 4) walk();
    }
  }

  /** Ball four or a hit batter: the batter takes first and every forced runner moves up one base. */
  static void walk() {
    showMessage(106);
    Unit r;
    // Runners move up from first only while the bases behind them are full; the first empty base
    // stops it. They are moved before the batter's runner is built.
    for (int base = 1; base <= 3 && (r = runnerAt(base, null)) != null; base++) r.state = 1;
    batterRuns();
    atBatOver = true;
  }

  static void batterHitByPitch() {
    Unit.ball.resetForPitch();
    Unit.ball.active = false;
    if (gameMode != 5) walk();
    // State 4 makes the next tick call nextPitchOrBatter, as after any pitch.
    pitcher.state = 4;
  }

  static int readyState() {
    return 1;
  }

  /** The pitcher has the ball back: the next pitch, or the next batter when this one is done. */
  static void nextPitchOrBatter() {
    if (gameState != PITCHING && gameState != BATTING) return;
    if (atBatOver) batterDone(); else if (gameMode == 5 && outs >= DERBY_OUTS) gameOver(); else nextPitch();
  }

  static void resetPitchAim(int mode) {
    forceOverride = false;
    // The centre of the zone: (15360, 25600) is (120, 200) px, midway in the 180..220 px box that
    // paint draws.
    cursorX = strikeZoneX() + 1792;
    cursorY = 25600;
  }

  static void initMoveFlags(int pitchType) {
    moveFlags = boosted ? 3 : 0;
    if (drift == 0) drift = 1;
  }

  static void derbyOut() {
    if (++outs >= DERBY_OUTS) showMessage(112);
  }

  static void derbyHomeRun() {
    homeRuns++;
    showMessage(108);
  }

  static void homeRun() {
    // playOver > 0 means the play has already ended with a home run or foul, so later calls do
    // nothing.
    if (playOver > 0) return;
    if (gameMode != 5 && !replaying) {
      showMessage(108);
      for (int i = 10; i < 14; i++) {
        // Every runner still on the field scores, the batter's runner included; none count after a
        // third out.
        if (units[i] != null && units[i].state < 7) {
          if (outs < 3) score[battingTeam]++;
          removeRunner(units[i]);
        }
      }
    }
    playOutcome = 2;
    playOver = 1;
  }

  static void foulBall(boolean out) {
    if (playOver > 0) return;
    showMessage(107);
    playOutcome = 1;
    playOver = 1;
  }

  static void fairBall() {
    playOutcome = 3;
  }

  static void derbyPitchOver() {
    if (gameState == IN_PLAY) playOver = playOver > 0 ? playOver : 1; else nextPitch();
  }

  /** A fly was caught: the batter is out, and runners who left their base must go back and touch it. */
  static void flyCaught() {
    playOutcome = 4;
    forcedRunners[0] = forcedRunners[1] = forcedRunners[2] = 0;
    for (int i = 10; i < 14; i++) {
      Unit r = units[i];
      if (r == batterRunner) {
        r.setOut();
        Unit.runnerCount--;
        addOut(false);
      } else if (r != null && r.lastBase >= 1 && r.lastBase <= 3 && r.state < 4) {
        // forcedRunners is reused here: each runner is bound to the base he last touched and must
        // get back to. Runners at state 4 or higher are skipped.
        forcedRunners[r.lastBase - 1] = r.slot;
      }
    }
  }

  static void addOut(boolean b) {
    // Nothing counts during a replay, and the out message stops after the third out.
    if (!replaying && ++outs <= 3) showMessage(109);
  }

  static void announceStolenBase(int id) {
    showMessage(115);
  }

  static void scoreRun(Unit runner, boolean b) {
    if (!replaying) score[battingTeam]++;
    Unit.runnerCount--;
    runner.startWalkOff();
  }

  static void removeRunner(Unit runner) {
    runner.removeFromField();
    Unit.runnerCount--;
  }

  /**
   * The play is over once the ball is held or lies still (it may rest where no fielder can reach
   * it) and no runner runs; or when the play timer runs out.
   */
  static void playTick() {
    Unit b = Unit.ball;
    // Quiet means a flying ball has stopped, or the ball is held. Any runner at state 2 or below
    // is still running.
    boolean quiet = b.active ? b.velX == 0 && b.velY == 0 : ballHolder() != null;
    for (int i = 10; i < 14; i++) if (units[i] != null && units[i].state <= 2) quiet = false;
    quietTicks = quiet ? quietTicks + 1 : 0;
    playTimer -= TICK_MS;
    if (playOver > 0) playOver++;
    // The play ends 15 ticks after a home run or foul, after 16 quiet ticks, or once 2400 ms have
    // passed.
    if (playOver > 15 || quietTicks > 15 || playTimer <= 0) endPlay();
  }

  static void endPlay() {
    Unit.ball.flags = 0;
    replayAvailable = gameMode != 5;
    if (replaying) {
      replaying = false;
      // Puts back the runners as they stood before the replay.
      placeRunners(replayBases[1]);
      nextBatter();
    } else if (gameMode == 5) {
      if (outs >= DERBY_OUTS) gameOver(); else nextPitch();
    } else if (playOutcome == 1) {
      // A foul is a strike below two strikes; the batter bats again and the runners go back.
      if (strikes < 2) strikes++;
      for (int i = 10; i < 14; i++) {
        Unit r = units[i];
        // The batter's runner is taken off; the others return to the base they held at contact
        // (contactBase).
        if (r == batterRunner) removeRunner(r); else if (r != null) standOn(r, contactBase[i]);
      }
      nextPitch();
    } else {
      // Runners who scored walk off; the others stay where they stand.
      for (int i = 10; i < 14; i++) if (units[i] != null && units[i].state == 6) units[i].startWalkOff();
      batterDone();
    }
  }

  static void batterDone() {
    // The batting order turns over after the ninth batter.
    battingOrderPos[battingTeam] = (battingOrderPos[battingTeam] + 1) % 9;
    if (outs < 3) {
      nextBatter();
    } else if (demoMode || battingTeam == 0 && inning + 1 >= INNINGS) {
      gameOver();
    } else {
      showMessage(110);
      // At the half-inning change the bases are cleared and outs go back to 0. The inning counts
      // up after the player's half.
      placeRunners(0);
      outs = 0;
      if (battingTeam == 0) inning++;
      setSides(1 - battingTeam);
      nextBatter();
    }
  }

  static void gameOver() {
    showMessage(gameMode == 5 ? 112 : 111);
    // Emptying slot 0 stops the ball from updating and drawing; the fielders stay.
    units[0] = null;
    setState(MENU, 0);
  }

  static void standOn(Unit u, int base) {
    u.placeOnBase(base);
    u.velX = u.velY = 0;
    u.state = 3;
    u.flags = 4;
  }

  /** Removes every runner and puts new ones on the bases in mask (bit b for base b). */
  static void placeRunners(int mask) {
    // Runners are rebuilt, not moved. Runners on first and third, for example, are mask 2 | 8 =
    // 10.
    for (int i = 10; i < 14; i++) units[i] = null;
    Unit.runnerCount = 0;
    for (int base = 1; base <= 3; base++) {
      if ((mask & 1 << base) != 0) {
        newRunnerBase = base;
        Unit r = new Unit(10, 0, 0, base, 0, true, false);
        r.setRunSpeed(10);
        standOn(r, base);
      }
    }
  }

  static int runnerMask() {
    int mask = 0;
    for (int i = 10; i < 14; i++) {
      Unit r = units[i];
      // Only runners standing or running (state 3 or less) on bases 1..3 are counted.
      if (r != null && r.state <= 3 && r.lastBase >= 1 && r.lastBase <= 3) mask |= 1 << r.lastBase;
    }
    return mask;
  }

  /** Replays the last batted ball from the bases as they were at contact; nothing it does counts. */
  static void startReplay() {
    replayAvailable = false;
    replaying = true;
    // Kept so endPlay can put back the current bases after the replay.
    replayBases[1] = runnerMask();
    // replaying is already true, so toField leaves replayBases[0] as it is.
    placeRunners(replayBases[0]);
    showMessage(114);
    toField();
  }

  // Runner slot (10..13) bound to base b at bases[b - 1], 0 = none. Filled by the lead.
  static int[] forcedRunners = new int[3];
  // Type (= slot) of the infielder picked to field the batted ball, 0 = none.
  static int designatedFielder;
  // Stored by setLocked; no Unit code reads it.
  static boolean locked;
  // Bases 1..4 and the mound (5), fixed point x128.
  static final int[] BASE_X = {0, 135424, 100864, 66304, 100864, 100864};
  /**
   * Home is (788, 563) px, first base (1058, 471), second (788, 381), third (518, 471) and the
   * mound (788, 468).
   */
  static final int[] BASE_Y = {0, 60288, 48768, 60288, 72064, 59904};
  // Fielder types that cover bases 1..4: first choice, then second choice.
  static final int[] COVER = {3, 1, 4, 6, 5, 5, 2, 1};

  /**
   * The unit of units[from..to] nearest to (x, y). The distance is measured in whole pixels, so
   * the squares cannot overflow. Every slot in the range must be non-null.
   */
  static Unit nearestUnit(int x, int y, int from, int to) {
    Unit best = null;
    int bestDist = Integer.MAX_VALUE;
    for (int i = from; i <= to; i++) {
      Unit unit = units[i];
      // On equal distance the lower slot wins.
      int dx = unit.posX - x >> 7, dy = unit.posY - y >> 7, dist;
      if ((dist = dx * dx + dy * dy) < bestDist) {
        bestDist = dist;
        best = unit;
      }
    }
    return best;
  }

  /** A runner still in play: present, not out (0x2000) and not standing home after scoring. */
  private static boolean inPlay(Unit unit) {
    return unit != null && (unit.flags & 0x2000) == 0 && unit.baseReached() != 4;
  }

  /** The runner stands on base, or is between bases and heading for it (baseHeadedFor). */
  private static boolean claimsBase(Unit unit, int base) {
    int on = unit.baseReached();
    return on == base || on == 0 && unit.baseHeadedFor == base;
  }

  /** The runner in play whose last base touched (lastBase, 4 = home) is base, or null. */
  static Unit runnerAt(int base, Unit exclude) {
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      if (inPlay(unit) && unit != exclude && unit.lastBase == base) return unit;
    }
    return null;
  }

  /**
   * With flag false, counts the runners whose last base is base (1 = this runner is alone there).
   * With flag true, counts the runners standing on base or heading for it.
   */
  static int countRunnersAt(int base, boolean flag) {
    int count = 0;
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      if (inPlay(unit) && (flag ? claimsBase(unit, base) : unit.lastBase == base)) count++;
    }
    return count;
  }

  /**
   * True when another runner stands on base or heads for it; trackRunProgress then turns a runner
   * back.
   */
  static boolean isBaseTaken(int base, Unit runner) {
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      if (inPlay(unit) && unit != runner && claimsBase(unit, base)) return true;
    }
    return false;
  }

  /**
   * Runners behind this one (last base home counts as 0, the same base counts as behind). Outside
   * live play (IN_PLAY and state 11) the batter at the plate adds one, so forces work at the pitch.
   */
  static int countRunnersBehind(Unit runner) {
    int count = gameState != IN_PLAY && gameState != 11 ? 1 : 0;
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      if (inPlay(unit) && unit != runner && (unit.lastBase & 3) <= (runner.lastBase & 3)) count++;
    }
    return count;
  }

  /** The runner in play with the largest progress (heading); with running, only runners between bases. */
  private static Unit mostAdvanced(boolean running) {
    Unit best = null;
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      // On equal heading the lower slot wins.
      if (inPlay(unit) && (!running || unit.baseReached() == 0) && (best == null || unit.heading > best.heading))
        best = unit;
    }
    return best;
  }

  static Unit leadRunner() {
    return mostAdvanced(false);
  }

  static Unit mostAdvancedRunning() {
    return mostAdvanced(true);
  }

  /** The lead runner while he is between bases, or null. */
  static Unit leadRunnerBetweenBases() {
    Unit lead = leadRunner();
    return lead != null && lead.baseReached() == 0 ? lead : null;
  }

  /** The base the lead runner heads for (his next base when standing), 0 with no runner. */
  static int leadRunnerTargetBase() {
    Unit lead = leadRunner();
    return lead == null ? 0 : lead.baseHeadedFor;
  }

  static Unit ballHolder() {
    for (int i = 1; i <= 9; i++)
      if (units[i].isBallCarrier) return units[i];
    return null;
  }

  /** The runner between bases whose target point is nearest to (x, y), or null. */
  static Unit runnerHeadingNearest(int x, int y) {
    Unit best = null;
    int bestDist = Integer.MAX_VALUE;
    for (int i = 10; i < 14; i++) {
      Unit unit = units[i];
      int dist;
      // Measured as |dx| + |dy| to the runner's target point; duration > 0 marks a runner still
      // moving.
      if (inPlay(unit) && unit.duration > 0 && (dist = Math.abs(unit.targetX - x) + Math.abs(unit.targetY - y)) < bestDist) {
        bestDist = dist;
        best = unit;
      }
    }
    return best;
  }

  /**
   * Fielders other than type skip that stand on base (baseStoodOn) or run to it (state 2 with the
   * base as target); the ball holder counts only when holder is true.
   */
  private static int coverCount(int base, int skip, boolean holder) {
    int count = 0;
    for (int i = 1; i <= 9; i++) {
      Unit unit = units[i];
      // The target must equal the base point exactly, so a fielder sent near the base but not onto
      // it does not count.
      if (unit.type != skip && (holder || !unit.isBallCarrier)
          && (unit.baseStoodOn() == base || unit.state == 2 && unit.targetX == BASE_X[base] && unit.targetY == BASE_Y[base]))
        count++;
    }
    return count;
  }

  /** Fielders, ball holder excluded, covering base: a throw there has a receiver. */
  static int countCovering(int base) {
    return coverCount(base, -1, false);
  }

  /** Some fielder, the ball holder included, covers base. */
  static boolean isBaseCovered(int base) {
    return coverCount(base, -1, true) > 0;
  }

  /** Slot of the fielder standing on base 1..5 (5 = mound), 0 if none. */
  static int fielderAt(int base) {
    for (int i = 1; i <= 9; i++)
      if (units[i].baseStoodOn() == base) return i;
    return 0;
  }

  /**
   * Sends a free fielder (COVER order) to each base 1..4 that no fielder but excludeType covers.
   * Free: not excludeType, not holding the ball, not userControlled, and standing (state 3)
   * off bases 1..4; with flag (someone else is under the fly) also still running after the ball.
   */
  static void coverBases(boolean flag, int excludeType) {
    for (int base = 1; base <= 4; base++) {
      // A base already covered by anyone but excludeType, the ball holder included, gets nobody.
      if (coverCount(base, excludeType, true) > 0) continue;
      // For base b, COVER[2b-2] and COVER[2b-1] apply: 3 then 1 at first, 4 then 6 at second, 5
      // alone at third, 2 then 1 at home.
      for (int k = base * 2 - 2; k < base * 2; k++) {
        Unit unit = units[COVER[k]];
        // baseStoodOn() % 5 == 0 means off every base or on the mound (5); both count as free.
        if (unit.type != excludeType && !unit.isBallCarrier && !unit.userControlled
            && (unit.state == 3 && unit.baseStoodOn() % 5 == 0 || flag && unit.state == 2 && (unit.flags & 0x480) != 0 && unit.duration > 0)) {
          unit.coverBase(base, false);
          break;
        }
      }
    }
  }

  static void setLocked(boolean value) {
    locked = value;
  }

  /** Slot of the userControlled fielder, 0 if none. */
  static int userFielderSlot() {
    for (int i = 1; i <= 9; i++)
      if (units[i].userControlled) return i;
    return 0;
  }

  static void clearSelection() {
    for (int i = 1; i <= 9; i++)
      units[i].userControlled = false;
  }

  /** A fielding plan was dropped, or the user's fielder has the ball: no designated fielder. */
  static void clearDesignatedFielder() {
    designatedFielder = 0;
  }

  // ---- Vector math on int[2]; a unit vector has length U ----
  static final int U = 256;

  static int dot(int[] a, int[] b) {
    // For two unit vectors the result is the cosine times 256: 0 when perpendicular, 256 in the
    // same direction.
    return (a[0] * b[0] + a[1] * b[1]) / U;
  }

  // v = v * k / U, so scale(dot(v, n) << 1, n) then subtract(v, n) reflects v off a unit normal n.
  static void scale(int k, int[] v) {
    // Example: v (100, -50) reflected off n (0, 256). The dot is -50, n scaled by -100 is (0,
    // -100), and v minus that is (100, 50).
    v[0] = v[0] * k / U;
    v[1] = v[1] * k / U;
  }

  static void subtract(int[] a, int[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
  }

  // Divided by U like dot: with a unit a it is b's signed distance from the line along a.
  static int crossProduct(int[] a, int[] b) {
    return (a[0] * b[1] - a[1] * b[0]) / U;
  }

  static void normalizeVector(int[] v) {
    int x = v[0], y = v[1];
    // A zero vector is left at zero, since it has no direction.
    if (x == 0 && y == 0) return;
    // Brings the larger part into 4096..16383 so the squares fit in an int and the root is precise.
    while (Math.abs(x) > 16383 || Math.abs(y) > 16383) { x >>= 1; y >>= 1; }
    while (Math.abs(x) < 4096 && Math.abs(y) < 4096) { x <<= 1; y <<= 1; }
    int len = Unit.integerSqrt(x * x + y * y);
    // Rounded to the nearest: (3000,4000) gives (154,205).
    v[0] = (x * (U << 1) / len + (x < 0 ? -1 : 1)) / 2;
    v[1] = (y * (U << 1) / len + (y < 0 ? -1 : 1)) / 2;
  }

  // ---- Field geometry (x128 fixed point; the map is 1575x705 px, home at (788,563) px) ----
  static final int HORIZON = 37696; // 294.5 px: the row where both foul lines leave the map sides
  static final int MAP_W = 1575 << 7;
  // The fence, from the left corner up to a flat centre 515 px from home and down to the right corner.
  static int[][] upperBorder = {{0, 37696}, {20480, 24096}, {45056, 13344}, {77824, 6176},
    {123776, 6176}, {156544, 13344}, {181120, 24096}, {201600, 37696}};
  // The foul walls from the left corner to the backstop (688 px, under the dugouts) and back up.
  static int[][] lowerBorder = {{0, 37696}, {71680, 88096}, {129920, 88096}, {201600, 37696}};
  static int[][] upperSlopes = slopesOf(upperBorder), lowerSlopes = slopesOf(lowerBorder);

  // {dy/dx x128, intercept} per segment; every point is chosen so that dx in px divides dy, so the
  // lines pass exactly through both end points.
  private static int[][] slopesOf(int[][] p) {
    int[][] s = new int[p.length - 1][2];
    for (int i = 0; i < s.length; i++) {
      // Example, the first fence segment: dy -13600 over dx 160 px gives slope -85 and intercept
      // 37696. At x 20480 the line gives -85 x 160 + 37696 = 24096, exactly the next point.
      s[i][0] = (p[i + 1][1] - p[i][1]) / ((p[i + 1][0] - p[i][0]) >> 7);
      s[i][1] = p[i][1] - (s[i][0] * p[i][0] >> 7);
    }
    return s;
  }

  // 0 before the first point, border.length past the last, else s for border[s-1]..border[s].
  static int findSegment(int x, int y, int[][] border) {
    if (x < border[0][0]) return 0;
    for (int s = 1; s < border.length; s++) {
      // An x exactly on a point belongs to the segment on its left; y is not used.
      if (x <= border[s][0]) return s;
    }
    return border.length;
  }

  // The {slope, intercept} of the fence (up) or foul-wall segment under x; past either end the end
  // segment's line goes on.
  private static int[] lineAt(int x, boolean up) {
    int[][] slopes = up ? upperSlopes : lowerSlopes;
    // Clamped to 1..segment count, so an x off either map side uses the end segment.
    return slopes[Math.max(1, Math.min(findSegment(x, 0, up ? upperBorder : lowerBorder), slopes.length)) - 1];
  }

  // Perpendicular distance from that line: > 0 below the fence or above the foul walls.
  private static int lineDistance(int x, int y, boolean up) {
    int[] l = lineAt(x, up);
    // Multiplying by 128 / sqrt(128² + slope²) turns the vertical gap into the perpendicular one;
    // on the flat centre (slope 0) the two are equal.
    return (up ? 1 : -1) * (y - (l[0] * x >> 7) - l[1]) * 128 / Unit.integerSqrt(16384 + l[0] * l[0]);
  }

  static int depthAbove(int x, int y) {
    return lineDistance(x, y, true);
  }

  static int depthBelow(int x, int y) {
    return lineDistance(x, y, false);
  }

  // >= 0 only past the ends of the walls (off the map sides), so a ball already behind a wall is
  // stopped only there; in the stands it flies on. A ball snapped back onto an end stays at -1.
  static int sideOffset(int x, int y) {
    // Example: x 0 gives -1, and x -128 (one pixel off the left side) gives 127.
    return Math.max(-x, x - MAP_W) - 1;
  }

  // A fresh unit normal, pointing into the field, of the wall segment under x.
  static int[] surfaceNormal(int x, int y) {
    // Above HORIZON the wall is the fence; below it, the foul walls.
    boolean up = y < HORIZON;
    int m = lineAt(x, up)[0];
    // Example: on the flat centre stretch m is 0 and n becomes (0, 256), pointing down into the
    // field. A foul-wall normal points up.
    int[] n = up ? new int[] {-m, 128} : new int[] {m, -128};
    normalizeVector(n);
    return n;
  }

  static int horizonY() {
    return HORIZON;
  }

  // 0 over the fence, 1 behind the foul walls and backstop, 2 foul ground on the first-base side,
  // 4 on the third-base side, 127 fair.
  static int zoneAt(int x, int y) {
    // Above HORIZON everything inside the fence is fair; foul ground there is not told apart.
    if (y < HORIZON) return depthAbove(x, y) <= 0 ? 0 : 127;
    if (depthBelow(x, y) <= 0) return 1;
    int dx = x - BASE_X[4], dy = y - BASE_Y[4];
    // Fair between the foul lines: home to first base is (+270,-92) px, that is 135:46.
    if (-dy * 135 >= Math.abs(dx) * 46) return 127;
    return dx < 0 ? 4 : 2;
  }

  // Vertical gap to the fence line at x (> 0 in front of it).
  static int verticalOffset(int x, int y) {
    int[] l = lineAt(x, true);
    return y - (l[0] * x >> 7) - l[1];
  }

  static int getLimitX() {
    return MAP_W;
  }

  // ---- Background: screen = (pos >> 7) - camera ----
  static void drawField(Graphics g, int camX, int camY) {
    g.setColor(0x303040);
    g.fillRect(0, 0, 240, 320);
    int hx = 788 - camX, hy = 563 - camY;
    // The field is a fan of triangles from home plate to both wall polylines.
    g.setColor(0x2E8B37);
    for (int k = 0; k < 2; k++) {
      int[][] b = k == 0 ? upperBorder : lowerBorder;
      for (int i = 1; i < b.length; i++) {
        g.fillTriangle(hx, hy, (b[i - 1][0] >> 7) - camX, (b[i - 1][1] >> 7) - camY, (b[i][0] >> 7) - camX, (b[i][1] >> 7) - camY);
      }
    }
    // Infield dirt: the diamond 24 px wider and 12 px taller than the bases.
    g.setColor(0xB07840);
    g.fillTriangle(hx, hy + 12, hx + 294, hy - 92, hx, hy - 194);
    g.fillTriangle(hx, hy + 12, hx - 294, hy - 92, hx, hy - 194);
    g.setColor(0xFFFFFF);
    g.drawLine(hx, hy, -camX, (HORIZON >> 7) - camY);
    g.drawLine(hx, hy, (MAP_W >> 7) - camX, (HORIZON >> 7) - camY);
    g.fillRect(hx - 2, hy - 2, 5, 5);
    g.fillRect(hx + 268, hy - 94, 5, 5);
    g.fillRect(hx - 2, hy - 184, 5, 5);
    g.fillRect(hx - 272, hy - 94, 5, 5);
    for (int k = 0; k < 2; k++) {
      int[][] b = k == 0 ? upperBorder : lowerBorder;
      g.setColor(k == 0 ? 0xFFD040 : 0xA0A0B0);
      for (int i = 1; i < b.length; i++) {
        g.drawLine((b[i - 1][0] >> 7) - camX, (b[i - 1][1] >> 7) - camY, (b[i][0] >> 7) - camX, (b[i][1] >> 7) - camY);
      }
    }
  }

  static Unit focusUnit;
  static int focusDX, focusDY, quietTicks, playOver;
  static int[] contactBase = new int[16];

  /** The camera follows u (offset by dx, dy); a fielder given here is the one the player steers. */
  static void focusOn(int dx, int dy, Unit u, boolean now) {
    focusUnit = u;
    focusDX = dx;
    focusDY = dy;
    if (u.type >= 1 && u.type <= 9) controlled = u;
  }

  static void moveCamera() {
    if (gameState != IN_PLAY || focusUnit == null) {
      // Outside IN_PLAY the close-up is drawn in screen coordinates, so the camera stays at 0.
      cameraX = cameraY = 0;
      return;
    }
    // 120 and 160 are half the screen, which centres the focus point.
    int x = ((focusUnit.posX + focusDX) >> 7) - 120;
    int y = ((focusUnit.posY + focusDY) >> 7) - 160;
    // Closes a third of the gap each tick (30 px off moves 10), clamped to the map less the
    // 240x320 screen: 0..1335 by 0..385. Integer division leaves up to 2 px unclosed.
    cameraX += (Math.max(0, Math.min(1575 - 240, x)) - cameraX) / 3;
    cameraY += (Math.max(0, Math.min(705 - 320, y)) - cameraY) / 3;
  }

  protected void paint(Graphics g) {
    graphics = g;
    // The viewport is reset to the whole screen at every paint.
    setViewport(0, 0, 240, 320);
    g.setClip(0, 0, 240, 320);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    if (gameState == MENU) {
      g.setColor(0x204020);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < 3; i++) g.drawString(getText(100 + i), 60, 120 + i * 24, Graphics.TOP | Graphics.LEFT);
    } else {
      if (gameState == IN_PLAY) {
        drawField(g, cameraX, cameraY);
      } else {
        // The close-up: grass, the dirt around the plate, and the strike zone when the player pitches.
        g.setColor(0x2E8B3A);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xA0703C);
        g.fillRect(0, userBatting ? 250 : 170, 240, 70);
        if (!userBatting) {
          g.setColor(0xFFFFFF);
          g.drawRect(strikeZoneX() >> 7, 180, 28, 40);
          if (gameState == BEFORE_PITCH) {
            g.drawLine((cursorX >> 7) - 4, cursorY >> 7, (cursorX >> 7) + 4, cursorY >> 7);
            g.drawLine(cursorX >> 7, (cursorY >> 7) - 4, cursorX >> 7, (cursorY >> 7) + 4);
            g.drawString(getText(120 + playerPitchType), 4, 300, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      if (gameState != IN_PLAY) {
        // The catcher behind the player's batter, or the close-up scene behind the phone's batter.
        setAnimPos(userBatting ? catcherAnim : sceneAnim, 120, userBatting ? 318 : 236);
        // Layer 1 is painted below layers 2 and 3 when flushSprites runs.
        drawSprite(userBatting ? catcherAnim : sceneAnim, 1);
      }
      for (int i = 0; i < 16; i++) if (units[i] != null) units[i].draw(g);
      if (landingEffectShown && gameState == IN_PLAY && !isAnimationDone(landingEffect)) drawSprite(landingEffect, 3);
      // Queued sprites appear after the units' own drawing; the scoreboard and message go on top
      // of them.
      flushSprites(g);
      // The scoreboard: runs, inning, count and outs (home runs and outs in the derby).
      g.setColor(0);
      g.fillRect(0, 0, 240, 16);
      g.setColor(0xFFFFFF);
      // The phone's score comes first. '^' marks the top of the inning (team 1 batting), 'v' the
      // bottom.
      String board = gameMode == 5 ? getText(116) + " " + homeRuns + "  " + getText(117) + " " + outs + "/" + DERBY_OUTS
        : getText(118) + " " + score[1] + "-" + score[0] + "  " + getText(119) + " " + (inning + 1) + (battingTeam == 1 ? "^" : "v")
        + "  " + balls + "-" + strikes + "  " + outs + " " + getText(117);
      g.drawString(board, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
    if (message != null) {
      g.setColor(0xFFFF00);
      g.drawString(message, 120, 140, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
