package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads interface images by id: from the image store when the server has sent one, otherwise
 * from the resource /images/<id>.png. Images are kept until clear().
 */
public final class ImageLoader {
    /**
     * The cache is keyed by the boxed id. A null read is not cached, so an id with no image is
     * read again on every call.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * Returns null when the id has no image.
     */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null) {
            image = read(id);
            if (image != null) {
                cache.put(key, image);
            }
        }
        return image;
    }

    /**
     * Turn and status icons change on every update, so they are not cached.
     */
    public static Image loadIcon(int id) {
        return read(id);
    }

    public static void clear() {
        cache.clear();
    }

    private static Image read(int id) {
        // A negative id has no image.
        if (id < 0) {
            return null;
        }
        try {
            byte[] data = null;
            // Image store data wins over the bundled resource. Before mainScreen exists, only the
            // resource is tried.
            if (UiHelper.mainScreen != null) {
                data = UiHelper.mainScreen.serialize(new Integer(id));
            }
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
            return Image.createImage("/images/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
