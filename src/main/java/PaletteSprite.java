/*
 * Loads a run-length encoded, palette-indexed sprite sheet from a resource and draws its frames as
 * 16-bit ARGB 4444 pixels through the Nokia DirectGraphics API. load reads the header, palettes
 * and pixel stream, then the per-frame offsets, and selects palette 0. setPalette builds and
 * caches a per-palette table of repeated colours that decode copies runs from. drawFrame puts the
 * frame geometry in the static fX/fY/fW/fH fields, decodes into a shared static buffer and blits
 * it. release drops the data, so later drawFrame calls return early.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

public class PaletteSprite {
  byte[] pixelData;
  byte[] pixelUsage;
  int[] framePartStarts;
  short[][] palette;
  int activePalette;
  short[][][] transformedPalettes;
  short[][] usedPalette;
  int spriteType;
  int width;
  int height;
  int partLength;
  int shift;
  int mask;
  int frameCount;
  static int fX;
  static int fY;
  static int fW;
  static int fH;

  public PaletteSprite() {
  }

  public final void load(String str) {
    // Any read failure is swallowed, which leaves whatever fields were read up to that point.
    try {
      DataInputStream datainputstream = new DataInputStream(getClass()
          .getResourceAsStream(str));
      // The stream holds the type flags, then the header read by readHeader, then an optional
      // per-frame size table when bit 0x40000 is set, then one int start offset into pixelData per
      // frame.
      spriteType = GameCanvas.readInt(datainputstream);
      readHeader(datainputstream);
      if((spriteType & 0x40000) != 0) {
    	  frameCount = GameCanvas.readUnsignedShort(datainputstream);
    	  pixelUsage = new byte[frameCount * 4];
    	  // Each frame has four bytes: unsigned width and height, then signed x and y offsets, as
    	  // setFrameInfo reads them.
    	  GameCanvas.readBytes(datainputstream, pixelUsage, 0, frameCount * 4);
      }
      framePartStarts = new int[frameCount];
      for(int i = 0; i < frameCount; i++)
        framePartStarts[i] = GameCanvas.readInt(datainputstream);

      setPalette(0);
      datainputstream.close();
      datainputstream = null;
    } catch(Exception exception) {
    }
    System.gc();
  }

  private void readHeader(DataInputStream datainputstream) {
    try {
      if((spriteType & 0x400) != 0) {
        width = datainputstream.read() & 0xff;
        height = datainputstream.read() & 0xff;
        frameCount = datainputstream.read() & 0xff;
      }
      shift = datainputstream.read() & 0xff;
      partLength = GameCanvas.readInt(datainputstream);
      // Subtraction binds first, so the mask keeps the low shift bits. For example, shift 4 gives
      // 0xff >> 4 = 0x0f, which leaves the high four bits of each byte for a run length.
      mask = 0xff >> 8 - shift;
      palette = new short[datainputstream.read() & 0xff][];
      int paletteLength = datainputstream.read() & 0xff;
      for(int p = 0; p < palette.length; p++) {
        palette[p] = new short[paletteLength];
        for(int c = 0; c < paletteLength; c++) {
          int color = GameCanvas.readUnsignedShort(datainputstream);

          // Each multiply-and-mask keeps the nibble in its place. For example, alpha nibble 0xA
          // times 69632 is 0xAA000, and masking gives 0xA000, so each entry holds the 4444 value
          // as read.
          int alpha = ((color & 0xf000) >>> 12) * 69632;
          alpha &= 0xf000;
          int red = (color & 0xf00) >>> 8;
          red *= 4352;
          red &= 0xf00;
          int green = ((color & 0xf0) >>> 4) * 272;
          green &= 0xf0;
          color &= 0x0f;
          color *= 0x11;
          color &= 0x0f;
          palette[p][c] = (short)alpha;
          palette[p][c] |= red;
          palette[p][c] |= green;
          palette[p][c] |= color;
        }
      }
      transformedPalettes = new short[palette.length][][];
      pixelData = new byte[partLength];
      GameCanvas.readBytes(datainputstream, pixelData, 0, partLength);
    } catch(Exception exception) {
    }
    System.gc();
  }

  public final boolean setPalette(int i) {
    // With checkPalette 0 the branch is always taken, with no bounds or change test. Otherwise
    // only a different, in-range index is accepted.
    if(GameCanvas.checkPalette == 0 || i < palette.length && activePalette != i) {
      activePalette = i;
      if(transformedPalettes[i] == null) {
        transformedPalettes[i] = new short[palette[i].length][];
        for(int j = 0; j < transformedPalettes[i].length; j++) {
          // Each colour j gets (255 >> shift) + 1 copies, which is the longest run a byte can
          // encode, so decode can arraycopy a whole run from this row. Shift 4 gives 16 entries.
          transformedPalettes[i][j] = new short[(255 >> shift) + 1];
          for(int k = 0; k <= 255 >> shift; k++)
            transformedPalettes[i][j][k] = palette[i][j];

        }

      }
      usedPalette = transformedPalettes[i];
      return true;
    }
    return false;
  }

  public final void setPixel(int paletteIndex, int colorIndex, int argb) {
    // Dropping the cached table forces setPalette to rebuild it from the edited colour.
    transformedPalettes[paletteIndex] = null;
    // reduce a 32-bit ARGB colour to 4444
    int k = argb;
    // Only the top nibble of each channel survives. For example, 0xFF8040C0 becomes 0xF84C.
    k &= 0xf0000000;
    k >>>= 28;
    k <<= 12;
    k &= 0xf000;
    int l = argb;
    l &= 0xf00000;
    l >>>= 20;
    l <<= 8;
    l &= 0xf00;
    k |= l;
    l = argb;
    l &= 0xf000;
    l >>>= 12;
    l <<= 4;
    l &= 0xf0;
    k |= l;
    l = argb;
    l &= 0xf0;
    l >>>= 4;
    l &= 0xf;
    k |= l;
    palette[paletteIndex][colorIndex] = (short)k;
    // Clearing activePalette makes setPalette's change test pass even when paletteIndex was
    // already active.
    activePalette = -1;
    setPalette(paletteIndex);
  }

  public final void invalidate(int i, byte byte0) {
    // Re-selects palette i from its cached table without rebuilding it.
    activePalette = -1;
    setPalette(i);
  }

  public final void reset() {
  }

  public final void release() {
    pixelData = null;
    framePartStarts = null;
    palette = null;
    // A value of -1 makes drawFrame return before it touches the released arrays.
    activePalette = -1;
    transformedPalettes = null;
    usedPalette = null;
    reset();
  }

  public final void setFrameInfo(int i) {
    // Frame geometry goes into static fields, so it holds only until the next call from any
    // sprite. drawFrame reads it straight away.
    if((spriteType & 0x400) != 0) {
      fW = width;
      fH = height;
      fX = 0;
      fY = 0;
    } else {
      i *= 4;
      fW = pixelUsage[i] & 0xff;
      fH = pixelUsage[i + 1] & 0xff;
      fX = pixelUsage[i + 2];
      fY = pixelUsage[i + 3];
    }
  }

  private static short[] _gImgMapPix;
  /**
   * This shared decode buffer is reused by every sprite. Frames over 1599 pixels get a fresh array
   * for each decode.
   */
  private static short[] sharedRow = new short[1599];

  private void decode(int startFrame, int pixelCount) {
    
    int destPos = 0;

    if(pixelCount > sharedRow.length) {
        _gImgMapPix = new short[pixelCount];
    }
    else
    {
        _gImgMapPix = sharedRow;
    }

    short palette[] = this.palette[activePalette];
    // startFrame becomes the offset of the frame's first byte in pixelData.
    startFrame = framePartStarts[startFrame];

    while(destPos < pixelCount) {
      // high bits of a byte hold a run length, low bits a colour index
      int o = (pixelData[startFrame]&0xff) >> shift;
      if(o == 0) {
        // A zero run field means a single pixel, taken straight from the raw palette row.
        _gImgMapPix[destPos++] = palette[pixelData[startFrame++] & mask];
        continue;
      }
      // Runs store their length minus one, so a field of 3 writes 4 copies of the colour.
      o++;
      System.arraycopy(
          usedPalette[pixelData[startFrame++] & mask],
          0, _gImgMapPix, destPos, o);
      destPos += o;
    }
  }

  public final void drawFrame(int frame, int x, int y,
      boolean flipH, boolean flipV) {
    if(frame >= frameCount)
      return;
    if(activePalette < 0)
      return;
    setFrameInfo(frame);
    if(fW <= 0 || fH <= 0)
      return;
    // Flipping mirrors the frame around the anchor. With fX 3 and fW 10 at x 100, it draws at 87
    // instead of 103.
    if(flipH)
      x -= fW + fX;
    else
      x += fX;
    if(flipV)
      y -= fH + fY;
    else
      y += fY;
    // Because frame < frameCount here, the modulo yields frame itself. For example, frame 2,
    // frameCount 5 and palette 1 give (2 + 5) % 5 = 2.
    decode((frame + frameCount * activePalette) % frameCount, fW * fH);
    int rowTrans = 0;
    rowTrans |= (flipH ? DirectGraphics.FLIP_HORIZONTAL : 0);
    rowTrans |= (flipV ? DirectGraphics.FLIP_VERTICAL : 0);
    // The buffer is drawn with transparency on and format 4444, the 16-bit ARGB layout the palette
    // rows hold.
    GameCanvas.directGraphics.drawPixels(_gImgMapPix, true, 0, fW, x, y, fW, fH,
        rowTrans, 4444);
    // Clearing the static reference stops a large one-off buffer from being kept alive.
    _gImgMapPix = null;
  }

}
