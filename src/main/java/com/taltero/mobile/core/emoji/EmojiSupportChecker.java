/*
 * Wraps an optional EmojiCache and answers emoji-support questions by delegating to it, with fixed
 * results when there is no delegate. isUnavailable is the null test, and four methods call it
 * first: with no delegate, isAllowed returns true, getInfo returns null, and isSupported and
 * isAllowedFor return false. Otherwise each forwards to the matching delegate method.
 * isCurrentVersion checks the delegate itself and compares its stored version with the running SDK
 * level and the EmojiHelper version.
 */
package com.taltero.mobile.core.emoji;

import android.os.Build;

import com.taltero.mobile.core.common.EmojiHelper;

import java.util.Map;

/**
 * 絵文字サポートチェッカー.
 */
public class EmojiSupportChecker {

    /**
     * 絵文字情報ソース.
     */
    private final EmojiCache delegate;

    /**
     * コンストラクタ.
     * 
     * @param delegate 委譲先.
     */
    public EmojiSupportChecker(EmojiCache delegate) {
        this.delegate = delegate;
    }

    /**
     * 委譲先のバージョン情報が現在のOSバージョンおよび絵文字バージョンと一致するかどうか。
     * @return 一致すればtrue
     */
    public boolean isCurrentVersion() {
        boolean result = false;
        if (delegate != null) {
            EmojiCache.EmojiCacheVersion version = delegate.getVersion();
            // Both parts must match: the SDK int is compared by value and the emoji version by
            // equals; a null version object gives false.
            if (version != null && version.getOsVersion() == Build.VERSION.SDK_INT && version.getEmojiVersion().equals(EmojiHelper.getVersion())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 委譲先が無いかどうか
     * @return 委譲先が無ければtrue
     */
    public boolean isUnavailable() {
        return delegate == null;
    }

    /**
     * 指定された種類の絵文字について委譲先に問い合わせる。
     * @param key 検査対象の絵文字の種類
     * @return 委譲先の結果。委譲先が無ければtrue
     */
    public boolean isAllowed(EmojiCache.GlyphTableType key) {
        if (isUnavailable()) {
            return true;
        }
        return delegate.isCached(key);
    }

    /**
     * 現時点の絵文字検索情報を取得する。
     * @param key サポートチェックしたい絵文字
     * @return 絵文字検索情報。委譲先が無ければnull
     */
    public GlyphChecker getInfo(EmojiCache.GlyphTableType key) {
        return (isUnavailable()) ? null : this.delegate.createChecker(key);
    }

    /**
     * 委譲先のキャッシュをクリアする。
     * @return 委譲先の結果。委譲先が無ければfalse
     */
    public boolean isSupported() {
        // With a delegate, this clears the delegate's cache and returns what clearCache reports.
        return (isUnavailable()) ? false : delegate.clearCache();
    }

    /**
     * サポート済の絵文字の書き出し処理をする。
     * @param key 書き出し対象の絵文字の種類
     * @param map 書き出し対象の絵文字の情報
     * @return 書き出し処理が成功ならtrue。委譲先が無ければfalse
     */
    public boolean isAllowedFor(EmojiCache.GlyphTableType key, Map<String, Boolean> map) {
        return isUnavailable() ? false : delegate.saveGlyphs(key, map);
    }

}
