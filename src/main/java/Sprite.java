/*
 * Loads an animated sprite from a chunked binary stream and draws its frames through MIDP
 * Graphics. The constructor reads the frame count and sprite size, then sprite-level chunks, then
 * for each frame an offset, frame-level chunks and, when needed, a PNG body. It completes that
 * body with a fixed signature, shared chunks and a trailer before decoding it. Frames are kept
 * either as separate images or as cells of one grid sheet. paint, getFrameBounds and getFramePairs
 * all take the same 1-based frame index, where a negative index selects the mirrored frame and
 * zero means nothing to draw.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Global switch shared by every Sprite. When it is set and there is no grid sheet, paint goes
     * through drawPlain, which ignores mirroring.
     */
    public static boolean simpleDraw = false;
    public Image[] frames = null;
    /**
     * Only indexes 2 and 3 (width, height) are filled; 0 and 1 stay zero. This lets getFrameBounds
     * return it as a default rect of {0, 0, w, h}.
     */
    public short[] size = null;
    /**
     * Per-frame {x, y, w, h}. An entry stays null when the frame has no offset, no size chunk and
     * an image that already matches size, and getFrameBounds then falls back to size.
     */
    public short[][] frameRects = null;
    /**
     * Stays null unless some frame has its own shape chunk, and frames without one keep null
     * entries.
     */
    public int[][] frameShapes = null;
    public int[] defaultShape = null;
    public byte[][] tagData = null;
    public byte[] tagKeys = null;
    /**
     * Unsigned byte pairs read from the sprite-level type 2 chunk.
     */
    public short[][] offsets = null;
    /**
     * Signed byte pairs, one array per frame, from frame-level type 2 chunks; null until the first
     * such chunk is seen.
     */
    public short[][][] framePairs = null;
    public int frameCount = 0;
    public short[] gridSize = null;
    public byte[] imageData = null;
    /**
     * Number of cells per row in the grid sheet, derived from the sheet width in the constructor.
     */
    public int columns;
    /**
     * Returned for frame index 0 so callers always get a four-element rect of zeros.
     */
    private static final short[] emptyFrame = new short[4];
    private static final byte[] pngSignature;
    private static final byte[] pngTrailer;

    public Sprite(InputStream stream) throws IOException {
        // Sizes below are 16-bit big-endian, so the bytes 0x01, 0x40 give a width of 320.
        this.frameCount = (short)stream.read();
        this.size = new short[4];
        this.size[2] = (short)((stream.read() & 0xFF) << 8 | (stream.read() & 0xFF));
        this.size[3] = (short)((stream.read() & 0xFF) << 8 | (stream.read() & 0xFF));
        short chunkCount = (short)stream.read();
        byte[] sharedChunks = null;
        int splitGrid = 0;

        for (int chunk = 0; chunk < chunkCount; ++chunk) {
            // Header chunks report progress 0..127 and frames report 128..255; for example, chunk
            // 1 of 4 reports 32.
            ResourceFile.updateProgress((chunk << 7) / chunkCount);
            byte chunkType = (byte)stream.read();
            int chunkSize;
            // negative chunk types carry a two-byte size
            if (chunkType < 0) {
                chunkSize = (stream.read() & 255) << 8 | stream.read() & 255;
            } else {
                // Positive types get a one-byte size of 0..255, so a 16-bit size needs the negated
                // type code.
                chunkSize = (short)stream.read();
            }

            switch(chunkType) {
                case -7:
                case 7:
                    System.out.println("KSprite.KSprite(): data!");
                    this.imageData = new byte[chunkSize];
                    System.out.println("KSprite.KSprite(): chunkSize=" + chunkSize);
                    GameUtil.readBytes(stream, this.imageData, 0, this.imageData.length);
                    break;
                case -2:
                    // Kept for every decoded PNG in this sprite and spliced in after its header
                    // bytes.
                    sharedChunks = new byte[chunkSize];
                    GameUtil.readBytes(stream, sharedChunks, 0, sharedChunks.length);
                    break;
                case -1:
                    short tagCount = (short)stream.read();
                    this.tagKeys = new byte[tagCount];
                    this.tagData = new byte[this.tagKeys.length][];

                    for(int tag = 0; tag < tagCount; ++tag) {
                        this.tagKeys[tag] = (byte)stream.read();
                        short tagLength = (short)stream.read();
                        // A zero-length tag keeps its key but stores null data.
                        if (tagLength > 0) {
                            this.tagData[tag] = new byte[tagLength];
                            GameUtil.readBytes(stream, this.tagData[tag], 0, this.tagData[tag].length);
                        } else {
                            this.tagData[tag] = null;
                        }
                    }
                    break;
                case 1:
                    // Coordinates are stored divided by 8. Bytes 2, 3, 4, 6 give left 16, top 24,
                    // width 32, height 48, and the shape {32, 48, 32, 48, 16, 24}, which holds the
                    // centre, the size and the half-size.
                    int left = (stream.read() & 255) << 3;
                    int top = (stream.read() & 255) << 3;
                    int width = (stream.read() & 255) << 3;
                    int height = (stream.read() & 255) << 3;
                    this.defaultShape = new int[]{left + (width >> 1), top + (height >> 1), width, height, width >> 1, height >> 1};
                    break;
                case 2:
                    // Types 1, 2 and 3 read their bytes directly and do not consume chunkSize, so
                    // the stream only stays aligned if the size matches what is read.
                    this.offsets = new short[chunkSize / 2][2];

                    for(int pair = 0; pair < this.offsets.length; ++pair) {
                        this.offsets[pair][0] = (short)stream.read();
                        this.offsets[pair][1] = (short)stream.read();
                    }
                    break;
                case 3:
                    this.gridSize = new short[2];
                    this.gridSize[0] = (short)stream.read();
                    this.gridSize[1] = (short)stream.read();
                    break;
                case 5:
                    // Asks for the grid sheet to be cut into separate frame images after loading.
                    splitGrid = 1;
                    break;
                default:
                    // Unknown chunk types are skipped by their size, so newer data can carry extra
                    // chunks.
                    GameUtil.skipBytes(stream, chunkSize);
            }
        }

        // With a grid sheet that is not split, only one image is kept, and only frame 0 carries
        // image bytes.
        this.frames = new Image[this.gridSize == null || splitGrid != 0 ? this.frameCount : 1];
        this.frameRects = new short[this.frameCount][];

        for(int frame = 0; frame < this.frameRects.length; ++frame) {
            this.frameRects[frame] = null;
        }

        for(int frame = 0; frame < this.frameCount; ++frame) {
            ResourceFile.updateProgress(128 + (frame << 7) / this.frameCount);
            short offsetX = (short)stream.read();
            short offsetY = (short)stream.read();
            // A zero offset leaves the rect null, so the frame may share size as its bounds.
            if ((offsetX | offsetY) != 0) {
                this.frameRects[frame] = new short[]{offsetX, offsetY, 0, 0};
            }

            int[] shape = null;
            short frameChunkCount = (short)stream.read();

            for(int chunk = 0; chunk < frameChunkCount; ++chunk) {
                byte chunkType = (byte)stream.read();
                int chunkSize;
                if (chunkType < 0) {
                    chunkSize = (stream.read() & 255) << 8 | stream.read() & 255;
                } else {
                    chunkSize = (short)stream.read();
                }

                switch(chunkType) {
                    case 1:
                        int left = (stream.read() & 255) << 3;
                        int top = (stream.read() & 255) << 3;
                        int width = (stream.read() & 255) << 3;
                        int height = (stream.read() & 255) << 3;
                        shape = new int[]{left + (width >> 1), top + (height >> 1), width, height, width >> 1, height >> 1};
                        break;
                    case 2:
                        short[][] pairs = new short[chunkSize / 2][2];

                        for(int pair = 0; pair < pairs.length; ++pair) {
                            // Unlike the sprite-level offsets, these bytes are cast to byte first,
                            // so the values range from -128 to 127.
                            pairs[pair][0] = (byte)stream.read();
                            pairs[pair][1] = (byte)stream.read();
                        }

                        if (this.framePairs == null) {
                            this.framePairs = new short[this.frameCount][][];

                            for(int index = 0; index < this.framePairs.length; ++index) {
                                this.framePairs[frame] = null;
                            }
                        }

                        this.framePairs[frame] = pairs;
                        break;
                    case 4:
                        short rectWidth = (short)stream.read();
                        short rectHeight = (short)stream.read();
                        if (this.frameRects[frame] == null) {
                            // A size chunk without an earlier offset creates a rect at 0,0.
                            this.frameRects[frame] = new short[]{0, 0, rectWidth, rectHeight};
                        } else {
                            this.frameRects[frame][2] = rectWidth;
                            this.frameRects[frame][3] = rectHeight;
                        }
                        break;
                    default:
                        GameUtil.skipBytes(stream, chunkSize);
                }
            }

            if (shape != null) {
                if (this.frameShapes == null) {
                    this.frameShapes = new int[this.frameCount][];

                    for(int index = 0; index < this.frameCount; ++index) {
                        this.frameShapes[index] = null;
                    }
                }

                this.frameShapes[frame] = shape != null ? shape : this.defaultShape;
            }

            // In grid mode, frames after 0 read no image data, and their chunk list is followed
            // directly by the next frame.
            if (this.gridSize == null || frame == 0) {
                // rebuild a full PNG: signature, 25-byte IHDR chunk, shared chunks, remaining data, IEND
                int pngLength = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
                // Buffer length is the signature, the body, the trailer and any shared chunks.
                // With a body of 100 and shared chunks of 30, this gives 8 + 100 + 12 + 30 = 150
                // bytes.
                byte[] png = new byte[pngLength + pngSignature.length + pngTrailer.length + (sharedChunks != null ? sharedChunks.length : 0)];
                System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
                int headerPos = pngSignature.length;
                GameUtil.readBytes(stream, png, headerPos, 25);
                // In the example above, the header fills 8..32, the shared chunks fill 33..62, the
                // remaining 75 body bytes fill 63..137 and the trailer fills 138..149.
                int pos = headerPos + 25;
                if (sharedChunks != null) {
                    System.arraycopy(sharedChunks, 0, png, pos, sharedChunks.length);
                    pos += sharedChunks.length;
                }

                GameUtil.readBytes(stream, png, pos, pngLength - 25);
                System.arraycopy(pngTrailer, 0, png, pos + (pngLength - 25), pngTrailer.length);
                this.frames[frame] = Image.createImage(png, 0, png.length);
                // Only frames with an offset or a size that differs from the sprite get a rect.
                // Its width and height are overwritten by the decoded image size, which takes
                // precedence over a type 4 chunk.
                if (this.gridSize == null && (this.frameRects[frame] != null || this.frames[frame].getWidth() != this.size[2] || this.frames[frame].getHeight() != this.size[3])) {
                    if (this.frameRects[frame] == null) {
                        this.frameRects[frame] = new short[]{0, 0, (short)this.frames[frame].getWidth(), (short)this.frames[frame].getHeight()};
                    } else {
                        this.frameRects[frame][2] = (short)this.frames[frame].getWidth();
                        this.frameRects[frame][3] = (short)this.frames[frame].getHeight();
                    }
                }
            }
        }

        if (this.gridSize != null) {
            // A 96-pixel sheet with 32-pixel cells gives 3 columns.
            this.columns = this.frames[0].getWidth() / this.gridSize[0];
            if (splitGrid != 0) {
                Image sheet = this.frames[0];

                for(int cell = 0; cell < this.frameCount; ++cell) {
                    // Cell 4 with 3 columns and 32x32 cells lies at row 1, column 1, so the source
                    // is 32, 32.
                    int srcX = cell % this.columns * this.gridSize[0];
                    int srcY = cell / this.columns * this.gridSize[1];
                    // Cut size comes from frameRects, so every frame needs a rect from an offset
                    // or a type 4 chunk, because the grid path never fills rects from image sizes.
                    this.frames[cell] = Image.createImage(sheet, srcX, srcY, this.frameRects[cell][2], this.frameRects[cell][3], javax.microedition.lcdui.game.Sprite.TRANS_NONE);
                }

                // Clearing gridSize makes paint treat the cut images as separate frames from here
                // on.
                this.gridSize = null;
            }
        }

        // Signals the end of this sprite's load after the 0..255 progress range.
        ResourceFile.tickProgress();
    }

    /**
     * Draws without mirroring; a negative index still picks the same image as its positive form.
     */
    private void drawPlain(Graphics g, int x, int y, int frameIdx, boolean flipX) {
        if (frameIdx != 0) {
            short[] rect = this.getFrameBounds(frameIdx);
            int imgIdx = frameIdx < 0 ? -frameIdx - 1 : frameIdx - 1;
            g.drawImage(this.frames[imgIdx], x + rect[0], y + rect[1], 0);
        }
    }

    /**
     * Only the image references are dropped, and the rects, shapes and tags stay. Painting
     * afterwards hands null images to Graphics.
     */
    public final void releaseFrames() {
        if (this.frames != null) {
            for(int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = null;
            }

        }
    }

    /**
     * A negative frameIdx inverts flipX, so passing a negative index with flipX set draws the
     * frame unmirrored.
     */
    public final void paint(Graphics g, int x, int y, int frameIdx, boolean flipX) {
        if (simpleDraw && this.gridSize == null) {
            this.drawPlain(g, x, y, frameIdx, flipX);
        } else if (frameIdx != 0) {
            short[] rect = this.getFrameBounds(frameIdx);
            int imgIdx;
            if (frameIdx < 0) {
                flipX = !flipX;
                imgIdx = -frameIdx - 1;
            } else {
                imgIdx = frameIdx - 1;
            }

            if (this.gridSize == null) {
                if (flipX) {
                    // Mirroring swaps the left and right margins inside the sprite width. With a
                    // sprite width of 40 and a rect at x 4 with width 20, the frame is drawn at x
                    // + 16.
                    g.drawRegion(this.frames[imgIdx], 0, 0, rect[2], rect[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + (this.size[2] - (rect[0] + rect[2])), y + rect[1], 0);
                } else {
                    g.drawImage(this.frames[imgIdx], x + rect[0], y + rect[1], 0);
                }
            } else {
                // Index 4 with 3 columns gives row 1, column 1.
                int row = imgIdx / this.columns;
                int col = imgIdx - this.columns * row;
                int srcX = col * this.gridSize[0];
                int srcY = row * this.gridSize[1];
                int flip = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                int drawX;
                if (flipX) {
                    drawX = x + (this.size[2] - (rect[0] + rect[2]));
                    flip = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                } else {
                    drawX = x + rect[0];
                }

                // Grid frames are always drawn from the single sheet in frames[0].
                g.drawRegion(this.frames[0], srcX, srcY, rect[2], rect[3], flip, drawX, y + rect[1], 0);
            }

        }
    }

    /**
     * The array returned is the stored one, not a copy, so writing into it changes the sprite's
     * bounds or its size.
     */
    public final short[] getFrameBounds(int frameIdx) {
        short[] bounds;
        if (frameIdx != 0) {
            if (frameIdx < 0) {
                frameIdx = -frameIdx;
            }

            --frameIdx;
            // Frames without their own rect fall back to size, which is {0, 0, width, height}.
            bounds = this.frameRects != null && this.frameRects[frameIdx] != null ? this.frameRects[frameIdx] : this.size;
        } else {
            bounds = emptyFrame;
        }

        return bounds;
    }

    public final short[][] getFramePairs(int frameIdx) {
        short[][] pairs;
        // Returns null for index 0, for sprites without any pairs and for frames that had no pairs
        // chunk.
        if (frameIdx != 0 && this.framePairs != null) {
            if (frameIdx < 0) {
                frameIdx = -frameIdx;
            }

            pairs = this.framePairs[frameIdx - 1];
        } else {
            pairs = null;
        }

        return pairs;
    }

    /**
     * Index 0 gives 0 through emptyFrame.
     */
    public final int getFrameWidth(int frameIdx) {
        return this.getFrameBounds(frameIdx)[2];
    }

    public final int getFrameHeight(int frameIdx) {
        return this.getFrameBounds(frameIdx)[3];
    }

    static {
        // Appended after each PNG body, as referenced by the existing comment in the constructor.
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // Copied in front of the 25 header bytes of each PNG built in the constructor.
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    }
}
