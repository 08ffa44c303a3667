/*
 * ResourceMaker - generator of the PLACEHOLDER resources of Inca Jewels II
 * (flat-colour pictures, fonts drawn from DejaVu Sans, generated levels, tiny MIDI tunes).
 * Run:  java tools/ResourceMaker.java src/main/resources
 * Writes res0..res8.dat, res10..res13.dat, tgl.png, wr.png, wo.png into the given folder.
 *
 * .dat format (big-endian, read with java.io.DataInputStream): records until end of file,
 *   record = u8 kind, u16 index, i32 length, payload[length]
 *   kind 1 TEXT    index = text number (0..149); payload = UTF-8 text, '\n' = line break
 *   kind 2 SPRITE  index 0..99 sprites[i], 100+k fonts[k], 200+k buttonImages[k];
 *                  payload = u16 frameW, u16 frameH, u16 frameCount, u8 hasWidths,
 *                  [u8 advance width x frameCount], PNG of a horizontal strip of the frames
 *                  (fonts: 96 frames, frame = char - 32)
 *   kind 3 TABLE   index 0 sine, 1 cosine; 629 signed bytes, entry i = round(100*f(i/100))
 *   kind 4 LEVELS  index = first level; n x 81 cell codes (9 rows x 9 columns, row-major)
 *   kind 5 MUSIC   index = track (0 menu loop, 1 level start); Standard MIDI File, format 0
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Each resource file is assembled in memory: begin() opens a buffer, text, rec and sprite append
 * records to it, and end(name) writes it out. main builds the files one after another, so every
 * record added between a begin and its end lands in that file only.
 */
public class ResourceMaker {
    /**
     * sprite() calls this once per frame with the graphics already translated and clipped to that
     * frame, so a painter always draws from 0,0 in frame coordinates.
     */
    interface Painter { void paint(Graphics2D g, int frame); }

    /**
     * Output folder, set once by main.
     */
    static Path dir;
    /**
     * buf and out are shared by begin, rec and end: out writes into buf for the file being built.
     * Calling begin before end discards the records gathered so far.
     */
    static ByteArrayOutputStream buf;
    static DataOutputStream out;

    /**
     * Seven gem colours. Index c colours gem sprite c and the shards of colour c, and each colour
     * also appears as one arc of the wild gem's rim.
     */
    static final int[] GEM = {0xE02020, 0xFF8C00, 0xFFE020, 0x30C030, 0x20D0E0, 0x2050E0, 0xA030D0};
    /**
     * Disc colours of the seven power-up overlays, sprites 38 to 44.
     */
    static final int[] POWER = {0xFF40FF, 0x80FF40, 0xFFC000, 0xFF4000, 0x60C0FF, 0x00A080, 0xFF80A0};

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);

        // res0.dat holds all the texts and the spinner sprite 62.
        begin(); texts();
        // Eight dots at 45° steps on a circle of radius 11 around 16,16 (13 plus half of a 6 px
        // dot). Frame f draws dot f opaque and the rest at alpha 60, so stepping the frames moves
        // the bright dot round clockwise from the top.
        sprite(62, 32, 32, 8, null, (g, f) -> {                 // spinner: a dot going round
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                g.setColor(k == f ? Color.WHITE : new Color(255, 255, 255, 60));
                g.fill(new Ellipse2D.Double(13 + 11 * Math.sin(a), 13 - 11 * Math.cos(a), 6, 6));
            }
        });
        end("res0.dat");

        begin();
        for (int t = 0; t < 2; t++) {
            byte[] b = new byte[629];
            // Entry 628 is at 6.28, just under 2π. Every value lies in -100..100, so the cast to a
            // signed byte loses nothing.
            for (int i = 0; i < 629; i++) b[i] = (byte) Math.round(100 * (t == 0 ? Math.sin(i / 100.0) : Math.cos(i / 100.0)));
            rec(3, t, b);
        }
        end("res1.dat");

        begin();
        // The colour is copied into a local because the loop variable c changes and so cannot be
        // captured by the lambda.
        for (int c = 0; c < 7; c++) { int col = GEM[c]; sprite(c, 38, 32, 1, null, (g, f) -> gem(g, new Color(col))); }
        sprite(7, 38, 32, 1, null, (g, f) -> gem(g, new Color(0x909090)));
        // Both cursors have 4 frames; blue drops by 50 per frame (255, 205, 155, 105), turning
        // white toward yellow. true and false pick the two arrangements of three hexes drawn by
        // cursor().
        sprite(47, 94, 80, 4, null, (g, f) -> cursor(g, f, true));
        sprite(48, 94, 80, 4, null, (g, f) -> cursor(g, f, false));
        sprite(49, 56, 48, 6, null, (g, f) -> {                  // sparkle, frame 0 empty
            g.setColor(Color.WHITE);
            // Frame 0 draws nothing. In frame f, four dots a quarter turn apart turn 0.5 rad per
            // frame at radius 4 + 3f with size 6 - 0.8f; for example, in frame 5 the radius is 19
            // and the dots are 2 px.
            for (int k = 0; f > 0 && k < 4; k++) {
                double a = k * Math.PI / 2 + f * 0.5, r = 4 + f * 3, s = 6 - f * 0.8;
                g.fill(new Ellipse2D.Double(28 + r * Math.cos(a) - s / 2, 24 + r * Math.sin(a) - s / 2, s, s));
            }
        });
        sprite(50, 56, 48, 3, null, (g, f) -> {                  // cell background: light, medium, stone
            Shape h = hex(0, 0);
            g.setColor(new Color(f == 0 ? 0xE8D8A0 : f == 1 ? 0xB09860 : 0x605850));
            g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Filling and then stroking in the same colour with a round 5 px pen grows the hex by
            // 2.5 px on every side and rounds its corners.
            g.fill(h); g.draw(h);
        });
        sprite(73, 56, 48, 1, null, (g, f) -> { g.setColor(new Color(0, 0, 0, 90)); g.fill(hex(0, 0)); });
        sprite(74, 56, 48, 1, null, (g, f) -> outlineHex(g, Color.YELLOW));
        sprite(75, 56, 48, 1, null, (g, f) -> outlineHex(g, new Color(0xFF3030)));
        end("res2.dat");

        begin();
        for (int i = 0; i < 28; i++) {
            // c = i / 4 picks one of 7 colours and k = i % 4 varies the triangle; for example, i =
            // 13 gives colour 3 with k = 1.
            int c = i / 4, k = i % 4;
            sprite(10 + i, 12, 12, 1, null, (g, f) -> {          // shard: a small triangle
                g.setColor(new Color(GEM[c]).darker());
                // The darker triangle is drawn first, and a slightly smaller one in full colour on
                // top gives it an edge.
                g.fillPolygon(new int[]{k % 2 * 3, 11, 2 + k}, new int[]{1, 2 + k, 11}, 3);
                g.setColor(new Color(GEM[c]));
                g.fillPolygon(new int[]{k % 2 * 3 + 1, 9, 3 + k}, new int[]{2, 3 + k, 9}, 3);
            });
        }
        for (int i = 0; i < 7; i++) {
            // A copy of i for the lambda; i changes as the loop runs.
            int n = i;
            sprite(38 + i, 24, 24, 4, null, (g, f) -> {          // power-up overlay: pulsing disc with a digit
                // The radius by frame is 9, 10, 11, 10, so the disc swells and shrinks across the
                // 4 frames.
                int r = 9 + (f == 1 || f == 3 ? 1 : f == 2 ? 2 : 0);
                g.setColor(new Color(POWER[n]));
                g.fillOval(12 - r, 12 - r, 2 * r, 2 * r);
                g.setColor(Color.BLACK);
                g.drawOval(12 - r, 12 - r, 2 * r - 1, 2 * r - 1);
                g.setFont(new Font("SansSerif", Font.BOLD, 12));
                // The digit is n + 1, so overlays 38..44 show 1 to 7.
                g.drawString("" + (n + 1), 9, 17);
            });
        }
        for (int i = 0; i < 2; i++) {
            Color c = i == 0 ? Color.WHITE : new Color(0xFFD040);
            sprite(54 + i, 38, 32, 5, null, (g, f) -> {          // vanish: growing, fading ring
                // In frame f, alpha is 255 - 45f and the radius is 3 + 3f, so the ring goes from
                // radius 3, opaque, to radius 15 at alpha 75 in frame 4, centred at 19,16.
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - f * 45));
                g.setStroke(new BasicStroke(3));
                int r = 3 + f * 3;
                g.drawOval(19 - r, 16 - r, 2 * r, 2 * r);
            });
        }
        sprite(59, 38, 32, 6, null, (g, f) -> {                  // highlight: pulsing white glow
            // Alpha is taken per frame from a table of six values that rises to 160 and falls
            // again.
            g.setColor(new Color(255, 255, 255, new int[]{40, 80, 120, 160, 120, 80}[f]));
            g.fill(gemShape());
        });
        end("res3.dat");

        begin();
        // By the header's index rule, 86, 87 and 94 go to sprites and 100..103 to fonts 0..3. Only
        // 103 gets the star glyphs.
        font(86, 18, true, false);
        font(87, 14, false, false);
        font(94, 11, false, false);
        font(100, 20, true, false);
        font(101, 16, true, false);
        font(102, 14, false, false);
        font(103, 18, true, true);
        end("res4.dat");

        begin();
        // Buttons 200..205 go to buttonImages 0..5. Images 4 and 5 repeat the labels of 2 and 3 in
        // their pressed form.
        String[] labels = {"II", "", "OK", "Back", "OK", "Back"};
        for (int i = 0; i < 6; i++) {
            int n = i;
            sprite(200 + i, 64, 48, 1, null, (g, f) -> {         // button: rounded rect with a label
                boolean pressed = n >= 4;
                // With hasalpha true the top byte is alpha: 0x40 makes button 1 translucent, and
                // 0xFF makes the others opaque, darker when pressed.
                g.setColor(new Color(n == 1 ? 0x40406080 : pressed ? 0xFF304070 : 0xFF5070B0, true));
                g.fillRoundRect(2, 4, 60, 40, 16, 16);
                g.setColor(Color.WHITE);
                g.drawRoundRect(2, 4, 59, 39, 16, 16);
                g.setFont(new Font("SansSerif", Font.BOLD, 16));
                int w = g.getFontMetrics().stringWidth(labels[n]);
                // The label is centred on x 32 using its measured width, at baseline 30. Pressed
                // buttons shift it 1 px right and down.
                g.drawString(labels[n], 32 - w / 2 + (pressed ? 1 : 0), 30 + (pressed ? 1 : 0));
            });
        }
        sprite(93, 26, 44, 3, null, (g, f) -> {                  // keyboard key: left, middle, right part
            // One rounded key is cut into three 26 px frames. Frame 0 shows its left end and frame
            // 2 its right end (52 wide, shifted -26). Frame 1 draws a key 72 wide shifted -20, so
            // both rounded ends fall outside the clip and only the straight middle shows.
            int x = f == 0 ? 0 : f == 1 ? -20 : -26;
            g.setColor(new Color(0x8090A0));
            g.fillRoundRect(x, 1, 52 + (f == 1 ? 20 : 0), 42, 14, 14);
            g.setColor(new Color(0x303840));
            g.drawRoundRect(x, 1, 51 + (f == 1 ? 20 : 0), 41, 14, 14);
        });
        sprite(89, 24, 16, 1, null, (g, f) -> {                  // scroll arrow, pointing down
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{2, 22, 12}, new int[]{2, 2, 14}, 3);
            g.setColor(Color.DARK_GRAY);
            g.drawPolygon(new int[]{2, 22, 12}, new int[]{2, 2, 14}, 3);
        });
        end("res5.dat");

        begin();
        // Two frames of the same padlock, dim in frame 0 and brighter in frame 1.
        sprite(8, 30, 26, 2, null, (g, f) -> {                   // lock overlay: padlock
            g.setStroke(new BasicStroke(3));
            g.setColor(new Color(f == 0 ? 0x806020 : 0xA08030));
            g.drawArc(9, 2, 12, 14, 0, 180);
            g.drawLine(9, 9, 9, 12); g.drawLine(21, 9, 21, 12);
            g.setColor(new Color(f == 0 ? 0xD0A030 : 0xF0C850));
            g.fillRoundRect(5, 11, 20, 14, 4, 4);
            g.setColor(Color.BLACK);
            g.fillOval(13, 15, 4, 5);
        });
        end("res6.dat");

        begin();
        sprite(9, 38, 32, 4, null, (g, f) -> {                   // wild gem: white with a turning rainbow rim
            gem(g, Color.WHITE);
            g.setStroke(new BasicStroke(3));
            // Seven arcs of 360 / 7 = 51° each, plus 2° of overlap so no gap shows. Frame f shifts
            // every arc's colour by f and turns the ring 12° per frame.
            for (int k = 0; k < 7; k++) {
                g.setColor(new Color(GEM[(k + f) % 7]));
                g.drawArc(4, 3, 30, 26, k * 360 / 7 + f * 12, 360 / 7 + 2);
            }
        });
        end("res7.dat");

        begin();
        // Track 0 has ten notes and track 1 four; both use program 11.
        rec(5, 0, midi(new int[]{60, 64, 67, 72, 67, 64, 62, 65, 69, 65}, 11));
        rec(5, 1, midi(new int[]{67, 72, 76, 79}, 11));
        end("res8.dat");

        int[] backdrop = {0x1E3A5F, 0x3F2A1E, 0x1E4F2E, 0x4A1E4F};
        for (int file = 0; file < 4; file++) {
            begin();
            // 50 levels in files of 13: first is 0, 13, 26, 39 and n is 13, 13, 13, 11. Each file
            // holds one LEVELS record indexed by its first level.
            int first = file * 13, n = Math.min(13, 50 - first);
            ByteArrayOutputStream lv = new ByteArrayOutputStream();
            // Levels must be generated in this order: the static counters in level() carry over
            // from one level to the next, so changing the order or skipping a level changes the
            // special codes of every later level.
            for (int l = first; l < first + n; l++) lv.write(level(l));
            rec(4, first, lv.toByteArray());
            Color c = new Color(backdrop[file]);
            // Each level file carries its own backdrop as sprite 51, a plain 360 × 640 fill in
            // that file's colour.
            sprite(51, 360, 640, 1, null, (g, f) -> { g.setColor(c); g.fillRect(0, 0, 360, 640); });
            end("res" + (10 + file) + ".dat");
        }

        // These three are written as plain PNG files, outside the .dat record format.
        picture("tgl.png", 240, 120, 0xB06010, new String[]{"INCA JEWELS II"}, 26);
        picture("wr.png", 200, 100, 0x802020, new String[]{"Screen too narrow"}, 16);
        picture("wo.png", 200, 100, 0x802020, new String[]{"Please turn the", "phone upright"}, 16);
    }

    // ---------------------------------------------------------------- file writing

    static void begin() { buf = new ByteArrayOutputStream(); out = new DataOutputStream(buf); }

    /**
     * Writes the gathered bytes; out only wraps the memory buffer, so nothing is left unflushed.
     */
    static void end(String name) throws IOException { Files.write(dir.resolve(name), buf.toByteArray()); }

    static void rec(int kind, int index, byte[] data) {
        try {
            // The header's u16 index comes from writeShort, which keeps only the low 16 bits, so
            // indexes must stay below 65536. IOException is wrapped so callers and lambdas need
            // not declare it.
            out.writeByte(kind); out.writeShort(index); out.writeInt(data.length); out.write(data);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void text(int i, String s) { rec(1, i, s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Antialiasing is on for both shapes and text, so edges come out with partial alpha in the
        // ARGB frames.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(im, "png", b);
            return b.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void sprite(int idx, int w, int h, int n, int[] widths, Painter p) {
        // All n frames go side by side into one strip w·n wide and h high.
        BufferedImage im = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_ARGB);
        for (int f = 0; f < n; f++) {
            // Each frame gets its own Graphics, translated by f·w and clipped to w × h, so nothing
            // a painter draws past its edge can spill into the next frame.
            Graphics2D g = gfx(im);
            g.translate(f * w, 0);
            g.clipRect(0, 0, w, h);
            p.paint(g, f);
            g.dispose();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeShort(w); d.writeShort(h); d.writeShort(n);
            // When widths is given, one byte per frame follows the flag. writeByte keeps only the
            // low 8 bits, so widths must stay below 256.
            d.writeByte(widths != null ? 1 : 0);
            for (int i = 0; widths != null && i < n; i++) d.writeByte(widths[i]);
            d.write(png(im));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        rec(2, idx, b.toByteArray());
    }

    static void picture(String name, int w, int h, int rgb, String[] lines, int size) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        g.setColor(new Color(rgb));
        g.fillRoundRect(0, 0, w, h, 24, 24);
        g.setColor(Color.WHITE);
        g.drawRoundRect(2, 2, w - 5, h - 5, 20, 20);
        g.setFont(baseFont(true).deriveFont((float) size));
        FontMetrics fm = g.getFontMetrics();
        // The block of lines is centred vertically, and the ascent moves y to the first baseline.
        // For example, with h 100, two lines of height 20 and ascent 15, y starts at (100 - 40) /
        // 2 + 15 = 45.
        int y = (h - lines.length * fm.getHeight()) / 2 + fm.getAscent();
        for (String s : lines) { g.drawString(s, (w - fm.stringWidth(s)) / 2, y); y += fm.getHeight(); }
        g.dispose();
        Files.write(dir.resolve(name), png(im));
    }

    // ---------------------------------------------------------------- shapes

    static Shape gemShape() {            // flat hexagon filling a 38x32 gem frame
        return new Polygon(new int[]{10, 28, 36, 28, 10, 2}, new int[]{2, 2, 16, 30, 30, 16}, 6);
    }

    static void gem(Graphics2D g, Color c) {
        // A fill in the colour, a 2 px darker outline, then a translucent white oval as a
        // highlight near the top left.
        g.setColor(c); g.fill(gemShape());
        g.setColor(c.darker()); g.setStroke(new BasicStroke(2)); g.draw(gemShape());
        g.setColor(new Color(255, 255, 255, 150)); g.fillOval(11, 6, 10, 6);
    }

    static Shape hex(double x, double y) { // pointy-top hexagon (38x42) centred in a 56x48 cell frame
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + 28, y + 3); p.lineTo(x + 47, y + 13.5); p.lineTo(x + 47, y + 34.5);
        p.lineTo(x + 28, y + 45); p.lineTo(x + 9, y + 34.5); p.lineTo(x + 9, y + 13.5); p.closePath();
        return p;
    }

    static void outlineHex(Graphics2D g, Color c) {
        g.setColor(c); g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.draw(hex(0, 0));
    }

    /**
     * Three touching hexes offset 19 across and 32 down. down puts two on top (x 0 and 38) and one
     * below at 19; otherwise one sits on top at 19 and two below. Merging them into an Area means
     * only the outer outline is drawn.
     */
    static void cursor(Graphics2D g, int f, boolean down) {
        Area a = new Area(hex(down ? 0 : 19, 0));
        a.add(new Area(hex(down ? 38 : 0, down ? 0 : 32)));
        a.add(new Area(hex(down ? 19 : 38, 32)));
        // Blue drops 50 per frame, so frame 3 is the most yellow.
        g.setColor(new Color(255, 255, 255 - f * 50));
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(a);
    }

    static Shape star(double cx, double cy, double r) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < 10; i++) {
            // Ten points at 36° steps, alternating the outer radius r with an inner 0.45 r, going
            // clockwise from straight up.
            double a = i * Math.PI / 5, q = i % 2 == 0 ? r : r * 0.45;
            if (i == 0) p.moveTo(cx, cy - q); else p.lineTo(cx + q * Math.sin(a), cy - q * Math.cos(a));
        }
        p.closePath();
        return p;
    }

    static void drawStar(Graphics2D g, Shape s, boolean filled) {
        g.setStroke(new BasicStroke(1.5f));
        // A filled star is gold with a brown edge; an empty one is only a white outline.
        if (filled) { g.setColor(new Color(0xFFD020)); g.fill(s); }
        g.setColor(filled ? new Color(0x805000) : Color.WHITE);
        g.draw(s);
    }

    // ---------------------------------------------------------------- fonts

    static Font baseFont(boolean bold) {
        // Looks for DejaVu Sans in three common Linux font folders. A file that fails to load is
        // skipped and the next folder is tried; if none loads, the logical SansSerif font is used.
        // Font.createFont returns size 1 and the fallback is made at size 1 too, so callers always
        // deriveFont the size they want.
        String want = bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf";
        for (String d : new String[]{"/usr/share/fonts/truetype/dejavu", "/usr/share/fonts/TTF", "/usr/share/fonts/dejavu"}) {
            File f = new File(d, want);
            try { if (f.isFile()) return Font.createFont(Font.TRUETYPE_FONT, f); } catch (Exception e) { }
        }
        return new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, 1);
    }

    static void font(int idx, int size, boolean bold, boolean stars) {
        Font font = baseFont(bold).deriveFont((float) size);
        // A 1 × 1 throwaway image, used only to get metrics for measuring.
        Graphics2D tmp = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        tmp.setFont(font);
        FontMetrics fm = tmp.getFontMetrics();
        // The frame height h adds a pixel above and below the glyph for the outline; fw grows to
        // the widest advance plus 1 so every glyph fits its frame.
        int asc = fm.getAscent(), h = asc + fm.getDescent() + 2, fw = 0;
        int[] wd = new int[96];
        for (int i = 0; i < 96; i++) {
            char c = (char) (i == 95 ? 32 : 32 + i);       // 127 (DEL) is drawn as a space
            // Each advance gets one extra pixel for the outline's right side.
            wd[i] = fm.charWidth(c) + 1;
            // In a star font, frames 4 and 5 (characters '$' and '%') become square single stars h
            // wide. Frames 6..9 ('&' to ')') become three-star strips 3 × (h·2/3) + 2 wide; for
            // example, h 24 gives 50.
            if (stars && (i == 4 || i == 5)) wd[i] = h;
            if (stars && i >= 6 && i <= 9) wd[i] = 3 * (h * 2 / 3) + 2;
            fw = Math.max(fw, wd[i] + 1);
        }
        sprite(idx, fw, h, 96, wd, (g, i) -> {
            if (stars && i >= 4 && i <= 9) {
                if (i <= 5) { drawStar(g, star(h / 2.0, h / 2.0, h / 2.0 - 1), i == 5); return; }
                double r = h / 3.0 - 1;
                // Strip frame i fills i - 6 of its three stars, so frame 6 shows none and frame 9
                // all three, each of radius h/3 - 1 and spaced h·2/3 apart.
                for (int k = 0; k < 3; k++) drawStar(g, star(1 + r + k * (h * 2 / 3), h / 2.0, r), k < i - 6);
                return;
            }
            // Frame 95 stays empty; its width is a space's.
            if (i == 95) return;
            String s = String.valueOf((char) (32 + i));
            g.setFont(font);
            g.setColor(new Color(0x202020));
            // The dark outline comes from drawing the glyph at all nine offsets of ±1 px, then
            // drawing white on top. Drawing at x 1 and baseline 1 + asc keeps the outline's left
            // and top pixels inside the frame.
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) g.drawString(s, 1 + dx, 1 + asc + dy);
            g.setColor(Color.WHITE);
            g.drawString(s, 1, 1 + asc);
        });
        tmp.dispose();
    }

    // ---------------------------------------------------------------- levels

    // Holes inside a board are 12 (no cell): buildBoard gives a 0 inside the board an empty cell with a
    // background that tileCount leaves out. Locked and power-up cells name their colour (21..27, x1..x7).
    static int fixed, power, wild, lockC;   // counters cycling through the special codes
    /**
     * Tens of the seven power-up codes. power picks the tens, and wild, which starts and steps
     * with it, adds 1..7; so the codes run 31, 42, 63, 74, 85, 96, 107 and all fit a signed byte.
     */
    static final int[] POWER_TENS = {30, 40, 60, 70, 80, 90, 100};

    static byte[] level(int l) {
        int[][] m = new int[9][9];
        // The board grows with the level: 5 + l/5 rows up to 9 and 5 + l/6 columns up to 8,
        // centred in the first 8 columns. For example, level 12 has 7 × 7 cells at row 1, column
        // 0. The ninth column and any cells outside the block stay 0.
        int rows = Math.min(9, 5 + l / 5), cols = Math.min(8, 5 + l / 6);
        // Levels 0..2 are full rectangles. From level 3 the shape follows l % 5, where 0 stays a
        // rectangle.
        int r0 = (9 - rows) / 2, c0 = (8 - cols) / 2, shape = l < 3 ? 0 : l % 5;
        for (int dr = 0; dr < rows; dr++)
            for (int dc = 0; dc < cols; dc++) {
                // x and y are doubled distances from the block's centre, so even and odd sizes
                // both give whole numbers. For example, 7 rows give y = 6, 4, 2, 0, 2, 4, 6.
                int y = Math.abs(2 * dr - (rows - 1)), x = Math.abs(2 * dc - (cols - 1)), code = 9;
                // Cells whose x + y exceeds the larger side become holes, cutting the block into a
                // diamond.
                if (shape == 1 && x + y > Math.max(rows, cols)) code = 12;                       // diamond
                // For shape 2, l % 5 == 2 means l % 10 is 2 or 7, so every shape-2 level gets
                // exactly one of these two cuts.
                if (shape == 2 && l % 10 == 2 && x <= 1 && y <= 1) code = 12;                     // hole in the middle
                if (shape == 2 && l % 10 == 7 && dr == 0 && x <= 1) code = 12;                  // hidden notch on top
                if (shape == 3 && (dr == 0 || dr == rows - 1) && (dc == 0 || dc == cols - 1)) code = 12; // cut corners
                // Only boards wider than 6 are split. For 8 columns the hole column is 4, just
                // right of the centre.
                if (shape == 4 && cols > 6 && dc == cols / 2) code = 12;                        // split in two
                m[r0 + dr][c0 + dc] = code;
            }
        // The seed comes from the level number, so a level's placements repeat from run to run as
        // long as the counters reach it with the same values.
        Random rnd = new Random(l * 7919L + 13);
        // From level 2, two fixed codes 1..7; from 3, 1 + l/15 power-ups; from 5, 1 + l/12 cells
        // of code 8; from 8, 1 + l/8 locks 21..27. For example, level 24 gets 2, 2, 3 and 4 of
        // these.
        for (int i = 0; l >= 2 && i < 2; i++) put(m, rnd, 1 + fixed++ % 7);
        for (int i = 0; l >= 3 && i < 1 + l / 15; i++, power++)
            put(m, rnd, POWER_TENS[power % 7] + 1 + wild++ % 7);
        for (int i = 0; l >= 5 && i < 1 + l / 12; i++) put(m, rnd, 8);
        for (int i = 0; l >= 8 && i < 1 + l / 8; i++) put(m, rnd, 21 + lockC++ % 7);
        byte[] b = new byte[81];
        // Flattened row by row into 81 bytes, matching the LEVELS layout.
        for (int i = 0; i < 81; i++) b[i] = (byte) m[i / 9][i % 9];
        return b;
    }

    static void put(int[][] m, Random rnd, int code) {  // replace a random plain cell (code 9)
        // Keeps drawing until it hits a plain cell, so the special cells placed on a level must
        // stay fewer than that board's plain cells or this never returns. Columns are drawn from
        // 0..7 only, matching the 8-column area.
        while (true) {
            int r = rnd.nextInt(9), c = rnd.nextInt(8);
            if (m[r][c] == 9) { m[r][c] = code; return; }
        }
    }

    // ---------------------------------------------------------------- music

    static byte[] midi(int[] notes, int program) {
        // One track: a program change at delta 0, then for each note a note-on at velocity 90 at
        // delta 0 and a note-off after a delta of 96 ticks, which is one quarter note at the
        // division written below. A one-byte delta is valid here only because 96 is below 128.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[]{0, (byte) 0xC0, (byte) program});
        for (int n : notes) t.writeBytes(new byte[]{0, (byte) 0x90, (byte) n, 90, 96, (byte) 0x80, (byte) n, 0});
        // The end-of-track meta event (FF 2F 00) required to close every track.
        t.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
            d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
            d.writeBytes("MTrk"); d.writeInt(t.size()); d.write(t.toByteArray());
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- texts

    static void texts() {
        // # codes are kept exactly as written; the game's expand step (see RulesTest) replaces a
        // code only when its letter, digits and length are right, so a mistyped code shows on
        // screen as plain text.
        text(0, "NEW GAME\n\n#A0240000V00Moves mode\n#A0240001V00Time mode");
        text(1, "Enable sound?\n\n#A0089900V00Yes\n#A0080000V00No");
        text(2, "#A0110000V00Play\n#A0320000V09Upload scores\n#A0010400V00Options\n#A0150000V12Exit");
        text(3, "SETTINGS\n\n#A0170000V00Sound: #O0000000V00\n#A0000000V00Difficulty: #O0150000V00\n"
                + "#A0000000V00Controls: #O0160000V00\n#A0012500V00Language\n#A0012800V00Online scores\n#A0300000V00Account");
        text(4, "OPTIONS\n\n#A0010300V00Settings\n#A0010500V00Help\n#A0200000V00High scores\n#A0160000V00More games\n"
                + "#A0010200V00Back");
        text(5, "HELP\n\n#A0290000V00How to play\n#A0290100V00Moves mode\n#A0290200V00Time mode\n#A0290300V00Power-ups\n"
                + "#A0290400V00Controls\n#A0010600V00About\n#A0010400V00Back");
        text(6, "ABOUT\n\nInca Jewels II\nVersion 1.0\n\nA jewel puzzle game\nfor MIDP 2.0 phones.");
        text(7, "On");
        text(8, "Off");
        text(10, "");
        text(11, "#A0120000V00Continue\n#A0180000V00New game");
        text(12, "PAUSED\n\n#A0140000V00Resume\n#A0220100V00Restart level\n#A0011300V00Main menu");
        text(13, "Leave the game?\n\n#A0190000V00Yes\n#A0011200V00No");
        text(14, "");
        text(15, "HIGH SCORES");
        text(16, "NEW HIGH SCORE!\n#R1040000V00\n\nSend it to the online\nhall of fame?\n#A0310000V00Upload\n#A0350100V00Later");
        text(17, "");
        text(18, "0");
        text(19, "");
        for (int i = 20; i <= 22; i++) text(i, "1");
        text(23, "ACCOUNT\n\n#A0970011V00Name: #R1140000V00\n#A0970111V00Password: #R1160000V00\n"
                + "#A0300100V00Log in\n#A0300200V00Register\n#A0300400V00Back");
        text(24, "ACCOUNT\n\nLogged in as\n#R1140000V00\n\n#A0300300V00Log out\n#A0320000V00Upload scores\n"
                + "#A0330000V00Open website\n#A0340001V00Hall of fame\n#A0010300V00Back");
        text(25, "Some of your high\nscores wait to be\nuploaded.\n\n#A0310300V00Upload now\n#A0350100V00Later");
        text(29, "SELECT LEVEL");
        text(30, "Moves mode");
        text(31, "Time mode");
        text(32, "Extra mode");
        text(33, "Level ");
        text(34, "Get ready!");
        text(38, "Game over!");
        text(39, "Level complete!");
        text(40, "Combo!");
        text(41, "Super combo!");
        text(42, "Mega combo!");
        text(43, "Chain!");
        text(44, "Double chain!");
        text(45, "Great chain!");
        text(46, "0");
        text(47, "0");
        // The #R codes insert texts 47 and 18, which start as "0" here.
        text(49, "Moves:#R0470000V00  Score:#R0180000V00");
        text(54, "CONGRATULATIONS!\nYou cleared all\n50 levels.\n\n#A0050000V00Continue");
        text(55, "Best: ");
        text(56, "Score: ");
        text(57, "#A0280100V00Next level");
        text(58, "Moves");
        text(59, "Time");
        text(60, "Score");
        text(66, "Easy");
        text(67, "Normal");
        text(68, "Hard");
        text(75, "HOW TO PLAY\n\nMove the three-cell\ncursor over the board\nand rotate its gems.\n"
                + "Make rows of 3 or more\ngems of one colour to\nclear them. Clear the\nbackground of every\ncell to finish a level.");
        text(76, "MOVES MODE\n\nEvery rotation costs\none move. Finish the\nlevel before you run\nout of moves.");
        text(77, "TIME MODE\n\nThe clock is running.\nFinish the level\nbefore the time\nruns out.");
        text(78, "POWER-UPS\n\nMatch a gem with a\nsymbol to use it:\nwild gems, extra moves\nor time, small and big\n"
                + "blasts, slow time\nand bonus points.");
        text(79, "CONTROLS\n\nArrows or 2 4 6 8:\nmove the cursor.\n1 and 3 (or 7 and 9):\nrotate the gems.\n"
                + "Soft keys: pause.\nTouch: tap or drag\non the board.");
        text(101, "Touch cursor");
        text(102, "Keys only");
        text(103, "Pick cells");
        text(114, "DEFAULTUSER");
        text(115, "DEFAULTUSER");
        text(116, "*******");
        text(117, "");
        text(118, "Could not reach\nthe server.");
        text(119, "Wrong name or\npassword.");
        text(120, "This name is taken.");
        text(121, "Unknown player.");
        text(122, "Bad request.");
        text(123, "The server sent\na bad reply.");
        // Rank, players and best are inserted from texts 131, 132 and 133, each set to "0" just
        // below.
        text(130, "Score sent!\nRank: #R1310000V00\nPlayers: #R1320000V00\nBest: #R1330000V00");
        text(131, "0");
        text(132, "0");
        text(133, "0");
        text(134, "Scores sent.");
        text(135, "LANGUAGE\n\n#A0960000V00English");
        text(136, "");
        text(139, "ONLINE SCORES\n\nSend your high scores\nto the online\nhall of fame?\n\n#A0950100V00On\n#A0950000V00Off");
        text(140, "Online scores are\nsent only when you\nchoose to upload them.\n\n#A0012800V00Back");
    }
}
