/*
 * Holds shared helpers: key bits, random numbers, text drawing that understands inline codes,
 * number and byte conversions, and the loading of resource files. Text codes are 12 characters
 * long: '#', one of A F R O P, seven digits, 'V', then two digits. expand replaces #R and #O codes
 * with text, while drawLine acts on #F (font change) and #P (inline sprite) as it measures or
 * draws. loadResource reads a whole resource file, and each later call to loadStep installs up to
 * 16 records into the game's tables through install, returning true once the file is finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Keys, randomness, text drawing, number and byte helpers, and the loading of the resource files.
public class StateManager {
    /**
     * Created on the first getInstance call and shared by every caller.
     */
    private static StateManager instance;

    // key bits: keyBit the key now down, keysDown held, keysUp released since the last frame, keysHeld this frame's
    public int keyBit;
    public int releasedBit;
    public int activeKey;
    public int keysDown;
    public int keysUp;
    public int keysHeld;
    public int lastKeyCode;
    public int repeatCount;
    public boolean focused = true;
    // pointer gesture state
    public int tapCount;
    public int pointerCount;
    public int pointerLimit = 10;
    public int tapFlag;
    public int moveFlag;
    public boolean fullRedraw;

    private Random randomizer = new Random();
    /**
     * The file being loaded; null when none was read or a record failed.
     */
    private byte[] data;
    /**
     * Offset of the next record in data.
     */
    private int position;

    public static StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    /**
     * Negative codes and the listed number keys each map to bits tested elsewhere. -6 and -7 set
     * two bits each, keys 1 and 7 share a bit, as do 3 and 9, and unknown keys give 0.
     */
    public int mapKey(int keyCode) {
        switch (keyCode) {
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -5: return 0x10000;
            case -6: return 0x800 | 0x40000;
            case -7: return 0x2000 | 0x8000;
            case Canvas.KEY_NUM2: return 0x40;
            case Canvas.KEY_NUM8: return 0x1000;
            case Canvas.KEY_NUM4: return 0x100;
            case Canvas.KEY_NUM6: return 0x400;
            case Canvas.KEY_NUM5: return 0x200;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM7: return 0x20;
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM9: return 0x80;
            default: return 0;
        }
    }

    public int random(int n) {
        // >>> 1 clears the sign bit, so the result lies in 0 to n - 1.
        return n <= 0 ? 0 : (randomizer.nextInt() >>> 1) % n;
    }

    // ------------------------------------------------------------------ text

    private static boolean isCode(CharSequence text, int at) {
        // Checks the layout: at least 12 characters from at, with '#' first, 'V' at at + 9 and
        // digits in every other place from at + 2. "#R0050000V00" passes.
        if (at + 12 > text.length() || text.charAt(at) != '#' || text.charAt(at + 9) != 'V') {
            return false;
        }
        for (int i = at + 2; i < at + 12; i++) {
            if (i != at + 9 && (text.charAt(i) < '0' || text.charAt(i) > '9')) {
                return false;
            }
        }
        return "AFROP".indexOf(text.charAt(at + 1)) >= 0;
    }

    private static int codeNumber(CharSequence text, int from, int digits) {
        // Reads the digits as decimal: "#R0050000V00" from 2 with 3 digits gives 5. It does not
        // check them, so callers pass only text that isCode accepted.
        int value = 0;
        for (int i = from; i < from + digits; i++) {
            value = value * 10 + text.charAt(i) - '0';
        }
        return value;
    }

    // the text with #R (inserted text) and #O (chosen option) codes replaced by what they show
    public StringBuffer expand(StringBuffer text) {
        IncaJewelsGame game = IncaJewelsGame.getInstance();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char letter = isCode(text, i) ? text.charAt(i + 1) : ' ';
            if (letter == 'R' || letter == 'O') {
                // The first three digits name a text. For #O they name an option row instead,
                // whose current choice names the text: options[3] = {1, 40, 41} shows text 41.
                int index = codeNumber(text, i + 2, 3);
                if (letter == 'O') {
                    index = game.options[index][1 + game.options[index][0]];
                }
                // A missing text inserts nothing. Other codes (#A, #F, #P) are copied through
                // unchanged for drawLine.
                if (game.currentText[index] != null) {
                    out.append(game.currentText[index].toString());
                }
                // Together with the loop's own step, this skips all 12 code characters.
                i += 11;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out;
    }

    // draws (or, with buffer null, measures) one line from start; returns its width
    private int drawLine(Buffer buffer, Viewport font, int x, int y, StringBuffer text, int start) {
        IncaJewelsGame game = IncaJewelsGame.getInstance();
        Viewport current = font;
        int pen = x;
        // Stops at '\n' so that each call handles one line; start must be the start of a line.
        for (int i = start; i < text.length() && text.charAt(i) != '\n'; i++) {
            if (isCode(text, i)) {
                char letter = text.charAt(i + 1);
                int number = codeNumber(text, i + 2, 3);
                if (letter == 'F') {
                    // 999, or a number with no font, returns to the base font.
                    current = number == 999 || game.fonts == null || number >= game.fonts.length ? font : game.fonts[number];
                } else if (letter == 'P' && game.sprites[number] != null) {
                    Viewport sprite = game.sprites[number];
                    // The four digits at i + 5 give the frame. A number past the sprite's frames
                    // draws its current frame through drawCurrent and then calls animate(1).
                    int frame = codeNumber(text, i + 5, 4);
                    if (buffer != null) {
                        if (frame < sprite.frameCount()) {
                            sprite.draw(buffer, pen, y, frame, -1);
                        } else {
                            sprite.drawCurrent(buffer, pen, y, -1);
                            sprite.animate(1);
                        }
                    }
                    pen += sprite.width;
                }
                i += 11;
                continue;
            }
            // Glyphs start at the space character, so 'A' is glyph 33; characters outside the font
            // take no room.
            int glyph = text.charAt(i) - 32;
            if (glyph >= 0 && glyph < current.frameCount()) {
                if (buffer != null) {
                    // Smaller fonts sit on the base font's bottom line.
                    current.draw(buffer, pen, y + font.height - current.height, glyph, -1);
                }
                pen += current.charWidth(0, glyph);
            }
        }
        return pen - x;
    }

    /**
     * Expands codes first, so the text may hold #R and #O. A region of -1 keeps the current clip,
     * and VCENTER raises y by half the height of all lines. Each line is measured with a null
     * buffer before it is drawn, so HCENTER centres every line on its own. Returns the width of
     * the widest line.
     */
    public int drawText(Buffer buffer, Viewport font, int x, int y, StringBuffer text, int region, int colour, int anchor, int flags) {
        if (text == null) {
            return 0;
        }
        text = expand(text);
        if (region >= 0) {
            int[] bounds = Viewport.layerBounds[region];
            buffer.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        if ((anchor & Buffer.VCENTER) != 0) {
            y -= getTextHeight(font, text) >> 1;
        }
        int widest = 0;
        // Running start up to the text's length keeps a final empty line; after the inner loop,
        // the for step moves past the '\n'.
        for (int start = 0; start <= text.length(); start++) {
            int width = drawLine(null, font, 0, 0, text, start);
            drawLine(buffer, font, (anchor & Buffer.HCENTER) != 0 ? x - (width >> 1) : x, y, text, start);
            widest = Math.max(widest, width);
            y += font.height;
            while (start < text.length() && text.charAt(start) != '\n') {
                start++;
            }
        }
        return widest;
    }

    /**
     * Walks the lines the same way drawText does, from start on, but only measures them.
     */
    public int getTextWidth(Viewport font, StringBuffer text, int maxWidth, boolean expanded, int start) {
        text = expand(text);
        int widest = 0;
        for (int i = start; i <= text.length(); i++) {
            widest = Math.max(widest, drawLine(null, font, 0, 0, text, i));
            while (i < text.length() && text.charAt(i) != '\n') {
                i++;
            }
        }
        return widest;
    }

    /**
     * One line plus one per '\n': "a\nb" gives twice font.height.
     */
    public int getTextHeight(Viewport font, StringBuffer text) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines * font.height;
    }

    // writes value into text from offset on, padded to digits places with '0' (pad) or ' '
    public void formatNumber(StringBuffer text, int value, int offset, int digits, boolean pad) {
        // Example: "Score: 999" with offset 7, value 42, 5 digits and pad gives "Score: 00042".
        // -42 gives "-0042" with pad and "  -42" without; longer numbers are not cut.
        String number = String.valueOf(value);
        text.setLength(offset);
        if (value < 0 && pad) {
            text.append('-');
            number = number.substring(1);
        }
        for (int i = text.length() - offset + number.length(); i < digits; i++) {
            text.append(pad ? '0' : ' ');
        }
        text.append(number);
    }

    public void fillBackground(int width, int height, int colour, Buffer buffer) {
        // The clip is reset first so that an earlier clip cannot narrow the fill.
        buffer.setClip(0, 0, width, height);
        buffer.setColor(colour);
        buffer.fillRect(0, 0, width, height);
    }

    // ------------------------------------------------------------------ bytes

    public int readInt(byte[] bytes, int offset, int length) {
        // Big-endian: {0x01, 0x02} with length 2 gives 258. Four bytes with the top bit set give a
        // negative int, and null gives 0.
        int value = 0;
        for (int i = 0; bytes != null && i < length; i++) {
            value = value << 8 | bytes[offset + i] & 0xff;
        }
        return value;
    }

    public void writeInt(byte[] bytes, int offset, long value, int length) {
        // The low byte goes last: 258 with length 2 writes {0x01, 0x02}, and higher bytes are
        // dropped.
        for (int i = length - 1; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    public byte[] stringToBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is refused.
            return text.getBytes();
        }
    }

    public String bytesToString(byte[] bytes) {
        try {
            // null gives "".
            return bytes == null ? "" : new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    // ------------------------------------------------------------------ resources

    // reads a resource file; loadStep then installs its records (the format is in the README)
    public void loadResource(String path, int kind) {
        // Cleared first so that a failed read leaves nothing from an earlier file.
        data = null;
        position = 0;
        try {
            // A missing resource gives null here; the exception that follows is caught and data
            // stays null, so loadStep reports the file done at once.
            InputStream in = getClass().getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception e) {
            System.out.println("missing resource " + path);
        }
    }

    // installs a few records; true once the file is done
    public boolean loadStep() {
        try {
            // Each record is a kind byte, an unsigned 16-bit index, a 32-bit length and that many
            // bytes, so a 100-byte payload moves position by 107.
            for (int count = 0; count < 16 && data != null && position < data.length; count++) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data, position, data.length - position));
                int kind = in.readUnsignedByte();
                int index = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                position += 7 + payload.length;
                install(kind, index, payload);
            }
        } catch (Exception e) {
            // A bad record drops the rest of the file; records already installed stay.
            e.printStackTrace();
            data = null;
        }
        // true when no file is loaded or all of its records are in.
        return data == null || position >= data.length;
    }

    /**
     * Kind 1 is text, 2 an image strip, 3 a table, 4 a row of chunk data and 5 a sound; other
     * kinds are skipped.
     */
    private void install(int kind, int index, byte[] payload) throws java.io.IOException {
        IncaJewelsGame game = IncaJewelsGame.getInstance();
        switch (kind) {
            case 1:
                // The same text goes into every language's table. currentText is then pointed at
                // the active language again, in case its table was just created.
                for (int language = 0; language < game.textLines.length; language++) {
                    if (game.textLines[language] == null) {
                        game.textLines[language] = new StringBuffer[150];
                    }
                    game.textLines[language][index] = new StringBuffer(new String(payload, "UTF-8"));
                }
                game.currentText = game.textLines[game.language];
                break;

            case 2: {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                // The strip header holds frame width, height and count, then a flag byte which,
                // when it is 1, is followed by one width byte per frame. The image data starts
                // where the header ends.
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                Menu[] frames = new Menu[in.readUnsignedShort()];
                int[] widths = null;
                if (in.readUnsignedByte() == 1) {
                    widths = new int[frames.length];
                    for (int i = 0; i < frames.length; i++) {
                        widths[i] = in.readUnsignedByte();
                    }
                }
                int header = payload.length - in.available();
                Image strip = Image.createImage(payload, header, payload.length - header);
                for (int i = 0; i < frames.length; i++) {
                    // Frames are cut side by side from the strip, with frame i starting at x = i *
                    // width.
                    frames[i] = new Menu(Image.createImage(strip, i * width, 0, width, height, Sprite.TRANS_NONE));
                }
                Viewport sprite = new Viewport(frames, width, height, widths);
                // Indexes 0 to 99 fill sprites, 100 to 199 fill fonts[index - 100], and 200 and up
                // fill buttonImages[index - 200], which keep only the first frame.
                if (index < 100) {
                    game.sprites[index] = sprite;
                } else if (index < 200) {
                    game.fonts = (Viewport[]) grow(game.fonts, new Viewport[index - 99], index - 100);
                    game.fonts[index - 100] = sprite;
                } else {
                    game.buttonImages = (Menu[]) grow(game.buttonImages, new Menu[index - 199], index - 200);
                    game.buttonImages[index - 200] = frames[0];
                }
                break;
            }

            case 3:
                if (index == 0) {
                    // Index 0 sets sineTable, and any other index sets cosineTable.
                    game.sineTable = payload;
                } else {
                    game.cosineTable = payload;
                }
                break;

            case 4:
                if (game.chunkBuffers[2] == null) {
                    // Holds 50 slots of 81 bytes; the record at index n lands at byte n * 81.
                    game.chunkBuffers[2] = new byte[50 * 81];
                }
                System.arraycopy(payload, 0, game.chunkBuffers[2], index * 81, payload.length);
                break;

            case 5:
                if (game.soundController != null) {
                    game.soundController.load(index, payload);
                }
                break;

            default:
                break;
        }
    }

    // the array, made long enough for index (larger holds a new empty array of the wanted length)
    private static Object[] grow(Object[] array, Object[] larger, int index) {
        if (array != null && index < array.length) {
            return array;
        }
        if (array != null) {
            System.arraycopy(array, 0, larger, 0, array.length);
        }
        return larger;
    }
}
