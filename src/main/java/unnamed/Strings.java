package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads and caches the game's strings.
 */

public final class Strings {

    /** The base index of the strings. */
    private static int offset;
    /** The cache of string values. */
    private static String[] strings;
    /** Returns the string with the given id. */
    public static final String getString(int id) {
        // Strings load lazily on first use and stay cached until clearCache.
        if (strings == null) {
            strings = loadStrings(0);
        }
        return strings[id];
    }
    /** Dumps the cache. */
    public static void clearCache() {
        strings = null;
    }
    /** Loads the proper file of strings. */
    private static String[] loadStrings(int resourceIndex) {
        DataInputStream in = null;
        String keys = null;
        String lengths = null;
        boolean trialMode;
        // In trial mode the whole resource is read into memory first. Otherwise it is read as a
        // stream.
        if (!(trialMode = ResourceManager.isTrialMode())) {
            in = new DataInputStream(ResourceManager.openInput(offset + resourceIndex));
        } else {
            byte[] l = ResourceManager.readBytes(offset + resourceIndex);
            ByteArrayInputStream l2 = new ByteArrayInputStream(l);
            in = new DataInputStream(l2);
        }
        try {
            try {
                keys = in.readUTF();
                lengths = in.readUTF();
            } finally {
                if (!trialMode) {
                    // Runs only for the streamed resource, even after a read error.
                    ResourceManager.closeQuietly(in);
                }
            }
        } catch (IOException ie) {
        }
        // keys is every string joined together, and lengths has one char per string giving its
        // length. "abcde" with lengths 2 and 3 gives "ab" and "cde". A read error leaves lengths
        // null, and this line then throws NullPointerException.
        String[] cache = new String[lengths.length()];
        int index = 0;
        for (int j = 0; j < cache.length; j++) {
            int length = lengths.charAt(j) & 0xffff;
            cache[j] = keys.substring(index, index + length);
            index += length;
        }
        return cache;
    }
    /** Reads the header from a data stream. */
    public static void readHeader(DataInputStream in) throws IOException {
        // A new base index makes the cached strings stale. The next getString reloads them from
        // the new resource.
        offset = in.readUnsignedShort();
        clearCache();
    }
}
