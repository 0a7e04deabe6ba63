/*
 * Loads emoji bitmaps from drawable resources by int key and keeps them in a static cache that is
 * created lazily. getBitmap picks one of two maps by useWeakCache: one holds strong references,
 * the other holds WeakReference values the garbage collector may clear. Both maps are LruBitmapMap
 * instances kept in access order, which drop the least recently used entry once their size exceeds
 * maxSize. On a miss, loadBitmap looks the key up in the resourceIds table, which the static
 * initializer fills once, and decodes that resource. clearCache drops both maps, and the next
 * lookup builds a new empty one.
 */
package com.taltero.mobile.core.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseIntArray;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 絵文字用キャッシュ保持クラス.
 */
public class EmojiBitmapCache {

    /**
     * Cache保持クラス.
     */
    private static class LruBitmapMap<K, V> extends LinkedHashMap<K, V> {

        /**
         * コンストラクタ.
         */
        public LruBitmapMap() {
            // Passing true for access order makes get move an entry to the end, so the eldest
            // entry is the one least recently read, not the first one inserted; 16 and 0.75 are
            // the usual initial capacity and load factor.
            super(16, 0.75f, true);
        }

        /* (non-Javadoc)
         * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
            // LinkedHashMap calls this after each put and removes the eldest entry when it returns
            // true; with maxSize 256, the put that brings the size to 257 evicts one entry and
            // leaves 256.
            int size = this.size();
            boolean b = size > maxSize;
            return b;
        }
    }

    /**
     * 最大キャッシュ数.
     */
    private static int maxSize = 256;

    /**
     * キャッシュ保持フラグ.
     */
    private static int useWeakCache = 0;

    /**
     * 絵文字保持用Cache.
     */
    private static Map<Integer, WeakReference<Bitmap>> weakCacheMap;

    /**
     * 絵文字保持用Cache.
     */
    private static Map<Integer, Bitmap> strongCacheMap;

    /**
     * リソースID.
     */
    private static final SparseIntArray resourceIds = new SparseIntArray();
    
    /**
     * スタティックイニシャライザー.
     */
    static {
        // Both maps start null and are built on first use by their getters.
        weakCacheMap = null;
        strongCacheMap = null;
        
        // resourceIds is declared, and so initialised, before this block, so it is empty here and
        // the table is filled exactly once, when the class loads.
        if(resourceIds.size() == 0) {
            initResourceIds();
        }
    }

    /**
     * WeakReference絵文字保持Cacheを生成する.
     * 
     * @return  絵文字Cache
     */
    private static Map<Integer, WeakReference<Bitmap>> getWeakCacheMap() {
        Map<Integer, WeakReference<Bitmap>> cacheMap;
        // Creates the weak map on the first call, or on the first call after clearCache, then
        // returns that same instance until the next clear.
        if (weakCacheMap == null) {
            cacheMap = new LruBitmapMap<>();
            weakCacheMap = cacheMap;
        } else {
            cacheMap = weakCacheMap;
        }
        return cacheMap;
    }

    /**
     * Strong絵文字保持Cacheを生成する.
     * 
     * @return  絵文字Cache
     */
    private static Map<Integer, Bitmap> getStrongCacheMap() {
        Map<Integer, Bitmap> cacheMap;
        // Same lazy creation as the weak map, but for the map holding strong references.
        if (strongCacheMap == null) {
            cacheMap = new LruBitmapMap<>();
            strongCacheMap = cacheMap;
        } else {
            cacheMap = strongCacheMap;
        }
        return cacheMap;
    }

    /**
     * Cache開放.
     */
    public static void clearCache() {
        // Dropping both maps lets their bitmaps be collected once nothing else references them;
        // later getBitmap calls start from an empty map and decode each bitmap again on first
        // request.
        weakCacheMap = null;
        strongCacheMap = null;
    }

    /**
     * ビットマップ生成.
     * 
     * @param key リソースID
     * @return ビットマップ
     */
    private static Bitmap loadBitmap(int key) {
        final Integer resId = resourceIds.get(key);
        if (resId == null) {
            return null;
        }
        // Decodes with the Resources of the instance returned by
        // BaseAtokInputMethodService.getInstance(), producing a new Bitmap on every call; keeping
        // it is left to the two cache paths.
        return BitmapFactory.decodeResource(BaseAtokInputMethodService.getInstance().getResources(), resId);
    }

    /**
     * Cacheからビットマップ取得.
     * 
     * @param key キー
     * @return ビットマップ
     */
    public static Bitmap getBitmap(int key) {
        // Any nonzero useWeakCache selects the weak map, and 0, its initial value, selects the
        // strong map; while a bitmap stays cached, callers get the same Bitmap instance for a key.
        if(useWeakCache == 0) {
            return getStrongCachedBitmap(key);
        } else {
            return getWeakCachedBitmap(key);
        }
    }

    /**
     * WeakReference参照でCacheからビットマップ取得.
     * 
     * @param key キー
     * @return ビットマップ
     */
    private static Bitmap getWeakCachedBitmap(int key) {
        // Keeps one WeakReference per key; a bitmap held nowhere else can be collected, and its
        // entry then stays with an empty reference until this key is read again.
        Map<Integer, WeakReference<Bitmap>> cacheMap = getWeakCacheMap();

        Bitmap bitmap;
        if (cacheMap == null) {
            bitmap = null;
        } else {
            WeakReference<Bitmap> ref = cacheMap.get(key);
            if (ref == null) {
                // No entry yet: the bitmap is loaded, and only a successful result is stored, so a
                // key that fails to load is tried again on every call.
                bitmap = loadBitmap(key);
                if (bitmap != null) {
                    cacheMap.put(key, new WeakReference<Bitmap>(bitmap));
                }
            } else {
                // The entry exists but the collector may have cleared it; a null from get triggers
                // a reload, whose result replaces the stale reference under the same key.
                bitmap = ref.get();
                if (bitmap == null) {
                    bitmap = loadBitmap(key);
                    if (bitmap != null) {
                        cacheMap.put(key, new WeakReference<Bitmap>(bitmap));
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Strong参照でCacheからビットマップ取得.
     * 
     * @param key キー
     * @return ビットマップ
     */
    private static Bitmap getStrongCachedBitmap(int key) {
        // On this path a cached bitmap stays until it is evicted by size or dropped by clearCache.
        Map<Integer, Bitmap> cacheMap = getStrongCacheMap();
        Bitmap bitmap = cacheMap.get(key);
        // A null from get means a miss; failed loads are not stored, so they are retried on each
        // call.
        if (bitmap == null) {
            bitmap = loadBitmap(key);
            if (bitmap != null) {
                cacheMap.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * リソースIDの初期化.
     */
    private static void initResourceIds() {

        // キーはリソース名のサロゲートペアに対応するコードポイント
        resourceIds.put(1040384, R.drawable.dcm_dbb8_dc00);
        // Each put binds one int key to one drawable id; the key given to getBitmap must equal one
        // of these values exactly, and AtokTextView passes the codePoint of its first
        // EmojiPosition.
        resourceIds.put(1040385, R.drawable.dcm_dbb8_dc01);
        // The keys are put in strictly ascending order, so each SparseIntArray.put finds its slot
        // at the end and appends without shifting earlier entries; it also means no key appears
        // twice, which would overwrite the earlier id.
        resourceIds.put(1040386, R.drawable.dcm_dbb8_dc02);
        resourceIds.put(1040387, R.drawable.dcm_dbb8_dc03);
        resourceIds.put(1040388, R.drawable.dcm_dbb8_dc04);
        resourceIds.put(1040389, R.drawable.dcm_dbb8_dc05);
        resourceIds.put(1040390, R.drawable.dcm_dbb8_dc06);
        resourceIds.put(1040391, R.drawable.dcm_dbb8_dc07);
        resourceIds.put(1040392, R.drawable.dcm_dbb8_dc08);
        // The keys form runs of consecutive values with gaps, such as the jump from 1040392 to
        // 1040401; a key in a gap has no drawable in this table.
        resourceIds.put(1040401, R.drawable.dcm_dbb8_dc11);
        resourceIds.put(1040402, R.drawable.dcm_dbb8_dc12);
        resourceIds.put(1040403, R.drawable.dcm_dbb8_dc13);
        resourceIds.put(1040404, R.drawable.dcm_dbb8_dc14);
        resourceIds.put(1040405, R.drawable.dcm_dbb8_dc15);
        resourceIds.put(1040408, R.drawable.dcm_dbb8_dc18);
        resourceIds.put(1040409, R.drawable.dcm_dbb8_dc19);
        resourceIds.put(1040410, R.drawable.dcm_dbb8_dc1a);
        resourceIds.put(1040411, R.drawable.dcm_dbb8_dc1b);
        resourceIds.put(1040413, R.drawable.dcm_dbb8_dc1d);
        resourceIds.put(1040426, R.drawable.dcm_dbb8_dc2a);
        resourceIds.put(1040427, R.drawable.dcm_dbb8_dc2b);
        resourceIds.put(1040428, R.drawable.dcm_dbb8_dc2c);
        resourceIds.put(1040429, R.drawable.dcm_dbb8_dc2d);
        resourceIds.put(1040430, R.drawable.dcm_dbb8_dc2e);
        resourceIds.put(1040431, R.drawable.dcm_dbb8_dc2f);
        resourceIds.put(1040432, R.drawable.dcm_dbb8_dc30);
        resourceIds.put(1040433, R.drawable.dcm_dbb8_dc31);
        resourceIds.put(1040434, R.drawable.dcm_dbb8_dc32);
        resourceIds.put(1040435, R.drawable.dcm_dbb8_dc33);
        resourceIds.put(1040436, R.drawable.dcm_dbb8_dc34);
        resourceIds.put(1040437, R.drawable.dcm_dbb8_dc35);
        resourceIds.put(1040438, R.drawable.dcm_dbb8_dc36);
        resourceIds.put(1040440, R.drawable.dcm_dbb8_dc38);
        resourceIds.put(1040444, R.drawable.dcm_dbb8_dc3c);
        resourceIds.put(1040445, R.drawable.dcm_dbb8_dc3d);
        resourceIds.put(1040446, R.drawable.dcm_dbb8_dc3e);
        resourceIds.put(1040447, R.drawable.dcm_dbb8_dc3f);
        resourceIds.put(1040448, R.drawable.dcm_dbb8_dc40);
        resourceIds.put(1040463, R.drawable.dcm_dbb8_dc4f);
        resourceIds.put(1040464, R.drawable.dcm_dbb8_dc50);
        resourceIds.put(1040465, R.drawable.dcm_dbb8_dc51);
        resourceIds.put(1040784, R.drawable.dcm_dbb8_dd90);
        resourceIds.put(1040785, R.drawable.dcm_dbb8_dd91);
        resourceIds.put(1040789, R.drawable.dcm_dbb8_dd95);
        resourceIds.put(1040794, R.drawable.dcm_dbb8_dd9a);
        resourceIds.put(1040823, R.drawable.dcm_dbb8_ddb7);
        resourceIds.put(1040824, R.drawable.dcm_dbb8_ddb8);
        resourceIds.put(1040825, R.drawable.dcm_dbb8_ddb9);
        resourceIds.put(1040826, R.drawable.dcm_dbb8_ddba);
        resourceIds.put(1040828, R.drawable.dcm_dbb8_ddbc);
        resourceIds.put(1040829, R.drawable.dcm_dbb8_ddbd);
        resourceIds.put(1040830, R.drawable.dcm_dbb8_ddbe);
        resourceIds.put(1040831, R.drawable.dcm_dbb8_ddbf);
        resourceIds.put(1041184, R.drawable.dcm_dbb8_df20);
        resourceIds.put(1041187, R.drawable.dcm_dbb8_df23);
        resourceIds.put(1041188, R.drawable.dcm_dbb8_df24);
        resourceIds.put(1041190, R.drawable.dcm_dbb8_df26);
        resourceIds.put(1041191, R.drawable.dcm_dbb8_df27);
        resourceIds.put(1041193, R.drawable.dcm_dbb8_df29);
        resourceIds.put(1041195, R.drawable.dcm_dbb8_df2b);
        resourceIds.put(1041200, R.drawable.dcm_dbb8_df30);
        resourceIds.put(1041201, R.drawable.dcm_dbb8_df31);
        resourceIds.put(1041202, R.drawable.dcm_dbb8_df32);
        resourceIds.put(1041203, R.drawable.dcm_dbb8_df33);
        resourceIds.put(1041209, R.drawable.dcm_dbb8_df39);
        resourceIds.put(1041210, R.drawable.dcm_dbb8_df3a);
        resourceIds.put(1041212, R.drawable.dcm_dbb8_df3c);
        resourceIds.put(1041213, R.drawable.dcm_dbb8_df3d);
        resourceIds.put(1041214, R.drawable.dcm_dbb8_df3e);
        resourceIds.put(1041215, R.drawable.dcm_dbb8_df3f);
        resourceIds.put(1041216, R.drawable.dcm_dbb8_df40);
        resourceIds.put(1041217, R.drawable.dcm_dbb8_df41);
        resourceIds.put(1041219, R.drawable.dcm_dbb8_df43);
        resourceIds.put(1041220, R.drawable.dcm_dbb8_df44);
        resourceIds.put(1041223, R.drawable.dcm_dbb8_df47);
        // The table is the only source of ids for loadBitmap; adding an emoji means adding a put
        // here with its drawable, keeping keys ascending.
        resourceIds.put(1041584, R.drawable.dcm_dbb9_dcb0);
        resourceIds.put(1041586, R.drawable.dcm_dbb9_dcb2);
        resourceIds.put(1041587, R.drawable.dcm_dbb9_dcb3);
        resourceIds.put(1041588, R.drawable.dcm_dbb9_dcb4);
        resourceIds.put(1041589, R.drawable.dcm_dbb9_dcb5);
        resourceIds.put(1041590, R.drawable.dcm_dbb9_dcb6);
        resourceIds.put(1041591, R.drawable.dcm_dbb9_dcb7);
        resourceIds.put(1041593, R.drawable.dcm_dbb9_dcb9);
        resourceIds.put(1041594, R.drawable.dcm_dbb9_dcba);
        resourceIds.put(1041603, R.drawable.dcm_dbb9_dcc3);
        resourceIds.put(1041609, R.drawable.dcm_dbb9_dcc9);
        resourceIds.put(1041613, R.drawable.dcm_dbb9_dccd);
        resourceIds.put(1041614, R.drawable.dcm_dbb9_dcce);
        resourceIds.put(1041615, R.drawable.dcm_dbb9_dccf);
        resourceIds.put(1041616, R.drawable.dcm_dbb9_dcd0);
        resourceIds.put(1041617, R.drawable.dcm_dbb9_dcd1);
        resourceIds.put(1041622, R.drawable.dcm_dbb9_dcd6);
        resourceIds.put(1041628, R.drawable.dcm_dbb9_dcdc);
        resourceIds.put(1041629, R.drawable.dcm_dbb9_dcdd);
        resourceIds.put(1041634, R.drawable.dcm_dbb9_dce2);
        resourceIds.put(1041647, R.drawable.dcm_dbb9_dcef);
        resourceIds.put(1041648, R.drawable.dcm_dbb9_dcf0);
        resourceIds.put(1041649, R.drawable.dcm_dbb9_dcf1);
        resourceIds.put(1041650, R.drawable.dcm_dbb9_dcf2);
        resourceIds.put(1041651, R.drawable.dcm_dbb9_dcf3);
        resourceIds.put(1041670, R.drawable.dcm_dbb9_dd06);
        resourceIds.put(1041679, R.drawable.dcm_dbb9_dd0f);
        resourceIds.put(1041680, R.drawable.dcm_dbb9_dd10);
        resourceIds.put(1041681, R.drawable.dcm_dbb9_dd11);
        resourceIds.put(1041682, R.drawable.dcm_dbb9_dd12);
        resourceIds.put(1041698, R.drawable.dcm_dbb9_dd22);
        resourceIds.put(1041699, R.drawable.dcm_dbb9_dd23);
        resourceIds.put(1041701, R.drawable.dcm_dbb9_dd25);
        resourceIds.put(1041702, R.drawable.dcm_dbb9_dd26);
        resourceIds.put(1041703, R.drawable.dcm_dbb9_dd27);
        resourceIds.put(1041704, R.drawable.dcm_dbb9_dd28);
        resourceIds.put(1041705, R.drawable.dcm_dbb9_dd29);
        resourceIds.put(1041707, R.drawable.dcm_dbb9_dd2b);
        resourceIds.put(1041718, R.drawable.dcm_dbb9_dd36);
        resourceIds.put(1041719, R.drawable.dcm_dbb9_dd37);
        resourceIds.put(1041720, R.drawable.dcm_dbb9_dd38);
        resourceIds.put(1041721, R.drawable.dcm_dbb9_dd39);
        resourceIds.put(1041722, R.drawable.dcm_dbb9_dd3a);
        resourceIds.put(1041726, R.drawable.dcm_dbb9_dd3e);
        resourceIds.put(1041734, R.drawable.dcm_dbb9_dd46);
        resourceIds.put(1041747, R.drawable.dcm_dbb9_dd53);
        resourceIds.put(1042384, R.drawable.dcm_dbb9_dfd0);
        resourceIds.put(1042385, R.drawable.dcm_dbb9_dfd1);
        resourceIds.put(1042386, R.drawable.dcm_dbb9_dfd2);
        resourceIds.put(1042387, R.drawable.dcm_dbb9_dfd3);
        resourceIds.put(1042388, R.drawable.dcm_dbb9_dfd4);
        resourceIds.put(1042389, R.drawable.dcm_dbb9_dfd5);
        resourceIds.put(1042390, R.drawable.dcm_dbb9_dfd6);
        resourceIds.put(1042391, R.drawable.dcm_dbb9_dfd7);
        resourceIds.put(1042392, R.drawable.dcm_dbb9_dfd8);
        resourceIds.put(1042393, R.drawable.dcm_dbb9_dfd9);
        resourceIds.put(1042399, R.drawable.dcm_dbb9_dfdf);
        resourceIds.put(1042401, R.drawable.dcm_dbb9_dfe1);
        resourceIds.put(1042402, R.drawable.dcm_dbb9_dfe2);
        resourceIds.put(1042404, R.drawable.dcm_dbb9_dfe4);
        resourceIds.put(1042405, R.drawable.dcm_dbb9_dfe5);
        resourceIds.put(1042406, R.drawable.dcm_dbb9_dfe6);
        resourceIds.put(1042408, R.drawable.dcm_dbb9_dfe8);
        resourceIds.put(1042409, R.drawable.dcm_dbb9_dfe9);
        resourceIds.put(1042410, R.drawable.dcm_dbb9_dfea);
        resourceIds.put(1042411, R.drawable.dcm_dbb9_dfeb);
        resourceIds.put(1042421, R.drawable.dcm_dbb9_dff5);
        resourceIds.put(1042422, R.drawable.dcm_dbb9_dff6);
        resourceIds.put(1042423, R.drawable.dcm_dbb9_dff7);
        resourceIds.put(1042426, R.drawable.dcm_dbb9_dffa);
        resourceIds.put(1042428, R.drawable.dcm_dbb9_dffc);
        resourceIds.put(1042432, R.drawable.dcm_dbba_dc00);
        resourceIds.put(1042433, R.drawable.dcm_dbba_dc01);
        resourceIds.put(1042435, R.drawable.dcm_dbba_dc03);
        resourceIds.put(1042436, R.drawable.dcm_dbba_dc04);
        resourceIds.put(1042437, R.drawable.dcm_dbba_dc05);
        resourceIds.put(1042438, R.drawable.dcm_dbba_dc06);
        resourceIds.put(1042439, R.drawable.dcm_dbba_dc07);
        resourceIds.put(1042440, R.drawable.dcm_dbba_dc08);
        resourceIds.put(1042442, R.drawable.dcm_dbba_dc0a);
        resourceIds.put(1042451, R.drawable.dcm_dbba_dc13);
        resourceIds.put(1042452, R.drawable.dcm_dbba_dc14);
        resourceIds.put(1042460, R.drawable.dcm_dbba_dc1c);
        resourceIds.put(1042461, R.drawable.dcm_dbba_dc1d);
        resourceIds.put(1042467, R.drawable.dcm_dbba_dc23);
        resourceIds.put(1042468, R.drawable.dcm_dbba_dc24);
        resourceIds.put(1042469, R.drawable.dcm_dbba_dc25);
        resourceIds.put(1042475, R.drawable.dcm_dbba_dc2b);
        resourceIds.put(1042476, R.drawable.dcm_dbba_dc2c);
        resourceIds.put(1042477, R.drawable.dcm_dbba_dc2d);
        resourceIds.put(1042478, R.drawable.dcm_dbba_dc2e);
        resourceIds.put(1042479, R.drawable.dcm_dbba_dc2f);
        resourceIds.put(1042480, R.drawable.dcm_dbba_dc30);
        resourceIds.put(1042481, R.drawable.dcm_dbba_dc31);
        resourceIds.put(1042482, R.drawable.dcm_dbba_dc32);
        resourceIds.put(1042483, R.drawable.dcm_dbba_dc33);
        resourceIds.put(1042484, R.drawable.dcm_dbba_dc34);
        resourceIds.put(1042485, R.drawable.dcm_dbba_dc35);
        resourceIds.put(1042486, R.drawable.dcm_dbba_dc36);
        resourceIds.put(1042487, R.drawable.dcm_dbba_dc37);
        resourceIds.put(1042784, R.drawable.dcm_dbba_dd60);
        resourceIds.put(1042785, R.drawable.dcm_dbba_dd61);
        resourceIds.put(1042786, R.drawable.dcm_dbba_dd62);
        resourceIds.put(1042787, R.drawable.dcm_dbba_dd63);
        resourceIds.put(1042788, R.drawable.dcm_dbba_dd64);
        resourceIds.put(1042816, R.drawable.dcm_dbba_dd80);
        resourceIds.put(1042817, R.drawable.dcm_dbba_dd81);
        resourceIds.put(1042818, R.drawable.dcm_dbba_dd82);
        resourceIds.put(1042819, R.drawable.dcm_dbba_dd83);
        resourceIds.put(1042820, R.drawable.dcm_dbba_dd84);
        resourceIds.put(1042821, R.drawable.dcm_dbba_dd85);
        resourceIds.put(1042822, R.drawable.dcm_dbba_dd86);
        resourceIds.put(1043184, R.drawable.dcm_dbba_def0);
        resourceIds.put(1043185, R.drawable.dcm_dbba_def1);
        resourceIds.put(1043186, R.drawable.dcm_dbba_def2);
        resourceIds.put(1043187, R.drawable.dcm_dbba_def3);
        resourceIds.put(1043188, R.drawable.dcm_dbba_def4);
        resourceIds.put(1043189, R.drawable.dcm_dbba_def5);
        resourceIds.put(1043190, R.drawable.dcm_dbba_def6);
        resourceIds.put(1043191, R.drawable.dcm_dbba_def7);
        resourceIds.put(1043204, R.drawable.dcm_dbba_df04);
        resourceIds.put(1043205, R.drawable.dcm_dbba_df05);
        resourceIds.put(1043206, R.drawable.dcm_dbba_df06);
        resourceIds.put(1043207, R.drawable.dcm_dbba_df07);
        resourceIds.put(1043208, R.drawable.dcm_dbba_df08);
        resourceIds.put(1043212, R.drawable.dcm_dbba_df0c);
        resourceIds.put(1043213, R.drawable.dcm_dbba_df0d);
        resourceIds.put(1043214, R.drawable.dcm_dbba_df0e);
        resourceIds.put(1043215, R.drawable.dcm_dbba_df0f);
        resourceIds.put(1043226, R.drawable.dcm_dbba_df1a);
        resourceIds.put(1043227, R.drawable.dcm_dbba_df1b);
        resourceIds.put(1043228, R.drawable.dcm_dbba_df1c);
        resourceIds.put(1043229, R.drawable.dcm_dbba_df1d);
        resourceIds.put(1043230, R.drawable.dcm_dbba_df1e);
        resourceIds.put(1043231, R.drawable.dcm_dbba_df1f);
        resourceIds.put(1043232, R.drawable.dcm_dbba_df20);
        resourceIds.put(1043233, R.drawable.dcm_dbba_df21);
        resourceIds.put(1043234, R.drawable.dcm_dbba_df22);
        resourceIds.put(1043235, R.drawable.dcm_dbba_df23);
        resourceIds.put(1043239, R.drawable.dcm_dbba_df27);
        resourceIds.put(1043240, R.drawable.dcm_dbba_df28);
        resourceIds.put(1043241, R.drawable.dcm_dbba_df29);
        resourceIds.put(1043242, R.drawable.dcm_dbba_df2a);
        resourceIds.put(1043243, R.drawable.dcm_dbba_df2b);
        resourceIds.put(1043244, R.drawable.dcm_dbba_df2c);
        resourceIds.put(1043245, R.drawable.dcm_dbba_df2d);
        resourceIds.put(1043246, R.drawable.dcm_dbba_df2e);
        resourceIds.put(1043247, R.drawable.dcm_dbba_df2f);
        resourceIds.put(1043248, R.drawable.dcm_dbba_df30);
        resourceIds.put(1043249, R.drawable.dcm_dbba_df31);
        resourceIds.put(1043254, R.drawable.dcm_dbba_df36);
        resourceIds.put(1043285, R.drawable.dcm_dbba_df55);
        resourceIds.put(1043286, R.drawable.dcm_dbba_df56);
        resourceIds.put(1043287, R.drawable.dcm_dbba_df57);
        resourceIds.put(1043288, R.drawable.dcm_dbba_df58);
        resourceIds.put(1043289, R.drawable.dcm_dbba_df59);
        resourceIds.put(1043290, R.drawable.dcm_dbba_df5a);
        resourceIds.put(1043291, R.drawable.dcm_dbba_df5b);
        resourceIds.put(1043292, R.drawable.dcm_dbba_df5c);
        resourceIds.put(1043293, R.drawable.dcm_dbba_df5d);
        resourceIds.put(1043296, R.drawable.dcm_dbba_df60);
        resourceIds.put(1043329, R.drawable.dcm_dbba_df81);
        resourceIds.put(1043330, R.drawable.dcm_dbba_df82);
        resourceIds.put(1043331, R.drawable.dcm_dbba_df83);
        resourceIds.put(1043332, R.drawable.dcm_dbba_df84);
        resourceIds.put(1043333, R.drawable.dcm_dbba_df85);
        resourceIds.put(1043347, R.drawable.dcm_dbba_df93);
        resourceIds.put(1043348, R.drawable.dcm_dbba_df94);
        resourceIds.put(1043349, R.drawable.dcm_dbba_df95);
        resourceIds.put(1043350, R.drawable.dcm_dbba_df96);
        resourceIds.put(1043351, R.drawable.dcm_dbba_df97);
        resourceIds.put(1043984, R.drawable.dcm_dbbb_de10);
        resourceIds.put(1043985, R.drawable.dcm_dbbb_de11);
        resourceIds.put(1043986, R.drawable.dcm_dbbb_de12);
        resourceIds.put(1043987, R.drawable.dcm_dbbb_de13);
        resourceIds.put(1043988, R.drawable.dcm_dbbb_de14);
        // Last of 252 entries in the table.
        resourceIds.put(1043989, R.drawable.dcm_dbbb_de15);
    }
}
