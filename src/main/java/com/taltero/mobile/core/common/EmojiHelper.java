package com.taltero.mobile.core.common;

import android.graphics.Paint;
import android.support.v4.graphics.PaintCompat;
import android.text.TextUtils;

import com.taltero.mobile.core.emoji.EmojiCache;
import com.taltero.mobile.core.emoji.EmojiCache.GlyphTableType;
import com.taltero.mobile.core.emoji.EmojiSupportChecker;
import com.taltero.mobile.core.emoji.GlyphCacheView;
import com.taltero.mobile.core.emoji.GlyphChecker;
import com.taltero.mobile.core.keyboard.KeyboardTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class directly. The only state it holds itself is
 * emojiStrings. createEmojiSupport is its only synchronized method, so it locks on
 * EmojiHelper.class and overlapping calls to it run one at a time.
 */
public final class EmojiHelper {
    /**
     * Filled at most once, by the static initializer during class initialization, and read only by
     * isEmoji. Nothing else in this class writes it, so after class init it only changes if
     * something mutates it through this class, which nothing here does. Class initialization makes
     * those writes visible to any thread that later calls isEmoji.
     */
    private static final ArrayList<String> emojiStrings = new ArrayList<String>();

    /**
     * A null or empty argument returns false before the list is touched. Otherwise contains does a
     * linear scan over every entry, calling content.equals on each, so a String argument matches
     * an entry with the same chars. On a device where the static block did not fill the list, this
     * returns false for every input.
     */
    public static boolean isEmoji(CharSequence content) {
        return !TextUtils.isEmpty(content) && emojiStrings.contains(content);
    }

    static {
        // The field initializer above runs before this block because it comes first in the text,
        // so the size check always sees an empty list here. That means the condition reduces to
        // DeviceUtils.isJellyBeanSeries(): true fills the list, false leaves it empty for the life
        // of the class.
        if (!(emojiStrings.size() != 0 || !DeviceUtils.isJellyBeanSeries())) {
            // populateEmojis is private and this is its only caller, so the list is filled once at
            // most.
            EmojiHelper.populateEmojis();
        }
    }

    /**
     * Appends a fixed run of string literals to emojiStrings, one add per line, with no checks and
     * no sorting. isEmoji only asks about membership, so the order of the adds does not change any
     * result. Adding an entry here has no effect on devices where the static block skips this
     * method.
     */
    private static void populateEmojis() {
        // From this add through the one just before the first two-char literal, each entry is a
        // single UTF-16 char, so its length() is 1.
        EmojiHelper.emojiStrings.add("\u00A9");
        EmojiHelper.emojiStrings.add("\u00AE");
        EmojiHelper.emojiStrings.add("\u203C");
        EmojiHelper.emojiStrings.add("\u2049");
        EmojiHelper.emojiStrings.add("\u2122");
        EmojiHelper.emojiStrings.add("\u2139");
        EmojiHelper.emojiStrings.add("\u2194");
        EmojiHelper.emojiStrings.add("\u2195");
        EmojiHelper.emojiStrings.add("\u2196");
        EmojiHelper.emojiStrings.add("\u2197");
        EmojiHelper.emojiStrings.add("\u2198");
        EmojiHelper.emojiStrings.add("\u2199");
        EmojiHelper.emojiStrings.add("\u21A9");
        EmojiHelper.emojiStrings.add("\u21AA");
        EmojiHelper.emojiStrings.add("\u231A");
        EmojiHelper.emojiStrings.add("\u231B");
        EmojiHelper.emojiStrings.add("\u23E9");
        EmojiHelper.emojiStrings.add("\u23EA");
        EmojiHelper.emojiStrings.add("\u23EB");
        EmojiHelper.emojiStrings.add("\u23EC");
        EmojiHelper.emojiStrings.add("\u23F0");
        EmojiHelper.emojiStrings.add("\u23F3");
        EmojiHelper.emojiStrings.add("\u24C2");
        EmojiHelper.emojiStrings.add("\u25AA");
        EmojiHelper.emojiStrings.add("\u25AB");
        EmojiHelper.emojiStrings.add("\u25B6");
        EmojiHelper.emojiStrings.add("\u25C0");
        EmojiHelper.emojiStrings.add("\u25FB");
        EmojiHelper.emojiStrings.add("\u25FC");
        EmojiHelper.emojiStrings.add("\u25FD");
        EmojiHelper.emojiStrings.add("\u25FE");
        EmojiHelper.emojiStrings.add("\u2600");
        EmojiHelper.emojiStrings.add("\u2601");
        EmojiHelper.emojiStrings.add("\u260E");
        EmojiHelper.emojiStrings.add("\u2611");
        EmojiHelper.emojiStrings.add("\u2614");
        EmojiHelper.emojiStrings.add("\u2615");
        EmojiHelper.emojiStrings.add("\u261D");
        EmojiHelper.emojiStrings.add("\u263A");
        EmojiHelper.emojiStrings.add("\u2648");
        EmojiHelper.emojiStrings.add("\u2649");
        EmojiHelper.emojiStrings.add("\u264A");
        EmojiHelper.emojiStrings.add("\u264B");
        EmojiHelper.emojiStrings.add("\u264C");
        EmojiHelper.emojiStrings.add("\u264D");
        EmojiHelper.emojiStrings.add("\u264E");
        EmojiHelper.emojiStrings.add("\u264F");
        EmojiHelper.emojiStrings.add("\u2650");
        EmojiHelper.emojiStrings.add("\u2651");
        EmojiHelper.emojiStrings.add("\u2652");
        EmojiHelper.emojiStrings.add("\u2653");
        EmojiHelper.emojiStrings.add("\u2660");
        EmojiHelper.emojiStrings.add("\u2663");
        EmojiHelper.emojiStrings.add("\u2665");
        EmojiHelper.emojiStrings.add("\u2666");
        EmojiHelper.emojiStrings.add("\u2668");
        EmojiHelper.emojiStrings.add("\u267B");
        EmojiHelper.emojiStrings.add("\u267F");
        EmojiHelper.emojiStrings.add("\u2693");
        EmojiHelper.emojiStrings.add("\u26A0");
        EmojiHelper.emojiStrings.add("\u26A1");
        EmojiHelper.emojiStrings.add("\u26AA");
        EmojiHelper.emojiStrings.add("\u26AB");
        EmojiHelper.emojiStrings.add("\u26BD");
        EmojiHelper.emojiStrings.add("\u26BE");
        EmojiHelper.emojiStrings.add("\u26C4");
        EmojiHelper.emojiStrings.add("\u26C5");
        EmojiHelper.emojiStrings.add("\u26CE");
        EmojiHelper.emojiStrings.add("\u26D4");
        EmojiHelper.emojiStrings.add("\u26EA");
        EmojiHelper.emojiStrings.add("\u26F2");
        EmojiHelper.emojiStrings.add("\u26F3");
        EmojiHelper.emojiStrings.add("\u26F5");
        EmojiHelper.emojiStrings.add("\u26FA");
        EmojiHelper.emojiStrings.add("\u26FD");
        EmojiHelper.emojiStrings.add("\u2702");
        EmojiHelper.emojiStrings.add("\u2705");
        EmojiHelper.emojiStrings.add("\u2708");
        EmojiHelper.emojiStrings.add("\u2709");
        EmojiHelper.emojiStrings.add("\u270A");
        EmojiHelper.emojiStrings.add("\u270B");
        EmojiHelper.emojiStrings.add("\u270C");
        EmojiHelper.emojiStrings.add("\u270F");
        EmojiHelper.emojiStrings.add("\u2712");
        EmojiHelper.emojiStrings.add("\u2714");
        EmojiHelper.emojiStrings.add("\u2716");
        EmojiHelper.emojiStrings.add("\u2728");
        EmojiHelper.emojiStrings.add("\u2733");
        EmojiHelper.emojiStrings.add("\u2734");
        EmojiHelper.emojiStrings.add("\u2744");
        EmojiHelper.emojiStrings.add("\u2747");
        EmojiHelper.emojiStrings.add("\u274C");
        EmojiHelper.emojiStrings.add("\u274E");
        EmojiHelper.emojiStrings.add("\u2753");
        EmojiHelper.emojiStrings.add("\u2754");
        EmojiHelper.emojiStrings.add("\u2755");
        EmojiHelper.emojiStrings.add("\u2757");
        EmojiHelper.emojiStrings.add("\u2764");
        EmojiHelper.emojiStrings.add("\u2795");
        EmojiHelper.emojiStrings.add("\u2796");
        EmojiHelper.emojiStrings.add("\u2797");
        EmojiHelper.emojiStrings.add("\u27A1");
        EmojiHelper.emojiStrings.add("\u27B0");
        EmojiHelper.emojiStrings.add("\u27BF");
        EmojiHelper.emojiStrings.add("\u2934");
        EmojiHelper.emojiStrings.add("\u2935");
        EmojiHelper.emojiStrings.add("\u2B05");
        EmojiHelper.emojiStrings.add("\u2B06");
        EmojiHelper.emojiStrings.add("\u2B07");
        EmojiHelper.emojiStrings.add("\u2B1B");
        EmojiHelper.emojiStrings.add("\u2B1C");
        EmojiHelper.emojiStrings.add("\u2B50");
        EmojiHelper.emojiStrings.add("\u2B55");
        EmojiHelper.emojiStrings.add("\u3030");
        EmojiHelper.emojiStrings.add("\u303D");
        EmojiHelper.emojiStrings.add("\u3297");
        EmojiHelper.emojiStrings.add("\u3299");
        // From here to the end of the method, each entry is a high and low surrogate pair. Its
        // length() is 2 even though it forms one code point, and it only matches a String holding
        // that same pair.
        EmojiHelper.emojiStrings.add("\uD83C\uDC04");
        EmojiHelper.emojiStrings.add("\uD83C\uDCCF");
        EmojiHelper.emojiStrings.add("\uD83C\uDD70");
        EmojiHelper.emojiStrings.add("\uD83C\uDD71");
        EmojiHelper.emojiStrings.add("\uD83C\uDD7E");
        EmojiHelper.emojiStrings.add("\uD83C\uDD7F");
        EmojiHelper.emojiStrings.add("\uD83C\uDD8E");
        EmojiHelper.emojiStrings.add("\uD83C\uDD91");
        EmojiHelper.emojiStrings.add("\uD83C\uDD92");
        EmojiHelper.emojiStrings.add("\uD83C\uDD93");
        EmojiHelper.emojiStrings.add("\uD83C\uDD94");
        EmojiHelper.emojiStrings.add("\uD83C\uDD95");
        EmojiHelper.emojiStrings.add("\uD83C\uDD96");
        EmojiHelper.emojiStrings.add("\uD83C\uDD97");
        EmojiHelper.emojiStrings.add("\uD83C\uDD98");
        EmojiHelper.emojiStrings.add("\uD83C\uDD99");
        EmojiHelper.emojiStrings.add("\uD83C\uDD9A");
        EmojiHelper.emojiStrings.add("\uD83C\uDE01");
        EmojiHelper.emojiStrings.add("\uD83C\uDE02");
        EmojiHelper.emojiStrings.add("\uD83C\uDE1A");
        EmojiHelper.emojiStrings.add("\uD83C\uDE2F");
        EmojiHelper.emojiStrings.add("\uD83C\uDE32");
        EmojiHelper.emojiStrings.add("\uD83C\uDE33");
        EmojiHelper.emojiStrings.add("\uD83C\uDE34");
        EmojiHelper.emojiStrings.add("\uD83C\uDE35");
        EmojiHelper.emojiStrings.add("\uD83C\uDE36");
        EmojiHelper.emojiStrings.add("\uD83C\uDE37");
        EmojiHelper.emojiStrings.add("\uD83C\uDE38");
        EmojiHelper.emojiStrings.add("\uD83C\uDE39");
        EmojiHelper.emojiStrings.add("\uD83C\uDE3A");
        EmojiHelper.emojiStrings.add("\uD83C\uDE50");
        EmojiHelper.emojiStrings.add("\uD83C\uDE51");
        EmojiHelper.emojiStrings.add("\uD83C\uDF00");
        EmojiHelper.emojiStrings.add("\uD83C\uDF01");
        EmojiHelper.emojiStrings.add("\uD83C\uDF02");
        EmojiHelper.emojiStrings.add("\uD83C\uDF03");
        EmojiHelper.emojiStrings.add("\uD83C\uDF04");
        EmojiHelper.emojiStrings.add("\uD83C\uDF05");
        EmojiHelper.emojiStrings.add("\uD83C\uDF06");
        EmojiHelper.emojiStrings.add("\uD83C\uDF07");
        EmojiHelper.emojiStrings.add("\uD83C\uDF08");
        EmojiHelper.emojiStrings.add("\uD83C\uDF09");
        EmojiHelper.emojiStrings.add("\uD83C\uDF0A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF0B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF0C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF0F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF11");
        EmojiHelper.emojiStrings.add("\uD83C\uDF13");
        EmojiHelper.emojiStrings.add("\uD83C\uDF14");
        EmojiHelper.emojiStrings.add("\uD83C\uDF15");
        EmojiHelper.emojiStrings.add("\uD83C\uDF19");
        EmojiHelper.emojiStrings.add("\uD83C\uDF1B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF1F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF20");
        EmojiHelper.emojiStrings.add("\uD83C\uDF30");
        EmojiHelper.emojiStrings.add("\uD83C\uDF31");
        EmojiHelper.emojiStrings.add("\uD83C\uDF34");
        EmojiHelper.emojiStrings.add("\uD83C\uDF35");
        EmojiHelper.emojiStrings.add("\uD83C\uDF37");
        EmojiHelper.emojiStrings.add("\uD83C\uDF38");
        EmojiHelper.emojiStrings.add("\uD83C\uDF39");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3D");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3E");
        EmojiHelper.emojiStrings.add("\uD83C\uDF3F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF40");
        EmojiHelper.emojiStrings.add("\uD83C\uDF41");
        EmojiHelper.emojiStrings.add("\uD83C\uDF42");
        EmojiHelper.emojiStrings.add("\uD83C\uDF43");
        EmojiHelper.emojiStrings.add("\uD83C\uDF44");
        EmojiHelper.emojiStrings.add("\uD83C\uDF45");
        EmojiHelper.emojiStrings.add("\uD83C\uDF46");
        EmojiHelper.emojiStrings.add("\uD83C\uDF47");
        EmojiHelper.emojiStrings.add("\uD83C\uDF48");
        EmojiHelper.emojiStrings.add("\uD83C\uDF49");
        EmojiHelper.emojiStrings.add("\uD83C\uDF4A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF4C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF4D");
        EmojiHelper.emojiStrings.add("\uD83C\uDF4E");
        EmojiHelper.emojiStrings.add("\uD83C\uDF4F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF51");
        EmojiHelper.emojiStrings.add("\uD83C\uDF52");
        EmojiHelper.emojiStrings.add("\uD83C\uDF53");
        EmojiHelper.emojiStrings.add("\uD83C\uDF54");
        EmojiHelper.emojiStrings.add("\uD83C\uDF55");
        EmojiHelper.emojiStrings.add("\uD83C\uDF56");
        EmojiHelper.emojiStrings.add("\uD83C\uDF57");
        EmojiHelper.emojiStrings.add("\uD83C\uDF58");
        EmojiHelper.emojiStrings.add("\uD83C\uDF59");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5D");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5E");
        EmojiHelper.emojiStrings.add("\uD83C\uDF5F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF60");
        EmojiHelper.emojiStrings.add("\uD83C\uDF61");
        EmojiHelper.emojiStrings.add("\uD83C\uDF62");
        EmojiHelper.emojiStrings.add("\uD83C\uDF63");
        EmojiHelper.emojiStrings.add("\uD83C\uDF64");
        EmojiHelper.emojiStrings.add("\uD83C\uDF65");
        EmojiHelper.emojiStrings.add("\uD83C\uDF66");
        EmojiHelper.emojiStrings.add("\uD83C\uDF67");
        EmojiHelper.emojiStrings.add("\uD83C\uDF68");
        EmojiHelper.emojiStrings.add("\uD83C\uDF69");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6D");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6E");
        EmojiHelper.emojiStrings.add("\uD83C\uDF6F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF70");
        EmojiHelper.emojiStrings.add("\uD83C\uDF71");
        EmojiHelper.emojiStrings.add("\uD83C\uDF72");
        EmojiHelper.emojiStrings.add("\uD83C\uDF73");
        EmojiHelper.emojiStrings.add("\uD83C\uDF74");
        EmojiHelper.emojiStrings.add("\uD83C\uDF75");
        EmojiHelper.emojiStrings.add("\uD83C\uDF76");
        EmojiHelper.emojiStrings.add("\uD83C\uDF77");
        EmojiHelper.emojiStrings.add("\uD83C\uDF78");
        EmojiHelper.emojiStrings.add("\uD83C\uDF79");
        EmojiHelper.emojiStrings.add("\uD83C\uDF7A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF7B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF80");
        EmojiHelper.emojiStrings.add("\uD83C\uDF81");
        EmojiHelper.emojiStrings.add("\uD83C\uDF82");
        EmojiHelper.emojiStrings.add("\uD83C\uDF83");
        EmojiHelper.emojiStrings.add("\uD83C\uDF84");
        EmojiHelper.emojiStrings.add("\uD83C\uDF85");
        EmojiHelper.emojiStrings.add("\uD83C\uDF86");
        EmojiHelper.emojiStrings.add("\uD83C\uDF87");
        EmojiHelper.emojiStrings.add("\uD83C\uDF88");
        EmojiHelper.emojiStrings.add("\uD83C\uDF89");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8A");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8B");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8C");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8D");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8E");
        EmojiHelper.emojiStrings.add("\uD83C\uDF8F");
        EmojiHelper.emojiStrings.add("\uD83C\uDF90");
        EmojiHelper.emojiStrings.add("\uD83C\uDF91");
        EmojiHelper.emojiStrings.add("\uD83C\uDF92");
        EmojiHelper.emojiStrings.add("\uD83C\uDF93");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA0");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA1");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA2");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA3");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA4");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA5");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA6");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA7");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA8");
        EmojiHelper.emojiStrings.add("\uD83C\uDFA9");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAA");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAB");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAC");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAD");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAE");
        EmojiHelper.emojiStrings.add("\uD83C\uDFAF");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB0");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB1");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB2");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB3");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB4");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB5");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB6");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB7");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB8");
        EmojiHelper.emojiStrings.add("\uD83C\uDFB9");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBA");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBB");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBC");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBD");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBE");
        EmojiHelper.emojiStrings.add("\uD83C\uDFBF");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC0");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC1");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC2");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC3");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC4");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC6");
        EmojiHelper.emojiStrings.add("\uD83C\uDFC8");
        EmojiHelper.emojiStrings.add("\uD83C\uDFCA");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE0");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE1");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE2");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE3");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE5");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE6");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE7");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE8");
        EmojiHelper.emojiStrings.add("\uD83C\uDFE9");
        EmojiHelper.emojiStrings.add("\uD83C\uDFEA");
        EmojiHelper.emojiStrings.add("\uD83C\uDFEB");
        EmojiHelper.emojiStrings.add("\uD83C\uDFEC");
        EmojiHelper.emojiStrings.add("\uD83C\uDFED");
        EmojiHelper.emojiStrings.add("\uD83C\uDFEE");
        EmojiHelper.emojiStrings.add("\uD83C\uDFEF");
        EmojiHelper.emojiStrings.add("\uD83C\uDFF0");
        EmojiHelper.emojiStrings.add("\uD83D\uDC0C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC0D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC0E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC11");
        EmojiHelper.emojiStrings.add("\uD83D\uDC12");
        EmojiHelper.emojiStrings.add("\uD83D\uDC14");
        EmojiHelper.emojiStrings.add("\uD83D\uDC17");
        EmojiHelper.emojiStrings.add("\uD83D\uDC18");
        EmojiHelper.emojiStrings.add("\uD83D\uDC19");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC1F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC20");
        EmojiHelper.emojiStrings.add("\uD83D\uDC21");
        EmojiHelper.emojiStrings.add("\uD83D\uDC22");
        EmojiHelper.emojiStrings.add("\uD83D\uDC23");
        EmojiHelper.emojiStrings.add("\uD83D\uDC24");
        EmojiHelper.emojiStrings.add("\uD83D\uDC25");
        EmojiHelper.emojiStrings.add("\uD83D\uDC26");
        EmojiHelper.emojiStrings.add("\uD83D\uDC27");
        EmojiHelper.emojiStrings.add("\uD83D\uDC28");
        EmojiHelper.emojiStrings.add("\uD83D\uDC29");
        EmojiHelper.emojiStrings.add("\uD83D\uDC2B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC2C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC2D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC2E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC2F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC30");
        EmojiHelper.emojiStrings.add("\uD83D\uDC31");
        EmojiHelper.emojiStrings.add("\uD83D\uDC32");
        EmojiHelper.emojiStrings.add("\uD83D\uDC33");
        EmojiHelper.emojiStrings.add("\uD83D\uDC34");
        EmojiHelper.emojiStrings.add("\uD83D\uDC35");
        EmojiHelper.emojiStrings.add("\uD83D\uDC36");
        EmojiHelper.emojiStrings.add("\uD83D\uDC37");
        EmojiHelper.emojiStrings.add("\uD83D\uDC38");
        EmojiHelper.emojiStrings.add("\uD83D\uDC39");
        EmojiHelper.emojiStrings.add("\uD83D\uDC3A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC3B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC3C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC3D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC3E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC40");
        EmojiHelper.emojiStrings.add("\uD83D\uDC42");
        EmojiHelper.emojiStrings.add("\uD83D\uDC43");
        EmojiHelper.emojiStrings.add("\uD83D\uDC44");
        EmojiHelper.emojiStrings.add("\uD83D\uDC45");
        EmojiHelper.emojiStrings.add("\uD83D\uDC46");
        EmojiHelper.emojiStrings.add("\uD83D\uDC47");
        EmojiHelper.emojiStrings.add("\uD83D\uDC48");
        EmojiHelper.emojiStrings.add("\uD83D\uDC49");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC4F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC50");
        EmojiHelper.emojiStrings.add("\uD83D\uDC51");
        EmojiHelper.emojiStrings.add("\uD83D\uDC52");
        EmojiHelper.emojiStrings.add("\uD83D\uDC53");
        EmojiHelper.emojiStrings.add("\uD83D\uDC54");
        EmojiHelper.emojiStrings.add("\uD83D\uDC55");
        EmojiHelper.emojiStrings.add("\uD83D\uDC56");
        EmojiHelper.emojiStrings.add("\uD83D\uDC57");
        EmojiHelper.emojiStrings.add("\uD83D\uDC58");
        EmojiHelper.emojiStrings.add("\uD83D\uDC59");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC5F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC60");
        EmojiHelper.emojiStrings.add("\uD83D\uDC61");
        EmojiHelper.emojiStrings.add("\uD83D\uDC62");
        EmojiHelper.emojiStrings.add("\uD83D\uDC63");
        EmojiHelper.emojiStrings.add("\uD83D\uDC64");
        EmojiHelper.emojiStrings.add("\uD83D\uDC66");
        EmojiHelper.emojiStrings.add("\uD83D\uDC67");
        EmojiHelper.emojiStrings.add("\uD83D\uDC68");
        EmojiHelper.emojiStrings.add("\uD83D\uDC69");
        EmojiHelper.emojiStrings.add("\uD83D\uDC6A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC6B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC6E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC6F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC70");
        EmojiHelper.emojiStrings.add("\uD83D\uDC71");
        EmojiHelper.emojiStrings.add("\uD83D\uDC72");
        EmojiHelper.emojiStrings.add("\uD83D\uDC73");
        EmojiHelper.emojiStrings.add("\uD83D\uDC74");
        EmojiHelper.emojiStrings.add("\uD83D\uDC75");
        EmojiHelper.emojiStrings.add("\uD83D\uDC76");
        EmojiHelper.emojiStrings.add("\uD83D\uDC77");
        EmojiHelper.emojiStrings.add("\uD83D\uDC78");
        EmojiHelper.emojiStrings.add("\uD83D\uDC79");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC7F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC80");
        EmojiHelper.emojiStrings.add("\uD83D\uDC81");
        EmojiHelper.emojiStrings.add("\uD83D\uDC82");
        EmojiHelper.emojiStrings.add("\uD83D\uDC83");
        EmojiHelper.emojiStrings.add("\uD83D\uDC84");
        EmojiHelper.emojiStrings.add("\uD83D\uDC85");
        EmojiHelper.emojiStrings.add("\uD83D\uDC86");
        EmojiHelper.emojiStrings.add("\uD83D\uDC87");
        EmojiHelper.emojiStrings.add("\uD83D\uDC88");
        EmojiHelper.emojiStrings.add("\uD83D\uDC89");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC8F");
        EmojiHelper.emojiStrings.add("\uD83D\uDC90");
        EmojiHelper.emojiStrings.add("\uD83D\uDC91");
        EmojiHelper.emojiStrings.add("\uD83D\uDC92");
        EmojiHelper.emojiStrings.add("\uD83D\uDC93");
        EmojiHelper.emojiStrings.add("\uD83D\uDC94");
        EmojiHelper.emojiStrings.add("\uD83D\uDC95");
        EmojiHelper.emojiStrings.add("\uD83D\uDC96");
        EmojiHelper.emojiStrings.add("\uD83D\uDC97");
        EmojiHelper.emojiStrings.add("\uD83D\uDC98");
        EmojiHelper.emojiStrings.add("\uD83D\uDC99");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9A");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9B");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9C");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9D");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9E");
        EmojiHelper.emojiStrings.add("\uD83D\uDC9F");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA5");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA6");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA7");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA8");
        EmojiHelper.emojiStrings.add("\uD83D\uDCA9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCAA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCAB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCAC");
        EmojiHelper.emojiStrings.add("\uD83D\uDCAE");
        EmojiHelper.emojiStrings.add("\uD83D\uDCAF");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB5");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB8");
        EmojiHelper.emojiStrings.add("\uD83D\uDCB9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBC");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBD");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBE");
        EmojiHelper.emojiStrings.add("\uD83D\uDCBF");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC5");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC6");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC7");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC8");
        EmojiHelper.emojiStrings.add("\uD83D\uDCC9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCC");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCD");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCE");
        EmojiHelper.emojiStrings.add("\uD83D\uDCCF");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD5");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD6");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD7");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD8");
        EmojiHelper.emojiStrings.add("\uD83D\uDCD9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDC");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDD");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDE");
        EmojiHelper.emojiStrings.add("\uD83D\uDCDF");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE5");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE6");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE7");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE8");
        EmojiHelper.emojiStrings.add("\uD83D\uDCE9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCEA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCEB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCEE");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF0");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF1");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF2");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF3");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF4");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF6");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF7");
        EmojiHelper.emojiStrings.add("\uD83D\uDCF9");
        EmojiHelper.emojiStrings.add("\uD83D\uDCFA");
        EmojiHelper.emojiStrings.add("\uD83D\uDCFB");
        EmojiHelper.emojiStrings.add("\uD83D\uDCFC");
        EmojiHelper.emojiStrings.add("\uD83D\uDD03");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0A");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0B");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0C");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0D");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0E");
        EmojiHelper.emojiStrings.add("\uD83D\uDD0F");
        EmojiHelper.emojiStrings.add("\uD83D\uDD10");
        EmojiHelper.emojiStrings.add("\uD83D\uDD11");
        EmojiHelper.emojiStrings.add("\uD83D\uDD12");
        EmojiHelper.emojiStrings.add("\uD83D\uDD13");
        EmojiHelper.emojiStrings.add("\uD83D\uDD14");
        EmojiHelper.emojiStrings.add("\uD83D\uDD16");
        EmojiHelper.emojiStrings.add("\uD83D\uDD17");
        EmojiHelper.emojiStrings.add("\uD83D\uDD18");
        EmojiHelper.emojiStrings.add("\uD83D\uDD19");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1A");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1B");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1C");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1D");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1E");
        EmojiHelper.emojiStrings.add("\uD83D\uDD1F");
        EmojiHelper.emojiStrings.add("\uD83D\uDD20");
        EmojiHelper.emojiStrings.add("\uD83D\uDD21");
        EmojiHelper.emojiStrings.add("\uD83D\uDD22");
        EmojiHelper.emojiStrings.add("\uD83D\uDD23");
        EmojiHelper.emojiStrings.add("\uD83D\uDD24");
        EmojiHelper.emojiStrings.add("\uD83D\uDD25");
        EmojiHelper.emojiStrings.add("\uD83D\uDD26");
        EmojiHelper.emojiStrings.add("\uD83D\uDD27");
        EmojiHelper.emojiStrings.add("\uD83D\uDD28");
        EmojiHelper.emojiStrings.add("\uD83D\uDD29");
        EmojiHelper.emojiStrings.add("\uD83D\uDD2A");
        EmojiHelper.emojiStrings.add("\uD83D\uDD2B");
        EmojiHelper.emojiStrings.add("\uD83D\uDD2E");
        EmojiHelper.emojiStrings.add("\uD83D\uDD2F");
        EmojiHelper.emojiStrings.add("\uD83D\uDD30");
        EmojiHelper.emojiStrings.add("\uD83D\uDD31");
        EmojiHelper.emojiStrings.add("\uD83D\uDD32");
        EmojiHelper.emojiStrings.add("\uD83D\uDD33");
        EmojiHelper.emojiStrings.add("\uD83D\uDD34");
        EmojiHelper.emojiStrings.add("\uD83D\uDD35");
        EmojiHelper.emojiStrings.add("\uD83D\uDD36");
        EmojiHelper.emojiStrings.add("\uD83D\uDD37");
        EmojiHelper.emojiStrings.add("\uD83D\uDD38");
        EmojiHelper.emojiStrings.add("\uD83D\uDD39");
        EmojiHelper.emojiStrings.add("\uD83D\uDD3A");
        EmojiHelper.emojiStrings.add("\uD83D\uDD3B");
        EmojiHelper.emojiStrings.add("\uD83D\uDD3C");
        EmojiHelper.emojiStrings.add("\uD83D\uDD3D");
        EmojiHelper.emojiStrings.add("\uD83D\uDD50");
        EmojiHelper.emojiStrings.add("\uD83D\uDD51");
        EmojiHelper.emojiStrings.add("\uD83D\uDD52");
        EmojiHelper.emojiStrings.add("\uD83D\uDD53");
        EmojiHelper.emojiStrings.add("\uD83D\uDD54");
        EmojiHelper.emojiStrings.add("\uD83D\uDD55");
        EmojiHelper.emojiStrings.add("\uD83D\uDD56");
        EmojiHelper.emojiStrings.add("\uD83D\uDD57");
        EmojiHelper.emojiStrings.add("\uD83D\uDD58");
        EmojiHelper.emojiStrings.add("\uD83D\uDD59");
        EmojiHelper.emojiStrings.add("\uD83D\uDD5A");
        EmojiHelper.emojiStrings.add("\uD83D\uDD5B");
        EmojiHelper.emojiStrings.add("\uD83D\uDDFB");
        EmojiHelper.emojiStrings.add("\uD83D\uDDFC");
        EmojiHelper.emojiStrings.add("\uD83D\uDDFD");
        EmojiHelper.emojiStrings.add("\uD83D\uDDFE");
        EmojiHelper.emojiStrings.add("\uD83D\uDDFF");
        EmojiHelper.emojiStrings.add("\uD83D\uDE01");
        EmojiHelper.emojiStrings.add("\uD83D\uDE02");
        EmojiHelper.emojiStrings.add("\uD83D\uDE03");
        EmojiHelper.emojiStrings.add("\uD83D\uDE04");
        EmojiHelper.emojiStrings.add("\uD83D\uDE05");
        EmojiHelper.emojiStrings.add("\uD83D\uDE06");
        EmojiHelper.emojiStrings.add("\uD83D\uDE09");
        EmojiHelper.emojiStrings.add("\uD83D\uDE0A");
        EmojiHelper.emojiStrings.add("\uD83D\uDE0B");
        EmojiHelper.emojiStrings.add("\uD83D\uDE0C");
        EmojiHelper.emojiStrings.add("\uD83D\uDE0D");
        EmojiHelper.emojiStrings.add("\uD83D\uDE0F");
        EmojiHelper.emojiStrings.add("\uD83D\uDE12");
        EmojiHelper.emojiStrings.add("\uD83D\uDE13");
        EmojiHelper.emojiStrings.add("\uD83D\uDE14");
        EmojiHelper.emojiStrings.add("\uD83D\uDE16");
        EmojiHelper.emojiStrings.add("\uD83D\uDE18");
        EmojiHelper.emojiStrings.add("\uD83D\uDE1A");
        EmojiHelper.emojiStrings.add("\uD83D\uDE1C");
        EmojiHelper.emojiStrings.add("\uD83D\uDE1D");
        EmojiHelper.emojiStrings.add("\uD83D\uDE1E");
        EmojiHelper.emojiStrings.add("\uD83D\uDE20");
        EmojiHelper.emojiStrings.add("\uD83D\uDE21");
        EmojiHelper.emojiStrings.add("\uD83D\uDE22");
        EmojiHelper.emojiStrings.add("\uD83D\uDE23");
        EmojiHelper.emojiStrings.add("\uD83D\uDE24");
        EmojiHelper.emojiStrings.add("\uD83D\uDE25");
        EmojiHelper.emojiStrings.add("\uD83D\uDE28");
        EmojiHelper.emojiStrings.add("\uD83D\uDE29");
        EmojiHelper.emojiStrings.add("\uD83D\uDE2A");
        EmojiHelper.emojiStrings.add("\uD83D\uDE2B");
        EmojiHelper.emojiStrings.add("\uD83D\uDE2D");
        EmojiHelper.emojiStrings.add("\uD83D\uDE30");
        EmojiHelper.emojiStrings.add("\uD83D\uDE31");
        EmojiHelper.emojiStrings.add("\uD83D\uDE32");
        EmojiHelper.emojiStrings.add("\uD83D\uDE33");
        EmojiHelper.emojiStrings.add("\uD83D\uDE35");
        EmojiHelper.emojiStrings.add("\uD83D\uDE37");
        EmojiHelper.emojiStrings.add("\uD83D\uDE38");
        EmojiHelper.emojiStrings.add("\uD83D\uDE39");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3A");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3B");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3C");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3D");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3E");
        EmojiHelper.emojiStrings.add("\uD83D\uDE3F");
        EmojiHelper.emojiStrings.add("\uD83D\uDE40");
        EmojiHelper.emojiStrings.add("\uD83D\uDE45");
        EmojiHelper.emojiStrings.add("\uD83D\uDE46");
        EmojiHelper.emojiStrings.add("\uD83D\uDE47");
        EmojiHelper.emojiStrings.add("\uD83D\uDE48");
        EmojiHelper.emojiStrings.add("\uD83D\uDE49");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4A");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4B");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4C");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4D");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4E");
        EmojiHelper.emojiStrings.add("\uD83D\uDE4F");
        EmojiHelper.emojiStrings.add("\uD83D\uDE80");
        EmojiHelper.emojiStrings.add("\uD83D\uDE83");
        EmojiHelper.emojiStrings.add("\uD83D\uDE84");
        EmojiHelper.emojiStrings.add("\uD83D\uDE85");
        EmojiHelper.emojiStrings.add("\uD83D\uDE87");
        EmojiHelper.emojiStrings.add("\uD83D\uDE89");
        EmojiHelper.emojiStrings.add("\uD83D\uDE8C");
        EmojiHelper.emojiStrings.add("\uD83D\uDE8F");
        EmojiHelper.emojiStrings.add("\uD83D\uDE91");
        EmojiHelper.emojiStrings.add("\uD83D\uDE92");
        EmojiHelper.emojiStrings.add("\uD83D\uDE93");
        EmojiHelper.emojiStrings.add("\uD83D\uDE95");
        EmojiHelper.emojiStrings.add("\uD83D\uDE97");
        EmojiHelper.emojiStrings.add("\uD83D\uDE99");
        EmojiHelper.emojiStrings.add("\uD83D\uDE9A");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA2");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA4");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA5");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA7");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA8");
        EmojiHelper.emojiStrings.add("\uD83D\uDEA9");
        EmojiHelper.emojiStrings.add("\uD83D\uDEAA");
        EmojiHelper.emojiStrings.add("\uD83D\uDEAB");
        EmojiHelper.emojiStrings.add("\uD83D\uDEAC");
        EmojiHelper.emojiStrings.add("\uD83D\uDEAD");
        EmojiHelper.emojiStrings.add("\uD83D\uDEB2");
        EmojiHelper.emojiStrings.add("\uD83D\uDEB6");
        EmojiHelper.emojiStrings.add("\uD83D\uDEB9");
        EmojiHelper.emojiStrings.add("\uD83D\uDEBA");
        EmojiHelper.emojiStrings.add("\uD83D\uDEBB");
        EmojiHelper.emojiStrings.add("\uD83D\uDEBC");
        EmojiHelper.emojiStrings.add("\uD83D\uDEBD");
        EmojiHelper.emojiStrings.add("\uD83D\uDEBE");
        // After one full run the list holds 699 entries, one per add line in this method.
        EmojiHelper.emojiStrings.add("\uD83D\uDEC0");
    }

    /**
     * Returns the same fixed string literal on every call. It reads no state and does not depend
     * on the device, the cache or emojiStrings.
     */
    public static String getVersion() {
        return "18022301";
    }

    /**
     * Delegates entirely to DeviceUtils.isKitKatOrLater(). It does not look at the cache, the
     * glyph checks or emojiStrings, so a true result says nothing about which individual strings
     * can be drawn.
     */
    public static boolean isSupported() {
        return DeviceUtils.isKitKatOrLater();
    }

    public static String[][] getEmojiGroups(EmojiCache cache, GlyphTableType type) {
        // The checker is built once and shared by every lookup in the loop below. It is never
        // null, because createEmojiSupport falls back to a GlyphCacheView.
        GlyphChecker checker = createEmojiSupport(cache, type);
        ArrayList allowed_rows = new ArrayList();
        // Iterates the shared static table directly and never writes to it. The result is built
        // from fresh lists.
        for (String[] row : KeyboardTouchListener.rows) {
            ArrayList allow_row = new ArrayList();
            for (String emoji : row) {
                String allowed_emoji = EmojiHelper.resolveEmoji(checker, emoji);
                // A null from resolveEmoji, or an empty source string, drops just this entry. The
                // rest of the row is kept.
                if (TextUtils.isEmpty(allowed_emoji)) continue;
                allow_row.add(allowed_emoji);
            }
            // The row is added even if every entry was dropped, so result[i] always lines up with
            // rows[i].
            allowed_rows.add(allow_row);
        }
        // The outer array has exactly one slot per source row.
        String[][] result = new String[allowed_rows.size()][];
        int i = 0;
        while (i < result.length) {
            // The lists are raw ArrayLists, so toArray returns Object[] at compile time. Its
            // runtime type is String[] because a String[0] is passed, which is why the cast
            // succeeds.
            result[i] = (String[])((ArrayList)allowed_rows.get(i)).toArray(new String[0]);
            ++i;
        }
        return result;
    }

    public static Map<String, String[]> getEmojiVariants(EmojiCache cache, GlyphTableType type) {
        GlyphChecker checker = createEmojiSupport(cache, type);
        HashMap allowed_variants = new HashMap();
        // Reads the static variants map without changing it. Its iteration order decides which
        // entry wins when two keys resolve to the same string.
        for (Map.Entry<String, String[]> variant : KeyboardTouchListener.variants.entrySet()) {
            String allowed_key = EmojiHelper.resolveEmoji(checker, variant.getKey());
            // When the key itself cannot be resolved, the whole entry is skipped and its items are
            // never checked.
            if (TextUtils.isEmpty(allowed_key)) continue;
            ArrayList allowed_items = new ArrayList();
            for (String item : variant.getValue()) {
                String allowed_item = EmojiHelper.resolveEmoji(checker, item);
                if (TextUtils.isEmpty(allowed_item)) continue;
                allowed_items.add(allowed_item);
            }
            // The entry is skipped when no item survives, or when exactly one survives and it
            // equals the resolved key. It is kept when two or more survive, or when the single
            // survivor differs from the key. For example, with key K: [] is skipped, [K] is
            // skipped, [M] is kept, and [K, M] is kept as both.
            if (allowed_items.size() <= 1 && (allowed_items.size() != 1 || ((String)allowed_items.get(0)).equals(allowed_key))) continue;
            String[] allowed_array = (String[]) allowed_items.toArray(new String[0]);
            // The value array keeps the source order of the items that survived.
            allowed_variants.put(allowed_key, allowed_array);
        }
        return allowed_variants;
    }

    public static String resolveEmoji(GlyphChecker checker, String emoji) {
        // The length check keeps the substring below from producing an empty string when the input
        // is only the suffix.
        if (!checker.hasGlyph(emoji) && emoji.length() >= 2 && emoji.endsWith("\uFE0F")) {
            String remove_last_vs16 = emoji.substring(0, emoji.length() - 1);
            if (checker.hasGlyph(remove_last_vs16)) {
                return remove_last_vs16;
            }
            String remove_vs16 = emoji.replace("\uFE0F", "");
            if (!remove_last_vs16.equals(remove_vs16)) {
                if (checker.hasGlyph(remove_vs16)) {
                    return remove_vs16;
                }
                return null;
            }
            return null;
        }
        // Reached when the original string has a glyph, or when it does not qualify for either
        // fallback.
        return emoji;
    }

    /**
     * Produces the glyph source for one table type and never returns null. The order of preference
     * is stored info for the type, then stored info after the measured map is passed to
     * isAllowedFor, then a GlyphCacheView over that map. Measuring costs at least one hasGlyph
     * call per string in both tables. The synchronized modifier keeps two callers from building
     * and measuring at the same moment.
     */
    private static synchronized GlyphChecker createEmojiSupport(EmojiCache cache, GlyphTableType type) {
        GlyphChecker view = null;
        // With a null cache this first lookup is skipped entirely and the method goes straight to
        // measuring.
        if (cache != null) {
            EmojiSupportChecker checker = new EmojiSupportChecker(cache);
            // Stored info is used only when both tests pass. If getInfo returns null, the code
            // still falls through to measuring below.
            if (checker.isCurrentVersion() && !checker.isUnavailable()) {
                view = checker.getInfo(type);
            }
            else {
                checker.isSupported();
            }
        }
        // Reached with a null cache, with a stale or unavailable cache, or when getInfo returned
        // null.
        if (view == null) {
            // The map must be measured before isAllowedFor, because that call takes it as an
            // argument. The same map also backs the fallback view.
            Map<String, Boolean> map = EmojiHelper.measureEmojiSupport(type);
            // Built from the same cache reference as above, which may be null here, since the null
            // check only guarded the first lookup.
            EmojiSupportChecker checker = new EmojiSupportChecker(cache);
            // When isAllowedFor returns false, stored info is not consulted again and the measured
            // map is used directly.
            if (checker.isAllowedFor(type, map)) {
                if (checker.isCurrentVersion() && !checker.isUnavailable()) {
                    view = checker.getInfo(type);
                }
                else {
                    checker.isSupported();
                }
            }
            // A GlyphCacheView over the measured map is the last resort, so every path returns a
            // checker.
            if (view == null) {
                view = new GlyphCacheView(map);
            }
        }
        return view;
    }

    private static void recordEmojiSupport(Paint paint, Map<String, Boolean> map, String emoji, GlyphTableType type) {
        // The result depends on the fonts the given Paint resolves to, so every string in one pass
        // is measured against the same Paint.
        boolean supported = PaintCompat.hasGlyph(paint, emoji);
        map.put(emoji, supported);
        if (!supported && emoji.length() >= 2 && emoji.endsWith("\uFE0F")) {
            String remove_last_vs16 = emoji.substring(0, emoji.length() - 1);
            boolean supported1 = PaintCompat.hasGlyph(paint, remove_last_vs16);
            map.put(remove_last_vs16, supported1);
            if (!supported1) {
                String remove_vs16 = emoji.replace("\uFE0F", "");
                if (!remove_last_vs16.equals(remove_vs16)) {
                    map.put(remove_vs16, PaintCompat.hasGlyph(paint, remove_vs16));
                }
            }
        }
    }

    /**
     * Measures every string in the row table, then every variant key and its items, into one new
     * map. A string that appears in several places is measured again each time and written under
     * the same key. The result holds true or false for each string checked, including the
     * shortened fallback forms. The type is passed through but does not change which strings are
     * checked.
     */
    public static Map<String, Boolean> measureEmojiSupport(GlyphTableType type) {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        // One default Paint is shared by all measurements in this call and is not reused across
        // calls.
        Paint paint = new Paint();
        // Rows are measured first and variants second. Since each write stores a fresh result for
        // the same Paint, the order does not change the map's contents.
        for (String[] row : KeyboardTouchListener.rows) {
            String[] strings;
            for (String emoji : strings = row) {
                EmojiHelper.recordEmojiSupport(paint, map, emoji, type);
            }
        }
        // Keys are recorded as well as their items, because getEmojiVariants resolves the key
        // before looking at the items.
        for (Map.Entry<String, String[]> variant : KeyboardTouchListener.variants.entrySet()) {
            // The key is measured before its items, in the same order getEmojiVariants resolves
            // them.
            EmojiHelper.recordEmojiSupport(paint, map, variant.getKey(), type);
            String[] variant_strings = variant.getValue();
            String[] variant_emojis = variant_strings;
            int length = variant_strings.length;
            int index = 0;
            while (index < length) {
                String emoji = variant_emojis[index];
                EmojiHelper.recordEmojiSupport(paint, map, emoji, type);
                ++index;
            }
        }
        return map;
    }

    /**
     * Answers from the cache alone, never by measuring glyphs, so it can return false on a device
     * that can draw the strings. It returns false for a null cache, and for a cache the checker
     * reports as stale or unavailable. Otherwise it returns isAllowed(type).
     */
    public static boolean hasEmojiSupport(EmojiCache cache, GlyphTableType type) {
        boolean support = false;
        if (cache != null) {
            EmojiSupportChecker checker = new EmojiSupportChecker(cache);
            // This is the same current-and-available test used in createEmojiSupport, so both
            // methods treat a given cache state the same way.
            if (checker.isCurrentVersion() && !checker.isUnavailable()) {
                support = checker.isAllowed(type);
            }
            else {
                checker.isSupported();
            }
        }
        // Stays false on every path except the one where isAllowed was consulted.
        return support;
    }
}
