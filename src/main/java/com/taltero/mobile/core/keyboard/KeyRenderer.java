/*
 * Draws software keyboard keys onto a Canvas: each key's background, its label or icon, a mask
 * over disabled keys and a small dot for sticky or modifier keys. The static factory picks one of
 * three concrete painters from the theme's shadow and press-animation flags, then fills the
 * per-role style table; getStyle reads that table, so it must be filled before any draw call. Text
 * sizes are worked out ahead of drawing by computeTextSizes or fitLabelSizes and stored on each
 * key and in shared fields, which drawKeyLabel and drawPlainLabels then read. Scratch Rect, RectF
 * and Paint objects are reused by every draw call, so draw calls on one instance share mutable
 * state and must not overlap.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.emoji.EmojiUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the six role styles, the background drawing and the icon color filter, and may
 * override the text-shadow test, the mask fill and icon placement.
 */
public abstract class KeyRenderer {
    /**
     * Sentinel for the cache fields below, meaning not yet computed; resetCache puts every cache
     * field back to it.
     */
    private static final int UNSET = -1;
    /**
     * Indexed by KeyRole ordinal; stays null until initKeyStyles runs, and getStyle throws a
     * NullPointerException before then.
     */
    private KeyStyle[] keyStyles;

    /**
     * Smallest main text size among keys whose labelEmpty flag is set. drawKeyLabel copies it into
     * special and modifier keys whose own size is still -1.
     */
    private float cachedTextSize = UNSET;
    /**
     * Single text size shared by every sub-label; it is the smallest size chosen for any key in
     * computeTextSizes.
     */
    private float cachedSmallTextSize = UNSET;

    /**
     * Flick mode and size recorded by updateCache; isCacheStale compares a key against them.
     * computeTextSizes does not touch these three fields.
     */
    private int cachedKeyType = UNSET;
    private int cachedWidth = UNSET;
    private int cachedHeight = UNSET;
    /**
     * Paint for key labels, centered and fake-bold unless plainLabels. computeTextSizes switches
     * it to LEFT alignment and leaves it that way, but drawPlainLabels sets the alignment itself
     * before drawing the main label.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch geometry reused by every draw so no objects are allocated per key. drawMergedKey and
     * drawKey both fill tmpRect before passing it on.
     */
    private final Rect tmpRect = new Rect();
    private final Rect paddedRect = new Rect();
    private final RectF tmpRectF = new RectF();

    protected final Resources resources;
    private final float baseTextSize;
    private final float maxTextSize;
    private final float minTextSize;
    private final float alignLeftTextSize;
    private final float alignLeftPadding;
    private final int paddingX;
    private final int paddingY;
    private final int qwertyPaddingX;
    private final int qwertyPaddingY;
    protected final boolean simplifiedLayout;
    private final int popupPaddingX;
    private final int popupPaddingY;
    private final int popupRadius;
    private final int qwertyTextReduction;
    private final int flickQwertyTextReduction;
    /**
     * Half the base size, added to the measured label width in fitTextSize and fitTextSizeForWidth
     * as a margin around the text.
     */
    private final float halfTextSize;
    /**
     * Stays at baseTextSize because nothing here changes its text size, so its measureText results
     * are the reference widths used by the fit methods. fillKeyBackground borrows it for color
     * fills only.
     */
    protected final Paint textPaint;
    private final String halfWidthLabel;
    protected final ThemeBase theme;
    protected final boolean plainLabels;
    /**
     * Truncated to an int, so a display density of 2.75 is stored as 2.
     */
    protected final int density;


    /**
     * The dark theme reads its own set of size resources and zeroes the mobile and qwerty
     * paddings. Only the dark theme keeps the caller's simplifiedLayout flag; otherwise the flag
     * is forced to false.
     */
    protected KeyRenderer(Resources resources, ThemeBase theme,
            boolean plainLabels, boolean simplifiedLayout) {
        this.resources = resources;

        float baseSize;
        float maxSize;
        float minSize;
        if (theme.isDarkTheme()) {
            baseSize = resources.getDimension(R.dimen.new_key_pref_text_size);
            maxSize = resources.getDimension(R.dimen.new_key_max_text_size);
            minSize = resources.getDimension(R.dimen.new_key_min_text_size);
        } else {
            baseSize = resources.getDimension(R.dimen.key_pref_text_size);
            maxSize = resources.getDimension(R.dimen.key_max_text_size);
            minSize = resources.getDimension(R.dimen.key_min_text_size);
        }

        // On large screens all three sizes grow by a fifth, for example a 20px base size becomes
        // 24px.
        boolean isTablet = isTabletLayout(resources);
        this.baseTextSize = isTablet ? baseSize * 1.2f : baseSize;
        this.maxTextSize = isTablet ? maxSize * 1.2f : maxSize;
        this.minTextSize = isTablet ? minSize * 1.2f : minSize;
        this.alignLeftTextSize = resources.getDimension(R.dimen.key_align_left_text_size);
        this.alignLeftPadding = resources.getDimension(R.dimen.key_align_left_padding);
        // With zero padding here, only popup-mode keys get an inset in drawKeyInRect under the
        // dark theme.
        if (theme.isDarkTheme()) {
            this.paddingX = 0;
            this.paddingY = 0;
            this.qwertyPaddingX = 0;
            this.qwertyPaddingY = 0;
            this.simplifiedLayout = simplifiedLayout;
        } else {
            this.paddingX = resources.getInteger(R.integer.key_padding_x_mobile);
            this.paddingY = resources.getInteger(R.integer.key_padding_y_mobile);
            this.qwertyPaddingX = resources.getInteger(R.integer.key_padding_x_qwerty);
            this.qwertyPaddingY = resources.getInteger(R.integer.key_padding_y_qwerty);
            this.simplifiedLayout = false;
        }
        this.popupPaddingX = resources.getInteger(R.integer.key_padding_x_popup);
        this.popupPaddingY = resources.getInteger(R.integer.key_padding_y_popup);
        this.popupRadius = resources.getInteger(R.integer.key_r_popup);
        // Both reductions are stored negated. drawKeyLabel adds the first and subtracts the
        // second, so with a resource value of 3 a mode-3 key loses 3 while a mode-5 key gains 3.
        this.qwertyTextReduction = -resources.getInteger(R.integer.key_reduce_qwerty_text_size);
        this.flickQwertyTextReduction =
                -resources.getInteger(R.integer.key_reduce_flick_qwerty_text_size);
        this.halfTextSize = this.baseTextSize * 0.5f;
        this.textPaint = new Paint();
        // Opaque black. The color only matters when fillKeyBackground is not used; the text size
        // set next is what the fit methods measure against.
        this.textPaint.setARGB(255, 0, 0, 0);
        this.textPaint.setTextSize(this.baseTextSize);
        this.halfWidthLabel = resources.getString(R.string.half_width);
        this.theme = theme;
        this.plainLabels = plainLabels;
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        if (!plainLabels) {
            this.labelPaint.setFakeBoldText(true);
        }
        this.density = (int)resources.getDisplayMetrics().density;
    }


    /**
     * A shadow theme takes priority over press animation, and any other theme gets the plain
     * drawer. The styles are fetched only after the subclass constructor has finished, so subclass
     * getters can use fields the subclass sets, which are still unset while the base constructor
     * runs.
     */
    public static KeyRenderer create(Resources resources, ThemeBase theme,
            boolean plainLabels, boolean simplifiedLayout) {
        final KeyRenderer painter;
        if (theme.hasShadow()) {
            painter = new KeyboardIconTheme(resources, theme, plainLabels, simplifiedLayout);
        } else if (theme.hasPressAnimation()) {
            painter = new ThemedKeyPainter(resources, theme, plainLabels, simplifiedLayout);
        } else {
            painter = new KeyBackgroundDrawer(resources, theme, plainLabels, simplifiedLayout);
        }
        // Must run before the painter is returned; every draw path goes through getStyle.
        painter.initKeyStyles();
        return painter;
    }
    /**
     * Six slots, one per role filled here. A role not filled here would come back as null from
     * getStyle, and a role with an ordinal of 6 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    protected final void initKeyStyles() {
        KeyStyle[] styles = new KeyStyle[6];
        styles[KeyRole.NORMAL.ordinal()] = getNormalStyle();
        styles[KeyRole.SPECIAL.ordinal()] = getSpecialStyle();
        styles[KeyRole.TAB.ordinal()] = getTabStyle();
        styles[KeyRole.SWITCH.ordinal()] = getSwitchStyle();
        styles[KeyRole.HEAD.ordinal()] = getHeadStyle();
        styles[KeyRole.SYMBOL.ordinal()] = getSymbolStyle();
        keyStyles = styles;
    }

    protected abstract KeyStyle getNormalStyle();
    protected abstract KeyStyle getSpecialStyle();
    protected abstract KeyStyle getTabStyle();
    protected abstract KeyStyle getSwitchStyle();
    protected abstract KeyStyle getHeadStyle();
    protected abstract KeyStyle getSymbolStyle();

    protected final KeyStyle getStyle(KeyRole role) {
        return keyStyles[role.ordinal()];
    }

    protected abstract void drawKeyBackground(Canvas canvas, FlickKey key, RectF bounds,
            int cornerRadius, KeyStyle style, boolean isPressed);
    protected abstract ColorFilter getColorFilter(FlickKey key);
    /**
     * Scales the base size by the ratio of the rect width to the label's base-size width plus a
     * half-size margin, then caps it at maxTextSize. For example, base 40, measured width 60 and
     * rect width 120 give 40*120/80 = 60, and a max of 50 caps that to 50.
     */
    protected final float fitTextSize(Rect rect, CharSequence label) {
        final int width = rect.width();
        final int height = rect.height();
        final float base = textPaint.measureText(label, 0, label.length());
        float textSize = Math.min(baseTextSize * width / (base + halfTextSize), maxTextSize);
        // Integer arithmetic: a 120-wide by 60-tall rect is compared with 100, so it counts as
        // wide and the size drops by a tenth, from 50 to 45.
        if (width > height * 5 / 3) {
            textSize = textSize * 9 / 10;
        }
        // Only single-character labels get the minimum floor; longer labels may shrink below
        // minTextSize to fit.
        if (label.length() == 1) {
            textSize = Math.max(textSize, minTextSize);
        }
        return textSize;
    }

    /**
     * Same ratio as fitTextSize but starting from maxTextSize, with no wide-rect cut and no
     * minimum floor. Max 50, width 100 and a measured 40 plus a 20 margin give 83, which is capped
     * to 50.
     */
    protected final float fitTextSizeForWidth(float width, CharSequence label) {
        final float base = textPaint.measureText(label, 0, label.length());
        float textSize = Math.min(maxTextSize * width / (base + halfTextSize), maxTextSize);
        return textSize;
    }

    /**
     * Keys whose labelEmpty flag is false get their own fitted size. Keys with the flag set are
     * marked -1 and only feed the shared minimum, which special and modifier keys pick up later in
     * drawKeyLabel. Sub-label sizing runs only when simplifiedLayout is off.
     */
    void computeTextSizes(List<Keyboard.Key> keys) {
        float mainMinSize = Float.MAX_VALUE;
        float subMinSize = Float.MAX_VALUE;
        final Rect tmpRect = new Rect();
        for (Keyboard.Key key : keys) {
            if (!(key instanceof FlickKey))
                continue;
            FlickKey the_key = ((FlickKey) key);
            // fitTextSize only uses the rect's width and height, so the rect's position does not
            // change the result.
            tmpRect.set(the_key.x, the_key.x, the_key.x + the_key.width, the_key.x + the_key.height);
            CharSequence label = the_key.label;
            if (label == null || label.length() == 0)
                continue;
            // The -1 marker is what drawKeyLabel tests to decide whether to copy in the shared
            // size.
            if (the_key.labelEmpty == false) {
                the_key.cachedTextSize = fitTextSize(tmpRect, label);
            } else {
                the_key.cachedTextSize = -1.0f;
                mainMinSize = Math.min(fitTextSize(tmpRect, label), mainMinSize);
            }

            if (!simplifiedLayout) {
                String subLabel1 = the_key.subLabel1;
                String subLabel2 = the_key.subLabel2;

                boolean hasSubLabel1 = subLabel1 != null && subLabel1.length() != 0;
                boolean hasSubLabel2 = subLabel2 != null && subLabel2.length() != 0;

                // Sub-labels are sized from the reference character's fitted size, not from the
                // key's own label, so all keys with sub-labels use a comparable scale.
                if (hasSubLabel1 || hasSubLabel2) {
                    // First try two fifths of the reference size. For example, a reference of 30
                    // gives 12; with key width 100, a padding of 10 and sub-labels measuring 50
                    // and 40, the total of 110 overflows, so the 1/3 size of 10 is used instead.
                    float alphabetTextSize = fitTextSize(tmpRect, "あ");
                    final Paint paint = this.labelPaint;
                    // Left alignment matches how drawPlainLabels positions sub-labels from the key
                    // edges.
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize((alphabetTextSize * 2 / 5));
                    float padding = (the_key.width / 10);
                    float labelWidth = padding;
                    labelWidth += hasSubLabel1 ? paint.measureText(subLabel1) : 0;
                    labelWidth += hasSubLabel2 ? paint.measureText(subLabel2) : 0;
                    labelWidth += padding;
                    // The width check counts the padding on both sides, so both sub-labels must
                    // fit between the two padding gaps.
                    if (labelWidth > the_key.width) {
                        paint.setTextSize((alphabetTextSize * 1 / 3));
                        labelWidth = padding;
                        labelWidth += hasSubLabel1 ? paint.measureText(subLabel1) : 0;
                        labelWidth += hasSubLabel2 ? paint.measureText(subLabel2) : 0;
                        labelWidth += padding;
                        float overlap = labelWidth - the_key.width;
                        if (overlap > 0 && 2.0f * padding > overlap) {
                            float diff = (padding - overlap / 2);
                        }
                    }
                    // Records whichever size the paint ended with, whether or not the smaller
                    // fallback was used.
                    subMinSize = Math.min(paint.getTextSize(), subMinSize);
                }
            }
        }

        // No key had the labelEmpty flag set, so the shared size falls back to the minimum.
        if (mainMinSize == Float.MAX_VALUE) {
            mainMinSize = minTextSize;
        }
        // No key had sub-labels. Only a dark theme with simplifiedLayout gets 0, since
        // simplifiedLayout is always false outside the dark theme.
        if (subMinSize == Float.MAX_VALUE) {
            if (theme.isDarkTheme()) {
                if (this.simplifiedLayout) {
                    subMinSize = 0;
                } else {
                    subMinSize = 10;
                }
            } else {
                subMinSize = 10;
            }
        }
        cachedTextSize = mainMinSize;
        LogGuard.checkTag("textSizeCache" + cachedTextSize);
        cachedSmallTextSize = subMinSize;
    }

    /**
     * Recomputes only the per-key sizes of keys whose labelEmpty flag is false. The shared sizes
     * and the -1 markers are left as they are, and no sub-label measuring is done.
     */
    void fitLabelSizes(List<Keyboard.Key> keys) {
        final Rect tmpRect = new Rect();
        for (Keyboard.Key key : keys) {
            if (!(key instanceof FlickKey))
                continue;
            FlickKey the_key = ((FlickKey) key);
            tmpRect.set(the_key.x, the_key.x, the_key.x + the_key.width, the_key.x + the_key.height);
            CharSequence label = the_key.label;
            if (label == null || label.length() == 0)
                continue;
            if (the_key.labelEmpty == false) {
                the_key.cachedTextSize = fitTextSize(tmpRect, label);
            }
        }
    }

    /**
     * Right after resetCache this reports stale for any key whose width is not -1.
     */
    final boolean isCacheStale(FlickKey key) {
        return cachedWidth != key.width || cachedHeight != key.height || cachedKeyType != key.flickMode;
    }

    /**
     * Also clears the shared text sizes. Until computeTextSizes runs again, a special or modifier
     * key still marked -1 would receive -1 as its size in drawKeyLabel.
     */
    final void resetCache() {
        cachedTextSize = UNSET;
        cachedSmallTextSize = UNSET;
        cachedKeyType = UNSET;
        cachedHeight = UNSET;
        cachedWidth = UNSET;
    }

    /**
     * Records only the key's size and flick mode; the text sizes are set by computeTextSizes.
     */
    final void updateCache(FlickKey key) {
        cachedKeyType = key.flickMode;
        cachedWidth = key.width;
        cachedHeight = key.height;
    }

    /**
     * Draws nothing unless at least one key in the group has showPreview set and is not fully
     * clipped; an empty list returns at that same check. The first key's group name picks the grip
     * icon path or the merged-rect path.
     */
    public final void drawKeyGroup(Canvas canvas, /* non-null */ArrayList<FlickKey> keys,
            boolean isFlicking) {
        final int groupSize = keys.size();
        boolean visible = false;
        for (int i = 0; i < groupSize; ++i) {
            final FlickKey key = keys.get(i);
            if (key.showPreview
                    && !canvas.quickReject(key.x, key.y, key.x + key.width, key.y + key.height,
                            Canvas.EdgeType.BW)) {
                visible = true;
                break;
            }
        }
        if (!visible) {
            return;
        }
        // Both grip groups go through drawIconKey, which lays out icons from the whole group
        // instead of drawing a single key.
        final String groupName = keys.get(0).groupName;
        if ("left_grip".equals(groupName) || "right_grip".equals(groupName)) {
            drawIconKey(canvas, keys, isFlicking);
        } else {
            drawMergedKey(canvas, keys, isFlicking);
        }
    }

    /**
     * Draws one key over the union of all the group's rects. The key drawn is the last one in list
     * order that has an icon, or the first key if none does, and that key's showPreview decides
     * whether anything appears.
     */
    private void drawMergedKey(Canvas canvas, /* non-null */ArrayList<FlickKey> keys,
            boolean isFlicking) {
        final Rect tmpRect = this.tmpRect;
        FlickKey mostImportantKey = keys.get(0);
        int left = mostImportantKey.x;
        int top = mostImportantKey.y;
        int right = left + mostImportantKey.width;
        int bottom = top + mostImportantKey.height;

        int groupSize = keys.size();
        // Starts at 1 because the first key already seeded the bounds and the default key.
        for (int i = 1; i < groupSize; ++i) {
            final FlickKey key = keys.get(i);
            if (key.icon != null) {
                mostImportantKey = key;
            }
            if (left > key.x)
                left = key.x;
            top = (top > key.y) ?  key.y : top;
            right = (right < key.x + key.width) ? key.x + key.width : right;
            bottom = (bottom < key.y + key.height) ? key.y + key.height : bottom;
        }
        tmpRect.set(left, top, right, bottom);
        drawKeyInRect(canvas, mostImportantKey, tmpRect, isFlicking, null);
    }

    /**
     * Draws one key at its own bounds; emojiLabel is only used when the label contains private-use
     * characters.
     */
    public final void drawKey(Canvas canvas, FlickKey key, boolean isFlicking, TextView emojiLabel) {
        final Rect tmpRect = this.tmpRect;
        int left = key.x;
        int top = key.y;
        int right = left + key.width;
        int bottom = top + key.height;
        tmpRect.set(left, top, right, bottom);
        drawKeyInRect(canvas, key, tmpRect, isFlicking, emojiLabel);
    }

    /**
     * A shadow is drawn only when labels are not plain, and only for special or modifier flick
     * modes or for switch and tab roles.
     */
    protected boolean hasTextShadow(FlickKey key) {
        return !plainLabels && (isSpecialOrModifier(key)
                || key.style == KeyRole.SWITCH || key.style == KeyRole.TAB);
    }

    /**
     * Layers are drawn in order: background, label, disabled mask, then signal dot. The mask comes
     * after the label, so a disabled key dims both.
     */
    private void drawKeyInRect(Canvas canvas, FlickKey key, Rect tmpRect,
            boolean isFlicking, TextView emojiLabel) {
        if (!key.showPreview) {
            return;
        }
        int left = tmpRect.left;
        int top = tmpRect.top;
        int right = tmpRect.right;
        int bottom = tmpRect.bottom;
        // Themes with press animation test a rect one pixel larger on the right and bottom edges,
        // so a key that reaches the clip only through that extra pixel is still drawn.
        if (theme.hasPressAnimation()) {
            if (canvas.quickReject(left, top, right + 1, bottom + 1, Canvas.EdgeType.BW)) {
                return;
            }
        } else {
            if (canvas.quickReject(left, top, right, bottom, Canvas.EdgeType.BW)) {
                return;
            }
        }
        int radius;
        int paddingX;
        int paddingY;
        // Mode 1 or an active hardware keyboard use the mobile padding, with the corner radius
        // equal to the horizontal padding. Modes 2 to 5 use the qwerty padding, mode 9 uses the
        // popup values, and every other mode gets none.
        if (key.flickMode == 1
                || BaseAtokInputMethodService.getInstance().isHardwareKeyboardActive()) {
            radius = this.paddingX;
            paddingX = this.paddingX;
            paddingY = this.paddingY;
        } else {
            if (isSpecialType(key)) {
                radius = this.qwertyPaddingX;
                paddingX = this.qwertyPaddingX;
                paddingY = this.qwertyPaddingY;
            } else {
                // mode 9 keys are drawn with popup padding and rounded corners
                if (key.flickMode == 9) {
                    radius = popupRadius;
                    paddingX = this.popupPaddingX;
                    paddingY = this.popupPaddingY;
                } else {
                    radius = 0;
                    paddingX = 0;
                    paddingY = 0;
                }
            }
        }
        Rect paddedRect = this.paddedRect;
        // Example: paddings of 4 and 6 turn a 0,0,100,80 key into 4,6,96,74.
        paddedRect.set(left + paddingX, top + paddingY, right - paddingX, bottom - paddingY);
        RectF rectF = this.tmpRectF;
        rectF.set(paddedRect);

        // bg
        KeyStyle style = getStyle(key.style);
        drawKeyBackground(canvas, key, rectF, radius, style, isFlicking);

        // text
        int labelColor;
        // The stroke color is used for an active switch, or while flicking a key that has a
        // non-empty label; otherwise the fill color is used.
        if (isActiveSwitch(key) || hasVisibleLabel(key, isFlicking)) {
            labelColor = style.strokeColor;
        } else {
            labelColor = style.fillColor;
        }
        drawKeyLabel(canvas, key, paddedRect, labelColor, isFlicking, emojiLabel);

        // mask
        if (!key.enabled) {
            // Disabled keys get a shadow-colored overlay with the same shape and radius as the
            // background.
            fillKeyBackground(canvas, key, style.shadowColor, rectF, radius);
        }

        // signal
        if (key.sticky || key.modifier) {
            // The dot sits at the key's top-left, measured from the unpadded rect, and shows
            // whether the key is on.
            drawSignal(canvas, key.on, left, top);
        }
    }

    /**
     * An icon replaces the label entirely. Switch keys keep a cached non-negative size. Special
     * and modifier keys take the shared size once. Other keys are refitted to the padded rect on
     * every draw.
     */
    private void drawKeyLabel(Canvas canvas, FlickKey key, Rect paddedRect,
            int labelColor, boolean isFlicking, TextView emojiLabel) {
        if (key.icon != null) {
            drawIcon(canvas, key, paddedRect);
            return;
        }
        final CharSequence label = key.label;
        if (label != null && label.length() > 0) {
            // True for any non-switch key, and for a switch key only while its size is still
            // negative.
            if (key.style != KeyRole.SWITCH || key.cachedTextSize < 0) {
                if (isSpecialOrModifier(key)) {
                    // Only the -1 marker triggers the copy, so the mode adjustment is applied once
                    // and then stays on the key. With a shared size of 30 and a resource value of
                    // 3, a mode-3 key gets 27 and a mode-5 key gets 33.
                    if (key.cachedTextSize == -1) {
                        key.cachedTextSize = cachedTextSize;
                        if (key.flickMode == 3) {
                            key.cachedTextSize += qwertyTextReduction;
                        } else if (key.flickMode == 5) {
                            key.cachedTextSize -= flickQwertyTextReduction;
                        }
                    }
                } else {
                    key.cachedTextSize = fitTextSize(paddedRect, label);
                }
            }
            // Labels with private-use characters are rendered through the TextView path; all other
            // labels are drawn directly with the paint.
            boolean containsPrivateUseChar = DeviceUtils.containsPrivateUseChar(label);
            if (containsPrivateUseChar) {
                drawViewLabel(canvas, key, labelPaint, labelColor, emojiLabel);
            } else {
                drawPlainLabels(canvas, key, labelPaint, labelColor, isFlicking);
            }
        }
    }

    /**
     * Borrows textPaint for the fill and clears its shader so only the flat color is used. Its
     * text size is untouched, so later measurements are unaffected.
     */
    protected void fillKeyBackground(Canvas canvas, FlickKey key, int maskColor,
            RectF rect, int radius) {
        Paint paint = this.textPaint;
        paint.setShader(null);
        paint.setColor(maskColor);
        if (radius > 0) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
        // Only the alpha is reset; the paint keeps maskColor as its color afterwards.
        paint.setAlpha(255);
    }

    /**
     * Both resources are read on every call. The dot's center is inset by the padding from the
     * top-left corner, and a diameter of 8 gives a radius of 4.
     */
    private void drawSignal(Canvas canvas, boolean isLocked, int left, int top) {
        int signalPadding = resources.getInteger(R.integer.key_signal_padding);
        float signalCx = left + signalPadding;
        float signalCy = top + signalPadding;
        float signalR = resources.getInteger(R.integer.key_signal_diameter) / 2.0f;
        Paint signalPaint = this.signalPaint;
        signalPaint.setColor(isLocked ? theme.highlightColor : theme.hintColor);
        canvas.drawCircle(signalCx, signalCy, signalR, signalPaint);
    }

    /**
     * Merges the bounds of the keys after the first that have an icon; the last such icon and the
     * last preview icon found are used. The first key supplies the icon height (half its own
     * height) and the key code that decides which side each icon goes on.
     */
    private void drawIconKey(Canvas canvas,  /* non-null */ArrayList<FlickKey> keys, boolean isFlicking) {
        // Decide rect and preview.
        int mergeLeft = Integer.MAX_VALUE;
        int mergeTop = Integer.MAX_VALUE;
        int mergeRight = -1;
        int mergeBottom = -1;
        Drawable mainIcon = null;
        Drawable previewIconDrawable = null;
        int groupSize = keys.size();
        for (int i = 1; i < groupSize; ++i) {
            FlickKey key = keys.get(i);
            if (key == null)
                continue;
            if (key.icon == null)
                continue;

            if (key.icon != null) {
                mainIcon = key.icon;
            }
            if (key.iconPreview != null) {
                previewIconDrawable = key.iconPreview;
            }
            if (mergeLeft > key.x) {
                mergeLeft = key.x;
            }
            if (mergeTop > key.y) {
                mergeTop = key.y;
            }
            if (mergeRight < key.x + key.width) {
                mergeRight = key.x + key.width;
            }
            if (mergeBottom < key.y + key.height) {
                mergeBottom = key.y + key.height;
            }
        }

        if (mainIcon == null) {
            return;
        }
        // The drawables may be shared, so their original bounds are saved here and put back after
        // each draw.
        final Rect oldBounds = mainIcon.copyBounds();

        int flickInvert = 0;
        FlickKey mainKey = keys.get(0);
        int height;
        // Without a first key the icon spans the whole merged height.
        if (mainKey != null) {
            height = mainKey.height / 2;
            flickInvert = mainKey.getPrimaryCode();
        } else {
            height = mergeBottom - mergeTop;
        }
        {
            // Centers the icon band vertically: a top of 100, a bottom of 200 and a height of 40
            // give cy 150 and a band from 130 to 170.
            int cy = mergeTop + (mergeBottom - mergeTop) / 2;
            int myTop = cy - height / 2;
            int myBottom = myTop + height;
            Rect newBounds = new Rect(mergeLeft, myTop, mergeRight, myBottom);
            // Keeps the drawable's aspect ratio: original bounds of 40x20 and a band 30 high give
            // an icon width of 60.
            int iconWidth = (newBounds.height() * oldBounds.width()) / oldBounds.height();
            // key code -31 swaps the sides of the icons
            if (flickInvert == -31) {
                flickInvert = 0;
            } else {
                flickInvert = 1;
            }
            Rect previewIcon = new Rect(newBounds);
            if (previewIconDrawable != null) {
                // When the merged width holds two icons, each icon takes its own width at its
                // side; otherwise each takes half. For example, a width of 200 and an icon width
                // of 60 put the main icon in left..left+60 and the preview in right-60..right.
                if (newBounds.right > newBounds.left + iconWidth * 2) {
                    newBounds.right = newBounds.left + iconWidth;
                } else {
                    newBounds.right -= newBounds.width() / 2;
                }
                if (previewIcon.left < previewIcon.right - iconWidth * 2) {
                    previewIcon.left = previewIcon.right - iconWidth;
                } else {
                    previewIcon.left += previewIcon.width() / 2;
                }

                mainIcon.setBounds((flickInvert != 0) ? newBounds : previewIcon);
                ColorFilter colorFilter = getColorFilter(mainKey);
                // mutate gives this drawable its own state, so the color filter does not change
                // other users of the same resource.
                mainIcon.mutate().setColorFilter(colorFilter);
                mainIcon.draw(canvas);
                // Puts the original bounds back so other users of the drawable are not affected by
                // this layout.
                mainIcon.setBounds(oldBounds);

                previewIconDrawable.setBounds((flickInvert == 0) ? newBounds : previewIcon);
                previewIconDrawable.mutate().setColorFilter(colorFilter);
                previewIconDrawable.draw(canvas);
                previewIconDrawable.setBounds(oldBounds);
            } else {
                // Without a preview the single icon is trimmed to its own width and placed on the
                // left or the right depending on the key code. Narrower rects keep their full
                // width.
                if (flickInvert != 0) {
                    if (newBounds.right > newBounds.left + iconWidth) {
                        newBounds.right = newBounds.left + iconWidth;
                    }
                } else {
                    if (newBounds.left < newBounds.right - iconWidth) {
                        newBounds.left = newBounds.right - iconWidth;
                    }
                }
                mainIcon.setBounds(newBounds);
                mainIcon.draw(canvas);
                mainIcon.setBounds(oldBounds);
            }
        }
    }

    /**
     * The paint passed in is labelPaint. The main label is drawn first, then either the sub-labels
     * or the down label, then the half-width mark. Alignment and color are restored afterwards,
     * but text size and bold are left as set.
     */
    private void drawPlainLabels(Canvas canvas, FlickKey key, Paint textPaint,
            int labelColor, boolean isFlicking) {
        final int left = key.x;
        final int top = key.y;
        final int right = left + key.width;
        final int bottom = top + key.height;

        final CharSequence label = key.label;

        // Integer division before widening: a key 95 wide gives a padding of 9.
        float padding = (key.width / 10);

        float verticalPadding = (key.height / 10);
        String subLabel1 = key.subLabel1;
        String subLabel2 = key.subLabel2;
        String downLabel = key.subLabel3;
        boolean hasSubLabel1 = subLabel1 != null && subLabel1.length() != 0;
        boolean hasSubLabel2 = subLabel2 != null && subLabel2.length() != 0;
        boolean hasSubLabel = hasSubLabel1 || hasSubLabel2;
        boolean drawSubLabels = hasSubLabel && !simplifiedLayout;
        // Unlike the sub-labels, an empty down label still counts, because only null is tested.
        boolean hasDownLabel = downLabel != null;

        Paint.Align original = textPaint.getTextAlign();

        float textSize = key.cachedTextSize;
        // Secondary labels are sized from this width-based reference, independent of the main
        // label's size.
        final float referenceAlphabetTextSize = fitTextSizeForWidth(key.width, "\u3042");
        if (key.alignLeft) {
            textSize = alignLeftTextSize;
        }

        // Regular-weight keys turn bold off; all others are bold unless labels are plain.
        if (key.regularWeight) {
            if (textPaint.isFakeBoldText()) {
                textPaint.setFakeBoldText(false);
            }
        } else {
            textPaint.setFakeBoldText(!this.plainLabels);
        }
        textPaint.setColor(labelColor);
        textPaint.setTextSize(textSize);
        // ascent is negative, so this is the top offset that centers the text vertically. With
        // height 80, ascent -30 and descent 8 it is 21, giving a baseline at top + 51.
        final float textY = (key.height + textPaint.ascent() - textPaint.descent()) * 0.5f;

        float offsetY = 0;
        // Keys with sub-labels have the main label raised by a tenth of the height, except in the
        // dark theme. With a down label it is raised by height/24 in mode 5 or height/8 otherwise;
        // a height of 80 gives 3 or 10.
        if (hasSubLabel) {
            if (!theme.isDarkTheme()) {
                offsetY = verticalPadding;
            }
        } else if (hasDownLabel) {
            offsetY = (key.flickMode == 5) ? (key.height / 24)
                 : (key.height /  8);
        }

        float textX;
        float textBaseline;
        // Left-aligned labels ignore offsetY and start a fixed padding from the key edge.
        if (key.alignLeft) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textX = alignLeftPadding + left;
            textBaseline = top + textY - textPaint.ascent();
        } else {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textX = key.width / 2 + left;
            textBaseline = textY + top - textPaint.ascent() - offsetY;
        }
        if (hasTextShadow(key)) {
            // && binds tighter than ||, so this is flicking with a non-empty label, or flagged, or
            // a custom background on a normal key. In that case the label color is drawn on top at
            // the one-pixel offset; otherwise the shadow goes underneath at the offset.
            if (isFlicking && !"".equals(key.label) || key.flagged
                    || (theme.hasCustomBackground() && key.style == KeyRole.NORMAL)) {
                textPaint.setColor(this.theme.accentColorMinor);
                canvas.drawText(label, 0, label.length(), textX, textBaseline, textPaint);
                textPaint.setColor(labelColor);
                canvas.drawText(label, 0, label.length(), textX + 1, textBaseline + 1, textPaint);
            } else {
                if (key.style == KeyRole.SYMBOL) {
                    textPaint.setColor(this.theme.accentColorMinor);
                } else {
                    textPaint.setColor(this.theme.accentColorEnd);
                }
                canvas.drawText(label, 0, label.length(), textX + 1, textBaseline + 1, textPaint);
                textPaint.setColor(labelColor);
                canvas.drawText(label, 0, label.length(), textX, textBaseline, textPaint);
            }
        } else {
            canvas.drawText(label, 0, label.length(), textX, textBaseline, textPaint);

        }
        textPaint.setTextAlign(original);

        int originalColor = textPaint.getColor();
        // All secondary labels use the theme's background color.
        textPaint.setColor(this.theme.backgroundColor);
        final float lavelTop = bottom;
        // Sub-labels share the bottom line: the first one starts at the left padding and the
        // second one is measured so it ends at the right padding.
        if (drawSubLabels) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(cachedSmallTextSize);
            if (hasSubLabel1) {
                canvas.drawText(subLabel1, 0, subLabel1.length(), left + padding, lavelTop
                        - verticalPadding, textPaint);
            }
            if (hasSubLabel2) {
                final float subLabel2Width = textPaint.measureText(subLabel2, 0, subLabel2.length());
                canvas.drawText(subLabel2, 0, subLabel2.length(), right - subLabel2Width - padding,
                        lavelTop - verticalPadding, textPaint);
            }
            textPaint.setTextAlign(original);
        } else if (hasDownLabel) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            float dx = 0;
            float dy = 0;
            if (key.flickMode == 5) {
                textPaint.setTextSize((referenceAlphabetTextSize * 4) / 10);
                dx = right - textPaint.measureText(downLabel, 0, downLabel.length()) - (key.width / 7);
                dy = bottom - (key.height * 4 / 20);
            } else {
                textPaint.setTextSize((referenceAlphabetTextSize * 6) / 10);
                dx = right - textPaint.measureText(downLabel, 0, downLabel.length()) - (key.width / 6.0f);
                dy = bottom - (key.height * 3 / 20);
            }
            canvas.drawText(downLabel, 0, downLabel.length(), dx, dy, textPaint);
            textPaint.setTextAlign(original);
        }
        // Drawn only for labels the checker reports as half-width, at a third of the reference
        // size, in the bottom-right corner.
        if (key.halfWidthMark && HalfWidthChecker.isHalfWidth(label)) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize((referenceAlphabetTextSize) / 3);
            final float halfWidthLabelWidth = textPaint.measureText(halfWidthLabel, 0,
                    halfWidthLabel.length());
            canvas.drawText(halfWidthLabel, 0, halfWidthLabel.length(), right - halfWidthLabelWidth
                    - padding, lavelTop - verticalPadding, textPaint);
            textPaint.setTextAlign(original);
        }
        // Restores the color saved after the main label; text size and alignment changes by the
        // secondary labels are not carried further.
        textPaint.setColor(originalColor);
    }

    /**
     * Lays out the emoji TextView by hand on the key's bounds and draws it into the canvas at the
     * key's position. Left-aligned keys inset the view by alignLeftPadding on both sides.
     */
    private void drawViewLabel(Canvas canvas, FlickKey key, Paint textPaint,
            int labelColor, TextView emojiLabel) {
        final int left = key.x;
        final int top = key.y;
        final int right = key.x + key.width;
        final int bottom = key.y + key.height;
        final CharSequence label = key.label;

        float textSize = key.cachedTextSize;
        float textX = 0;
        if (key.alignLeft) {
            textX = alignLeftPadding;
            textSize = alignLeftTextSize;
        }

        textPaint.setColor(labelColor);
        textPaint.setTextSize(textSize);
        // Vertical offset from labelPaint's metrics at the chosen size; this is where the view's
        // top is placed within the key.
        final float textY = (key.height + textPaint.ascent() - textPaint.descent()) * 0.5f;

        emojiLabel.getPaint().setFakeBoldText(true);
        if (key.alignLeft) {
            emojiLabel.setGravity(Gravity.LEFT);
        } else {
            emojiLabel.setGravity(Gravity.CENTER);
        }
        // Sets actual position of this view.
        emojiLabel.layout(left + (int)textX, top, right - (int)textX, bottom);

        emojiLabel.setTextColor(labelColor);
        emojiLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Skip setText() when the label equals the current underlying text.
        if (!EmojiUtils.needsGalaxyNexusWorkaround() || label == null
                || !label.equals(((AtokTextView) emojiLabel).getRawText())) {
            // Reached whenever the workaround check is false, the label is null, or the label
            // differs from the view's raw text.
            emojiLabel.setText(label);
        }

        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate(left + (int)textX, (int) textY + top);
        emojiLabel.draw(canvas);
        canvas.restore();
    }

    /**
     * getCurrent returns the drawable for the icon's current state, and its bounds and color
     * filter are set again on every draw.
     */
    protected void drawIcon(Canvas canvas, FlickKey key, Rect padded) {
        Drawable icon = key.icon.getCurrent();
        if (icon != null) {
            Rect bounds = fitIconBounds(icon, key, padded);
            icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
            icon.mutate().setColorFilter(getColorFilter(key));
            icon.draw(canvas);
        }
    }

    /**
     * Scales the icon uniformly to fit the padded rect, shrinks it to 80% in the dark theme, and
     * centers it, or left-aligns it for alignLeft keys. For example, a 48x24 icon in a 100x40 rect
     * scales by 5/3 and in the dark theme becomes 64x32, placed 18 from the left and 4 from the
     * top.
     */
    protected Rect fitIconBounds(Drawable icon, FlickKey key, Rect padded) {
        final int width = icon.getIntrinsicWidth();
        final int height = icon.getIntrinsicHeight();
        final float scaleX = (float) padded.width() / width;
        final float scaleY = (float) padded.height() / height;
        // The smaller scale keeps the icon inside both dimensions without distorting it.
        float scale = Math.min(scaleX, scaleY);
        float factor = 1.0f;
        if (theme.isDarkTheme()) {
            factor = 0.8f;
        }
        final int newWidth = (int) (width * scale * factor);
        final int newHeight = (int) (factor * (height * scale));
        final int left = key.alignLeft ? padded.left :
                padded.left + (padded.width() - newWidth) / 2;
        final int top = padded.top + (padded.height() - newHeight) / 2;
        return new Rect(left, top, left + newWidth, top + newHeight);
    }

    /**
     * Flick modes 2 through 5.
     */
    protected static boolean isSpecialType(FlickKey key) {
        switch (key.flickMode) {
        case 2:
        case 3:
        case 4:
        case 5:
            return true;
        default:
            return false;
        }
    }

    /**
     * The special modes plus mode 1.
     */
    protected static boolean isSpecialOrModifier(FlickKey key) {
        return isSpecialType(key) || key.flickMode == 1;
    }

    protected static boolean isPlainKey(FlickKey key) {
        return !isSpecialOrModifier(key);
    }

    protected static boolean isSwitchKey(FlickKey key) {
        return key.style == KeyRole.SWITCH;
    }

    protected static boolean isActiveSwitch(FlickKey key) {
        return key.style == KeyRole.SWITCH && key.flagged;
    }

    protected static boolean hasVisibleLabel(FlickKey key, boolean isFlicking) {
        return isFlicking && !"".equals(key.label);
    }

    /**
     * Only the exact large size class counts, so other size classes, larger ones included, get no
     * text scaling.
     */
    private static boolean isTabletLayout(Resources resources) {
        if ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                != Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return false;
        }
        // One specific product and brand combination also gets no text scaling.
        if ("SC-01C".equalsIgnoreCase(Build.PRODUCT)
                && "samsung".equalsIgnoreCase(Build.BRAND)) {
            // This device is excluded from the large-screen text scaling.
            return false;
        }
        return true;
    }
}
