package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Loads images from the classpath once and keeps them until the display is disposed.
 */
public final class ImageSource {

    private static final Map<String, Image> IMAGES = new HashMap<>();

    private ImageSource() {
    }

    /**
     * Returns the image at the classpath path, e.g. "/t3/utils/blank-16x16.png", on the default
     * display. Returns null, after logging, when there is no such resource.
     */
    public static synchronized Image getImage(String classpathPath) {
        Image image = IMAGES.get(classpathPath);
        // A disposed image is loaded again instead of being returned.
        if (null != image && !image.isDisposed()) {
            return image;
        }
        try (InputStream in = ImageSource.class.getResourceAsStream(classpathPath)) {
            // Nothing is cached for a missing path, so every call logs again.
            if (null == in) {
                Logger.error("Image not found on the classpath: {}", classpathPath);
                return null;
            }
            final Display display = Display.getDefault();
            // Registers the hook with the first image, and again after disposeAll has emptied the
            // map.
            if (IMAGES.isEmpty()) {
                display.disposeExec(new Runnable() {
                    @Override
                    public void run() {
                        disposeAll();
                    }
                });
            }
            // Every image belongs to the default display and is freed with it.
            image = new Image(display, in);
            IMAGES.put(classpathPath, image);
            return image;
        } catch (IOException e) {
            Logger.error(e, "Could not read image {}", classpathPath);
            return null;
        }
    }

    private static synchronized void disposeAll() {
        for (Image image : IMAGES.values()) {
            image.dispose();
        }
        IMAGES.clear();
    }
}
