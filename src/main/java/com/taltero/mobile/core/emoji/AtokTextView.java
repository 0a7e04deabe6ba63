/*
 * A TextView that, when EmojiUtils reports the workaround is needed and the text contains emoji
 * code points, gives the TextView a replaced version of the text and then draws the emoji bitmaps
 * itself on top of the normal rendering. setText records the caller's text in rawText and clears
 * emojiSpans. On the workaround path it hands a fresh list to EmojiUtils.replaceEmojis, which
 * fills it with positions. onDraw then walks each layout line, builds a box sized from a
 * full-width space and the first span's bitmap aspect ratio, and passes it with the spans to
 * EmojiUtils.drawEmojis.
 */
package com.taltero.mobile.core.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 絵文字表示用TextView.
 */
public class AtokTextView extends TextView {

    /**
     * 再利用している矩形情報.
     */
    private final Rect clipRect = new Rect();

    /**
     * Holds the text as last passed to setText, before any emoji replacement, while getText may
     * hold the replaced version. It has no initializer, so a value stored by a setText call made
     * inside the superclass constructor is not reset once that constructor returns.
     */
    private CharSequence rawText;

    /**
     * ワークアラウンドで保持している絵文字の情報.
     */
    private List<EmojiUtils.EmojiPosition> emojiSpans;
    /**
     * コンストラクタ.
     * 
     * @param context  コンテキスト
     */
    public AtokTextView(Context context) {
        super(context);
        rawText = getText();
    }

    /**
     * コンストラクタ.
     * 
     * @param context  コンテキスト
     * @param attrs  属性
     */
    public AtokTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * コンストラクタ.
     * 
     * @param context  コンテキスト
     * @param attrs  属性
     * @param defStyle  defStyle
     */
    public AtokTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fills rawText only when no setText call during the superclass constructor has already
        // stored the caller's unreplaced text.
        if (rawText == null) {
            rawText = getText();
        }
    }

    /**
     * ワークアラウンドが適用されていれば、絵文字をこのView自身で描画する
     * @see android.widget.TextView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The TextView draws the stored text first; emoji bitmaps are painted over it afterwards,
        // on the same canvas.
        super.onDraw(canvas);

        // An empty or null list means setText took the plain path, so there is nothing extra to
        // draw.
        if (emojiSpans == null || emojiSpans.size() < 1) {
            return;
        }
        // Only the first span's bitmap is fetched, and only its width and height are used, to size
        // every emoji box; if it cannot be loaded, no emoji are drawn at all.
        final Bitmap bitmap = EmojiBitmapCache.getBitmap(emojiSpans.get(0).codePoint);
        if (bitmap == null) {
            return;
        }
        // getLayout returns null until the view has been laid out.
        final Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        final float img_h = bitmap.getHeight();
        final float img_w = bitmap.getWidth();
        final int gravity = getGravity();

        canvas.save();
        final Paint paint = layout.getPaint();

        // ALIGN_OPPOSITE の場合は描画しない
        if (layout.getAlignment() != Layout.Alignment.ALIGN_OPPOSITE) {
            final String s = getText().toString();
            // The box width is the paint's width for the ideographic space U+3000, and its height
            // keeps the bitmap's aspect ratio: a 20x16 bitmap with space_w 30 gives space_h 16 *
            // 1.5 = 24.
            final float space_w = paint.measureText("\u3000");
            final float space_h = img_h * (space_w / img_w);
            final int top = getTotalPaddingTop();
            final int left = getTotalPaddingLeft();
            // Reuses one Rect field across lines and draws to avoid allocation; getLineBounds
            // overwrites it at the start of every iteration.
            final Rect clipRect = this.clipRect;
            for (int i = 0; i < getLineCount(); ++i) {
                int shift_h, shift_w;
                layout.getLineBounds(i, clipRect);
                final int start_offset = layout.getLineStart(i);
                final int end_offset = layout.getLineEnd(i);
                // Line bounds are in layout coordinates; adding the total top and left padding
                // moves them into view coordinates.
                clipRect.bottom += top;
                clipRect.top += top;
                clipRect.right += left;
                clipRect.left += left;

                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    final float w = paint.measureText(s.substring(start_offset, end_offset));
                    // For centered text the rect is narrowed by half the free width on each side:
                    // layout width 300 and line width 200 give shift_w 50. The cast applies to the
                    // float difference before the shift.
                    shift_w = (int) (layout.getWidth() - w) >> 1;
                    clipRect.left += shift_w;
                    clipRect.right -= shift_w;
                }
                // Centers a band space_h tall inside the line: a line height of 40 and space_h 24
                // give shift_h 8, leaving 24 pixels.
                shift_h = (int) ((clipRect.height() - space_h)) >> 1;
                clipRect.top += shift_h;
                clipRect.bottom -= shift_h;

                // s and both offsets come from the same stored text, so the positions drawEmojis
                // sees line up with the layout.
                EmojiUtils.drawEmojis(canvas, emojiSpans, clipRect, paint, s, start_offset, end_offset, space_w);
            }
        }
        // Restores the canvas state saved above, whatever drawEmojis changed.
        canvas.restore();
    }

    /**
     * 描画前の最終文字列をTextViewにsetするメソッドをオーバーライドし、絵文字をこのView自身で描画するワークアラウンドを必要な時だけ実行する
     * @see android.widget.TextView#setText(java.lang.CharSequence, android.widget.TextView.BufferType)
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        this.emojiSpans = null;// 表示されていたとしても前の絵文字はもう不要なので、解放
        this.rawText = text;
        if (EmojiUtils.needsGalaxyNexusWorkaround() && EmojiUtils.hasEmojiCodePoint(text)) {

            // 置換された絵文字の情報を受け取るリスト
            final List<EmojiUtils.EmojiPosition> codePoints = new ArrayList<>();
            // The list is attached to the view before replaceEmojis fills it, so onDraw reads the
            // same list that replaceEmojis writes positions into.
            this.emojiSpans = codePoints;

            final CharSequence spaced = EmojiUtils.replaceEmojis(text, codePoints);

            // The TextView stores and lays out the replaced text, while rawText keeps the caller's
            // version.
            super.setText(spaced, type);
        }
        else {
            super.setText(text, type);
        }
    }

    /**
     * Returns the text without the emoji replacement that getText may reflect.
     */
    public CharSequence getRawText() {
        return rawText;
    }
}
