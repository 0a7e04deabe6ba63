/*
 * Finds emoji code points between 0xFE000 and 0xFEE15 in text, swaps each for a one-char
 * placeholder while recording its position, and later draws cached bitmaps over those spots.
 * replaceEmojis builds the EmojiPosition list that drawEmojis reads, so indices refer to the
 * placeholder string. It also probes the platform emoji factory by reflection for a device check.
 */
package com.taltero.mobile.core.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class EmojiUtils {

    public static class EmojiPosition {
        int index;
        int codePoint;

        EmojiPosition(int index, int codePoint) {
            this.index = index;
            this.codePoint = codePoint;
        }
    }

    /**
     * Copies the sequence so the scanners below can call Character.codePointAt on a char array.
     */
    public static char[] toCharArray(CharSequence seq) {
        final int count = seq.length() - 0;
        char[] ret = new char[count];
        for (int i = 0; i < count; i++) {
            ret[i] = seq.charAt(i);
        }
        return ret;
    }

    public static boolean hasEmojiCodePoint(CharSequence seq) {
        char[] s = toCharArray(seq);
        int count = s.length;
        for (int i = 0; i < count; i++) {
            // Only a surrogate followed by another char can begin a supplementary code point;
            // otherwise codePointAt returns the lone char, below 0x10000, which fails the range.
            // U+FE000 arrives as 0xDBB8, 0xDC00.
            if (s[i] >= 0xD800 && s[i] <= 0xDFFF && i + 1 < count) {
                final int codePoint = Character.codePointAt(s, i);
                if (codePoint >= 0x0fe000 && codePoint <= 0x0fee15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends to the caller's list without clearing it. Each emoji pair becomes one U+3000 space,
     * so the output loses a char per emoji and cp_num shifts the index: for a, pair, b, pair the
     * entries get indices 1 and 3, where the spaces sit in the 4-char result.
     */
    public static CharSequence replaceEmojis(CharSequence seq, List<EmojiPosition> codePosList) {
        StringBuilder sb = new StringBuilder();
        char[] s = toCharArray(seq);
        int cp_num = 0;
        int count = s.length;
        for (int i = 0; i < count; i++) {
            if (s[i] >= 0xD800 && s[i] <= 0xDFFF && i + 1 < count) {
                final int codePoint = Character.codePointAt(s, i);
                if (codePoint >= 0x0fe000 && codePoint <= 0x0fee15) {
                    sb.append('　');
                    codePosList.add(new EmojiPosition(i - cp_num, codePoint));
                    cp_num++;
                    i++;
                } else {
                    sb.append(s[i]);
                }
            } else {
                sb.append(s[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Draws each emoji indexed in [drawStartIndex, drawEndIndex) as a bitmap length wide, skipping
     * ones with no cached bitmap. left holds the right edge of the last drawn bitmap and
     * latestIndex its index, so each x is that edge plus the measured text between them; this
     * needs ascending indices, as replaceEmojis produces. rect is changed in place.
     */
    static void drawEmojis(Canvas canvas, List<EmojiPosition> codePosList, Rect rect,
            Paint paint, String drawText, int drawStartIndex, int drawEndIndex, float length) {
        int left = rect.left;
        int count = codePosList.size();
        int latestIndex = -1;
        for (int i = 0; i < count; i++) {
            EmojiPosition codePos = codePosList.get(i);
            int codePoint = codePos.codePoint;
            int index = codePos.index;
            if (index < drawStartIndex || drawEndIndex <= index) {
                continue;
            }
            Bitmap bmp = EmojiBitmapCache.getBitmap(codePoint);
            if (bmp != null) {
                if (index == 0) {
                    rect.left = left;
                } else {
                    int start = latestIndex == -1 ? drawStartIndex : latestIndex + 1;
                    rect.left = left + (int) paint.measureText(drawText, start, index);
                }
                rect.right = rect.left + (int) length;
                canvas.drawBitmap(bmp, null, rect, paint);
                left = rect.right;
                latestIndex = index;
            }
        }
    }

    private static boolean systemEmojiChecked = false;
    private static boolean systemEmojiAvailable = false;
    /**
     * The result is cached only when the lookup succeeds; any caught exception returns false
     * without setting systemEmojiChecked, so the next call tries again.
     */
    public static boolean isSystemEmojiAvailable() {
        if (systemEmojiChecked == true) {
            return systemEmojiAvailable;
        }
        
        try {
            final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            Class<?> clazz = classLoader.loadClass("android.emoji.EmojiFactory");
            if (clazz != null) {
                Method newAvailableInstance = clazz.getMethod("newAvailableInstance");
                if(newAvailableInstance != null) {
                    Object emojiFactory = newAvailableInstance.invoke(null);
                    systemEmojiAvailable = (emojiFactory != null);
                    systemEmojiChecked = true;
                    return systemEmojiAvailable;
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e1) {
        } catch (NoSuchMethodException e1) {
        } catch (IllegalArgumentException e1) {
        } catch (IllegalAccessException e1) {
        } catch (InvocationTargetException e1) {
        }
        
        return false;
    }
    
    /**
     * True only when the service instance exists, its operator is DCM, the fingerprint holds
     * either model tag, the model matches the literal ignoring case, and the reflective emoji
     * factory is unavailable.
     */
    public static boolean needsGalaxyNexusWorkaround() {
        BaseAtokInputMethodService atok = BaseAtokInputMethodService.getInstance();
        if (atok == null) {
            return false;
        }

        if (KeyboardSettings.Operator.DCM == atok.getSettings().getOperator()) {
            final int SC_04D = Build.FINGERPRINT.indexOf("SC-04D");
            final int SC04D = Build.FINGERPRINT.indexOf("SC04D");
            if (SC_04D != -1 || SC04D != -1) {
                if ("Galaxy Nexus".equalsIgnoreCase(Build.MODEL) == true && isSystemEmojiAvailable() != true) {
                    return true;
                }
            }
        }
        return false;
    }

}
