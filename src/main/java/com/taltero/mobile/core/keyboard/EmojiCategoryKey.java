/*
 * Lays out emoji category names as a row of horizontally scrolling sub-keys inside one keyboard
 * key, and draws only the ones in view. The constructor reads the theme and emoji settings and
 * derives the width limits and text size. layoutLabels then measures each comma-separated label
 * into a FlickKey segment, swapping in a category icon when one matches. drawSegments places
 * segments by scrollOffset, and segmentAt maps touches with the same offset, so both rely on
 * scrollTo and clampScroll keeping it within 0..maxScroll. resize and updateHeight walk the
 * segments array, so they need layout to have run first.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ScrollbarTheme;
import com.welralin.atokmobile.service.R;

import java.util.Locale;

/** 絵文字カテゴリーを横スクロールで並べて表示するキー */
public final class EmojiCategoryKey extends android.inputmethodservice.Keyboard.Key implements ScrollbarTheme {

    // カテゴリー名とアイコンの対応に使うラベル
    private final String ja_HISTORY = "\u5c65\u6b74";
    private final String ja_MY_COLLECTION = "My\u30b3\u30ec";
    private final String ja_FACE = "\u9854\u30fb\u8868\u60c5";
    private final String ja_FEELING = "\u6c17\u6301\u3061\u30fb\u304b\u3089\u3060";
    private final String ja_ANIMAL = "\u751f\u304d\u7269";
    private final String ja_FOOD = "\u98df\u3079\u7269\u30fb\u98f2\u307f\u7269";
    private final String ja_NATURE = "\u81ea\u7136\u30fb\u5b63\u7bc0";
    private final String ja_FASHION = "\u30d5\u30a1\u30c3\u30b7\u30e7\u30f3\u30fb\u904a\u3073";
    private final String ja_VEHICLE = "\u4e57\u7269\u30fb\u5efa\u7269\u30fb\u5730\u56f3";
    private final String ja_TOOL = "\u9053\u5177";
    private final String ja_SYMBOL = "\u8a18\u53f7\u30fb\u6587\u5b57";
    private final String ja_FLAG = "\u65d7\u30fb\u56fd\u65d7";
    /**
     * Labels compared when the default locale is not Locale.JAPAN; a category gets an icon only on
     * an exact string match with one of these.
     */
    private final String en_HISTORY = "History";
    private final String en_MY_COLLECTION = "My-Colle";
    private final String en_FACE = "Face\u30fbExpression";
    private final String en_FEELING = "Feeling\u30fbBody";
    private final String en_LIVING_THING = "Living thing";
    private final String en_FOOD = "Food\u30fbDrink";
    private final String en_NATURE = "Nature\u30fbSeason";
    private final String en_FASHION = "Fashion\u30fbPlay";
    private final String en_VEHICLE = "Vehicle\u30fbBuilding\u30fbMap";
    private final String en_TOOL = "Tool";
    private final String en_SYMBOL = "Symbol\u30fbCharacter";
    private final String en_FLAG = "Flag\u30fbNational Flag";

    /**
     * Asked to redraw this key each time scrollTo changes the offset.
     */
    private final BaseAtokKeyboard keyboard;
    private final android.inputmethodservice.Keyboard.Row row;

    /**
     * Serves two uses: layoutLabels sets its text size to measure labels, and drawSegments gives
     * it a new shader for each edge fade.
     */
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] leftGradientColors;
    private final int[] rightGradientColors;

    /**
     * Taken from the theme's dark flag, not from any width; it selects the narrower minimum
     * segment width and, together with iconsEnabled, icon segments.
     */
    private boolean wide;
    private boolean iconsEnabled;

    private final float textSize;
    private final int padding;

    /**
     * Index of the segment whose label matched the history category, set as a side effect of
     * iconForLabel; it stays 0 when no label matches.
     */
    private int recentIndex;
    private Resources resources;

    /**
     * Create a key with the given top-left coordinate and extract its attributes from
     * the XML parser.
     * @param res resources associated with the caller's context
     * @param parent the row that this key belongs to
     * @param x the x coordinate of the top-left
     * @param y the y coordinate of the top-left
     * @param parser the XML parser containing the attributes for this key
     * @param keyboard the keyboard notified when this key needs to be redrawn
     */
    EmojiCategoryKey(Resources res, Keyboard.Row parent, int x, int y,
                     XmlResourceParser parser, BaseAtokKeyboard keyboard) {
        super(res, parent, x, y, parser);
        this.keyboard = keyboard;
        row = parent;

        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();

        this.wide = settings.getTheme().isDarkTheme();
        this.iconsEnabled = KeyboardHelper.isEmojiModeEnabled(service);

        // Example: a key 1080 px wide gives a minimum segment width of 166 when wide and 240
        // otherwise.
        float desiredWidth = wide ? width / 6.5f : width / 4.5f;
        minWidth = (int) desiredWidth;

        int color = settings.getTheme().toolbarAccentColor;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // The left strip runs from 60% opacity at the outer edge to clear, and the right strip
        // mirrors it, so both darken toward the key's edges.
        leftGradientColors = new int[]{
                Color.argb(153, r, g, b),  // opacity = .6
                Color.argb(0, r, g, b)
        };
        rightGradientColors = new int[]{
                Color.argb(0, r, g, b),
                Color.argb(153, r, g, b)
        };

        DisplayMetrics dm = res.getDisplayMetrics();
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        textSize = computeTextSize(res);
        // Portrait lets one segment take up to two thirds of the key, landscape up to two fifths.
        // Example: width 1080 in portrait at density 2 gives padding 40 and maxLabelWidth 720 - 40
        // = 680.
        float maxWidth = landscape ? width / 2.5f : width / 1.5f;
        // 20 dp rounded to whole pixels, e.g. 40.5 becomes 40 at density 2.
        padding = (int) (20 * dm.density + 0.5);
        maxLabelWidth = (int) (maxWidth - padding);

        recentIndex = 0;
        this.resources = res;
        String labels;
        // With no label in the layout XML, the category list comes from a string resource chosen
        // by the configured operator; unlisted operators fall back to the same resource as the
        // first case.
        if (label == null) {
            switch (settings.getOperator()) {
                case DCM:
                    labels = res.getString(R.string.key_label_picto_category_dcm);
                    break;
                case KDDI:
                    labels = res.getString(R.string.key_label_picto_category_kddi);
                    break;
                case SBM:
                    labels = res.getString(R.string.key_label_picto_category_sbm);
                    break;
                default:
                    labels = res.getString(R.string.key_label_picto_category_dcm);
                    break;
            }
        } else {
            labels = label.toString();
        }

        // A string without commas yields one segment, and an empty string yields one empty label,
        // which never gets an icon.
        layoutLabels(labels.split(","));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private float computeTextSize(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float fontScale = landscape ? 0.5f : 0.35f;
        // COMPLEX_UNIT_PX returns the value unchanged, so the size is a fixed share of the current
        // key height; e.g. height 120 in portrait gives 42 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height * fontScale, dm);
    }

    private FlickKey[] segments;
    protected int selectedIndex = 0;

    private final int maxLabelWidth;
    private final int minWidth;
    /**
     * Pixels of content scrolled past the key's left edge.
     */
    private int scrollOffset;
    /**
     * Total segment width minus key width plus one, never below zero.
     */
    private int maxScroll;

    private void layoutLabels(String[] labels) {
        assert labels != null;
        int n = labels.length;
        assert n <= 30;

        int height = this.height;
        float textSize = this.textSize;
        int minWidth = this.minWidth, maxWidth = maxLabelWidth, padding = this.padding;

        Paint measure = this.gradientPaint;
        measure.setTextSize(textSize);

        FlickKey[] segments = this.segments = new FlickKey[n];
        int offset = 0;
        for (int i = 0; i < n; i++) {
            String label = labels[i];
            String fitLabel = label;

            float[] computedWidth = new float[1];
            // breakText stops at maxWidth - padding, and maxWidth already had padding removed in
            // the constructor. The segment width is then text plus padding, clamped between
            // minWidth and maxLabelWidth. Example: 100 px of text with padding 40 and minWidth 240
            // gives max(140, 240) = 240.
            int fit = measure.breakText(label, true, maxWidth - padding, computedWidth);
            int w = Math.min(Math.max((int) computedWidth[0] + padding, minWidth), maxWidth);
            if (fit < label.length()) {
                fitLabel = label.substring(0, fit);
            }

            // Each segment gets its own negative code, -140 - i (segment 0 is -140, segment 3 is
            // -143), and starts at the running offset; drawSegments later overwrites x with the
            // scrolled position.
            FlickKey segment = new FlickKey(row, new int[]{-140 - i}, KeyRole.SWITCH, offset, y, w, height);
            segments[i] = segment;
            segment.cachedTextSize = textSize;

            // A category icon replaces text only when both wide and iconsEnabled hold and the
            // label matches; otherwise the fitted text is shown.
            if (wide && iconsEnabled) {
                segment.icon = iconForLabel(label, i);
                if (segment.icon == null) {
                    segment.label = fitLabel;
                    // The identity check is true only when substring cut the label, because
                    // otherwise fitLabel is the same object; the full name then goes into text.
                    if (fitLabel != label) {
                        segment.text = label;
                    }
                } else {
                    segment.width = w;
                }
            } else {
                segment.label = fitLabel;
                if (fitLabel != label) {
                    segment.text = label;
                }
            }

            offset += w;
        }

        // Example: segments totalling 1500 px in a key 1080 px wide give maxScroll 421.
        maxScroll = maxScrollOffset(offset);
    }

    private Drawable iconForLabel(String label, int segmentIndex) {
        // Returns null for empty or unknown labels so the caller keeps text. The ja_ labels apply
        // only when the default locale equals Locale.JAPAN in both language and country.
        if (label.length() == 0) {
            return null;
        }
        int icon = R.drawable.sym_face;
        Locale locale = Locale.getDefault();
        if (Locale.JAPAN.equals(locale)) {
            if (label.equals(ja_HISTORY)) {
                icon = R.drawable.sym_recently;
                // Remembers which segment shows history.
                recentIndex = segmentIndex;
            } else if (label.equals(ja_MY_COLLECTION)) {
                icon = R.drawable.sym_mycollection;
            } else if (label.equals(ja_FACE)) {
                icon = R.drawable.sym_face;
            } else if (label.equals(ja_FEELING)) {
                icon = R.drawable.sym_emotion;
            } else if (label.equals(ja_ANIMAL)) {
                icon = R.drawable.sym_animal;
            } else if (label.equals(ja_FOOD)) {
                icon = R.drawable.sym_food;
            } else if (label.equals(ja_NATURE)) {
                icon = R.drawable.sym_weather;
            } else if (label.equals(ja_FASHION)) {
                icon = R.drawable.sym_joy;
            } else if (label.equals(ja_VEHICLE)) {
                icon = R.drawable.sym_mobility;
            } else if (label.equals(ja_TOOL)) {
                icon = R.drawable.sym_tool;
            } else if (label.equals(ja_SYMBOL)) {
                icon = R.drawable.sym_symbol;
            } else if (label.equals(ja_FLAG)) {
                icon = R.drawable.sym_flag;
            } else {
                return null;
            }
        } else {
            if (label.equals(en_HISTORY)) {
                icon = R.drawable.sym_recently;
                recentIndex = segmentIndex;
            } else if (label.equals(en_MY_COLLECTION)) {
                icon = R.drawable.sym_mycollection;
            } else if (label.equals(en_FACE)) {
                icon = R.drawable.sym_face;
            } else if (label.equals(en_FEELING)) {
                icon = R.drawable.sym_emotion;
            } else if (label.equals(en_LIVING_THING)) {
                icon = R.drawable.sym_animal;
            } else if (label.equals(en_FOOD)) {
                icon = R.drawable.sym_food;
            } else if (label.equals(en_NATURE)) {
                icon = R.drawable.sym_weather;
            } else if (label.equals(en_FASHION)) {
                icon = R.drawable.sym_joy;
            } else if (label.equals(en_VEHICLE)) {
                icon = R.drawable.sym_mobility;
            } else if (label.equals(en_TOOL)) {
                icon = R.drawable.sym_tool;
            } else if (label.equals(en_SYMBOL)) {
                icon = R.drawable.sym_symbol;
            } else if (label.equals(en_FLAG)) {
                icon = R.drawable.sym_flag;
            } else {
                return null;
            }
        }

        return resources.getDrawable(icon);
    }

    private int maxScrollOffset(int totalWidth) {
        // Content that fits inside the key, e.g. 900 px in a key 1080 px wide, gives 0, so it
        // cannot scroll.
        return Math.max(totalWidth - width + 1, 0);
    }

    void drawSegments(Canvas canvas, KeyboardPainter red) {
        int l = this.x, r = l + width;

        int save = canvas.save();
        canvas.clipRect(l, y, r, y + height + 1);  // +1 for the bottom border

        int x = this.x - scrollOffset;
        for (FlickKey segment : segments) {
            // Only segments overlapping [l, r) are painted. Each painted segment's x is set to its
            // on-screen position before drawKey, so the painter draws it where it appears.
            if (l < x + segment.width && x < r) {
                segment.x = x;
                red.drawKey(canvas, segment, null);
            }
            x += segment.width;
        }

        RectF rect = new RectF();
        int bottom = y + height;
        // A 20 px fade strip marks each edge that has more content beyond it: the left one when
        // scrollOffset exceeds 1, the right one when it is below maxScroll - 1.
        if (scrollOffset > 0 || scrollOffset < maxScroll - 1) {
            if (scrollOffset > 1) {
                rect.set(l, y, this.x + 20, bottom);
                LinearGradient gradient = new LinearGradient(
                        rect.left, rect.top, rect.right, rect.top,
                        leftGradientColors, null, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
                canvas.drawRect(rect, gradientPaint);
            }
            if (scrollOffset < maxScroll - 1) {
                rect.set(r - 20, y, r, bottom);
                LinearGradient gradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top,
                        rightGradientColors, null, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
                canvas.drawRect(rect, gradientPaint);
            }
        }

        canvas.restoreToCount(save);
    }

    @Override
    public boolean isTouchOnScrollbar(float x, float y) {
        // Treats x as a scroll delta added to the current offset, and reports the touch as
        // handled.
        scrollTo(scrollOffset + (int)x);
        return true;
    }

    public void scrollTo(int offset) {
        scrollOffset = clampScroll(offset);
        keyboard.invalidateKey(this);
    }

    /**
     * 座標(x,y)にあるカテゴリーのセグメントを取得する。キーの外なら null
     */
    public FlickKey segmentAt(int x, int y) {
        if (isInside(x, y)) {
            // Turns the touch into a content position, then subtracts segment widths until one
            // contains it. Example: scrollOffset 100 and a touch 50 px inside the left edge give
            // 150, which falls in a first segment 240 wide. A position past every segment returns
            // null.
            int offset = scrollOffset + x - this.x;
            for (FlickKey segment : segments) {
                if (offset < segment.width) {
                    return segment;
                }
                offset -= segment.width;
            }
        }
        return null;
    }

    private int clampScroll(int offset) {
        // Offsets at or beyond maxScroll snap to it; Math.max keeps the result at zero or above.
        if (offset < 0) {
            offset = 0;
        } else if (offset >= maxScroll) {
            offset = Math.max(0, maxScroll);
        }
        return offset;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Out-of-range indexes are ignored and keep the current selection. The old segment is
        // unflagged before the new one is flagged, so one segment holds the flag.
        if (selectedIndex < 0 || selectedIndex >= segments.length) {
            return;
        }

        segments[this.selectedIndex].flagged = false;

        this.selectedIndex = selectedIndex;
        segments[selectedIndex].flagged = true;
    }

    /**
     * Clears the pressed state of all segments.
     */
    void clearPressed() {
        for (FlickKey segment : segments) {
            segment.pressed = false;
        }
    }

    public float getFirstSegmentWidth() {
        // Returns 0 when there are no segments.
        return segments.length == 0 ? 0 : segments[0].width;
    }

    int getScrollOffset() {
        return scrollOffset;
    }

    void resize(boolean firstRow, int dw) {
        // A first-row key moves its left edge right by dw and narrows by the same amount, shifting
        // the segments with it. A narrower key raises maxScroll, and an offset past the new
        // maximum is pulled back and redrawn through scrollTo.
        if (firstRow) {
            x += dw;
        }
        width -= dw;
        int totalWidth = 0;
        for (FlickKey segment : segments) {
            if (firstRow) {
                segment.x += dw;
            }
            totalWidth += segment.width;
        }
        maxScroll = maxScrollOffset(totalWidth);
        if (scrollOffset > maxScroll) {
            scrollTo(maxScroll);
        }
    }

    void updateHeight(int h) {
        // The row's default height follows the key. Text size is recomputed because it is
        // proportional to height, here from the service's resources rather than the constructor's.
        height = h;
        row.defaultHeight = h;
        float textSize = computeTextSize(BaseAtokInputMethodService.getInstance().getResources());
        for (FlickKey segment : segments) {
            segment.height = h;
            segment.cachedTextSize = textSize;
        }
    }
}
