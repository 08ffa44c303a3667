/*
 * Unit tests of helper rules, run directly on the game's singletons without starting the MIDlet.
 * They cover text codes and measuring, number padding, big-endian byte packing and UTF-8, key
 * mapping, bounded random numbers, frame stepping, layer regions and player name encoding. All
 * tests share the StateManager and IncaJewelsGame instances, and each test sets the game fields it
 * reads (currentText, options, fonts) before use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

// Rules of the helpers, no MIDlet needed: text codes, numbers, bytes, keys, frames, regions, names.
public class RulesTest {
    final StateManager rules = StateManager.getInstance();
    final IncaJewelsGame game = IncaJewelsGame.getInstance();

    // a font for measuring only: frames without images (nothing is drawn), glyph widths
    static Viewport font(int height, int widthOfAll, int a, int b) {
        // Glyph i of this font is character 32 + i. Every glyph is widthOfAll wide except 'a' and
        // 'b', so for example font(16, 6, 4, 5) measures "ab" as 9.
        int[] widths = new int[96];
        Arrays.fill(widths, widthOfAll);
        widths['a' - 32] = a;
        widths['b' - 32] = b;
        return new Viewport(new Menu[96], 10, height, widths);
    }

    int width(Viewport font, String text) {
        return rules.getTextWidth(font, new StringBuffer(text), 0, false, 0);
    }

    String expand(String text) {
        return rules.expand(new StringBuffer(text)).toString();
    }

    @Test
    public void codesInsertTextsAndOptionsAndAreNotDrawn() {
        // A fresh table of 150 texts where only 114 and 68 are filled, so text 120 stays null and
        // the no-such-text case below expands to nothing.
        game.currentText = new StringBuffer[150];
        game.currentText[114] = new StringBuffer("ann");
        game.currentText[68] = new StringBuffer("Hard");
        // #R followed by a three-digit text number inserts that text: 114 gives "ann". The whole
        // 12-character code is replaced.
        assertEquals("Name: ann!", expand("Name: #R1140000V00!"));
        game.options[15][0] = 2; // row 15: {chosen, texts 66, 67, 68}
        // #O with row 15 inserts the text of the row's chosen entry. Chosen 2 picks the third
        // listed text, 68, which is "Hard".
        assertEquals("Level: Hard", expand("Level: #O0150000V00"));
        assertEquals("", expand("#R1200000V00")); // no such text
        // A wrong letter, a non-digit, a wrong marker and a code one character short are each left
        // as written.
        for (String notCode : new String[] {"#Z1140000V00", "#R114a000V00", "#R1140000X00", "#R1140000V0"}) {
            assertEquals(notCode, expand(notCode));
        }

        Viewport page = font(16, 6, 4, 5), other = font(20, 9, 9, 9);
        game.fonts = new Viewport[] {page, other};
        assertEquals(9, width(page, "ab"));
        // An #A code adds no width, so the result is still 4 + 5.
        assertEquals(9, width(page, "#A0010002V00ab"));
        // #F001 switches to fonts[1], where a and b are 9 each; #F999 names no font, so the page's
        // widths come back: 9 + 9 + 4 + 5 = 27.
        assertEquals(9 + 9 + 4 + 5, width(page, "#F0010000V00ab#F9990000V00ab"));
        assertEquals("an unknown font is the page's", 9, width(page, "#F0070000V00ab"));
        // Line one measures 4 + 5 = 9 and line two 4 + 6 + 5 = 15, with the tab adding nothing, so
        // 15 is the result.
        assertEquals("the widest line; controls have no glyph", 4 + 6 + 5, width(page, "ab\na b\t"));
        // Two newlines make three lines, one of them empty, at height 16: 48.
        assertEquals(3 * 16, rules.getTextHeight(page, new StringBuffer("a\n\nb")));
    }

    @Test
    public void formatNumberWritesFromTheOffsetPadded() {
        StringBuffer text = new StringBuffer("Level 99");
        // Everything from offset 6 is replaced, so the two-digit "99" becomes the three-digit
        // "007".
        rules.formatNumber(text, 7, 6, 3, true);
        assertEquals("Level 007", text.toString());
        rules.formatNumber(text, 7, 6, 3, false);
        assertEquals("Level   7", text.toString());
        // A number longer than its width is written in full, and at offset 0 it replaces the whole
        // text.
        rules.formatNumber(text, 12345, 0, 3, true);
        assertEquals("12345", text.toString());
        rules.formatNumber(text, -42, 0, 5, false);
        assertEquals("  -42", text.toString());
        rules.formatNumber(text, -42, 0, 4, true);
        assertEquals("BUG (latent: no caller pads a negative) zeros before the sign", "-042", text.toString());
    }

    @Test
    public void bytesAreBigEndianAndUtf8() {
        byte[] bytes = new byte[6];
        // The value is written most significant byte first into bytes 1..4, leaving bytes 0 and 5
        // at zero.
        rules.writeInt(bytes, 1, 0x01020304, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, bytes);
        assertEquals(0x01020304, rules.readInt(bytes, 1, 4));
        rules.writeInt(bytes, 0, 0x123456789AL, 4); // a long keeps its low four bytes
        assertEquals(0x3456789A, rules.readInt(bytes, 0, 4));
        // -2 becomes FF FF FF FE in bytes 2..5. Four bytes fill the whole int, so it reads back as
        // -2, while the two-byte read of FF FE is not sign-extended and gives 65534.
        rules.writeInt(bytes, 2, -2, 4);
        assertEquals(-2, rules.readInt(bytes, 2, 4));
        assertEquals(0xFFFE, rules.readInt(bytes, 4, 2));
        // A null array reads as 0 rather than throwing.
        assertEquals(0, rules.readInt(null, 0, 4));
        String text = "Ünï €";
        // Ü, ï and € take 2, 2 and 3 bytes in UTF-8; with n and the space that makes 9.
        assertEquals(9, rules.stringToBytes(text).length);
        assertEquals(text, rules.bytesToString(rules.stringToBytes(text)));
        assertEquals("", rules.bytesToString(null));
    }

    @Test
    public void keysMapToTheirBitsAndRandomStaysInBounds() {
        // Each pair is a key code and its expected bit mask. Keys 1 and 7 share one bit and 3 and
        // 9 share another, while 0, * and an unlisted code give 0.
        int[][] keys = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 0x10000}, {-6, 0x40800}, {-7, 0xA000}, {'2', 0x40}, {'8', 0x1000},
                {'4', 0x100}, {'6', 0x400}, {'5', 0x200}, {'1', 0x20}, {'7', 0x20}, {'3', 0x80}, {'9', 0x80}, {'0', 0}, {'*', 0}, {99, 0}};
        for (int[] key : keys) {
            assertEquals("key " + key[0], key[1], rules.mapKey(key[0]));
        }
        Set<Integer> seen = new TreeSet<>();
        // With 2000 draws, the chance of missing any of the seven values is about 7 × (6/7)^2000,
        // which is negligible.
        for (int i = 0; i < 2000; i++) {
            seen.add(rules.random(7));
        }
        assertEquals("all of 0..6, nothing else", "[0, 1, 2, 3, 4, 5, 6]", seen.toString());
        assertEquals(0, rules.random(1) + rules.random(0) + rules.random(-3));
    }

    @Test
    public void framesWrapBothWaysAndRegionsKeepTheirEdges() {
        Viewport sprite = new Viewport(new Menu[4], 8, 8, null);
        // With 4 frames, stepping wraps both ways: 3 + 1 gives 0, 0 - 1 gives 3, 1 - 6 = -5 gives
        // 3, and 2 + 9 = 11 gives 3.
        assertEquals("0 3 3 3", sprite.nextFrame(3, 1) + " " + sprite.nextFrame(0, -1) + " " + sprite.nextFrame(1, -6) + " "
                + sprite.nextFrame(2, 9));
        // A new sprite stepped one frame back lands on its last frame, 3.
        sprite.animate(-1);
        assertEquals(3, sprite.currentFrame());
        Viewport.setup(3);
        // The four given values are kept, followed by the right edge 10 + 30 = 40 and the bottom
        // edge -20 + 40 = 20.
        Viewport.setRegion(2, 10, -20, 30, 40);
        assertArrayEquals(new int[] {10, -20, 30, 40, 40, 20}, Viewport.layerBounds[2]);
    }

    @Test
    public void namesSurviveTheirEncoding() {
        AudioManager audio = AudioManager.getInstance();
        assertEquals("ann_1", audio.encodeName("ann_1"));
        // Space, % and # become %XX hex; ü, being below 256, becomes %FC; €, being above 255,
        // becomes %u plus four hex digits. Letters, digits and underscore stay as they are.
        assertEquals("a%20b%25%23%FC%u20AC", audio.encodeName("a b%#ü€"));
        for (String name : new String[] {"a b%#ü€", "%u", "100%", "x%4", "Ωmega ", ""}) {
            // Names ending in %, a lone %u and a short escape all round-trip, while an empty name
            // comes back as DEFAULTUSER.
            assertEquals(name.isEmpty() ? "DEFAULTUSER" : name, audio.decodeName(audio.encodeName(name)));
        }
        assertEquals("keeps a % that starts no escape", "%zz%u12", audio.decodeName("%zz%u12"));
    }
}
