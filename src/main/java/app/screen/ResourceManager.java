/*
 * Keeps one shared instance, made on first use, whose Hashtable maps file names to their bytes.
 * loadBytes serves the cached copy first; otherwise it reads the jar again on every call and does
 * not store the result. loadImage decodes whatever loadBytes returns.
 */
package app.screen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads files from the root of the jar. What preload reads stays cached until release or
 * clearCache drops it.
 */
public final class ResourceManager {
    private static ResourceManager instance;
    private Hashtable cache = new Hashtable();

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public void preload(String[] names) {
        for (int i = 0; i < names.length; i++) {
            byte[] data = read(names[i]);
            // A file that read could not open or read is skipped, so the cache never holds null
            // and a later loadBytes of that name tries the jar again.
            if (data != null) {
                cache.put(names[i], data);
            }
        }
    }

    public byte[] loadBytes(String name) {
        byte[] data = (byte[]) cache.get(name);
        if (data != null) {
            return data;
        }
        return read(name);
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public void release(String name) {
        cache.remove(name);
    }

    public void clearCache() {
        cache.clear();
    }

    private byte[] read(String name) {
        try {
            // The leading slash resolves the name from the jar root, not from this class's
            // package.
            InputStream in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // InputStream.read gives -1 at the end. Any exception makes read return null, the same
            // as a missing file.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
