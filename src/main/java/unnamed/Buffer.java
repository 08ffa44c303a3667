package unnamed;

import javax.microedition.lcdui.Graphics;

// The drawing surface: the canvas's Graphics while painting, or an off-screen image's.
public class Buffer {
    public static final int HCENTER = Graphics.HCENTER;
    public static final int VCENTER = Graphics.VCENTER;

    public Graphics graphics;

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    // callers pass the top-left corner they computed themselves, whatever the anchor
    public void drawImage(Menu image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
