package unnamed;

// A sprite: a strip of equal frames (a font when it has glyph widths), drawn clipped to a region.
public class Viewport {
    // per region: x, y, width, height, right, bottom
    public static int[][] layerBounds = new int[6][6];

    public Menu[] frames;
    public int width;
    public int height;
    public int[] glyphWidths;
    private int current;

    public Viewport(Menu[] frames, int width, int height, int[] glyphWidths) {
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.glyphWidths = glyphWidths;
    }

    public static void setup(int regions) {
        layerBounds = new int[regions][6];
    }

    public static void setRegion(int region, int x, int y, int w, int h) {
        int[] bounds = layerBounds[region];
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        bounds[4] = x + w;
        bounds[5] = y + h;
    }

    public void draw(Buffer buffer, int x, int y, int frame, int region) {
        if (region >= 0) {
            int[] bounds = layerBounds[region];
            buffer.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        buffer.drawImage(frames[nextFrame(frame, 0)], x, y, 0);
    }

    public void drawCurrent(Buffer buffer, int x, int y, int region) {
        draw(buffer, x, y, current, region);
    }

    public void animate(int step) {
        current = nextFrame(current, step);
    }

    // the frame step frames after frame, wrapping round the strip
    public int nextFrame(int frame, int step) {
        int next = (frame + step) % frames.length;
        return next < 0 ? next + frames.length : next;
    }

    public int frameCount() {
        return frames.length;
    }

    public int getLastFrame() {
        return frames.length - 1;
    }

    public int currentFrame() {
        return current;
    }

    // the frame's box: 3 and 5 its offset, 6 and 7 its size
    public int getFrameAttribute(int index, int frame) {
        if (index == 6) {
            return width;
        }
        if (index == 7) {
            return height;
        }
        return 0;
    }

    public int charWidth(int spacing, int glyph) {
        return glyphWidths != null && glyph >= 0 && glyph < glyphWidths.length ? glyphWidths[glyph] : width;
    }
}
