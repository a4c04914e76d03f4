/**
 * A small cache of values by int key, most recently used first; CacheUtil works on it.
 */
final class LruCache {
    final int[] keys;
    final Object[] values;
    int count;

    LruCache(final int capacity) {
        keys = new int[capacity];
        values = new Object[capacity];
    }
}
