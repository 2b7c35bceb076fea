/*
 * Decodes bitmap subtitle packets into Cue objects. parse wraps the bytes, inflates them if they
 * start with a zlib header, then walks segments made of a type byte and a 16-bit length. Palette,
 * object and presentation segments feed the shared PgsFrameBuilder, and an end segment (type 128)
 * turns the accumulated state into a bitmap cue and clears it. All cues from one call go out
 * together in a single SubtitleSample. Buffers and builder state are instance fields reused across
 * calls, so one instance cannot parse two inputs at once.
 */
package subtitle.pgs;

import subtitle.SubtitleDecoder;
import subtitle.SubtitleDecoderUtils;
import subtitle.SubtitleResult;
import subtitle.SubtitleSample;
import text.Cue;
import util.MediaUtil;
import util.ParsableByteArray;
import util.SubtitleOutput;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class PgsSubtitleDecoder implements SubtitleDecoder {
    /**
     * Created on the first compressed input and reused after that.
     */
    private Inflater inflater;
    private final ParsableByteArray inputBuffer = new ParsableByteArray();
    private final ParsableByteArray inflatedBuffer = new ParsableByteArray();
    private final PgsFrameBuilder frameBuilder = new PgsFrameBuilder();

    /**
     * Reads the 3-byte header, then checks that the body fits. With the header at position 10 and
     * limit 20, a length of 15 gives an end of 13 + 15 = 28, which is past 20, so the position
     * jumps to the limit, which ends the caller's loop, and null is returned.
     */
    private static Cue parseSegment(ParsableByteArray inputBuffer, PgsFrameBuilder frameBuilder) {
        int limit = inputBuffer.limit();
        int segmentType = inputBuffer.readUnsignedByte();
        int segmentLength = inputBuffer.readUnsignedShort();
        int segmentEnd = inputBuffer.getPosition() + segmentLength;
        Cue cue = null;
        if (segmentEnd > limit) {
            inputBuffer.setPosition(limit);
            return null;
        }
        if (segmentType != 128) {
            switch (segmentType) {
                case 20:
                    frameBuilder.parsePalette(inputBuffer, segmentLength);
                    break;
                case 21:
                    frameBuilder.parseObjectData(inputBuffer, segmentLength);
                    break;
                case 22:
                    frameBuilder.parsePresentationInfo(inputBuffer, segmentLength);
                    break;
            }
        } else {
            // End of display set: emit the assembled frame
            cue = frameBuilder.buildBitmap();
            frameBuilder.reset();
        }
        // Jumping to the segment end keeps segments aligned even when a handler returned early,
        // read fewer bytes or ignored an unknown type.
        inputBuffer.setPosition(segmentEnd);
        return cue;
    }

    @Override // subtitle.SubtitleDecoder
    public void parse(byte[] bytes, int offset, int length, SubtitleDecoder.DecodeOptions options, SubtitleOutput listener) {
        // The limit becomes offset + length and reading starts at offset, so bytes outside that
        // window are never parsed.
        this.inputBuffer.reset(bytes, length + offset);
        this.inputBuffer.setPosition(offset);
        inflateIfCompressed(this.inputBuffer);
        // Cleared so that a display set left unfinished by an earlier call cannot mix into this
        // one.
        this.frameBuilder.reset();
        ArrayList cues = new ArrayList();
        // A segment header needs 3 bytes, so 1 or 2 trailing bytes are ignored.
        while (this.inputBuffer.bytesLeft() >= 3) {
            Cue cue = parseSegment(this.inputBuffer, this.frameBuilder);
            if (cue != null) {
                cues.add(cue);
            }
        }
        // The cues carry no timing of their own; start and end are both given as Long.MIN_VALUE +
        // 1.
        listener.accept(new SubtitleSample(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override // subtitle.SubtitleDecoder
    public int getReplacementBehavior() {
        return 2;
    }

    @Override // subtitle.SubtitleDecoder
    public SubtitleResult parseToResult(byte[] bytes, int offset, int length) {
        return SubtitleDecoderUtils.parseToResult(this, bytes, offset, length);
    }

    @Override // subtitle.SubtitleDecoder
    public void reset() {
        SubtitleDecoderUtils.reset(this);
    }

    @Override // subtitle.SubtitleDecoder
    public void parse(byte[] bytes, SubtitleDecoder.DecodeOptions options, SubtitleOutput listener) {
        SubtitleDecoderUtils.parse(this, bytes, options, listener);
    }

    // Zlib-compressed data starts with 0x78
    private void inflateIfCompressed(ParsableByteArray buffer) {
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            // If inflation fails, the buffer is left as it was and parsed as raw segments.
            if (MediaUtil.inflate(buffer, this.inflatedBuffer, this.inflater)) {
                buffer.reset(this.inflatedBuffer.getData(), this.inflatedBuffer.limit());
            }
        }
    }

    /**
     * Accumulates one display set across segments; zero sizes, an empty object buffer or
     * hasPalette false mean the set is incomplete.
     */
    private static final class PgsFrameBuilder {
        private int objectWidth;
        private int objectHeight;
        private int videoWidth;
        private int videoHeight;
        private boolean hasPalette;
        private final int[] palette = new int[256];
        private int windowX;
        private int windowY;
        private final ParsableByteArray objectData = new ParsableByteArray();

        public Cue buildBitmap() {
            // A cue is built only once the presentation sizes, object sizes, a palette and every
            // declared object byte have arrived. An object declared as 100 bytes with only 60
            // received yields no cue.
            if (videoWidth == 0 || videoHeight == 0 || objectWidth == 0 || objectHeight == 0 || objectData.limit() == 0 || objectData.getPosition() != objectData.limit() || !hasPalette) {
                return null;
            }
            // Rewinds to the start of the run-length data; the filled position was only used above
            // to check that the data was complete.
            objectData.setPosition(0);
            int[] bitmap = new int[objectWidth * objectHeight];
            int position = 0;
            // Run-length decoded palette indices
            while (position < bitmap.length) {
                int colorIndex = objectData.readUnsignedByte();
                // A nonzero byte is one pixel of that palette index. A zero is followed by a flag
                // byte: 0 alone is consumed and skipped, bit 0x40 makes the count 14 bits using
                // the next byte, and bit 0x80 takes the color from the next index, otherwise the
                // color is 0 (fully transparent). Bytes 00 45 give 5 transparent pixels; bytes 00
                // C1 2C 07 give (1 << 8) | 0x2C = 300 pixels of palette[7].
                if (colorIndex != 0) {
                    bitmap[position++] = palette[colorIndex];
                    continue;
                }
                int run = objectData.readUnsignedByte();
                if (run == 0) {
                    continue;
                }
                int count;
                int color;
                if ((run & 0x40) == 0) {
                    count = run & 0x3F;
                } else {
                    count = ((run & 0x3F) << 8) | objectData.readUnsignedByte();
                }
                if ((run & 0x80) == 0) {
                    color = 0;
                } else {
                    color = palette[objectData.readUnsignedByte()];
                }
                int end = count + position;
                Arrays.fill(bitmap, position, end, color);
                position = end;
            }

            // Placement is given as fractions of the video size: windowX 480 with videoWidth 1920
            // gives a position of 0.25.
            Bitmap bitmapFrame = Bitmap.createBitmap(bitmap, objectWidth, objectHeight, Bitmap.Config.ARGB_8888);
            return new Cue.CueBuilder()
                    .setBitmap(bitmapFrame)
                    .setPosition((float) windowX / (float) videoWidth)
                    .setPositionAnchor(0)
                    .setLine((float) windowY / (float) videoHeight, 0)
                    .setLineAnchor(0)
                    .setSize((float) objectWidth / (float) videoWidth)
                    .setBitmapHeight((float) objectHeight / (float) videoHeight)
                    .build();
        }

        /**
         * The palette array is not cleared here, but hasPalette becomes false, so a new palette
         * segment is needed before the next cue.
         */
        public void reset() {
            videoWidth = 0;
            videoHeight = 0;
            windowX = 0;
            windowY = 0;
            objectWidth = 0;
            objectHeight = 0;
            objectData.reset(0);
            hasPalette = false;
        }

        /**
         * The first 3 bytes are skipped, and the top bit of the fourth marks the first fragment.
         * That fragment carries a 24-bit length that includes 4 bytes of width and height, and its
         * data starts after 11 header bytes: len 1000 with dataLen 2004 sizes the buffer to 2000
         * and copies 989 bytes. Later fragments copy len - 4 bytes, capped at the space left. A
         * continuation with no first fragment copies nothing, because the buffer limit is still 0
         * after reset.
         */
        private void parseObjectData(ParsableByteArray buf, int len) {
            int remaining;
            if (len < 4) {
                return;
            }
            buf.skipBytes(3);
            boolean isFirst = (buf.readUnsignedByte() & 128) != 0;
            int payloadLen = len - 4;
            if (isFirst) {
                if (payloadLen < 7) {
                    return;
                }
                int dataLen = buf.readUnsignedInt24();
                if (dataLen < 4) {
                    return;
                }
                objectWidth = buf.readUnsignedShort();
                objectHeight = buf.readUnsignedShort();
                objectData.reset(dataLen - 4);
                payloadLen = len - 11;
            }
            int startPos = objectData.getPosition();
            int endPos = objectData.limit();
            if (startPos < endPos && payloadLen > 0) {
                remaining = Math.min(payloadLen, endPos - startPos);
                buf.readBytes(objectData.getData(), startPos, remaining);
                objectData.setPosition(startPos + remaining);
            }
        }

        /**
         * Exactly 19 bytes are read: 2 + 2 for the video size, 11 skipped, then 2 + 2 for the
         * window position.
         */
        private void parsePresentationInfo(ParsableByteArray buf, int len) {
            if (len < 19) {
                return;
            }
            videoWidth = buf.readUnsignedShort();
            videoHeight = buf.readUnsignedShort();
            buf.skipBytes(11);
            windowX = buf.readUnsignedShort();
            windowY = buf.readUnsignedShort();
        }

        /**
         * The length must be 2 header bytes plus 5 per entry; len 12 gives 12 / 5 = 2 entries. The
         * array is zeroed first, so indices not listed become 0, which is fully transparent.
         */
        private void parsePalette(ParsableByteArray buf, int len) {
            if (len % 5 != 2) {
                return;
            }
            buf.skipBytes(2);
            Arrays.fill(palette, 0);
            int entries = len / 5;
            for (int i = 0; i < entries; ++i) {
                int idx = buf.readUnsignedByte();
                int yVal = buf.readUnsignedByte();
                int crVal = buf.readUnsignedByte();
                int cbVal = buf.readUnsignedByte();
                int alphaVal = buf.readUnsignedByte();

                double cr = (double) (crVal - 128);
                double cb = (double) (cbVal - 128);

                // YCrCb to RGB
                int rRaw = (int) ((double) yVal + 1.402 * cr);
                int gRaw = (int) ((double) yVal - 0.34414 * cb - 0.71414 * cr);
                int bRaw = (int) ((double) yVal + 1.772 * cb);

                // Clamping is needed because the sums overflow a byte: Y 255 with Cr 255 gives 255
                // + 1.402 * 127, about 433, which becomes 255.
                int clampR = MediaUtil.constrainValue(rRaw, 0, 255);
                int clampG = MediaUtil.constrainValue(gRaw, 0, 255);
                int clampB = MediaUtil.constrainValue(bRaw, 0, 255);

                // Packed as ARGB with alpha in the top byte, the layout the ARGB_8888 bitmap
                // expects.
                palette[idx] = (alphaVal << 24) | (clampR << 16) | (clampG << 8) | clampB;
            }
            hasPalette = true;
        }
    }
}
