/*
 * JUnit tests that play the game headlessly through one MicroEmulator session, one SC3 MIDlet and
 * one GameCanvas, all created once and kept in a static field. Before each test, startGame reloads
 * level 0. The helpers advance play one canvas.step() per tick and feed input as
 * keyPressed/keyReleased pairs placed around those ticks, so all timing is counted in ticks rather
 * than real time. Assertions read the static state of Game and Actor, where positions are fixed
 * point with 8 fraction bits, and sample pixels of GameCanvas.screen. That reload is the only
 * reset between tests, so a test that changes global settings restores them itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    /**
     * Built by the first startGame call and shared by every test afterwards; the app-properties
     * test replaces it with a canvas of its own, and later tests then use that one.
     */
    static GameCanvas canvas;

    // MicroEmulator without a window, the MIDlet, then the canvas as SC3 creates it; each test starts level 0 afresh
    static GameCanvas startGame() {
        // Only the first call builds the emulator, MIDlet and canvas; later calls go straight to
        // the level reload, so all three live for the whole run.
        if(canvas == null) {
            org.microemu.app.Headless.main(new String[0]);
            new SC3();
            canvas = new GameCanvas();
        }
        // Runs on every call, so each test begins at level 0 whatever level the previous test left
        // loaded.
        Game.loadLevel(0);
        return canvas;
    }

    /**
     * Advances play by exactly count ticks, one canvas.step() each; a count of zero or less does
     * nothing.
     */
    static void ticks(int count) {
        for(int i = 0; i < count; i++)
            canvas.step();
    }

    // ticks until the hero is in the animation, at most 'limit' times
    static void ticksUntil(int anim, int limit) {
        // Stops as soon as the hero's animId matches, so it takes no steps if he is already in it;
        // if 'limit' steps are not enough, the assertion after the loop fails the test.
        for(int i = 0; i < limit && Game.hero.animId != anim; i++)
            canvas.step();
        assertEquals(anim, Game.hero.animId);
    }

    // presses a key for one tick, then the ticks after it
    static void tap(int key, int after) {
        // With after = 0 the key is down for exactly one tick and then released, which is how the
        // tests make a tap.
        hold(key, 1);
        ticks(after);
    }

    // holds a key down for 'count' ticks
    static void hold(int key, int count) {
        // The key is down during each of the 'count' ticks; with count 0, press and release both
        // land before any tick runs.
        canvas.keyPressed(key);
        ticks(count);
        canvas.keyReleased(key);
    }

    // puts the hero down on the floor below a point of level 0
    static Actor placeHero(int x, int y, boolean left) {
        Actor hero = Game.hero;
        // Pixels become fixed point by shifting left 8, so x = 96 gives posX = 24576; the tests
        // read pixels back with >> 8.
        hero.posX = x << 8;
        hero.posY = y << 8;
        hero.flipX = left;
        // fallToGround settles him from (x, y) onto the floor below, so y only has to be at or
        // above that floor; the tests then read back 159 as standing on the bottom floor.
        hero.fallToGround();
        return hero;
    }

    // walks the hero over the gun at the start of level 0
    static Actor takeTheGun() {
        // Four ticks standing at x = 96 on the bottom floor must be enough to pick up the gun, or
        // the assertion fails.
        Actor hero = placeHero(96, 159, false);
        ticks(4);
        assertTrue(hero.equipped);
        return hero;
    }

    static Actor spawned(int kind, int anim) {
        // Searches only the spawn slots that follow the staticActorCount level actors, and returns
        // the first actor matching both kind and animation, or null if none does.
        for(int i = Game.staticActorCount; i < Game.actors.length; i++)
            if(Game.actors[i] != null && Game.actors[i].kind == kind && Game.actors[i].animId == anim)
                return Game.actors[i];
        return null;
    }

    static int screenPixel(int x, int y) {
        // getRGB reads a 1×1 rectangle into the array; the mask drops the alpha byte so results
        // compare with plain 0xRRGGBB constants.
        int rgb[] = new int[1];
        GameCanvas.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // whether a part of the HUD, from (x, y) to the right and 16 rows down, shows the colour
    static boolean hudHas(int x, int y, int rgb) {
        // Columns run up to 176, the width of the view. A check from x = 76 therefore scans 100
        // columns by 16 rows, up to 1600 pixel reads, and returns at the first match.
        for(int i = x; i < 176; i++)
            for(int j = y; j < y + 16; j++)
                if(screenPixel(i, j) == rgb)
                    return true;
        return false;
    }

    @Before
    public void setUp() {
        // Every test starts from a freshly loaded level 0, even those that go on to load level 1.
        startGame();
    }

    @Test
    public void startDrawsLevelZeroWithTheHeroStandingOnTheFloor() {
        // Game.tick equals 10 after ten ticks from a fresh load only if loadLevel starts the
        // counter at 0 and each step adds one.
        ticks(10);
        Actor hero = Game.hero;
        int x = hero.posX >> 8;
        int y = hero.posY >> 8;
        assertEquals(0, Game.levelId);
        assertEquals(10, Game.tick);
        assertSame(hero, Game.cameraTarget);
        assertEquals(6, hero.kind);
        assertEquals(0, hero.animId);
        // The pixel at his feet is in a type-0 tile and the pixel just below is in a type-1 tile,
        // so he stands on a tile's top edge. For example, y = 159 gives row 9, and y + 1 = 160
        // gives row 10.
        assertEquals(0, Game.tileAt(x / 16, y / 16));
        assertEquals(1, Game.tileAt(x / 16, (y + 1) / 16));
        // the hero's box in his dark palette above the feet, the floor's cell below them
        assertEquals(0x006600, screenPixel(x - Game.cameraX, y - Game.cameraY - 10));
        // Both samples turn world pixels into screen pixels by subtracting the camera offset; 4
        // rows below the feet falls inside the floor tile.
        assertEquals(0x808080, screenPixel(x - Game.cameraX, y - Game.cameraY + 4));
    }

    @Test
    public void heroWalksRunsStopsTurnsAndAWallStopsHim() {
        Actor hero = Game.hero;
        int start = hero.posX;
        // NUM6 is the 0x8 bit. It stays held across ticks until released below, so the sequence
        // expects animation 6 after two ticks, then 5 within ten ticks, then 10 and 0 after
        // release.
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticks(2);
        assertEquals(6, hero.animId);
        assertTrue(hero.posX > start);
        ticksUntil(5, 10);
        canvas.keyReleased(Canvas.KEY_NUM6);
        ticksUntil(10, 8);
        ticksUntil(0, 8);
        int stopped = hero.posX;
        // One tick of NUM4 from a standstill gives animation 9. Three ticks after release, flipX
        // is set, he is in animation 0 and posX has not moved: he turns in place.
        canvas.keyPressed(Canvas.KEY_NUM4);
        ticks(1);
        assertEquals(9, hero.animId);
        canvas.keyReleased(Canvas.KEY_NUM4);
        ticks(3);
        assertTrue(hero.flipX);
        assertEquals(0, hero.animId);
        assertEquals(stopped, hero.posX);
        // getKeyCode(RIGHT) gives the device key for the RIGHT game action, so this input goes
        // through the action mapping rather than a number key. It stays held until he reaches
        // animation 8, at most 200 ticks.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        ticksUntil(8, 200);
        // hitBox[2] is the right edge's offset from posX in pixels, so front is his rightmost
        // pixel; the tile one pixel beyond it must be type 1.
        int front = (hero.posX >> 8) + hero.hitBox[2];
        assertFalse(hero.flipX);
        assertEquals(1, Game.tileAt((front + 1) / 16, (hero.posY >> 8) / 16));
        // Ten more ticks with the key still down must leave the front edge where it was.
        ticks(10);
        assertEquals(front, (hero.posX >> 8) + hero.hitBox[2]);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
    }

    @Test
    public void anActorOnAFrameItsAnimationLacksDrawsNothing() {
        // startAnim(0, 5, 2) must leave frameId at -1; the following tick must still run and keep
        // animation 0.
        Game.hero.startAnim(0, 5, (byte)2);
        assertEquals(-1, Game.hero.frameId);
        ticks(1);
        assertEquals(0, Game.hero.animId);
    }

    @Test
    public void levelActorsAreGroupedByKindBeforeFifteenSpawnSlots() {
        // Both statics get values that loadLevel is expected to clear, so the asserts below show
        // that loadLevel resets them rather than relying on their defaults.
        Actor.floodActor = new Actor();
        Actor.aimAngle = -48879;
        Game.loadLevel(0);
        assertNull(Actor.floodActor);
        assertEquals(0, Actor.aimAngle);
        assertEquals(Game.staticActorCount + 15, Game.actors.length);
        // groupStart is read up to index 21: the slots from groupStart[k] to groupStart[k + 1] - 1
        // hold kind k, for the 21 kinds. If groupStart[6] = 10 and groupStart[7] = 12, slots 10
        // and 11 hold kind 6. The last entry ends at staticActorCount.
        assertEquals(Game.staticActorCount, Game.groupStart[21]);
        for(int kind = 0; kind < 21; kind++) {
            for(int i = Game.groupStart[kind]; i < Game.groupStart[kind + 1]; i++) {
                assertEquals(kind, Game.actors[i].kind);
                // Each actor's kind must equal the byte two past its record start in mapData. Its
                // typeId must equal its slot index, which other tests use to look the actor up
                // again in Game.actors.
                assertEquals(kind, Game.mapData[Game.mapOffsets[i] + 2]);
                assertEquals(i, Game.actors[i].typeId);
            }

        }

        // The hero is the first actor of kind 6.
        assertSame(Game.actors[Game.groupStart[6]], Game.hero);
        for(int i = Game.staticActorCount; i < Game.actors.length; i++)
            assertNull(Game.actors[i]);
        // The first spawn after a load takes the first spawn slot.
        Actor spawned = Game.hero.spawn(13, 0, 0);
        assertSame(spawned, Game.actors[Game.staticActorCount]);
    }

    @Test
    public void tileLookupReadsTheTypeByteAndTreatsOutsideAsWall() {
        int col = (Game.hero.posX >> 8) / 16;
        int row = (Game.hero.posY >> 8) / 16;
        // Any column or row outside the map reads as type 1, and tileIndex returns a negative
        // index there.
        assertEquals(1, Game.tileAt(-1, row));
        assertEquals(1, Game.tileAt(col, -3));
        assertEquals(1, Game.tileAt(Game.mapWidth, row));
        assertEquals(1, Game.tileAt(col, Game.mapHeight));
        assertTrue(Game.tileIndex(-1, row) < 0);
        assertTrue(Game.tileIndex(col, Game.mapHeight) < 0);
        int index = Game.tileIndex(col, row);
        // Writing the byte after a cell's index changes what tileAt reports for that cell only;
        // the column to its right still reads 0. The write goes into the loaded level's tileMap.
        Game.tileMap[index + 1] = 6;
        assertEquals(6, Game.tileAt(col, row));
        assertEquals(0, Game.tileAt(col + 1, row));
    }

    @Test
    public void keysBecomeGameBitsPressedOnceHeldUntilReleasedAndTappedWhenLetGoSoon() {
        // Key code and expected game bit for each key; NUM5 gives 0x100000 and the code -6 gives
        // 0x10000.
        int keys[][] = {{Canvas.KEY_NUM2, 0x1}, {Canvas.KEY_NUM8, 0x2}, {Canvas.KEY_NUM4, 0x4}, {Canvas.KEY_NUM6, 0x8},
            {Canvas.KEY_NUM5, 0x100000}, {Canvas.KEY_NUM0, 0x10}, {Canvas.KEY_NUM1, 0x20}, {Canvas.KEY_NUM3, 0x80},
            {Canvas.KEY_NUM7, 0x800}, {Canvas.KEY_NUM9, 0x2000}, {Canvas.KEY_STAR, 0x4000}, {Canvas.KEY_POUND, 0x8000},
            {-6, 0x10000}};
        for(int k = 0; k < keys.length; k++) {
            canvas.keyPressed(keys[k][0]);
            ticks(1);
            // After one tick held, pressedKeys holds that single bit and both isKeyPressed and
            // isKeyHeld report it, but isKeyTyped does not yet.
            assertEquals(keys[k][1], Game.pressedKeys);
            assertTrue(Game.isKeyPressed(keys[k][1]) && Game.isKeyHeld(keys[k][1]));
            assertFalse(Game.isKeyTyped(keys[k][1]));
            canvas.keyReleased(keys[k][0]);
            ticks(1);
            assertFalse(Game.anyKeyHeld());
            // The tick after release leaves no key held and puts the bit in releasedKeys.
            assertEquals(keys[k][1], Game.releasedKeys);
            // a tap counts once in its tick
            assertTrue(Game.isKeyTyped(keys[k][1]));
            assertFalse(Game.isKeyTyped(keys[k][1]));
        }

        // Held for two ticks, the key is no longer reported as pressed, which is true only on its
        // first tick, but it is still held. Released after twelve ticks held, it gives no typed
        // bit.
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticks(2);
        assertFalse(Game.isKeyPressed(0x8) || Game.isKeyTyped(0x8));
        assertTrue(Game.isKeyHeld(0x8) && Game.anyKeyHeld());
        // let go after a hold, it is no tap
        ticks(10);
        canvas.keyReleased(Canvas.KEY_NUM6);
        ticks(1);
        assertFalse(Game.isKeyTyped(0x8));
    }

    @Test
    public void onALadderAHeldDownClimbsDownAndATappedOneSlides() {
        // x = 727 on the bottom floor is at a ladder: a NUM2 tap must bring animation 21 within
        // ten ticks.
        Actor hero = placeHero(727, 159, false);
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(21, 10);
        hold(Canvas.KEY_NUM2, 20);
        ticks(6);
        int y = hero.posY;
        // After NUM2 held for 20 ticks, NUM8 held for 20 ticks and one more tick must leave him
        // lower in animation 21. A single NUM8 tap then gives animation 23 a tick later.
        hold(Canvas.KEY_NUM8, 20);
        ticks(1);
        assertEquals(21, hero.animId);
        assertTrue(hero.posY > y);
        tap(Canvas.KEY_NUM8, 1);
        assertEquals(23, hero.animId);
    }

    @Test
    public void climbingALadderMovesTheHeroUpOntoItsTop() {
        Actor hero = placeHero(727, 159, false);
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(21, 10);
        int start = hero.posY;
        canvas.keyPressed(Canvas.KEY_NUM2);
        ticks(4);
        // Holding NUM2 lowers posY, which moves him up the screen because y grows downward.
        assertTrue(hero.posY < start);
        ticksUntil(0, 60);
        canvas.keyReleased(Canvas.KEY_NUM2);
        // He finishes in animation 0 at y = 31. Since 31 / 16 = 1, he stands in row 1 on the top
        // edge of row 2, whose tile is type 2.
        assertEquals(31, hero.posY >> 8);
        assertEquals(2, Game.tileAt((hero.posX >> 8) / 16, 2));
    }

    @Test
    public void aStanceShotTakesOneRoundAndFiresFromTheMuzzle() {
        Actor hero = takeTheGun();
        // stats[1] counts shots fired.
        int shots = Game.stats[1];
        tap(Canvas.KEY_NUM5, 0);
        ticksUntil(1, 4);
        ticks(3);
        // One shot takes rounds down to 6 and spawns a kind-12 actor in animation 3.
        assertEquals(6, Actor.rounds);
        assertEquals(shots + 1, Game.stats[1]);
        assertNotNull(spawned(12, 3));
        ticks(3);
        // Six ticks after a second shot, rounds is 5 and he is on frameIndex 1 with a negative
        // frameTimer.
        tap(Canvas.KEY_NUM5, 6);
        assertEquals(5, Actor.rounds);
        assertEquals(1, hero.frameIndex);
        assertTrue(hero.frameTimer < 0);
    }

    @Test
    public void anEmptyClipReloadsFromASpareAndWithoutOneTheHeroLowersTheGun() {
        Actor hero = takeTheGun();
        // With one round left, firing empties the clip and animation 2 reloads it: rounds refill
        // to 7 and clips drops to 1.
        Actor.rounds = 1;
        tap(Canvas.KEY_NUM5, 0);
        ticksUntil(2, 10);
        assertEquals(7, Actor.rounds);
        assertEquals(1, Actor.clips);
        ticksUntil(1, 10);
        // With no spare clip, the last round is spent and he goes back to animation 0 with rounds
        // at 0.
        Actor.rounds = 1;
        Actor.clips = 0;
        tap(Canvas.KEY_NUM5, 0);
        ticksUntil(0, 10);
        assertEquals(0, Actor.rounds);
    }

    @Test
    public void aimModeDrawsTheLaserSightThatUpTurnsAndTheAimedShotTakesOneRound() {
        Actor hero = takeTheGun();
        // A NUM3 tap enters animation 3 with aimAngle starting at 45.
        tap(Canvas.KEY_NUM3, 0);
        assertEquals(3, hero.animId);
        assertEquals(45, Actor.aimAngle);
        // The sample centre is 30 px ahead of and 48 px above his feet on screen. The loop checks
        // the 12 pixels from x - 6 to x + 5 and compares only the green and blue bytes, so any red
        // value passes.
        int x = (hero.posX >> 8) - Game.cameraX + 30;
        int y = (hero.posY >> 8) - Game.cameraY - 48;
        boolean laser = false;
        for(int i = -6; i < 6; i++)
            laser |= (screenPixel(x + i, y) & 0xffff) == 0x3030;
        assertTrue(laser);
        // Five ticks of NUM2 take aimAngle from 45 to 35.
        hold(Canvas.KEY_NUM2, 5);
        assertEquals(35, Actor.aimAngle);
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(4, hero.animId);
        ticksUntil(3, 10);
        assertEquals(6, Actor.rounds);
        // with every spawn slot taken the shot goes nowhere, and play goes on
        while(hero.spawn(15, 0, 0) != null);
        // spawn returns null once all 15 slots are taken, which ends the loop above; the aimed
        // shot must still reach animation 4.
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(4, hero.animId);
    }

    @Test
    public void aThrownGrenadeBouncesAndExplodesAfterItsFuse() {
        // Standing at x = 146 for two ticks raises grenades to 1.
        Actor hero = placeHero(146, 159, false);
        ticks(2);
        assertEquals(1, Actor.grenades);
        int thrown = Game.stats[2];
        // STAR and then NUM5 throw. stats[2] counts throws, and the grenade is the kind-14 spawn
        // in animation 1.
        tap(Canvas.KEY_STAR, 0);
        tap(Canvas.KEY_NUM5, 4);
        Actor grenade = spawned(14, 1);
        assertEquals(0, Actor.grenades);
        assertEquals(thrown + 1, Game.stats[2]);
        // The loop runs while the grenade stays in animation 1, up to 25 ticks. The asserts after
        // it require that it lasted all 25 ticks and ended more than 24 px ahead of the hero.
        for(int i = 0; i < 25 && grenade.animId == 1; i++)
            ticks(1);
        assertEquals(1, grenade.animId);
        assertTrue(grenade.posX > hero.posX + (24 << 8));
        // Five more ticks reach animation 2, and twelve after that no such spawn remains; the hero
        // must still have health.
        ticks(5);
        assertEquals(2, grenade.animId);
        ticks(12);
        assertNull(spawned(14, 2));
        assertTrue(hero.health > 0);
    }

    @Test
    public void aFallOfOverNinetySixPixelsKillsAndOfOverEightyHurts() {
        // Walking right off the edge at (838, 47) until animation 33, then landing in animation
        // 42, leaves health at 8.
        Actor hero = placeHero(838, 47, false);
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticksUntil(33, 20);
        canvas.keyReleased(Canvas.KEY_NUM6);
        ticksUntil(42, 20);
        assertEquals(8, hero.health);
        // From (694, 31), going left, the drop ends in animation 31 with health 0.
        placeHero(694, 31, true);
        canvas.keyPressed(Canvas.KEY_NUM4);
        ticksUntil(33, 20);
        canvas.keyReleased(Canvas.KEY_NUM4);
        ticksUntil(31, 20);
        assertEquals(0, hero.health);
        // the death plays out, then the level starts again
        for(int i = 0; i < 20 && Game.gameMode != 13; i++)
            ticks(1);
        // The restart passes through mode 13 for one tick, then mode 11, with Game.hero's health
        // back at 9.
        assertEquals(13, Game.gameMode);
        ticks(1);
        assertEquals(11, Game.gameMode);
        assertEquals(9, Game.hero.health);
    }

    @Test
    public void aHeroPartlyAboveTheScreenIsDrawnClipped() {
        // A NUM2 tap at (760, 31) must reach animation 13 with the top of his box, posY plus
        // hitBox[1], above cameraY. Drawing must keep working until he is back in animation 0.
        Actor hero = placeHero(760, 31, false);
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(13, 10);
        assertTrue((hero.posY >> 8) + hero.hitBox[1] < Game.cameraY);
        ticksUntil(0, 40);
    }

    @Test
    public void crouchedTheHeroCrawlsRollsTurnsAndStandsUp() {
        Actor hero = placeHero(40, 159, false);
        tap(Canvas.KEY_NUM8, 0);
        ticksUntil(47, 4);
        ticks(4);
        // In crouch animation 47, the top of his box is 14 px above his feet.
        assertEquals(-14, hero.hitBox[1]);
        canvas.keyPressed(Canvas.KEY_NUM6);
        // Holding NUM6 starts the crawl in animation 52.
        ticksUntil(52, 4);
        ticks(4);
        int crawled = hero.posX;
        canvas.keyReleased(Canvas.KEY_NUM6);
        // Pressing and releasing with no tick between must still start animation 56. It ends back
        // in 47 more than 24 px further on.
        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyReleased(Canvas.KEY_NUM6);
        ticksUntil(56, 2);
        ticksUntil(47, 12);
        assertTrue(hero.posX > crawled + (24 << 8));
        // A NUM4 tap turns him while he stays in animation 47; a NUM2 tap then stands him up to
        // animation 0.
        tap(Canvas.KEY_NUM4, 0);
        ticksUntil(47, 10);
        assertTrue(hero.flipX);
        ticks(3);
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(0, 10);
    }

    @Test
    public void theHeroClimbsAStepAndALedgeHangsClimbsDownAndDrops() {
        Actor hero = placeHero(195, 159, false);
        // At x = 195, a NUM2 tap gives animation 35 and ends with him standing at y = 127, 32 px
        // above the floor at 159.
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(35, 2);
        ticksUntil(0, 20);
        assertEquals(127, hero.posY >> 8);
        // At x = 280 he hangs in animation 17 with the top of his box at y = 112, exactly the top
        // of row 7 (112 / 16 = 7).
        placeHero(280, 159, false);
        ticks(2);
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(17, 10);
        assertEquals(112, (hero.posY >> 8) + hero.hitBox[1]);
        ticks(4);
        // Another NUM2 tap climbs through animation 18 to stand at y = 111, one pixel above that
        // edge.
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(18, 2);
        ticksUntil(0, 20);
        assertEquals(111, hero.posY >> 8);
        // A NUM8 tap, then NUM8 held, lowers him back to hanging; a final NUM8 tap drops him to
        // the floor at 159.
        tap(Canvas.KEY_NUM8, 4);
        canvas.keyPressed(Canvas.KEY_NUM8);
        ticksUntil(17, 30);
        canvas.keyReleased(Canvas.KEY_NUM8);
        ticks(4);
        tap(Canvas.KEY_NUM8, 0);
        ticksUntil(0, 20);
        assertEquals(159, hero.posY >> 8);
    }

    @Test
    public void theHeroJumpsToTheBarsGoesHandOverHandAndDrops() {
        Actor hero = placeHero(570, 159, false);
        // At x = 570, a NUM2 tap leaves him in animation 34 with the top of his box in row 6.
        tap(Canvas.KEY_NUM2, 0);
        ticksUntil(34, 10);
        assertEquals(6, ((hero.posY >> 8) + hero.hitBox[1]) / 16);
        int start = hero.posX;
        // Holding NUM6 moves him in animation 20. After release he settles back in 34, more than
        // 12 px further right.
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticksUntil(20, 2);
        ticks(12);
        canvas.keyReleased(Canvas.KEY_NUM6);
        ticksUntil(34, 20);
        assertTrue(hero.posX > start + (12 << 8));
        // A NUM8 tap lets go, and he lands on the floor at y = 159.
        tap(Canvas.KEY_NUM8, 0);
        ticksUntil(0, 20);
        assertEquals(159, hero.posY >> 8);
    }

    @Test
    public void theHeroHidesInAVentAndComesOut() {
        Actor hero = placeHero(519, 159, false);
        // At x = 519, a NUM2 tap and 8 ticks put him in animation 28 over a type-8 tile in row 9;
        // a NUM6 tap brings him back to animation 0.
        tap(Canvas.KEY_NUM2, 8);
        assertEquals(28, hero.animId);
        assertEquals(8, Game.tileAt((hero.posX >> 8) / 16, 9));
        tap(Canvas.KEY_NUM6, 0);
        ticksUntil(0, 10);
    }

    @Test
    public void aFallIntoWaterSplashesAtItsSurface() {
        placeHero(370, 111, false);
        // He walks off at (370, 111) until he is in animation 33. Within 12 ticks after that, a
        // kind-13 actor in animation 0 must appear at y = 127.
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticksUntil(33, 30);
        canvas.keyReleased(Canvas.KEY_NUM6);
        Actor splash = null;
        for(int i = 0; i < 12 && splash == null; i++) {
            ticks(1);
            splash = spawned(13, 0);
        }
        assertEquals(127, splash.posY >> 8);
    }

    @Test
    public void theLayerDoorTakesTheHeroWhereTileNineWallsStopHimAndBack() {
        Actor hero = placeHero(944, 159, true);
        // At x = 944, facing left, a NUM2 tap and 12 ticks set friendly.
        tap(Canvas.KEY_NUM2, 12);
        assertTrue(hero.friendly);
        canvas.keyPressed(Canvas.KEY_NUM4);
        ticksUntil(8, 20);
        canvas.keyReleased(Canvas.KEY_NUM4);
        // He stops in animation 8. hitBox[0] is his left edge's offset, so the tile one pixel left
        // of his box, in row 9, must be type 9.
        assertEquals(9, Game.tileAt(((hero.posX >> 8) + hero.hitBox[0] - 1) / 16, 9));
        // Walking back right and tapping NUM2 again clears friendly.
        hold(Canvas.KEY_NUM6, 6);
        ticks(6);
        tap(Canvas.KEY_NUM2, 12);
        assertFalse(hero.friendly);
    }

    @Test
    public void thePitSwallowsTheHeroAndWithNoCheckpointTheLevelStartsAfresh() {
        // The gun is taken first, so the restart can be seen to lose it.
        takeTheGun();
        Actor hero = placeHero(1016, 159, false);
        canvas.keyPressed(Canvas.KEY_NUM6);
        ticksUntil(31, 30);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(0, hero.health);
        // The loop waits, up to 100 ticks, for Game.hero to refer to a different object; that is
        // how the restart shows.
        for(int i = 0; i < 100 && Game.hero == hero; i++)
            ticks(1);
        assertEquals(0, Game.levelId);
        // After the restart he is at level 0's start, x = 40, with health 9 and no gun, and a
        // kind-14 actor is present again near x = 104.
        assertEquals(40, Game.hero.posX >> 8);
        assertEquals(9, Game.hero.health);
        assertFalse(Game.hero.equipped);
        assertNotNull(levelActor(14, 104));
    }

    // the level's own actor of a kind that stands nearest to x
    static Actor levelActor(int kind, int x) {
        Actor found = null;
        // Compares fixed-point distances from x << 8. The strict < keeps the earlier slot on a
        // tie, null slots are skipped, and null comes back if the kind's group has no live slot.
        for(int i = Game.groupStart[kind]; i < Game.groupStart[kind + 1]; i++)
            if(Game.actors[i] != null && (found == null || Math.abs(Game.actors[i].posX - (x << 8)) < Math.abs(found.posX - (x << 8))))
                found = Game.actors[i];
        return found;
    }

    @Test
    public void aGuardSeesTheHeroInLightAndRaisesTheAlarmButNotInTheDark() {
        Game.loadLevel(1);
        // Uses the level 1 guard nearest x = 300, with the hero placed at x = 212.
        Actor guard = levelActor(7, 300);
        Actor hero = placeHero(212, 159, false);
        boolean faced = false;
        // The for's update part runs ticks(1), so the check sees the state before each of 260
        // ticks. faced records whether the guard ever had flipX set while left of x = 240.
        for(int i = 0; i < 260; i++, ticks(1))
            faced |= guard.flipX && guard.posX < 240 << 8;
        assertTrue(faced);
        assertFalse(hero.onGround);
        // At the end, palette 0's activePalette is 1 and the alarm timer is 0.
        assertEquals(1, Game.palettes[0].activePalette);
        assertEquals(0, Game.alertTimer);
        Game.loadLevel(1);
        // After a reload, with the hero at 280 facing left, the guard reaches animation 8 within
        // 100 ticks; the alarm is then running and palette 0 is back on 0.
        hero = placeHero(280, 159, true);
        for(int i = 0; i < 100 && guard.animId != 8; i++)
            ticks(1);
        assertTrue(hero.onGround);
        assertTrue(Game.alertTimer > 0);
        assertEquals(0, Game.palettes[0].activePalette);
        // a colour set in the dark palette shows once the hero is dark
        PaletteSprite sprite = new PaletteSprite();
        sprite.load("/208.bin");
        sprite.setPalette(1);
        sprite.setPalette(0);
        // The colour is set while palette 0 is active, yet the asserted entry is
        // usedPalette[1][0], with the value (short)0xf0f0.
        sprite.setPixel(1, 1, 0xff00ff00);
        assertEquals((short)0xf0f0, sprite.usedPalette[1][0]);
    }

    @Test
    public void duringAnAlarmADarkVentHidesTheHeroAndALitOneDoesNot() {
        for(int x : new int[] {232, 312}) {
            // Each pass reloads level 1, so the second position starts from the same state as the
            // first. Both heroHidden and the damage after 40 ticks of alarm are asserted to follow
            // x > 256: true for 312, false for 232.
            Game.loadLevel(1);
            Actor hero = placeHero(x, 159, false);
            tap(Canvas.KEY_NUM2, 8);
            assertEquals(28, hero.animId);
            assertEquals(x > 256, Game.heroHidden);
            Game.raiseAlarm();
            ticks(40);
            assertEquals(x > 256, hero.health < 9);
        }
    }

    @Test
    public void theAlarmCountsDownToCalmAndTheAlarmLightsFollowIt() {
        Game.loadLevel(1);
        // The first actor of kind 11.
        Actor light = Game.actors[Game.groupStart[11]];
        Game.raiseAlarm();
        ticks(1);
        // One tick after raiseAlarm the timer reads ALARM_TIME - 1, so it counts down one per
        // tick.
        assertEquals(Game.ALARM_TIME - 1, Game.alertTimer);
        assertEquals(0, light.animId);
        // After ALARM_TIME - 40 ticks in all, the timer is at 40 and the light has changed to
        // animation 1.
        ticks(Game.ALARM_TIME - 41);
        assertEquals(1, light.animId);
        // 41 more ticks would take the timer to -1, so the asserted 0 means the count stops at
        // zero; the light ends in animation 2.
        ticks(41);
        assertEquals(0, Game.alertTimer);
        assertEquals(2, light.animId);
    }

    @Test
    public void runningFarOffLeavesTheGuardAsleepButAShotWakesHim() {
        Game.loadLevel(1);
        Actor guard = levelActor(7, 800);
        // The key goes down before the hero is placed, so he moves from the first tick. He must
        // reach animation 10 within 40 ticks, with noiseLevel at 1 at that moment.
        canvas.keyPressed(Canvas.KEY_NUM6);
        placeHero(640, 111, false);
        ticksUntil(10, 40);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(1, Game.noiseLevel);
        // Five ticks later noise is back at 0, and the guard near x = 800 is still in animation 6.
        ticks(5);
        assertEquals(0, Game.noiseLevel);
        assertEquals(6, guard.animId);
        // A shot then puts the guard in animation 4 with flipX set.
        tap(Canvas.KEY_NUM5, 4);
        assertEquals(4, guard.animId);
        assertTrue(guard.flipX);
    }

    @Test
    public void aTurretBeamOnTheHeroRaisesTheAlarmAndFires() {
        Game.loadLevel(1);
        // At x = 1420, one tick raises the alarm, and three more cost the hero health.
        Actor hero = placeHero(1420, 159, false);
        ticks(1);
        assertTrue(Game.alertTimer > 0);
        ticks(3);
        assertTrue(hero.health < 9);
    }

    @Test
    public void theDroneDestroysTheObjectiveWhichOpensItsGateAndFloodsTheLevel() {
        Game.loadLevel(1);
        // From x = 2132, a NUM8 tap and then a NUM5 tap hand the camera to the drone near x =
        // 2140, in cameraMode 1 with a 208-pixel view.
        placeHero(2132, 159, false);
        tap(Canvas.KEY_NUM8, 6);
        // every spawn slot taken: the drone waits for one for its indicator, and later for its blast
        while(Game.hero.spawn(15, 0, 0) != null);
        tap(Canvas.KEY_NUM5, 10);
        Actor drone = levelActor(4, 2140);
        assertSame(drone, Game.cameraTarget);
        assertEquals(1, Game.cameraMode);
        assertEquals(208, Game.viewWidth);
        // The drone is moved straight to (2290, 70) and the slots are filled again. Thirty ticks
        // later, objectiveState is 2 and floodActor exists.
        drone.posX = 2290 << 8;
        drone.posY = 70 << 8;
        while(Game.hero.spawn(15, 0, 0) != null);
        ticks(30);
        assertEquals(2, Game.objectiveState);
        assertNotNull(Actor.floodActor);
        // its trigger's two pages hold the world still
        assertEquals(19, Game.gameMode);
        // Two NUM5 taps close the pages and return to mode 11. Tile (138, 8), which covers x 2208
        // to 2223, is open, the exit near 2340 is shown, and the camera and the 176-pixel view are
        // back on the hero.
        tap(Canvas.KEY_NUM5, 0);
        tap(Canvas.KEY_NUM5, 20);
        assertEquals(11, Game.gameMode);
        assertEquals(0, Game.tileAt(138, 8));
        assertFalse(levelActor(2, 2340).skipDraw);
        assertSame(Game.hero, Game.cameraTarget);
        assertEquals(176, Game.viewWidth);
        // posY going down over ten ticks means the water surface rises.
        int water = Actor.floodActor.posY;
        ticks(10);
        assertTrue(Actor.floodActor.posY < water);
    }

    @Test
    public void levelZerosLeverOpensItsGateAndShowsTheExitThatLeadsToLevelOne() {
        // The exit near x = 1008 starts hidden, and tile (61, 8), which covers x 976 to 991, is
        // solid.
        Actor exit = levelActor(2, 1008);
        assertTrue(exit.skipDraw);
        assertEquals(1, Game.tileAt(61, 8));
        // A NUM5 tap at (758, 31) and 40 ticks put the actor near 984 into animation 12, open that
        // tile and show the exit.
        placeHero(758, 31, false);
        tap(Canvas.KEY_NUM5, 40);
        assertEquals(12, levelActor(2, 984).animId);
        assertEquals(0, Game.tileAt(61, 8));
        assertFalse(exit.skipDraw);
        // Two ticks at the exit bring up its page in mode 19 while the level is still 0. One NUM5
        // tap then loads level 1, and the gun is kept.
        placeHero(1000, 159, false);
        ticks(2);
        // the level-end trigger's page first
        assertEquals(19, Game.gameMode);
        assertEquals(0, Game.levelId);
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(1, Game.levelId);
        assertTrue(Game.hero.equipped);
    }

    @Test
    public void aShotLampGoesDarkOnTheScreenAndForTheGuards() {
        Game.loadLevel(1);
        // Setting alive to false on the guard near 300 keeps him out of this sequence.
        levelActor(7, 300).alive = false;
        Actor lamp = levelActor(2, 400);
        placeHero(344, 159, false);
        ticks(1);
        int lit = screenPixel(400 - Game.cameraX, 100);
        assertTrue(Game.isLit(400, 100));
        // The test aims, holds NUM2 for ten ticks and fires. The lamp ends in animation 3, isLit
        // reports dark, and the pixel loses 0x30 in each of its three channels.
        tap(Canvas.KEY_NUM3, 2);
        hold(Canvas.KEY_NUM2, 10);
        tap(Canvas.KEY_NUM5, 10);
        assertEquals(3, lamp.animId);
        assertFalse(Game.isLit(400, 100));
        assertEquals(lit - 0x303030, screenPixel(400 - Game.cameraX, 100));
    }

    @Test
    public void eachFlickerPulseOfTheLampShowsItsLightOnScreen() {
        placeHero(240, 159, false);
        int pulses = 0;
        // Counts rising edges of markerVisible, stopping after 300 ticks or 3 pulses. At each edge
        // it waits one more tick and expects tileColors[0] raised by 0x30 per channel at world
        // (200, 60).
        for(int i = 0; i < 300 && pulses < 3; i++) {
            boolean lit = Game.markerVisible;
            ticks(1);
            if(!lit && Game.markerVisible) {
                ticks(1);
                assertEquals(Game.tileColors[0] + 0x303030, screenPixel(200 - Game.cameraX, 60 - Game.cameraY));
                pulses++;
            }
        }
        assertEquals(3, pulses);
    }

    @Test
    public void theHeroStepsFromTheLedgeOntoTheMovingPlatformRidesItAndWalksOffItsEnd() {
        Game.loadLevel(1);
        // Standing at x = 1000 for 40 ticks stores checkpoint data; activePlatform is read after
        // that.
        placeHero(1000, 159, false);
        ticks(40);
        assertNotNull(Game.checkpointData);
        Actor platform = Actor.activePlatform;
        Actor hero = placeHero(1176, 100, false);
        // The loop waits until the platform is at or left of x = 1202 and not moving right; the
        // step off the ledge at (1176, 100) is timed from there.
        for(int i = 0; i < 200 && (platform.posX > 1202 << 8 || platform.velX > 0); i++)
            ticks(1);
        hold(Canvas.KEY_NUM6, 12);
        ticks(5);
        // Once he is on the platform, his offset from it must stay the same for 40 ticks, at y =
        // 111.
        int offset = hero.posX - platform.posX;
        ticks(40);
        assertEquals(111, hero.posY >> 8);
        assertEquals(offset, hero.posX - platform.posX);
        // Walking 20 more ticks carries him off its end and down to the floor at 159, more than 16
        // px past the platform's posX.
        hold(Canvas.KEY_NUM6, 20);
        ticks(10);
        assertEquals(159, hero.posY >> 8);
        assertTrue(hero.posX > platform.posX + (16 << 8));
        // left standing beside it over nothing, he drops
        hero.posX = platform.posX + (24 << 8);
        hero.posY = 111 << 8;
        hero.setAnim(0);
        // One tick later he is in animation 33.
        ticks(1);
        assertEquals(33, hero.animId);
    }

    @Test
    public void aWokenDogBarksTheAlarmAndMaulsTheHero() {
        Game.loadLevel(1);
        Actor dog = levelActor(9, 1100);
        Actor hero = placeHero(1040, 159, false);
        // A shot near the dog at 1100 puts it in animation 1. Within 60 ticks the hero is in
        // animation 43, the dog is in 8 and the alarm is running.
        tap(Canvas.KEY_NUM5, 3);
        assertEquals(1, dog.animId);
        for(int i = 0; i < 60 && hero.animId != 43; i++)
            ticks(1);
        assertTrue(Game.alertTimer > 0);
        assertEquals(8, dog.animId);
        assertEquals(43, hero.animId);
    }

    @Test
    public void aGrenadeBreaksTheBreakableWall() {
        Game.loadLevel(1);
        // Column 116 spans x 1856 to 1871 and contains the wall near 1864. The blast must remove
        // its hitBox and clear row 5 of that column, while row 1 stays solid.
        Actor wall = levelActor(5, 1864);
        Actor.grenades = 1;
        placeHero(1820, 159, false);
        tap(Canvas.KEY_STAR, 0);
        tap(Canvas.KEY_NUM5, 50);
        assertNull(wall.hitBox);
        assertEquals(0, Game.tileAt(116, 5));
        assertEquals(1, Game.tileAt(116, 1));
    }

    @Test
    public void aTouchedHintRunsItsScriptOnceOnTheSoftKeyAndGivesPlayBack() {
        // One tick at level 0's start touches the hint near x = 40, giving animation 1 and text 92
        // as the message.
        ticks(1);
        Actor hint = levelActor(19, 40);
        assertEquals(1, hint.animId);
        assertEquals(Game.texts[92], Game.message);
        // Key code -6 starts its script: mode 19 on page 0 of this trigger.
        tap(-6, 0);
        assertEquals(19, Game.gameMode);
        assertSame(hint, Game.activeTrigger);
        assertEquals(0, Game.triggerPage);
        // a page a key press, and the world stands still meanwhile
        int x = Game.hero.posX;
        // A NUM6 tap turns the page but must not move the hero.
        tap(Canvas.KEY_NUM6, 0);
        assertEquals(1, Game.triggerPage);
        assertEquals(x, Game.hero.posX);
        // the key that closes the last page does nothing else: UP would hop
        tap(Canvas.KEY_NUM2, 2);
        // The script is done: mode 11, his animation still 0, the trigger cleared and its slot
        // emptied.
        assertEquals(11, Game.gameMode);
        assertEquals(0, Game.hero.animId);
        assertNull(Game.activeTrigger);
        assertNull(Game.actors[hint.typeId]);
        // its removal runs nothing again
        assertEquals(2, Game.triggerPage);
        // Another -6 tap leaves mode and page unchanged, and walking works again.
        tap(-6, 0);
        assertEquals(11, Game.gameMode);
        assertEquals(2, Game.triggerPage);
        hold(Canvas.KEY_NUM6, 3);
        assertTrue(Game.hero.posX > x);
    }

    @Test
    public void aMessageShowsItsTextUntilHintTimerTakesItDown() {
        Game.loadLevel(1);
        // At x = 1800 on level 1 the message appears; HUD pixel (4, 4) shows its box colour until
        // MESSAGE_TIME ticks have passed.
        placeHero(1800, 159, false);
        ticks(1);
        assertEquals("Grenades picked up", Game.message);
        assertEquals(0x102040, screenPixel(4, 4));
        ticks(Game.MESSAGE_TIME);
        assertTrue(screenPixel(4, 4) != 0x102040);
    }

    @Test
    public void aPanelShowsItsPictureAndHoldsTheHeroUntilItsKey() {
        Game.loadLevel(1);
        Actor panel = levelActor(20, 100);
        canvas.keyPressed(Canvas.KEY_NUM6);
        // Walks right until the panel near x = 100 is in animation 5, then one more tick. From
        // then on, 40 ticks with NUM6 still held must not move him.
        for(int i = 0; i < 40 && panel.animId != 5; i++)
            ticks(1);
        ticks(1);
        int x = Game.hero.posX;
        ticks(40);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(x, Game.hero.posX);
        assertEquals(5, panel.animId);
        // the picture on the ground of the panel's palette
        assertEquals(0x305080, screenPixel(panel.targetX + 27, panel.targetY + 10));
        // targetX and targetY are used directly as screen coordinates of the picture.
        assertEquals(0xcccccc, screenPixel(panel.targetX + 1, panel.targetY + 1));
        // NUM5 and ten ticks close the panel and empty its slot, and walking works again.
        tap(Canvas.KEY_NUM5, 10);
        assertNull(Game.actors[panel.typeId]);
        hold(Canvas.KEY_NUM6, 3);
        assertTrue(Game.hero.posX > x);
    }

    @Test
    public void aDialogueTurnsItsPagesThenGivesTheAlarmBack() {
        Game.loadLevel(1);
        Actor dialogue = levelActor(20, 160);
        // The alarm is raised before the hero reaches the dialogue near x = 160. Entering mode 20
        // sets the timer to 0; after two NUM5 taps it is running again and the dialogue's slot is
        // empty.
        Game.raiseAlarm();
        placeHero(160, 159, false);
        ticks(1);
        assertEquals(20, Game.gameMode);
        assertSame(dialogue, Game.activeDialogue);
        assertEquals(0, Game.alertTimer);
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(20, Game.gameMode);
        tap(Canvas.KEY_NUM5, 1);
        assertEquals(11, Game.gameMode);
        assertNull(Game.activeDialogue);
        assertNull(Game.actors[dialogue.typeId]);
        assertTrue(Game.alertTimer > 0);
    }

    @Test
    public void theHudShowsTheLightHealthAndTheAlarmAsTheyChange() {
        Game.loadLevel(1);
        ticks(1);
        // Before anything happens, HUD pixel (62, 180) is 0x303030 and (50, 182) is 0xe03030.
        assertEquals(0x303030, screenPixel(62, 180));
        assertEquals(0xe03030, screenPixel(50, 182));
        Actor hero = placeHero(280, 159, false);
        // At x = 280 he is hurt within 200 ticks. One more tick redraws the HUD: (62, 180) becomes
        // 0xffff80, (50, 182) black, and 0xff4040 appears from (76, 176).
        for(int i = 0; i < 200 && hero.health == 9; i++)
            ticks(1);
        ticks(1);
        assertEquals(0xffff80, screenPixel(62, 180));
        assertEquals(0, screenPixel(50, 182));
        assertTrue(hudHas(76, 176, 0xff4040));
    }

    @Test
    public void theAppPropertiesSetDifficultyAndCheats() throws Exception {
        java.util.Map<String, String> properties = new java.util.HashMap<>();
        org.microemu.MicroEmulator host = org.microemu.MIDletBridge.getMicroEmulator();
        // A dynamic proxy answers getAppProperty from the map and passes every other call on to
        // the saved emulator, so the canvases built next see only the properties put in the map.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator)java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getAppProperty") ? properties.get(args[0]) : method.invoke(host, args)));
        try {
            // Set to values other than the expected ones, so the asserts show the constructor
            // wrote them; with the map empty they become 1 and false.
            Game.difficulty = 0;
            Game.cheatsEnabled = true;
            canvas = new GameCanvas();
            assertEquals(1, Game.difficulty);
            assertFalse(Game.cheatsEnabled);
            // Both properties are given as strings, here "2" and "true".
            properties.put("Difficulty", "2");
            properties.put("Cheats", "true");
            canvas = new GameCanvas();
            assertEquals(2, Game.difficulty);
            assertTrue(Game.cheatsEnabled);
            // 7 toggles god mode, and the HUD says so in yellow
            tap(Canvas.KEY_NUM7, 1);
            assertTrue(Game.godMode);
            assertTrue(hudHas(130, 192, 0xffff00));
            // on hard, the exit goes during an alarm
            Game.loadLevel(1);
            Actor exit = levelActor(2, 2340);
            Game.raiseAlarm();
            ticks(2);
            assertFalse(exit.alive);
        } finally {
            // Puts the host emulator and the three statics back whatever failed above, so later
            // tests see the defaults.
            org.microemu.MIDletBridge.setMicroEmulator(host);
            Game.difficulty = 1;
            Game.cheatsEnabled = false;
            Game.godMode = false;
        }
    }

    @Test
    public void aDeathAfterTheCheckpointRestoresTheHeroThereAndLeavesUsedThingsGone() {
        Game.loadLevel(1);
        Actor panel = levelActor(20, 100);
        // Only typeIds are kept, because the asserts after the restart look these actors up by
        // slot in Game.actors.
        int checkpoint = levelActor(2, 1000).typeId;
        canvas.keyPressed(Canvas.KEY_NUM6);
        for(int i = 0; i < 40 && panel.animId != 5; i++)
            ticks(1);
        canvas.keyReleased(Canvas.KEY_NUM6);
        // grenades, and the sleeper shot dead
        int grenades = levelActor(14, 190).typeId;
        placeHero(190, 159, false);
        ticks(2);
        Actor sleeper = levelActor(7, 800);
        placeHero(770, 159, false);
        // Up to six shots, four ticks apart, until the sleeper near x = 800 has no health; 30
        // ticks later he is in animation 16.
        for(int i = 0; i < 6 && sleeper.health > 0; i++)
            tap(Canvas.KEY_NUM5, 4);
        ticks(30);
        assertEquals(16, sleeper.animId);
        int rounds = Actor.rounds;
        assertTrue(rounds < 7);
        // The checkpoint is taken facing left at x = 1000; the rounds count at that moment is what
        // must come back.
        placeHero(1000, 159, true);
        for(int i = 0; i < 40 && Game.checkpointData == null; i++)
            ticks(1);
        assertNotNull(Game.checkpointData);
        // afterwards: another round, a turn, then death
        for(int i = 0; i < 4 && Actor.rounds == rounds; i++)
            tap(Canvas.KEY_NUM5, 6);
        tap(Canvas.KEY_NUM6, 10);
        assertTrue(Actor.rounds < rounds);
        Actor hero = Game.hero;
        // Health is set to 0 directly; the loop then waits up to 100 ticks for Game.hero to
        // change, plus one tick more.
        hero.health = 0;
        for(int i = 0; i < 100 && Game.hero == hero; i++)
            ticks(1);
        ticks(1);
        // The restore brings back level 1, x 1000, facing left, rounds as saved, 2 clips and 1
        // grenade. Everything used before the checkpoint stays removed, and the dialogue near x =
        // 160 is still in its place.
        assertEquals(1, Game.levelId);
        assertEquals(1000, Game.hero.posX >> 8);
        assertTrue(Game.hero.flipX);
        assertEquals(rounds, Actor.rounds);
        assertEquals(2, Actor.clips);
        assertEquals(1, Actor.grenades);
        assertNull(Game.actors[grenades]);
        assertNull(Game.actors[sleeper.typeId]);
        assertTrue(Game.hero.equipped);
        assertNull(Game.actors[panel.typeId]);
        assertNull(Game.actors[checkpoint]);
        assertEquals(160, levelActor(20, 160).posX >> 8);
    }

    @Test
    public void theLastLevelsEndLeadsBackToTheFirst() {
        Game.loadLevel(1);
        // Loading level 1 requests sound 1.
        assertEquals(1, SoundPlayer.requestedSound);
        // The exit near 2340 is shown directly. Two ticks there and a NUM5 tap on its page go to
        // level 0.
        levelActor(2, 2340).skipDraw = false;
        placeHero(2340, 159, false);
        ticks(2);
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(0, Game.levelId);
        // each level starts its own music
        assertEquals(0, SoundPlayer.requestedSound);
    }

    @Test
    public void theLevelClockStandsStillInAPauseAndRestartsTheLevelWhenItRunsOut() throws Exception {
        Game.loadLevel(1);
        // Passing x = 1920 and then x = 1950 sets a 120-second limit.
        placeHero(1920, 159, false);
        ticks(1);
        placeHero(1950, 159, false);
        ticks(1);
        assertEquals(120, Game.timeLimit);
        int tick = Game.tick;
        // While hidden, 3 steps and 1.1 s of sleep leave Game.tick unchanged; after showNotify,
        // the elapsed whole seconds are still 0.
        canvas.hideNotify();
        Thread.sleep(1100);
        ticks(3);
        assertEquals(tick, Game.tick);
        canvas.showNotify();
        ticks(1);
        assertEquals(0, (Game.currentTime - Game.levelStartTime) / 1000);
        // nor while a script's pages show: here the objective's
        Game.objectiveState = 2;
        ticks(1);
        assertEquals(19, Game.gameMode);
        // Another 1.1 s spent while the page shows is not counted either.
        Thread.sleep(1100);
        tap(Canvas.KEY_NUM5, 0);
        tap(Canvas.KEY_NUM5, 0);
        assertEquals(11, Game.gameMode);
        assertEquals(0, (Game.currentTime - Game.levelStartTime) / 1000);
        // the HUD shows the time left, and nothing once the level has started again
        assertTrue(hudHas(130, 176, 0xffffff));
        // Moving the start back by 120000 ms, the full 120 s, runs the clock out on the next tick:
        // the limit is 0, the hero is back at 40, the actor near 1920 is present again and no time
        // is drawn.
        Game.levelStartTime -= 120000;
        ticks(1);
        assertEquals(0, Game.timeLimit);
        assertEquals(40, Game.hero.posX >> 8);
        assertNotNull(levelActor(2, 1920));
        assertFalse(hudHas(130, 176, 0xffffff));
    }

    // SoundPlayer's thread, started as SC3.startApp starts it, still takes a request after seconds of play
    @Test
    public void soundPlayersThreadTakesAShotsSoundSecondsIntoPlay() throws Exception {
        // start() is called only if the thread is not running yet, because a Thread can be started
        // only once.
        if(!SC3.instance.soundPlayer.isAlive())
            SC3.instance.soundPlayer.start();
        takeTheGun();
        Thread.sleep(3000);
        tap(Canvas.KEY_NUM5, 5);
        // The shot requests sound 10. The poll then waits up to 100 × 10 ms for the thread to take
        // it up as lastRequested.
        assertEquals(10, SoundPlayer.requestedSound);
        for(int i = 0; i < 100 && SoundPlayer.lastRequested != 10; i++)
            Thread.sleep(10);
        assertEquals(10, SoundPlayer.lastRequested);
    }
}
