/*
 * Sets up a 176 by 208 off-screen image that Game draws into, loads the sounds, images, palette
 * sprites, settings and first level, then drives the game at one tick about every 66 ms. The key
 * handlers and step share the key fields under the canvas's own lock: events gather bits, and step
 * copies them into Game, clears the one-tick ones and runs Game.update. paint then copies the
 * finished image to the display. Hiding and showing the canvas pause and resume Game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable {
    public static Image image196;
    public static Image image197;
    public static Image image199;
    public static Image image200;
    public static Image image201;
    public static Image image202;
    public static Image image203;
    public static Image image206;
    public static Image image209;
    public static Image image210;
    public static Image image211;
    public static Image image212;
    public static PaletteSprite paletteSprites[];
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int screenWidth;
    public static int checkPalette;
    // these and SoundPlayer's requests are read by SoundPlayer's thread
    public static volatile int currentSound;
    public static volatile boolean musicEnabled;
    public static volatile boolean soundEnabled;
    static Image screen;
    // keys as the key events leave them, handed to Game once a tick
    static int keysPressed;
    static int keysHeld;
    static int keysReleased;
    static int keysTapped;
    // the keys pressed in each of the last ticks: one let go while still among them was tapped
    static int recentPresses[] = new int[4];

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 176;
        // The play area takes the top 176 rows and Game's HUD the 32 below it, which it draws from
        // y 176.
        screen = Image.createImage(176, 208);
        graphics = screen.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Game draws through this same Graphics, so all it draws lands in screen, which paint
        // copies out.
        Game.graphics = graphics;
        musicEnabled = true;
        soundEnabled = true;
        // loadLevel at the end starts the level's music through SoundPlayer's players, so the
        // sounds load first.
        SoundPlayer.loadSounds();
        image196 = loadImage(196);
        image197 = loadImage(197);
        image199 = loadImage(199);
        image200 = loadImage(200);
        image201 = loadImage(201);
        image202 = loadImage(202);
        image203 = loadImage(203);
        image206 = loadImage(206);
        image209 = loadImage(209);
        image210 = loadImage(210);
        image211 = loadImage(211);
        image212 = loadImage(212);
        // hero, guard, dog and panel, by frame type
        int spriteTypes[] = {208, 207, 205, 198};
        paletteSprites = new PaletteSprite[spriteTypes.length];
        for(int i = 0; i < spriteTypes.length; i++) {
            paletteSprites[i] = new PaletteSprite();
            paletteSprites[i].load(new StringBuffer("/").append(spriteTypes[i]).append(".bin").toString());
        }

        // Game.drawPanel reads palettes[3], the panel sprite loaded from "/198.bin".
        Game.palettes = paletteSprites;
        // the pictures the panels show, by image id
        Game.images = new Image[] {loadImage(0), loadImage(1)};
        // difficulty 0 easy, 1 normal, 2 hard; cheats on with "true"
        String difficulty = SC3.instance.getAppProperty("Difficulty");
        // A property that is not a whole number makes parseInt throw, and the constructor fails
        // with it.
        Game.difficulty = difficulty == null ? 1 : Integer.parseInt(difficulty.trim());
        Game.cheatsEnabled = "true".equals(SC3.instance.getAppProperty("Cheats"));
        Game.loadActorTypes();
        Game.loadTexts();
        Game.loadLevel(0);
    }

    public static final DataInputStream openResource(String name) {
        // getResourceAsStream gives null for a missing resource; the stream then fails on its
        // first read, inside the loaders' catch.
        return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
    }

    static final Image loadImage(int frameType) {
        try {
            // A missing picture comes back as null instead of stopping the load.
            return Image.createImage(new StringBuffer("/").append(frameType).append(".png").toString());
        } catch(IOException e) {
            return null;
        }
    }

    public static final int readUnsignedShort(DataInputStream in) throws IOException {
        return in.readUnsignedShort();
    }

    public static final short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static final int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    // returns the number of bytes read
    public static final int readBytes(DataInputStream in, byte buf[], int off, int len) throws IOException {
        // readFully fills all len bytes or throws, so the count is always len.
        in.readFully(buf, off, len);
        return len;
    }

    public static final void drawRegion(DirectGraphics dg, Image img, int srcX, int srcY, int srcW, int srcH,
            int manipulation, int x, int y, int anchor) {
        // map the DirectGraphics manipulation to a MIDP transform
        int transform;
        // DirectGraphics turns counter-clockwise and Sprite clockwise, so 90 becomes TRANS_ROT270
        // and 270 becomes TRANS_ROT90; any value not listed draws untransformed.
        switch(manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;

            case DirectGraphics.FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;

            case 180:
                transform = Sprite.TRANS_ROT180;
                break;

            case 90:
                transform = Sprite.TRANS_ROT270;
                break;

            case 270:
                transform = Sprite.TRANS_ROT90;
                break;

            case 8462:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;

            case 16474:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;

            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        // This draws into the screen's Graphics.
        graphics.drawRegion(img, srcX, srcY, srcW, srcH, transform, x, y, anchor);
    }

    public final void run() {
        while(true) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Each tick gets 66 ms, so if step and painting take 50 ms it sleeps 16; an overrun
            // still sleeps 1 ms so the event and sound threads get time.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch(InterruptedException e) {
            }
        }

    }

    // hands the keys to Game and runs one tick
    final void step() {
        // keyPressed and keyReleased lock the same canvas, so no event lands between copying a
        // field and clearing it.
        synchronized(this) {
            Game.pressedKeys = keysPressed;
            Game.heldKeys = keysHeld;
            Game.releasedKeys = keysReleased;
            Game.repeatKeys = keysTapped;
            // The oldest tick drops out, so a press counts toward a tap for four ticks after the
            // one it came in.
            for(int i = recentPresses.length - 1; i > 0; i--)
                recentPresses[i] = recentPresses[i - 1];
            recentPresses[0] = keysPressed;
            // Held keys carry over; presses, releases and taps last one tick.
            keysPressed = 0;
            keysReleased = 0;
            keysTapped = 0;
        }
        // The tick runs outside the lock, so key events need not wait for it.
        Game.update();
    }

    protected final void hideNotify() {
        Game.pause();
    }

    protected final void showNotify() {
        Game.resume();
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        // The display may be larger than the image, so the rest is cleared black.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // the bit of Game's key fields that a key sets
    final int keyBit(int keyCode) {
        // Number keys come first: 2, 8, 4 and 6 give the same bits as up, down, left and right,
        // and 5 the same as fire.
        switch(keyCode) {
            case KEY_NUM0:
                return 0x10;

            case KEY_NUM1:
                return 0x20;

            case KEY_NUM2:
                return 0x1;

            case KEY_NUM3:
                return 0x80;

            case KEY_NUM4:
                return 0x4;

            case KEY_NUM5:
                return 0x100000;

            case KEY_NUM6:
                return 0x8;

            case KEY_NUM7:
                return 0x800;

            case KEY_NUM8:
                return 0x2;

            case KEY_NUM9:
                return 0x2000;

            case KEY_STAR:
                return 0x4000;

            case KEY_POUND:
                return 0x8000;

            case -6:
                // left soft key
                return 0x10000;
        }
        switch(getGameAction(keyCode)) {
            case UP:
                return 0x1;

            case DOWN:
                return 0x2;

            case LEFT:
                return 0x4;

            case RIGHT:
                return 0x8;

            case FIRE:
                return 0x100000;
        }
        // A key with no bit sets and clears nothing.
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysPressed |= bit;
        keysHeld |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // For example, a key pressed two ticks ago is still in recentPresses[1], so letting it go
        // now marks it tapped. One held for five ticks has left the window and is only released.
        int recent = keysPressed;
        for(int i = 0; i < recentPresses.length; i++)
            recent |= recentPresses[i];
        keysHeld &= ~bit;
        keysReleased |= bit;
        // The tap stays until step hands it to Game, whose isKeyTyped clears it once read.
        keysTapped |= recent & bit;
    }
}
