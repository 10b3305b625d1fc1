import java.util.Random;

// Decodes the packed resources and holds the drawing and number helpers the screens share.
public final class ChunkDecoder {
    public static char[] charBuf = new char[16];
    private static final Random randomizer = new Random();
    // Text labels that have a soft-key icon in images[4], by frame
    private static final int[] iconLabels = {53, 52};

    public static String[] readStringArray(DataReader reader) {
        // The count is a signed 16-bit prefix, so a count of 0 gives an empty array.
        String[] strings = new String[reader.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = reader.readString();
        }
        return strings;
    }

    // A chunk is {byte slots, int length, PNG}; an empty chunk leaves the slot without an image.
    public static void decodeChunk(DataReader reader, Bitmap[] images, byte[] counts, int index, int palette) {
        int slots = reader.readByte();
        byte[] data = new byte[reader.readInt()];
        reader.readFully(data);
        images[index] = data.length == 0 ? null : Platform.createImage(data, 0, data.length);
        // At least 1, so decodeAll always moves on, even for a slot count of 0 or a read past the
        // end (-1).
        counts[index] = (byte) Math.max(1, slots);
    }

    public static void decodeAll(DataReader reader, Bitmap[] images, byte[] counts, int count) {
        // A chunk spanning several slots fills only the first one; the slots it skips keep their
        // earlier image and count.
        for (int i = 0; i < count; i += counts[i]) {
            decodeChunk(reader, images, counts, i, -1);
        }
    }

    // A tile word: bits 0-13 image, 14-15 mirror, 16-23 collision flags.
    public static int decode(DataReader reader) {
        return reader.readInt();
    }

    public static int scaleY(int top, int margin) {
        return GameBase.screenHeight - top - margin;
    }

    public static String toHex(char c, int radix) {
        String digits = Integer.toString(c, radix).toUpperCase();
        // Pads to two digits only: with radix 16, char 10 gives "0A" and char 300 gives "12C".
        return digits.length() < 2 ? "0" + digits : digits;
    }

    public static int findIcon(int label) {
        for (int frame = 0; frame < iconLabels.length; frame++) {
            if (iconLabels[frame] == label) {
                return frame;
            }
        }
        return -1;
    }

    // Draws frame number frame of an image cut into cols x rows equal frames.
    public static void drawSprite(Bitmap bitmap, int x, int y, int cols, int rows, int frame, int transform) {
        int w = bitmap.image.getWidth() / cols;
        int h = bitmap.image.getHeight() / rows;
        // Frames run left to right, then down: with 6 columns, frame 7 is column 1 of row 1.
        Platform.getScreen().drawRegion(bitmap, frame % cols * w, frame / cols * h, w, h, transform, x, y, 20);
    }

    // Draws value with the 13-frame digit strip, right edge at x; pad fills up to digits with zeros.
    public static void drawNumber(Bitmap digitsImage, int value, int digits, int x, int y, int spacing, boolean pad) {
        int w = digitsImage.image.getWidth() / 13;
        int count = 0;
        do {
            x -= w;
            drawSprite(digitsImage, x, y, 13, 1, value % 10, 0);
            value /= 10;
            // Always draws at least one digit, so 0 shows as "0"; with pad, 42 and digits 4 shows
            // "0042", each digit one frame width further left.
            count++;
        } while (value > 0 || pad && count < digits);
    }

    // The soft-key labels at the bottom corners: the label's icon from images[4], or its text.
    public static void drawSoftKeys(int left, int right) {
        int height = GameBase.screenHeight;
        Bitmap icons = GameBase.images[4];
        int frame;
        if (left != -1) {
            if ((frame = findIcon(left)) == -1) {
                FontRenderer.drawString(2, GameBase.texts[left], 2, height - 1, 36);
            } else if (icons != null) {
                // The strip holds 6 icons, and the right key's icon sits one icon width in from
                // the right edge.
                drawSprite(icons, 0, height - icons.image.getHeight(), 6, 1, frame, 0);
            }
        }
        if (right != -1) {
            if ((frame = findIcon(right)) == -1) {
                FontRenderer.drawString(2, GameBase.texts[right], GameBase.screenWidth - 2, height - 1, 40);
            } else if (icons != null) {
                drawSprite(icons, GameBase.screenWidth - icons.image.getWidth() / 6, height - icons.image.getHeight(), 6, 1, frame, 0);
            }
        }
    }

    public static void drawRegion(Bitmap bitmap, int sx, int sy, int w, int h, int x, int y, int transform) {
        Platform.getScreen().drawRegion(bitmap, sx, sy, w, h, transform, x, y, 20);
    }

    // Repeats the source region over the rectangle, cutting the last copies at its edges.
    public static void fillTiled(int x, int y, int w, int h, Bitmap bitmap, int sx, int sy, int sw, int sh) {
        for (int ty = 0; ty < h; ty += sh) {
            for (int tx = 0; tx < w; tx += sw) {
                // The last copy in each row and column is cut to what is left: w 50 with sw 16
                // draws widths 16, 16, 16 and 2. sw and sh must be positive, or the loop never
                // ends.
                drawRegion(bitmap, sx, sy, Math.min(sw, w - tx), Math.min(sh, h - ty), x + tx, y + ty, 0);
            }
        }
    }

    // Direction of (dx, dy) in 256 steps: 0 = +x, 64 = +y.
    public static int angle(int dy, int dx) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a;
        if (ay <= ax) {
            // t is the smaller side over the larger times 256 (0 to 256), and the polynomial
            // approximates its arctangent in 1/256 turns: t 128 gives 18 and t 256 gives 32 (45
            // degrees). The shift needs both sides below 2^23.
            int t = (ay << 8) / ax;
            a = (32 * t + 11 * t * (256 - t) / 256) >> 8;
        } else {
            int t = (ax << 8) / ay;
            a = 64 - ((32 * t + 11 * t * (256 - t) / 256) >> 8);
        }
        // These two steps mirror the first-quadrant angle into the other three; the final mask
        // turns 256 into 0.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 0xff;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int lerp(short from, short to, int position, int length) {
        // Truncates toward zero: from 10 to 20 at position 1 of 3 gives 13. A length of 0 throws
        // ArithmeticException.
        return from + (to - from) * position / length;
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // The sum of squares must fit in an int, which holds while each difference is at most
        // 32767.
        return sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    // A whole number from min to max, both included.
    public static int random(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative. max must not be below min; equal
        // bounds give min.
        return min + (randomizer.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public static void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }
}
