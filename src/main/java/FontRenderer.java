/*
 * Draws and measures text with bitmap fonts whose glyphs are regions of shared images. selectFont
 * sets the letter code-point ranges and font path for the current language. loadFont reads the
 * images and per-font metrics into parallel static arrays indexed by font number. drawString,
 * measureString and measureChar map each character to a five-byte glyph record: letters by their
 * place in the capital or small range, other characters through the alternate-character tables or
 * the font's own character list. wrapText splits text into lines with Platform.getStringWidth, and
 * loadFont must run before anything is drawn or measured.
 */
import java.util.Vector;

public final class FontRenderer {
    private static int size;
    private static Bitmap[] images;
    private static byte[] chunkSizes;
    /**
     * Code-point ranges of capital and small letters, both ends inclusive; selectFont replaces
     * these Latin defaults.
     */
    private static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    /**
     * Each count is end minus start, one less than the number of letters. Capitals take glyph
     * indexes 0 to upperCount and small letters start at upperCount + 1, so with Latin 'a' is
     * index 26 and extra characters begin at totalCount + 2 = 52.
     */
    private static int upperCount = upperEnd - upperStart;
    private static int lowerCount = lowerEnd - lowerStart;
    private static int totalCount = upperCount + lowerCount;
    /**
     * Parallel tables: the character at position k in altChars is drawn as the character at k in
     * altMapped, with accent number altFlags[k], where zero means none.
     */
    private static String altChars;
    private static String altMapped;
    private static byte[] altFlags;
    /**
     * Per-font arrays indexed by font number, all sized by loadFont. glyphChars lists the extra
     * characters whose glyph records follow the letters.
     */
    private static String[] glyphChars;
    private static byte[] leftBearing;
    private static byte[] advance;
    private static byte[] accentX;
    private static byte[] lowerAccentY;
    private static byte[] upperAccentY;
    /**
     * Five bytes per glyph: unsigned source x, unsigned source y, width, height and offset down
     * from the top of the line. The last ten records hold accent marks.
     */
    private static byte[][] glyphData;
    /**
     * In alt mode a font holds capitals only, and small letters are drawn with the capital glyphs.
     */
    private static boolean[] altMode;
    private static boolean[] kerning;
    private static byte[] spacing;
    private static byte[] gap;
    public static String fontPath;
    /**
     * Reused by drawString and grown only when the text is longer, so repeated calls allocate no
     * new array.
     */
    private static char[] charBuffer = new char[64];

    /**
     * Picks a path and letter ranges from the lowercased current language code: Greek and Russian
     * have their own, and any other language gets Latin. The ranges and counts are reset on every
     * call. Returns true, and drops every loaded image, only when the path differs from the
     * previous one.
     */
    public static boolean selectFont() {
        String lang = GameBase.languages[GameBase.languageIndex].toLowerCase();
        String path;
        if (lang.equals("el")) {
            path = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (lang.equals("ru")) {
            path = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        totalCount = upperCount + lowerCount;
        boolean changed;
        if (changed = !path.equals(fontPath)) {
            int i;
            if (images != null && images.length > 0) {
                for (i = images.length - 1; i > -1; i--) {
                    images[i] = null;
                }
            }
        }
        fontPath = path;
        return changed;
    }

    /**
     * Reads fonts in a fixed order: image count, images grouped in chunks, the alternate-character
     * tables, then each font's character list and tagged fields. The two shorts read without being
     * stored keep the stream aligned.
     */
    public static void loadFont(DataReader reader) {
        selectFont();
        FontRenderer.images = new Bitmap[size = reader.readShort()];
        chunkSizes = new byte[size];
        // The step is chunkSizes[i] as left by decodeChunk, so every chunk start needs a positive
        // size or the loop never moves on.
        for (int i = 0; i < size; i += chunkSizes[i]) {
            ChunkDecoder.decodeChunk(reader, images, chunkSizes, i, -1);
        }
        altChars = reader.readString();
        altMapped = reader.readString();
        altFlags = new byte[reader.readShort()];
        if (altFlags.length > 0) {
            reader.readFully(altFlags);
        }
        reader.readShort();
        glyphChars = new String[size];
        advance = new byte[size];
        leftBearing = new byte[size];
        accentX = new byte[size];
        lowerAccentY = new byte[size];
        upperAccentY = new byte[size];
        altMode = new boolean[size];
        kerning = new boolean[size];
        glyphData = new byte[size][];
        gap = new byte[size];
        spacing = new byte[size];
        reader.readShort();
        // Only the first font of each chunk is read from the stream. count holds that chunk's
        // size, and the copy loop below fills the rest.
        for (int i = 0; i < FontRenderer.size; i++) {
            int count = chunkSizes[i];
            glyphChars[i] = reader.readString();
            altMode[i] = false;
            glyphData[i] = null;
            gap[i] = 0;
            int fieldCount = reader.readShort();
            while (--fieldCount >= 0) {
                byte fieldId = reader.readByte();
                switch (fieldId) {
                    case 0:
                        altMode[i] = reader.readBoolean();
                        break;
                    case 1:
                        short len = reader.readShort();
                        glyphData[i] = new byte[len];
                        if (len > 0) {
                            reader.readFully(glyphData[i]);
                        }
                        // The default advance is the first glyph's height plus its top offset. A
                        // field 4 read later replaces it.
                        advance[i] = (byte)(glyphData[i][3] + glyphData[i][4]);
                        break;
                    case 2:
                        gap[i] = reader.readByte();
                        break;
                    case 3:
                        upperAccentY[i] = reader.readByte();
                        break;
                    case 4:
                        advance[i] = reader.readByte();
                        break;
                    case 5:
                        accentX[i] = reader.readByte();
                        break;
                    case 6:
                        lowerAccentY[i] = reader.readByte();
                        break;
                    case 7:
                        kerning[i] = (reader.readByte() != 0);
                        break;
                    case 8:
                        spacing[i] = reader.readByte();
                        break;
                }
            }
            // A spacing of zero or less falls back to the width of glyph 0, the first capital.
            // This needs field 1, because glyphData[i] is null without it.
            if (spacing[i] <= 0) {
                spacing[i] = glyphData[i][2];
            }
            // Following entries of the same chunk share this font's settings
            for (int j = count; j > 1; j--) {
                // Advancing i here makes the outer loop resume after the chunk. The glyphData rows
                // are shared by reference, not copied.
                i++;
                glyphChars[i] = glyphChars[i - 1];
                advance[i] = advance[i - 1];
                leftBearing[i] = leftBearing[i - 1];
                altMode[i] = altMode[i - 1];
                glyphData[i] = glyphData[i - 1];
                gap[i] = gap[i - 1];
                spacing[i] = spacing[i - 1];
                accentX[i] = accentX[i - 1];
                lowerAccentY[i] = lowerAccentY[i - 1];
                upperAccentY[i] = upperAccentY[i - 1];
                kerning[i] = kerning[i - 1];
            }

        }
    }

    /**
     * Draws text at x, y in the given font. Flag 0x8 moves x left by the full width and 0x1 by
     * half; 0x20 moves y up by the advance, while 0x2 and 0x10 shift it by the last record's
     * height plus the upper accent offset. Each glyph is drawn at x, and x then moves by its width
     * plus the font's gap. Draws nothing when fonts are not loaded or fontIndex is out of range.
     */
    public static void drawString(int fontIndex, String text, int x, int y, int flags) {
        int length = text.length();
        if (charBuffer.length < length) {
            charBuffer = new char[length];
        }
        text.getChars(0, length, charBuffer, 0);
        char[] chars = charBuffer;
        Graphics2 g = Platform.getScreen();
        if (glyphData == null || fontIndex >= glyphData.length) {
            return;
        }
        Bitmap bitmap = images[fontIndex];
        byte accentOffsetX = accentX[fontIndex];
        byte lowerAccentOffset = lowerAccentY[fontIndex];
        byte upperAccentOffset = upperAccentY[fontIndex];
        boolean alt = altMode[fontIndex];
        int numGlyphs = glyphData[fontIndex].length / 5;
        if ((flags & 0x8) != 0x0) {
            x -= measureChars(fontIndex, chars, 0, length);
        } else if ((flags & 0x1) != 0x0) {
            x -= measureChars(fontIndex, chars, 0, length) >> 1;
        }
        if ((flags & 0x20) != 0x0) {
            y -= advance[fontIndex];
        } else if ((flags & 0x2) != 0x0) {
            // (numGlyphs - 10 + 9) is numGlyphs - 1, the last record, and byte 3 is its height.
            // For example, advance 12, that height 4 and upper offset 0 give y - 6 + 4 = y - 2.
            y = y - (advance[fontIndex] >> 1) + (glyphData[fontIndex][(numGlyphs - 10 + 9) * 5 + 3] + upperAccentOffset);
        } else if ((flags & 0x10) != 0x0) {
            y += glyphData[fontIndex][(numGlyphs - 10 + 9) * 5 + 3] + upperAccentOffset;
        }
        byte spaceWidth = spacing[fontIndex];
        byte letterGap = gap[fontIndex];
        // Extra characters start after the capitals and small letters. In alt mode only capitals
        // are stored, so they start at lowerCount + 1, which is 26 for Latin.
        int frameOffset = totalCount + 2;
        if (alt) {
            frameOffset = lowerCount + 1;
        }
        for (int j = 0; j < length; ++j) {
            char c = chars[j];
            // In alt mode letters become capitals. With a non-Latin font (lowerStart not 97),
            // Latin small letters shift by the same distance: with the Russian ranges 'b' 98
            // becomes 98 + 1040 - 1072 = 66 'B', which the tables below then look up.
            if (alt && ((c >= upperStart && c <= upperEnd) || (c >= lowerStart && c <= lowerEnd) || (lowerStart != 97 && c >= 97 && c <= 122))) {
                c = normalizeChar(c);
            } else if (lowerStart != 97 && c >= 97 && c <= 122) {
                c = normalizeChar(c);
            }
            byte accent = 0;
            int glyphIndex = 0;
            boolean isUpper = c >= upperStart && c <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !alt) {
                isLower = (c >= lowerStart && c <= lowerEnd);
            }
            // A non-letter is first looked up in altChars, which swaps it for a base character
            // plus an accent number. The letter test is then repeated on that base.
            if (!isUpper && !isLower) {
                for (int k = 0, altLength = altChars.length(); k < altLength; ++k) {
                    if (altChars.charAt(k) == c) {
                        c = altMapped.charAt(k);
                        accent = altFlags[k];
                        if (alt) {
                            c = normalizeChar(c);
                        }
                        break;
                    }
                }
                isUpper = (c >= upperStart && c <= upperEnd);
                isLower = (!isUpper && !alt && c >= lowerStart && c <= lowerEnd);
            }
            if (isUpper) {
                glyphIndex = c - upperStart;
            } else if (isLower) {
                glyphIndex = c - lowerStart + upperCount + 1;
                // A small 'i' with no accent gets accent 10, which the decrement below turns into
                // the last record, drawn above the glyph.
                if (c == 105 && accent == 0) {
                    accent = 10;
                }
            } else {
                // 32 is space and 160 is non-breaking space. Both draw nothing and advance by the
                // font's spacing plus gap.
                if (c == 32 || c == 160) {
                    x += spaceWidth + letterGap;
                    continue;
                }
                // In upper-case fonts, look up the capital form of these letters too
                char upperVariant = c;
                if (alt) {
                    if (c == '\u00e7') {
                        upperVariant = '\u00c7';
                    } else if (c == '\u0105') {
                        upperVariant = '\u0104';
                    } else if (c == '\u0119') {
                        upperVariant = '\u0118';
                    } else if (c == '\u0142') {
                        upperVariant = '\u0141';
                    }
                }
                // A character not in glyphChars keeps glyphIndex 0 and is drawn as the first
                // capital.
                int index = -1;
                for (int charCount = glyphChars[fontIndex].length(), l = 0; l < charCount; ++l) {
                    final char glyphChar;
                    if ((glyphChar = glyphChars[fontIndex].charAt(l)) == c || (alt && glyphChar == upperVariant)) {
                        index = l;
                        break;
                    }
                }
                if (index >= 0) {
                    glyphIndex = index + frameOffset;
                }
            }
            int offset = glyphIndex * 5;
            int sourceX = glyphData[fontIndex][offset++] & 0xFF;
            int sourceY = glyphData[fontIndex][offset++] & 0xFF;
            byte glyphWidth = glyphData[fontIndex][offset++];
            byte glyphHeight = glyphData[fontIndex][offset++];
            // The glyph's top offset moves it down from y, so glyphs of different heights share
            // one line top.
            byte topOffset = glyphData[fontIndex][offset];
            g.drawRegion(bitmap, sourceX, sourceY, glyphWidth, glyphHeight, 0, x, y + topOffset, 20);
            // Accent 2 sits over the glyph's right edge instead of its middle. Accents 1 and 2
            // both use record numGlyphs - 9, and larger numbers use the record one below their
            // number. Example: width 8 with accent 2 gives middleOffset 4 + 4 = 8.
            if (accent > 0) {
                int middleOffset = glyphWidth >> 1;
                byte baseOffset = topOffset;
                if (accent == 2) {
                    middleOffset += glyphWidth >> 1;
                }
                if (accent > 1) {
                    accent--;
                }
                // Accent glyphs are stored in the last ten entries
                int accentOffset = (numGlyphs - 10 + accent) * 5;
                int topX = glyphData[fontIndex][accentOffset++] & 0xFF;
                int topY = glyphData[fontIndex][accentOffset++] & 0xFF;
                byte topWidth = glyphData[fontIndex][accentOffset++];
                byte topHeight = glyphData[fontIndex][accentOffset];
                // The accent is centred on placeX, and its bottom sits at placeY, which is the
                // glyph's top offset plus the lower or upper accent offset.
                int placeX = middleOffset + accentOffsetX;
                int placeY;
                if (isLower) {
                    placeY = baseOffset + lowerAccentOffset;
                } else {
                    placeY = baseOffset + upperAccentOffset;
                }
                g.drawRegion(bitmap, topX, topY, topWidth, topHeight, 0, x + (placeX - (topWidth >> 1)), y + placeY - topHeight, 20);
            }
            x += glyphWidth + letterGap;
        }
    }

    /**
     * Sums measureChar over the text, each width including the gap, then takes off one gap so the
     * final glyph adds none. Returns -1 when no font is loaded, and an empty string gives minus
     * the gap.
     */
    public static int measureString(int fontIndex, String text) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return -1;
        }
        int width = 0;
        for (int i = 0, length = text.length(); i < length; ++i) {
            width += measureChar(fontIndex, text.charAt(i));
        }
        return width - gap[fontIndex];
    }

    /**
     * count is an end index, not a length. drawString passes 0 and the text length, because
     * charBuffer may hold older characters past that point.
     */
    private static int measureChars(int fontIndex, char[] chars, int offset, int count) {
        if (offset > chars.length) {
            return 0;
        }
        int width = 0;
        for (int i = offset; i < count; i++) {
            width += measureChar(fontIndex, chars[i]);
        }
        return width;
    }

    /**
     * Width of one character plus the gap, mapped as in drawString but with the altChars lookup
     * done before alt-mode capitalising. Unknown characters measure as glyph 0. With Latin ranges,
     * 'c' 99 gives index 99 - 97 + 25 + 1 = 28, so the result is byte 2 of record 28 plus the gap.
     */
    public static int measureChar(int fontIndex, char c) {
        if (glyphData == null || fontIndex >= glyphData.length) {
            return -1;
        }
        boolean alt = altMode[fontIndex];
        int j = 0;
        boolean isUpper = c >= upperStart && c <= upperEnd;
        boolean isLower = false;
        if (!isUpper && !alt) {
            isLower = c >= lowerStart && c <= lowerEnd;
        }
        if (!isUpper && !isLower) {
            for (int i = 0, length = altChars.length(); i < length; i++) {
                if (altChars.charAt(i) == c) {
                    c = altMapped.charAt(i);
                    break;
                }
            }
        }
        if (alt && ((c >= upperStart && c <= upperEnd) || (c >= lowerStart && c <= lowerEnd)) ||
                (lowerStart != 97 && c >= 97 && c <= 122)) {
            c = normalizeChar(c);
        }
        int glyphIndex = 0;
        if (c >= upperStart && c <= upperEnd) {
            glyphIndex = c - upperStart;
        } else if (c >= lowerStart && c <= lowerEnd) {
            glyphIndex = c - lowerStart + upperCount + 1;
            // In alt mode small letters share the capital records, so the small-letter base is
            // taken off again.
            if (alt) {
                glyphIndex -= upperCount + 1;
            }
        } else {
            if (c == 32 || c == 160) {
                return spacing[fontIndex] + gap[fontIndex];
            }
            for (int len = glyphChars[fontIndex].length(); j < len; j++) {
                if (glyphChars[fontIndex].charAt(j) == c) {
                    if (alt) {
                        // j + totalCount - lowerCount + 1 equals j + upperCount + 1. This matches
                        // drawString's lowerCount + 1 because every range set here has equal
                        // counts.
                        glyphIndex = j + totalCount - lowerCount + 1;
                        return glyphData[fontIndex][glyphIndex * 5 + 2] + gap[fontIndex];
                    }
                    glyphIndex = j + totalCount + 2;
                    break;
                }
            }
        }
        return glyphData[fontIndex][glyphIndex * 5 + 2] + gap[fontIndex];
    }

    /**
     * Turns a small letter into its capital by the distance between the range starts, which is 32
     * in each range set. Capitals pass unchanged. Code point 962 (Greek final sigma) becomes 931
     * (capital sigma), which the shift alone would not reach.
     */
    private static char normalizeChar(char c) {
        if (c >= upperStart && c <= upperEnd) {
            return c;
        }
        if (c == 962) {
            return 931;
        }
        return (char) (c + upperStart - lowerStart);
    }

    /**
     * Per-font advance from loadFont: the first glyph's height plus its top offset, unless field 4
     * set it.
     */
    public static int getAdvance(int fontIndex) {
        return advance[fontIndex];
    }

    /**
     * Splits text at spaces into lines narrower than maxWidth, and returns text that already fits
     * as a one-element array. end moves from space to space while lastEnd keeps the previous
     * break. For example, "ab cd ef" with "ab cd" too wide gives "ab", then "cd ef" if it fits.
     */
    public static String[] wrapText(int fontIndex, String text, int maxWidth) {
        if (Platform.getStringWidth(fontIndex, text) > maxWidth) {
            Vector lines = new Vector();
            int start = 0;
            int end = 1;
            int lastEnd = 1;
            while (start < end) {
                if (Platform.getStringWidth(fontIndex, text.substring(start, end)) >= maxWidth) {
                    // Steps lastEnd back one character at a time until start..lastEnd is narrower
                    // than maxWidth. A space at lastEnd is left out of the line, and any other
                    // character there is kept.
                    for (; Platform.getStringWidth(fontIndex, text.substring(start, lastEnd)) >= maxWidth; lastEnd--) {}
                    if (text.charAt(lastEnd) == ' ') {
                        lines.addElement(text.substring(start, lastEnd));
                    } else {
                        lines.addElement(text.substring(start, lastEnd + 1));
                    }
                    // The next line starts after the break character.
                    start = lastEnd + 1;
                } else if (end == text.length()) {
                    lines.addElement(text.substring(start, end));
                    break;
                }
                lastEnd = end;
                // indexOf from end + 1 finds the next space. With none left, end becomes the text
                // length so the final piece is tried and then added.
                if ((end = text.indexOf(' ', end + 1)) == -1) {
                    end = text.length();
                }
            }
            String[] array = new String[lines.size()];
            lines.copyInto(array);
            return array;
        }
        String[] array;
        (array = new String[1])[0] = text;
        return array;
    }
}
