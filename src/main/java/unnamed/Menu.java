package unnamed;

import javax.microedition.lcdui.Image;

// An image: loaded from a resource, cut from a sprite strip, or an off-screen surface.
public class Menu {
    public Image image;

    public Menu(Image image) {
        this.image = image;
    }

    public static Menu load(String path) throws java.io.IOException {
        return new Menu(Image.createImage(path));
    }

    public static Menu create(int width, int height) {
        return new Menu(Image.createImage(width, height));
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public Buffer getGraphics() {
        Buffer buffer = new Buffer();
        buffer.setGraphics(image.getGraphics());
        return buffer;
    }
}
