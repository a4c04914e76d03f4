import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Caches and stores: the global slot cache of frame sets by id, LRU caches, records of ints in
 * the record store, and text wrapping.
 */
final class CacheUtil {
    static int size;
    static int[] slotKeys;
    static Object[] slotValues;
    static boolean[] slotUsed;
    static int[] table;

    /** Empties the global slot cache. */
    static void clear() {
        for (int i = 0; i < size; i++) {
            slotUsed[i] = false;
            slotValues[i] = null;
        }
    }

    /** The frames of frame set id, loaded through ResourceManager on a miss and kept in a free slot. */
    static FrameData[] getFrames(final int id) {
        int free = -1;
        for (int i = 0; i < size; i++) {
            if (slotUsed[i]) {
                if (slotKeys[i] == id) {
                    return (FrameData[]) slotValues[i];
                }
            } else if (free < 0) {
                free = i;
            }
        }
        final FrameData[] frames = ResourceManager.getInstance().getFrameSet(id).frames;
        if (free >= 0) {
            slotUsed[free] = true;
            slotKeys[free] = id;
            slotValues[free] = frames;
        }
        return frames;
    }

    static LruCache create(final int capacity) {
        return new LruCache(capacity);
    }

    static Object get(final LruCache cache, final int key) {
        for (int i = 0; i < cache.count; i++) {
            if (cache.keys[i] == key) {
                final Object value = cache.values[i];
                toFront(cache, i, key, value);
                return value;
            }
        }
        return null;
    }

    /** Stores the value as the most recent; a full cache drops its least recent entry. */
    static void put(final LruCache cache, final int key, final Object value) {
        int i = 0;
        while (i < cache.count && cache.keys[i] != key) {
            i++;
        }
        if (i == cache.count) {
            if (cache.count < cache.keys.length) {
                cache.count++;
            }
            i = cache.count - 1;
        }
        toFront(cache, i, key, value);
    }

    private static void toFront(final LruCache cache, final int i, final int key, final Object value) {
        System.arraycopy(cache.keys, 0, cache.keys, 1, i);
        System.arraycopy(cache.values, 0, cache.values, 1, i);
        cache.keys[0] = key;
        cache.values[0] = value;
    }

    static void clear(final LruCache cache) {
        for (int i = 0; i < cache.count; i++) {
            cache.values[i] = null;
        }
        cache.count = 0;
    }

    /**
     * Record number record of the store: count ints, or null when it holds none. With create, a
     * missing store or record gives count zeros.
     */
    static int[] load(final int record, final int count, final boolean create, final String storeName) {
        int[] data = null;
        try {
            final RecordStore rs = RecordStore.openRecordStore(storeName, create);
            try {
                final byte[] b = rs.getNextRecordID() > record + 1 ? rs.getRecord(record + 1) : null;
                if (b != null && b.length >= count * 4) {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
                    data = new int[count];
                    for (int i = 0; i < count; i++) {
                        data[i] = in.readInt();
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            data = null;
        }
        if (data == null && create) {
            data = new int[count];
        }
        return data;
    }

    /** Writes data as record number record of the store, creating both as needed. */
    static void store(final int record, final int[] data, final String storeName) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < data.length; i++) {
                out.writeInt(data[i]);
            }
            final byte[] b = bytes.toByteArray();
            final RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try {
                while (rs.getNextRecordID() <= record + 1) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(record + 1, b, 0, b.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // The record is kept in memory only.
        }
    }

    /**
     * Breaks text into lines no wider than width in font: at spaces, and at every '\n'. A word
     * wider than width stands on a line of its own.
     */
    static String[] wrap(final BaseCanvas canvas, final String text, final FrameData[] font, final int width) {
        canvas.setFont(font);
        final Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int next = text.indexOf(' ', i);
                if (next < 0 || next > end) {
                    next = end;
                }
                final String word = text.substring(i, next);
                final String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && canvas.getStringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                i = next + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
