/*
 * Static helpers for a game's frame loop: key tracking with edge detection, auto-repeat and a
 * recorded digit buffer checked by matchSequence; text measuring, wrapping and drawing in either a
 * system Font or a bitmap font from fontSets, chosen by bit 7 of fontMode through setMode;
 * fixed-point maths; particles that light screen rows for fillGradient; and hit-box tests on
 * SceneNode. Text goes through toGlyphCodes into packed codes (advance << 8 | glyph), then
 * wrapLines or wrapGlyphs into packed line words, then drawWrapped. Numbers go through packDigits
 * or packTime, then buildNumber into lineBuffer, then drawBuffer or drawNumber. pressKey and
 * releaseKey set keyDown; held and pressed change only in updateKeys.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil {
   /**
    * Count of wildcard keys that the last successful matchSequence copied into matchBuffer.
    */
   public static int pendingCount;
   /**
    * Number of digits recorded into keyBuffer; updateKeys adds to it while recording, and a
    * successful matchSequence or a long pause resets it to 0.
    */
   public static int inputCount;
   /**
    * Raw code from the last pressKey; updateKeys consumes it while recording and sets it back to
    * 0.
    */
   public static int lastKey;
   /**
    * Bit masks rebuilt by updateKeys, where bit n stands for keyCodes[n]: held has the keys down
    * now, pressed the ones that went down at this update or auto-repeated.
    */
   public static int held;
   public static int pressed;
   /**
    * Value of GameScreen.lastFrameTime when updateKeys last consumed a key while recording.
    */
   public static long lastKeyTime;
   /**
    * Bit 7 (value 128) selects the bitmap font fontSets[fontIndex]; when clear, the system Font in
    * font is used.
    */
   public static int fontMode;
   /**
    * Written by pressKey and releaseKey; updateKeys copies it into keyDownNow, so a press between
    * two updates is seen at the next one.
    */
   public static boolean[] keyDown;
   private static boolean[] keyDownNow;
   private static boolean[] keyDownBefore;
   /**
    * Per-key auto-repeat countdown: 500 after pressKey, 120 after each repeat.
    */
   private static int[] repeatTimers;
   public static boolean autoRepeat = false;
   public static boolean recording = false;
   private static int fontIndex;
   /**
    * For a glyph index g, frameRects[g][2] is its width and paint is called with g + 1;
    * offsets[0][0] is the advance of a character with no glyph and offsets[0][1] the line height.
    */
   public static Sprite[] fontSets;
   private static Font font;
   /**
    * Endpoints blended by fillGradient: level 0 gives colorStart, level 256 gives colorEnd.
    */
   public static int colorStart;
   public static int colorEnd;
   /**
    * One blend level per screen row, written by updateParticles and read by fillGradient; null
    * turns the gradient off.
    */
   public static int[] rowColors;
   /**
    * Index n of a code is bit n of held and pressed. 55 and 57 appear twice, so each of them sets
    * two indices (14 and 17, 16 and 18).
    */
   private static final int[] keyCodes = new int[]{-3, -4, -1, -2, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 55, 57};
   /**
    * Only indices 0 to 3 auto-repeat.
    */
   private static final boolean[] repeatable = new boolean[]{true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
   /**
    * Low nibbles of recorded key codes in the range 48 to 63, so a code of 53 stores 5.
    */
   public static int[] keyBuffer = new int[8];
   /**
    * Filled by matchSequence with the keys found at wildcard positions, in order.
    */
   public static int[] matchBuffer = new int[8];
   /**
    * Extra pixels added after each bitmap glyph's width when measuring and building glyph codes.
    */
   public static int glyphSpacing = 1;
   /**
    * Output of buildNumber: up to eight digits plus one separator, each as advance << 8 | glyph.
    */
   public static int[] lineBuffer = new int[9];
   /**
    * Number of used entries in lineBuffer, set by buildNumber.
    */
   private static int glyphCount;
   /**
    * Ten particles of four ints each; a life of 0 or less marks a free slot.
    */
   public static int[] particles = new int[40];

   /**
    * Moves each RGB channel of color toward target by amount/256; in the blended case only bits 0
    * to 23 are kept. amount <= 0 returns color unchanged and amount >= 256 returns target.
    * Example: red 0 toward red 200 at amount 128 gives 0 + (200 * 128 >> 8) = 100.
    */
   public static final int blendColor(int color, int target, int amount) {
      if(amount > 0) {
         if(amount >= 256) {
            color = target;
         } else {
            int red = (color & 16711680) >> 16;
            int green = (color & '\uff00') >> 8;
            int blue = color & 255;
            color = (red + ((((target & 16711680) >> 16) - red) * amount >> 8) & 255) << 16 | (green + ((((target & '\uff00') >> 8) - green) * amount >> 8) & 255) << 8 | blue + (((target & 255) - blue) * amount >> 8) & 255;
         }
      }

      return color;
   }

   /**
    * Cheap distance estimate: the larger axis difference plus half the smaller. From (0,0) to
    * (3,4) it gives 4 + (3 >> 1) = 5.
    */
   public static final int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1 < 0?-(x2 - x1):x2 - x1;
      int dy = y2 - y1 < 0?-(y2 - y1):y2 - y1;
      return dx > dy?dx + (dy >> 1):dy + (dx >> 1);
   }

   /**
    * Approximates the square root of value << shift with five Newton steps starting from value >>
    * 1, each step truncated to int. Example value 100, shift 0: 50, 26, 14, 10, 10. A value of 0
    * or 1 gives a start of 0 and returns 0 at once.
    */
   public static final int isqrt(long value, int shift) {
      long root = value >> 1;

      int iteration = 0;

      while(iteration < 5 && root != 0L) {
         root = (int)(root + (value << shift) / root >> 1);
         ++iteration;
      }

      return (int)root;
   }

   /**
    * Fills buffer from offset with up to length bytes, asking for at most 1024 per read call, and
    * stops early when read returns less than 1. Returns the count actually read, which can be
    * below length.
    */
   public static final int readBytes(InputStream in, byte[] buffer, int offset, int length) throws IOException {
      int total = 0;

      do {
         int chunk;
         if((chunk = length - total) > 1024) {
            chunk = 1024;
         }

         int read;
         if((read = in.read(buffer, offset, chunk)) < 1) {
            break;
         }

         total += read;
         offset += read;
      } while(total < length);

      return total;
   }

   /**
    * Pixel width of count characters from start. System Font mode defers to Font.substringWidth;
    * bitmap mode maps each upper-cased character to a glyph as drawText does and sums frame width
    * plus glyphSpacing, or offsets[0][0] for a character with no glyph, such as a space.
    */
   public static final int measureSubstring(String text, int start, int count) {
      int width = 0;
      if((fontMode & 128) == 0) {
         return font.substringWidth(text, start, count);
      } else {
         String upper = text.toUpperCase();

         for(int done = 0; done < count; ++start) {
            char ch = upper.charAt(start);
            int glyph = -1;
            // Glyph layout: A to Z are 0 to 25, digits 26 to 35, punctuation 36 to 46 and 80 to
            // 84, and characters 191 to 223 go to 47 + ch - 191, that is 47 to 79.
            if(ch >= 65 && ch <= 90) {
               glyph = ch - 65;
            } else if(ch >= 48 && ch <= 57) {
               glyph = 26 + (ch - 48);
            } else if(ch == 44) {
               glyph = 36;
            } else if(ch == 46) {
               glyph = 37;
            } else if(ch == 58) {
               glyph = 38;
            } else if(ch == 34) {
               glyph = 39;
            } else if(ch == 47) {
               glyph = 40;
            } else if(ch == 63) {
               glyph = 41;
            } else if(ch == 33) {
               glyph = 42;
            } else if(ch == 39) {
               glyph = 43;
            } else if(ch == 40) {
               glyph = 44;
            } else if(ch == 41) {
               glyph = 45;
            } else if(ch == 36) {
               glyph = 80;
            } else if(ch == 35) {
               glyph = 81;
            } else if(ch == 45) {
               glyph = 82;
            } else if(ch == 43) {
               glyph = 83;
            } else if(ch == 42) {
               glyph = 84;
            } else if(ch == 161) {
               glyph = 46;
            } else if(ch >= 191 && ch <= 223) {
               // 'ß' is taken from the original text
               if(text.charAt(start) == 223) {
                  ch = text.charAt(start);
               }

               // Example: ch 192 maps to glyph 48.
               glyph = 47 + ch - 191;
            }

            if(glyph != -1) {
               width += fontSets[fontIndex].frameRects[glyph][2] + glyphSpacing;
            } else {
               width += fontSets[fontIndex].offsets[0][0];
            }

            ++done;
         }

         return width;
      }
   }

   /**
    * Height of lines.length rows with lineGap between rows but not after the last. Example: 3
    * lines, height 10, gap 2 give 2 * 12 + 10 = 34.
    */
   public static final int measureHeight(int[] lines, int lineGap) {
      return (fontMode & 128) == 0?(lines.length - 1) * (font.getHeight() + lineGap) + font.getHeight():(lines.length - 1) * (fontSets[fontIndex].offsets[0][1] + lineGap) + fontSets[fontIndex].offsets[0][1];
   }

   /**
    * Sums the advance byte (bits 8 to 15) of count glyph codes from start; returns -1 in system
    * Font mode, where glyph codes are not used.
    */
   public static final int sumWidthRange(int[] glyphs, int start, int count) {
      if((fontMode & 128) != 0) {
         int width = 0;

         for(int done = 0; done < count; ++done) {
            width += glyphs[start] >> 8 & 255;
            ++start;
         }

         return width;
      } else {
         return -1;
      }
   }

   /**
    * result gets vector << (32 - 2 * shift) divided by the length from isqrt of the squared length
    * shifted by 2 * shift; since that length carries shift fraction bits, the unit components
    * carry 32 - 3 * shift (8 for shift 8). Squares are taken in long so large components do not
    * overflow int. A zero length leaves result untouched and returns 0.
    */
   public static final int normalizeVector(int[] vector, int[] result, int shift) {
      int resultShift = 32 - (shift << 1);
      long length;
      if((length = isqrt((long)vector[0] * (long)vector[0] + (long)vector[1] * (long)vector[1], shift << 1)) > 0L) {
         result[0] = (int)(((long)vector[0] << resultShift) / length);
         result[1] = (int)(((long)vector[1] << resultShift) / length);
      }

      return (int)length;
   }

   /**
    * Per-update key step: the recording step first, then keyDown is copied into keyDownNow with
    * the previous copy kept in keyDownBefore, and held and pressed are derived from the two.
    */
   public static final void updateKeys() {
      if(recording) {
         if(lastKey != 0) {
            lastKeyTime = GameScreen.lastFrameTime;
            // Only codes whose bits 4 to 7 equal 3 (48 to 63) are recorded, as their low nibble,
            // and only while keyBuffer has room; any other key still refreshes lastKeyTime.
            if((lastKey & 240) == 48 && inputCount < keyBuffer.length) {
               keyBuffer[inputCount++] = lastKey & 15;
            }

            lastKey = 0;
         } else if(GameScreen.lastFrameTime - lastKeyTime > 4000L) {
            inputCount = 0;
         }
      }

      pressed = held = 0;

      for(int key = 0; key < keyDown.length; ++key) {
         // keyDownBefore ends up holding last update's state and keyDownNow this update's. held
         // and pressed are built from these copies, not from keyDown, which pressKey and
         // releaseKey write.
         keyDownBefore[key] = keyDownNow[key];
         keyDownNow[key] = keyDown[key];
         // A held repeatable key counts its timer down by frameDelta; below 0 the previous state
         // is treated as up, so the key shows in pressed again, and the timer restarts at 120.
         // With 500 set by pressKey, the first repeat comes after about 500 units and later ones
         // every 120.
         if(keyDownNow[key] && repeatable[key] && autoRepeat && (repeatTimers[key] = (int)(repeatTimers[key] - GameScreen.frameDelta)) < 0) {
            keyDownBefore[key] = false;
            repeatTimers[key] = 120;
         }

         if(keyDownNow[key]) {
            held |= 1 << key;
         }

         if(keyDownNow[key] && !keyDownBefore[key]) {
            pressed |= 1 << key;
         }
      }

      // Keys at indices 5 and 6 are cleared after each update, so a press of them stays in held
      // for a single update unless pressKey sets it again.
      keyDown[5] = keyDown[6] = keyDownBefore[5] = keyDownBefore[6] = false;
   }

   /**
    * Turns nibble-packed digits from packDigits or packTime into glyph codes in lineBuffer.
    * Leading zeros are dropped until position is below minDigits; after the first printed digit
    * minDigits follows position, so every later digit prints. withSeparator adds a separator glyph
    * after the digit at position 2 and keeps at least two digits. Example 0x105 (packTime of 1300
    * ticks) prints 1, separator, 0, 5; 0x005 prints only 0 and 5, with no separator.
    */
   public static final void buildNumber(int digits, int minDigits, boolean withSeparator) {
      if(withSeparator && minDigits < 2) {
         minDigits = 2;
      }

      int count = 0;

      // digits holds one decimal digit per nibble
      for(int position = 7; position >= 0; --position) {
         int digit = digits >> (position << 2) & 15;
         if(digit < 10 && (digit != 0 || position < minDigits)) {
            // tagData[0][d] holds one more than the glyph index of digit d; entry 10 is the one
            // used as separator.
            int frame = fontSets[fontIndex].tagData[0][digit] - 1;
            lineBuffer[count++] = fontSets[fontIndex].frameRects[frame][2] + glyphSpacing << 8 | frame;
            if(withSeparator && position == 2) {
               lineBuffer[count++] = fontSets[fontIndex].frameRects[fontSets[fontIndex].tagData[0][10] - 1][2] + glyphSpacing << 8 | fontSets[fontIndex].tagData[0][10] - 1;
            }

            minDigits = position;
         }
      }

      // Kept for drawBuffer and drawNumber, which read only this many entries.
      glyphCount = count;
   }

   // Skips count bytes of the stream, stopping early when nothing more can be skipped.
   public static final void skipBytes(InputStream in, int count) throws IOException {
      int skipped = 0;

      while(true) {
         int step;
         if((step = (int)in.skip(count - skipped)) >= 1) {
            if((skipped += step) >= count) {
               break;
            }
            continue;
         }
         break;
      }

   }

   /**
    * Draws the glyph codes left by buildNumber with their own proportional advances.
    */
   public static final void drawBuffer(Graphics g, int x, int y) {
      int offset = 0;

      // align the text at the first glyph 38 or 10
      for(int index = 0; index < glyphCount; ++index) {
         int glyph = lineBuffer[index] & 255;
         if(glyph == 38 || glyph == 10) {
            // x moves left by the widths before that glyph, so the given x marks where it starts;
            // without such a glyph x stays the left edge.
            x -= offset;
            break;
         }

         offset += lineBuffer[index] >> 8 & 255;
      }

      drawGlyphsCount(g, x, y, lineBuffer, glyphCount);
   }

   /**
    * fill is in 1/256 of width: width 100 and fill 128 give 50 filled pixels and 50 empty.
    * centered makes x the bar's middle. The border rectangle starts one pixel up and left of the
    * bar.
    */
   public static final void drawBar(Graphics g, int x, int y, int width, int height, int fill, int fillColor, int emptyColor, int borderColor, boolean centered) {
      int filled = width * fill >> 8;
      int empty = width - filled;
      x -= centered?width >> 1:0;
      if(filled > 0) {
         g.setColor(fillColor);
         g.fillRect(x, y, filled, height);
      }

      if(empty > 0) {
         g.setColor(emptyColor);
         g.fillRect(x + filled, y, empty, height);
      }

      g.setColor(borderColor);
      g.drawRect(x - 1, y - 1, width, height);
   }

   /**
    * Draws text at its top-left. Bitmap mode uses the same mapping as measureWidth but advances by
    * frame width plus 1 instead of glyphSpacing, and moves past a character with no glyph by
    * offsets[0][0].
    */
   public static final void drawText(Graphics g, int x, int y, String text) {
      if((fontMode & 128) != 0) {
         int length = text.length();
         String upper = text.toUpperCase();

         for(int index = 0; index < length; ++index) {
            char ch = upper.charAt(index);
            int glyph = -1;
            if(ch >= 65 && ch <= 90) {
               glyph = ch - 65;
            } else if(ch >= 48 && ch <= 57) {
               glyph = 26 + (ch - 48);
            } else if(ch == 44) {
               glyph = 36;
            } else if(ch == 46) {
               glyph = 37;
            } else if(ch == 58) {
               glyph = 38;
            } else if(ch == 34) {
               glyph = 39;
            } else if(ch == 47) {
               glyph = 40;
            } else if(ch == 63) {
               glyph = 41;
            } else if(ch == 33) {
               glyph = 42;
            } else if(ch == 39) {
               glyph = 43;
            } else if(ch == 40) {
               glyph = 44;
            } else if(ch == 41) {
               glyph = 45;
            } else if(ch == 36) {
               glyph = 80;
            } else if(ch == 35) {
               glyph = 81;
            } else if(ch == 45) {
               glyph = 82;
            } else if(ch == 43) {
               glyph = 83;
            } else if(ch == 42) {
               glyph = 84;
            } else if(ch == 161) {
               glyph = 46;
            } else if(ch >= 191 && ch <= 223) {
               // 'ß' is taken from the original text
               if(text.charAt(index) == 223) {
                  ch = text.charAt(index);
               }

               glyph = 47 + ch - 191;
            }

            if(glyph != -1) {
               // paint is called with glyph + 1, as at every paint call in this class, while
               // frameRects is indexed by the glyph itself.
               fontSets[fontIndex].paint(g, x, y, glyph + 1, false);
               x += fontSets[fontIndex].frameRects[glyph][2] + 1;
            } else {
               x += fontSets[fontIndex].offsets[0][0];
            }
         }

      } else {
         g.setFont(font);
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws glyph codes from toGlyphCodes in bitmap mode only; a code whose glyph byte is 85 or
    * more, such as 255 for an unmapped character, only moves x by its advance.
    */
   public static final void drawGlyphs(Graphics g, int x, int y, int[] glyphs) {
      if((fontMode & 128) != 0) {
         int length = glyphs.length;

         for(int index = 0; index < length; ++index) {
            int glyph = glyphs[index] & 255;
            int advance = glyphs[index] >> 8 & 255;
            if(glyph < 85) {
               fontSets[fontIndex].paint(g, x, y, glyph + 1, false);
            }

            x += advance;
         }

      }
   }

   /**
    * Like drawGlyphs for the first count codes; count is clamped to the array length and a null
    * array draws nothing.
    */
   public static final void drawGlyphsCount(Graphics g, int x, int y, int[] glyphs, int count) {
      if(glyphs != null && (fontMode & 128) != 0) {
         count = count < glyphs.length?count:glyphs.length;

         for(int index = 0; index < count; ++index) {
            int glyph = glyphs[index] & 255;
            int advance = glyphs[index] >> 8 & 255;
            if(glyph < 85) {
               fontSets[fontIndex].paint(g, x, y, glyph + 1, false);
            }

            x += advance;
         }

      }
   }

   /**
    * Debug overlay drawn only when GameScreen.showDebugInfo is set; the box colour depends on flag
    * bit 16, and positions in 1/8 pixels are shifted by 3 and made camera-relative.
    */
   public static final void drawBounds(Graphics g, SceneNode entity) {
      if(entity.hitBox != null && GameScreen.showDebugInfo) {
         if((entity.flags & 16) == 0) {
            g.setColor(16711680);
         } else {
            g.setColor(3210752 + 304);
         }

         // hitBox[0..1] is the centre and [4..5] the half size, so this is the top-left corner;
         // [2..3] gives the drawn width and height.
         int left = (entity.posX - entity.anchorOffsetX + entity.hitBox[0] - entity.hitBox[4] >> 3) - Scene.cameraPixelX;
         int top = (entity.posY - entity.anchorOffsetY + entity.hitBox[1] - entity.hitBox[5] >> 3) - Scene.cameraPixelY;
         int width = entity.hitBox[2] >> 3;
         int height = entity.hitBox[3] >> 3;
         g.drawRect(left, top, width, height);
         g.setColor(2105599);
         // posX >> 8 is pixels / 32, so a tile is 32 pixels. The second rectangle marks the corner
         // of the entity's chunk at the hit box size. Negative tiles count as chunk 0, and
         // Scene.chunkShift sets the chunk size on both axes.
         int tileX = entity.posX >> 8;
         int tileY = entity.posY >> 8;
         int chunkX = tileX < 0?0:tileX >> Scene.chunkShift;
         int chunkY = tileY < 0?0:tileY >> Scene.chunkShift;
         g.drawRect((chunkX << Scene.chunkShift << 5) - Scene.cameraPixelX, (chunkY << Scene.chunkShift << 5) - Scene.cameraPixelY, width, height);
      }
   }

   // True when the point lies inside the entity's hit box. Centre [0..1] and half size [4..5]
   // are in 1/8 pixels, relative to the anchored position.
   public static final boolean isInside(SceneNode entity, int x, int y) {
      return entity.hitBox != null
         && Math.abs(x - (entity.posX - entity.anchorOffsetX + entity.hitBox[0])) < entity.hitBox[4]
         && Math.abs(y - (entity.posY - entity.anchorOffsetY + entity.hitBox[1])) < entity.hitBox[5];
   }

   // True when the hit boxes of a and b overlap on both axes.
   public static final boolean overlaps(SceneNode a, SceneNode b) {
      // The tests are strict, so boxes that only touch do not overlap.
      return a.hitBox != null && b.hitBox != null
         && Math.abs(a.posX - a.anchorOffsetX + a.hitBox[0] - (b.posX - b.anchorOffsetX + b.hitBox[0])) < a.hitBox[4] + b.hitBox[4]
         && Math.abs(a.posY - a.anchorOffsetY + a.hitBox[1] - (b.posY - b.anchorOffsetY + b.hitBox[1])) < a.hitBox[5] + b.hitBox[5];
   }

   // True when the two points are closer than rangeX and rangeY on each axis.
   public static final boolean isNear(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
      return Math.abs(x1 - x2) < rangeX && Math.abs(y1 - y2) < rangeY;
   }

   /**
    * Draws count glyph codes from index start, advancing x by each code's advance byte;
    * drawWrapped uses it for one line.
    */
   public static final void drawGlyphsRange(Graphics g, int[] glyphs, int start, int count, int x, int y) {
      if(glyphs != null && (fontMode & 128) != 0) {
         for(int done = 0; done < count; ++done) {
            int glyph = glyphs[start] & 255;
            int advance = glyphs[start] >> 8 & 255;
            if(glyph < 85) {
               fontSets[fontIndex].paint(g, x, y, glyph + 1, false);
            }

            x += advance;
            ++start;
         }

      }
   }

   /**
    * rect holds x1, y1, x2, y2 and a progress rect[4] from 0 to 255. Below 128 the first edge
    * grows to rect[4] * 2 / 256 of its length; from 128 on, the first edge is full and the second
    * grows by (rect[4] - 128) * 2. Example rect[4] = 192: first edge full, second 128/256, half.
    * horizontalFirst draws the top then the right edge; otherwise the left then the bottom edge.
    */
   public static final void drawEdges(Graphics g, int[] rect, boolean horizontalFirst) {
      int first = rect[4] < 128?rect[4] << 1:256;
      int second = rect[4] >= 128?(rect[4] - 128 << 1):0;
      int width = rect[2] - rect[0];
      int height = rect[3] - rect[1];
      if(horizontalFirst) {
         if(first > 0) {
            g.drawLine(rect[0], rect[1], rect[0] + (width * first >> 8), rect[1]);
         }

         if(second > 0) {
            g.drawLine(rect[2], rect[1], rect[2], rect[1] + (height * second >> 8));
         }
      } else {
         if(first > 0) {
            g.drawLine(rect[0], rect[1], rect[0], rect[1] + (height * first >> 8));
         }

         if(second > 0) {
            g.drawLine(rect[0], rect[3], rect[0] + (width * second >> 8), rect[3]);
         }

      }
   }

   /**
    * Draws, in bitmap mode only, the visible lines of a wrapLines or wrapGlyphs result inside a
    * box of width by height at x, y; a negative scrollY moves the text up.
    */
   public static final void drawWrapped(Graphics g, int[] glyphs, int[] lines, int x, int y, int width, int height, int scrollY, int lineGap, boolean centered, int maxGlyphs) {
      if((fontMode & 128) != 0) {
         int lineHeight = getFontHeight();
         int line = scrollY < 0?-scrollY / (lineHeight + lineGap):0;
         int lineY = scrollY + line * (lineHeight + lineGap);

         for(; line < lines.length; ++line) {
            // -1 marks an empty line, which draws nothing but still takes its row.
            if(lines[line] != -1) {
               int length = lines[line] & 255;
               if(lineY + lineHeight > 0 && lineY < height) {
                  // Line word: width in bits 20 to 31, start in bits 8 to 19, length in bits 0 to
                  // 7.
                  int start = lines[line] >> 8 & 4095;
                  int lineWidth = lines[line] >> 20 & 4095;
                  // maxGlyphs limits how many glyph codes show in total, so raising it lets later
                  // glyphs appear; a line starting at or after that limit ends the drawing.
                  if(length > maxGlyphs - start) {
                     length = maxGlyphs - start;
                  }

                  if(length <= 0) {
                     return;
                  }

                  if(centered) {
                     drawGlyphsRange(g, glyphs, start, length, x + (width - lineWidth >> 1), y + lineY);
                  } else {
                     drawGlyphsRange(g, glyphs, start, length, x, y + lineY);
                  }
               }
            }

            // Stops once the next row starts below the box.
            if((lineY += lineHeight + lineGap) > height) {
               return;
            }
         }

      }
   }

   /**
    * Checks the recorded digits in keyBuffer against sequence when both have the same length. An
    * entry with bit 4 (value 16) set matches any digit, which is copied into matchBuffer in order.
    * Example: {1, 16, 3} against 1, 7, 3 returns true with matchBuffer[0] = 7 and pendingCount 1.
    * Success clears inputCount; a mismatch leaves the buffer as it is.
    */
   public static final boolean matchSequence(int[] sequence) {
      if(sequence.length == inputCount) {
         pendingCount = 0;

         for(int index = 0; index < sequence.length; ++index) {
            if((sequence[index] & 16) == 0) {
               if(sequence[index] != keyBuffer[index]) {
                  return false;
               }
            } else {
               matchBuffer[pendingCount++] = keyBuffer[index];
            }
         }

         inputCount = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Converts text to glyph codes with the shared character mapping; returns null for null text or
    * in system Font mode. A character with no glyph gets glyph byte 255 and the advance
    * offsets[0][0].
    */
   public static final int[] toGlyphCodes(String text) {
      if(text != null && (fontMode & 128) != 0) {
         int length = text.length();
         int[] codes = new int[length];
         String upper = text.toUpperCase();

         for(int index = 0; index < length; ++index) {
            char ch = upper.charAt(index);
            int glyph = -1;
            if(ch >= 65 && ch <= 90) {
               glyph = ch - 65;
            } else if(ch >= 48 && ch <= 57) {
               glyph = 26 + (ch - 48);
            } else if(ch == 44) {
               glyph = 36;
            } else if(ch == 46) {
               glyph = 37;
            } else if(ch == 58) {
               glyph = 38;
            } else if(ch == 34) {
               glyph = 39;
            } else if(ch == 47) {
               glyph = 40;
            } else if(ch == 63) {
               glyph = 41;
            } else if(ch == 33) {
               glyph = 42;
            } else if(ch == 39) {
               glyph = 43;
            } else if(ch == 40) {
               glyph = 44;
            } else if(ch == 41) {
               glyph = 45;
            } else if(ch == 36) {
               glyph = 80;
            } else if(ch == 35) {
               glyph = 81;
            } else if(ch == 45) {
               glyph = 82;
            } else if(ch == 43) {
               glyph = 83;
            } else if(ch == 42) {
               glyph = 84;
            } else if(ch == 161) {
               glyph = 46;
            } else if(ch >= 191 && ch <= 223) {
               // 'ß' is taken from the original text
               if(text.charAt(index) == 223) {
                  ch = text.charAt(index);
               }

               glyph = 47 + ch - 191;
            }

            // advance in bits 8-15, glyph index in bits 0-7
            codes[index] = (glyph != -1?fontSets[fontIndex].frameRects[glyph][2] + glyphSpacing:fontSets[fontIndex].offsets[0][0]) << 8 | glyph & 255;
         }

         return codes;
      } else {
         return null;
      }
   }

   // Each line is packed as width << 20 | start << 8 | length, or -1 for an empty line.
   public static final int[] wrapLines(String text, int maxWidth) {
      // Breaks at spaces and newlines so each line's measured width stays within maxWidth where a
      // break allows; fields are masked to 12, 12 and 8 bits, so starts and widths above 4095 and
      // lengths above 255 wrap around.
      int lineCount = 0;
      int[] lines = null;
      int length = text.length();

      // the first pass counts the lines, the second one fills them in
      for(int pass = 0; pass < 2; ++pass) {
         // Both passes must take identical branches: the first only counts, and its lineCount
         // sizes the array the second fills.
         boolean store = (pass & 1) != 0;
         if(store) {
            lines = new int[lineCount];
         }

         lineCount = 0;
         int line = 0;
         int lineStart = 0;
         int lastBreak = 0;

         for(int pos = 0; pos <= length; ++pos) {
            // The end of text acts as a trailing space, so the last word also gets the width
            // check.
            char ch = pos < length?text.charAt(pos):32;
            if(ch == 32 || ch == 10) {
               if(lineStart != pos + 1) {
                  int width;
                  if((width = measureSubstring(text, lineStart, pos - lineStart)) > maxWidth) {
                     // No earlier break on this line fit, so the over-wide span is stored as it
                     // is.
                     if(lineStart == lastBreak) {
                        if(store) {
                           lines[line++] = (width & 4095) << 20 | (lineStart & 4095) << 8 | pos - lineStart & 255;
                        }

                        lastBreak = pos + 2;
                        lineStart = pos + 2;
                     } else {
                        if(store) {
                           // The line closes at the last space that fit; its width is the full
                           // width minus the width from that space to pos.
                           int lineWidth = width - measureSubstring(text, lastBreak + 1, pos - lastBreak - 1);
                           lines[line++] = (lineWidth & 4095) << 20 | (lineStart & 4095) << 8 | lastBreak + 1 - lineStart & 255;
                        }

                        lineStart = lastBreak + 2;
                        lastBreak = pos - 1;
                     }

                     ++lineCount;
                  } else {
                     // The text so far fits; pos - 1 is kept so that lastBreak + 1 is this space.
                     lastBreak = pos - 1;
                  }
               }

               // A newline always ends the line; one at the start of a line stores -1.
               if(ch == 10) {
                  if(store) {
                     if(lineStart != pos) {
                        lines[line] = (measureSubstring(text, lineStart, pos - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | pos - lineStart & 255;
                     } else {
                        lines[line] = -1;
                     }

                     ++line;
                  }

                  ++lineCount;
                  lastBreak = pos + 1;
                  lineStart = pos + 1;
               }
            }
         }

         // Text after the last break becomes the final line.
         if(lineStart != length) {
            if(store) {
               lines[line] = (measureSubstring(text, lineStart, text.length() - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | text.length() - lineStart & 255;
            }

            ++lineCount;
         }
      }

      return lines;
   }

   /**
    * Same wrapping as wrapLines, but widths come from the advance bytes of glyphs, such as those
    * toGlyphCodes builds, while text supplies the break characters; glyphs and text must line up
    * index for index, and text must be at least as long as glyphs.
    */
   public static final int[] wrapGlyphs(int[] glyphs, String text, int maxWidth) {
      int lineCount = 0;
      int[] lines = null;
      int length = glyphs.length;

      for(int pass = 0; pass < 2; ++pass) {
         boolean store = (pass & 1) != 0;
         if(store) {
            lines = new int[lineCount];
         }

         lineCount = 0;
         int line = 0;
         int lineStart = 0;
         int lastBreak = 0;

         for(int pos = 0; pos <= length; ++pos) {
            char ch = pos < length?text.charAt(pos):32;
            if(ch == 32 || ch == 10) {
               if(lineStart != pos + 1) {
                  int width;
                  if((width = sumWidthRange(glyphs, lineStart, pos - lineStart)) > maxWidth) {
                     if(lineStart == lastBreak) {
                        if(store) {
                           lines[line++] = (width & 4095) << 20 | (lineStart & 4095) << 8 | pos - lineStart & 255;
                        }

                        lastBreak = pos + 2;
                        lineStart = pos + 2;
                     } else {
                        if(store) {
                           // Here the kept part is summed directly rather than found by
                           // subtraction.
                           int lineWidth = sumWidthRange(glyphs, lineStart, lastBreak + 1 - lineStart);
                           lines[line++] = (lineWidth & 4095) << 20 | (lineStart & 4095) << 8 | lastBreak + 1 - lineStart & 255;
                        }

                        lineStart = lastBreak + 2;
                        lastBreak = pos - 1;
                     }

                     ++lineCount;
                  } else {
                     lastBreak = pos - 1;
                  }
               }

               if(ch == 10) {
                  if(store) {
                     if(lineStart != pos) {
                        lines[line] = (sumWidthRange(glyphs, lineStart, pos - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | pos - lineStart & 255;
                     } else {
                        lines[line] = -1;
                     }

                     ++line;
                  }

                  ++lineCount;
                  lastBreak = pos + 1;
                  lineStart = pos + 1;
               }
            }
         }

         if(lineStart != length) {
            if(store) {
               lines[line] = (sumWidthRange(glyphs, lineStart, glyphs.length - lineStart) & 4095) << 20 | (lineStart & 4095) << 8 | glyphs.length - lineStart & 255;
            }

            ++lineCount;
         }
      }

      return lines;
   }

   /**
    * Width of the whole string, by the same rules as measureSubstring.
    */
   public static final int measureWidth(String text) {
      int width = 0;
      if((fontMode & 128) == 0) {
         return font.stringWidth(text);
      } else {
         int length = text.length();
         String upper = text.toUpperCase();

         for(int index = 0; index < length; ++index) {
            char ch = upper.charAt(index);
            int glyph = -1;
            if(ch >= 65 && ch <= 90) {
               glyph = ch - 65;
            } else if(ch >= 48 && ch <= 57) {
               glyph = 26 + (ch - 48);
            } else if(ch == 44) {
               glyph = 36;
            } else if(ch == 46) {
               glyph = 37;
            } else if(ch == 58) {
               glyph = 38;
            } else if(ch == 34) {
               glyph = 39;
            } else if(ch == 47) {
               glyph = 40;
            } else if(ch == 63) {
               glyph = 41;
            } else if(ch == 33) {
               glyph = 42;
            } else if(ch == 39) {
               glyph = 43;
            } else if(ch == 40) {
               glyph = 44;
            } else if(ch == 41) {
               glyph = 45;
            } else if(ch == 36) {
               glyph = 80;
            } else if(ch == 35) {
               glyph = 81;
            } else if(ch == 45) {
               glyph = 82;
            } else if(ch == 43) {
               glyph = 83;
            } else if(ch == 42) {
               glyph = 84;
            } else if(ch == 161) {
               glyph = 46;
            } else if(ch >= 191 && ch <= 223) {
               // 'ß' is taken from the original text
               if(text.charAt(index) == 223) {
                  ch = text.charAt(index);
               }

               glyph = 47 + ch - 191;
            }

            if(glyph != -1) {
               width += fontSets[fontIndex].frameRects[glyph][2] + glyphSpacing;
            } else {
               width += fontSets[fontIndex].offsets[0][0];
            }
         }

         return width;
      }
   }

   /**
    * Widest line width in a wrapLines or wrapGlyphs result, ignoring -1 entries; 0 for an empty
    * array.
    */
   public static final int maxWidth(int[] lines) {
      int widest = 0;

      for(int index = 0; index < lines.length; ++index) {
         if(lines[index] != -1 && widest < (lines[index] >> 20 & 4095)) {
            widest = lines[index] >> 20 & 4095;
         }
      }

      return widest;
   }

   /**
    * Sums the advance bytes of the first count glyph codes; unlike sumWidthRange it does not check
    * the font mode.
    */
   public static final int sumWidths(int[] glyphs, int count) {
      int width = 0;

      for(int index = 0; index < count; ++index) {
         width += glyphs[index] >> 8 & 255;
      }

      return width;
   }

   /**
    * Clears all key states and the recorded digits; held, pressed, lastKey and the timers are left
    * alone, so held and pressed fall to 0 at the next updateKeys.
    */
   public static final void resetKeys() {
      for(int key = 0; key < keyDown.length; ++key) {
         keyDownBefore[key] = false;
         keyDownNow[key] = false;
         keyDown[key] = false;
      }

      for(int index = 0; index < keyBuffer.length; ++index) {
         keyBuffer[index] = 0;
      }

      pendingCount = inputCount = 0;
   }

   /**
    * Draws lineBuffer like drawBuffer but in fixed-width cells with each glyph centred, so digits
    * of different widths line up; the alignment offset still sums the proportional advances.
    */
   public static final void drawNumber(Graphics g, int x, int y) {
      int offset = 0;

      for(int index = 0; index < glyphCount; ++index) {
         int glyph = lineBuffer[index] & 255;
         if(glyph == 38 || glyph == 10) {
            x -= offset;
            break;
         }

         offset += lineBuffer[index] >> 8 & 255;
      }

      if((fontMode & 128) != 0) {
         int count = glyphCount;
         // fixed cell width, taken from the glyph of digit 1
         int cellWidth = fontSets[fontIndex].getFrameWidth(fontSets[fontIndex].tagData[0][1]) + (glyphSpacing << 1);

         for(int index = 0; index < count; ++index) {
            int glyph = lineBuffer[index] & 255;
            // Example: a cell of 10 and an advance of 6 give a padding of 2.
            int padding = cellWidth - (lineBuffer[index] >> 8 & 255) >> 1;
            if(glyph < 85) {
               fontSets[fontIndex].paint(g, x + padding, y, glyph + 1, false);
            }

            x += cellWidth;
         }

      }
   }

   /**
    * True when any key in mask was down at the last updateKeys; bit n stands for keyCodes[n].
    */
   public static final boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   /**
    * Line height of whichever font fontMode selects.
    */
   public static final int getFontHeight() {
      return (fontMode & 128) == 0?font.getHeight():fontSets[fontIndex].offsets[0][1];
   }

   public static final int totalWidth(int[] glyphs) {
      return sumWidths(glyphs, glyphs.length);
   }

   /**
    * Squared length of vector shifted right by shift, computed in long and then cut to int.
    */
   public static final int scaledSquaredLength(int[] vector, int shift) {
      return (int)((long)vector[0] * (long)vector[0] + (long)vector[1] * (long)vector[1] >> shift);
   }

   /**
    * Fills full-width bands from top for height rows, one fillRect per run of equal levels in
    * rowColors. Example: rowColors {0, 0, 100, 100} and height 4 give rows 0 to 1 at level 0, then
    * rows 2 to 3 at level 100. If rowColors is shorter than height, the last band reaches down to
    * height.
    */
   public static final void fillGradient(Graphics g, int top, int height) {
      if(rowColors != null) {
         int start = 0;
         int level = rowColors[0];

         for(int row = 0; row < rowColors.length && start < height; ++row) {
            if(rowColors[row] != level) {
               g.setColor(blendColor(colorStart, colorEnd, level));
               g.fillRect(0, top + start, GameScreen.screenWidth, row - start);
               level = rowColors[row];
               start = row;
            }
         }

         g.setColor(blendColor(colorStart, colorEnd, level));
         g.fillRect(0, start + top, GameScreen.screenWidth, height - start);
      }
   }

   /**
    * True when any key in mask went down, or auto-repeated, at the last updateKeys.
    */
   public static final boolean wasJustPressed(int mask) {
      return (pressed & mask) != 0;
   }

   public static final void clearRowColors() {
      // After this, fillGradient draws nothing and updateParticles would fail on the null array
      // until allocRowColors runs.
      rowColors = null;
   }

   /**
    * The raw code is kept in lastKey for recording, and each keyCodes entry equal to it is marked
    * down with a 500 repeat delay; a code not in keyCodes only lands in lastKey.
    */
   public static final void pressKey(int keyCode) {
      lastKey = keyCode;

      for(int key = 0; key < keyCodes.length; ++key) {
         if(keyCode == keyCodes[key]) {
            keyDown[key] = true;
            repeatTimers[key] = 500;
         }
      }

   }

   // Each particle takes four ints: position, speed, life and size in rows.
   public static final void updateParticles() {
      // Levels are rebuilt from zero on each call, so rowColors must be allocated first.
      for(int row = 0; row < rowColors.length; ++row) {
         rowColors[row] = 0;
      }

      // Each live particle loses 4 life and moves by its speed; position is in 1/256 rows, so
      // position >> 8 is its top row.
      for(int particle = 0; particle < particles.length; particle += 4) {
         if(particles[particle + 2] > 0) {
            particles[particle + 2] -= 4;
            particles[particle + 0] += particles[particle + 1];
            int life;
            int intensity = life = particles[particle + 2];
            // New particles start above 512 life, so they stay dark for a few updates. Below 512
            // the intensity rises as 512 - life up to 256 and then falls with life: life 400 gives
            // 112, life 200 gives 200. Rows covered by several particles keep the brightest.
            if(life < 512) {
               if(intensity > 256) {
                  intensity = 512 - intensity;
               }

               int firstRow = particles[particle + 0] >> 8;

               for(int row = firstRow; row < particles[particle + 3] + firstRow; ++row) {
                  if(row >= 0 && row < rowColors.length && rowColors[row] < intensity) {
                     rowColors[row] = intensity;
                  }
               }
            }
         }
      }

      int random;
      // With 7 of the 32 values of the low five random bits (25 to 31), one free slot is refilled
      // from other bits of the same number: a start row of (0 to 255)/256 of the screen height, a
      // speed from -256 to 255, a size of 0 to 15 rows and a life of 512 to 575.
      if(((random = Main.random.nextInt()) & 31) > 24) {
         for(int particle = 0; particle < particles.length; particle += 4) {
            if(particles[particle + 2] <= 0) {
               particles[particle + 0] = (random >> 5 & 255) * GameScreen.screenHeight;
               particles[particle + 1] = ((random >> 13 & 511) - 256) * 256 >> 8;
               particles[particle + 3] = random >> 22 & 15;
               particles[particle + 2] = 512 + (random >> 26 & 63);
               // At most one particle is spawned per call.
               return;
            }
         }
      }

   }

   /**
    * Marks every keyCodes entry equal to keyCode as up; held changes at the next updateKeys.
    */
   public static final void releaseKey(int keyCode) {
      for(int key = 0; key < keyCodes.length; ++key) {
         if(keyCode == keyCodes[key]) {
            keyDown[key] = false;
         }
      }

   }

   /**
    * Packs the decimal digits of value into nibbles, lowest digit in bits 0 to 3, up to seven
    * digits: 1234 gives 0x1234, and 0 gives 0.
    */
   public static final int packDigits(int value) {
      int packed = 0;

      for(int digit = 0; digit < 7; ++digit) {
         packed |= value % 10 << (digit << 2);
         if((value /= 10) == 0) {
            break;
         }
      }

      return packed;
   }

   /**
    * Treats 20 ticks as one second and packs minutes above bit 8 and seconds in the low byte: 1300
    * ticks are 65 seconds, giving 1 << 8 | 5 = 0x105 for buildNumber.
    */
   public static final int packTime(int ticks) {
      return packDigits(ticks / 20 / 60) << 8 | packDigits(ticks / 20 % 60);
   }

   /**
    * Modes 0 to 3 pick a small or medium, plain or bold proportional system font; any other mode,
    * including every bitmap mode, returns null.
    */
   public static final Font createFont(int mode) {
      if((mode & 128) == 0) {
         switch(mode) {
         case 0:
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         case 1:
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
         case 2:
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         case 3:
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         }
      }

      return null;
   }

   public static final void setMode(int mode) {
      fontMode = mode;
      font = createFont(mode);
      // With bit 7 set the low seven bits index fontSets; otherwise fontIndex is -1 and the system
      // font from createFont is used.
      fontIndex = (mode & 128) != 0?mode & 127:-1;
   }

   /**
    * Maps 0 to 256 onto 0 to 256 with a cubic that is nearly flat at both ends; inputs outside are
    * clamped. Example: 128 gives (-1344 + 4096) / 22 = 125.
    */
   public static final int easeCurve(int value) {
      if(value >= 256) {
         return 256;
      } else if(value <= 0) {
         return 0;
      } else {
         long x = value;
         long squared = x * x;
         return (int)(((-42L * x * squared >> 16) + (64L * squared >> 8)) / 22L);
      }
   }

   // Taylor series sine of a 16.16 fixed-point angle.
   public static final int fixedSin(int angle) {
      // Angles beyond plus or minus 205887 are wrapped by the period 411774 back into that range.
      if(angle > 205887) {
         angle = (angle + 205887) % 411774 - 205887;
      } else if(angle < -205887) {
         angle = (angle - 205887) % 411774 + 205887;
      }

      // Works with 24 fraction bits, then shifts the sum of the terms up to x^9 back to 16 bits;
      // an angle of 65536 gives about 55146.
      long x = (long)angle << 8;
      long x3 = (x * x >> 24) * x >> 24;
      long x5 = (x3 * x >> 24) * x >> 24;
      long x7 = (x5 * x >> 24) * x >> 24;
      long x9 = (x7 * x >> 24) * x >> 24;
      return (int)(x - x3 / 6L + x5 / 120L - x7 / 5040L + x9 / 362880L >> 8);
   }

   public static final void allocRowColors(int rows) {
      // One level per screen row; updateParticles needs this array, and fillGradient draws only
      // while it exists.
      rowColors = new int[rows];
   }

   static {
      // All key arrays share keyCodes.length, 19 entries, so held and pressed use bits 0 to 18.
      keyDown = new boolean[keyCodes.length];
      keyDownNow = new boolean[keyCodes.length];
      keyDownBefore = new boolean[keyCodes.length];
      repeatTimers = new int[keyCodes.length];
   }
}
