/*
 * Holds one sprite-set description read from a stream and draws its frames. readFrame fills the
 * source rectangles, the per-frame part lists and the extra entry data. chooseImage then binds the
 * set, by frameType, to either a shared GameCanvas image or a PaletteSprite. paint either hands
 * the frame to that PaletteSprite or draws each part as a clipped, possibly flipped or rotated
 * region of the image, limited to the top 176 rows.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    /**
     * Stays -1 until readFrame sets it. chooseImage picks the image source from this value.
     */
    public int frameType;
    public int width;
    public int height;
    /**
     * Four shorts per source rectangle: x, y, width and height within the image.
     */
    public short coords[];
    /**
     * Eight bytes per frame, made of two optional 4-byte blocks.
     */
    public byte flags[];
    /**
     * For each frame, four bytes per part: rectangle index, transform bits, x offset and y offset.
     */
    public byte frameParts[][];
    public byte partCounts[];
    public byte partData[][];
    public byte anchors[];
    /**
     * Up to four shorts per entry, starting at index e * 4.
     */
    public short pointData[];
    public PaletteSprite paletteSprite;
    public Image image;

    public SpriteFrame() {
        frameType = -1;
    }

    // returns the number of bytes consumed
    public final int readFrame(DataInputStream datainputstream)
        throws IOException {
        // read counts every byte consumed so a caller can step past this record. readBytes results
        // are added as returned.
        int read = 0;
        frameType = GameCanvas.readUnsignedShort(datainputstream);
        read += 2;
        int rectCount = GameCanvas.readUnsignedShort(datainputstream);
        read += 2;
        coords = new short[rectCount * 4];
        for(int k = 0; k < rectCount; k++) {
            for(int l = 0; l < 4; l++) {
                coords[k * 4 + l] = GameCanvas.readShort(datainputstream);
                read += 2;
            }

        }

        int frameCount = GameCanvas.readUnsignedShort(datainputstream);
        read += 2;
        flags = new byte[frameCount * 8];
        frameParts = new byte[frameCount][];
        for(int f = 0; f < frameCount; f++) {
            // The first byte of each frame record is skipped but still counted.
            datainputstream.readUnsignedByte();
            int frameFlags = datainputstream.readUnsignedByte();
            int partCount = datainputstream.readUnsignedByte();
            read += 3;
            frameParts[f] = new byte[partCount * 4];
            read += GameCanvas.readBytes(datainputstream, frameParts[f], 0, partCount * 4);
            // Bit 0x80 fills the frame's first four flag bytes and bit 0x40 the second four.
            // Blocks that are absent stay zero.
            if((frameFlags & 0x80) != 0)
                read += GameCanvas.readBytes(datainputstream, flags, f * 8, 4);
            if((frameFlags & 0x40) != 0)
                read += GameCanvas.readBytes(datainputstream, flags, f * 8 + 4, 4);
        }

        int entryCount = GameCanvas.readUnsignedShort(datainputstream);
        read += 2;
        partCounts = new byte[entryCount];
        partData = new byte[entryCount][];
        anchors = new byte[entryCount];
        pointData = new short[entryCount * 4];
        for(int e = 0; e < entryCount; e++) {
            int entryLength = datainputstream.readUnsignedByte();
            int pairCount = datainputstream.readUnsignedByte();
            read += 2;
            partCounts[e] = (byte)pairCount;
            partData[e] = new byte[pairCount * 2];
            read += GameCanvas.readBytes(datainputstream, partData[e], 0, pairCount * 2);
            anchors[e] = (byte)datainputstream.readUnsignedByte();
            read++;
            // The point count is what remains of entryLength after one byte, the pair bytes and
            // the anchor byte, halved. For example, entryLength 8 with pairCount 1 gives (8 - 1 -
            // 2 - 1) / 2 = 2 shorts.
            int pointCount = (entryLength - 1 - pairCount * 2 - 1) / 2;
            for(int p = 0; p < pointCount; p++) {
                pointData[e * 4 + p] = GameCanvas.readShort(datainputstream);
                read += 2;
            }

        }

        return read;
    }

    public final boolean chooseImage() {
        paletteSprite = null;
        image = null;
        // Types with no case leave both sources null, so paint draws nothing.
        switch(frameType) {
            case 196:
                image = GameCanvas.image196;
                break;

            case 197:
                image = GameCanvas.image197;
                break;

            case 200:
            case 204:
                image = GameCanvas.image200;
                break;

            case 201:
                image = GameCanvas.image201;
                break;

            case 203:
                image = GameCanvas.image203;
                break;

            case 199:
                image = GameCanvas.image199;
                break;

            case 202:
                image = GameCanvas.image202;
                break;

            case 212:
            case 213:
            case 214:
            case 215:
                image = GameCanvas.image212;
                break;

            case 209:
                image = GameCanvas.image209;
                break;

            case 206:
                image = GameCanvas.image206;
                break;

            case 210:
                image = GameCanvas.image210;
                break;

            case 211:
                image = GameCanvas.image211;
                break;

            case 208:
                paletteSprite = GameCanvas.paletteSprites[0];
                break;

            case 207:
                paletteSprite = GameCanvas.paletteSprites[1];
                break;

            case 205:
                paletteSprite = GameCanvas.paletteSprites[2];
                break;

            case 198:
                paletteSprite = GameCanvas.paletteSprites[3];
                break;
        }
        if(image != null) {
            width = image.getWidth();
            height = image.getHeight();
            // Only image-backed sets return true, and they take width and height from the image.
            return true;
        }
        if(paletteSprite != null) {
            // Palette-sprite sets are drawn by PaletteSprite alone, so the rectangle and part
            // tables are dropped.
            coords = null;
            frameParts = null;
        }
        return false;
    }

    public final void paint(int frame, int px, int py, boolean flipH, boolean flipV) {
        if(frame < 0)
            return;
        if(paletteSprite != null) {
            // Drawing is restricted to the top 176 rows before the palette sprite blits.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, 176);
            GameCanvas.graphics.clipRect(0, 0, GameCanvas.screenWidth, 176);
            paletteSprite.drawFrame(frame, px, py, flipH, flipV);
        }
        // A palette-sprite set has no image, so it stops here.
        if(image == null)
            return;
        byte parts[] = frameParts[frame];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for(int p = 0; p < parts.length; p += 4) {
            // The rectangle index is unsigned, and multiplying it by four gives the position of
            // its first coordinate.
            int rect = (parts[p] & 0xff) << 2;
            int transform = parts[p + 1];
            int srcX = coords[rect];
            int srcY = coords[rect + 1];
            int srcW = coords[rect + 2];
            int srcH = coords[rect + 3];
            int x = px;
            int y = py;
            // Flipping the whole frame negates the part offset and toggles the part's own flip
            // bit: 2 for horizontal, 1 for vertical.
            if(flipH) {
                x -= parts[p + 2];
                transform ^= 2;
            } else {
                x += parts[p + 2];
            }
            if(flipV) {
                y -= parts[p + 3];
                transform ^= 1;
            } else {
                y += parts[p + 3];
            }
            // A flipped part is anchored at its right or bottom edge. For example, with flipH,
            // offset 5 and width 10 at px 100, x becomes 85, mirroring the unflipped 105.
            if((transform & 2) != 0)
                x -= srcW;
            if((transform & 1) != 0)
                y -= srcH;
            // The clip uses the rectangle's full size, captured before it is trimmed to the image
            // below.
            int clipW = srcW;
            int clipH = srcH;
            // map the flip bits to a DirectGraphics manipulation
            int manipulation;
            // Value 3, which is both flip bits, becomes a 180-degree rotation rather than two
            // separate flips.
            switch(transform) {
                case 1:
                    manipulation = DirectGraphics.FLIP_VERTICAL;
                    break;

                case 2:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    break;

                case 3:
                    manipulation = 180;
                    break;

                case 4:
                    manipulation = 90;
                    break;

                case 5:
                    manipulation = 8462;
                    break;

                case 6:
                    manipulation = 16474;
                    break;

                case 7:
                    manipulation = 270;
                    break;

                default:
                    manipulation = 0;
                    break;
            }
            // Rectangles that run past the image's right or bottom edge are cut to fit inside it.
            if(srcX + srcW > imageWidth)
                srcW = imageWidth - srcX;
            if(srcY + srcH > imageHeight)
                srcH = imageHeight - srcY;
            if(srcW > 0 && srcH > 0)
                if(y + clipH >= 0 && y < 176) {
                    // The clip is cut to rows 0 to 175. For example, y -10 with height 30 clips to
                    // rows 0 to 19.
                    if(y < 0)
                        GameCanvas.graphics.setClip(x, 0, clipW, clipH - 0 + y);
                    else if(y + clipH > 176)
                        GameCanvas.graphics.setClip(x, y, clipW, 176 - y);
                    else
                        GameCanvas.graphics.setClip(x, y, clipW, clipH);
                    // The source area is drawn at x, y with the chosen manipulation, anchored at
                    // the top-left.
                    GameCanvas.drawRegion(GameCanvas.directGraphics, image,
                            srcX, srcY, srcW, srcH, manipulation, x, y, Graphics.TOP | Graphics.LEFT);
                }
        }

    }
}
