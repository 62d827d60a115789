// Stand-in for the support library's obfuscated LruCache: it is android.util.LruCache.
package android.support.v4.g;

import android.util.LruCache;

public class e<K, V> extends LruCache<K, V>
{
    public e(int maxSize) { super(maxSize); }
}
