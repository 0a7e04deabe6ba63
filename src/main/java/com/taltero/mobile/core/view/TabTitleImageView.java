/*
 * Draws a tab indicator inside a TabWidget. The background depends on state and is built in init.
 * In onDraw, border lines depend on whether the tab is selected, where it sits among the tabs,
 * whether its right neighbour is selected and whether it has content. These conditions are kept as
 * bits in flags. Position bits are computed from the parent on the first draw, while the neighbour
 * and content bits are set from outside through the public setters.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * タブ識別用ImageView
 */
public final class TabTitleImageView extends ImageView {

    private Paint paint;
    /**
     * Bits: 0x01 middle tab, 0x02 last, 0x04 first, 0x10 right neighbour selected, 0x100 no
     * content, 0x200 has content.
     */
    private int   flags;

    public TabTitleImageView(final Context context) {
        super(context);
        init();
    }

    public TabTitleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabTitleImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初期化処理
     */
    private void init() {
        // 描画ツールセット
        this.paint = new Paint();
        this.paint.setStrokeWidth(1.0f);

        // 配置フラグ初期化
        this.flags = 0;

        // 操作用背景のセット
        final KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
        // StateListDrawable uses the first entry whose states all match. So pressed and focused
        // selected states must come before the plain selected one, and the first entry covers
        // every unselected state.
        final StateListDrawable st = new StateListDrawable();
        if (settings.isSimpleDesign()) {
            // 背景色を選択状態毎に変化
            final ShapeDrawable sd = new ShapeDrawable();
            sd.setShape(new RectShape());
            sd.getPaint().setColor(0xffd3d3d3);
            st.addState(new int[]{-android.R.attr.state_selected}, sd);
            st.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, new ColorDrawable(0xffc8ddf0));
            st.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_focused}, new ColorDrawable(0xffc8ddf0));
            st.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.TRANSPARENT));
        } else {
            // グラデーション背景
            st.addState(new int[]{-android.R.attr.state_selected},
                new GradientDrawable(Orientation.BOTTOM_TOP, new int [] {0xffd3d3d3, 0xffd3d3d3, 0xffa9a9a9}));
            st.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new GradientDrawable(Orientation.TL_BR, new int [] {0xffc8ddf0, 0xffd8e7f5}));
            st.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_focused},
                new GradientDrawable(Orientation.TL_BR, new int [] {0xffc8ddf0, 0xffd8e7f5}));
            st.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.TRANSPARENT));
        }
        // In legacy compatibility mode, the background is blended with the first candidate font
        // colour using LIGHTEN.
        if ( BaseAtokInputMethodService.isLegacyCompatMode() ) {
            st.setColorFilter( settings.getCandidateFont().colors[ 0 ], Mode.LIGHTEN );
        }
        setBackgroundDrawable(st);
    }

    /*(non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        // The low three bits are zero only before the first computation, since getFlg always sets
        // at least one of them. Position is worked out once, and later changes to the tab set do
        // not update it.
        if ((this.flags & 0x07) == 0) {
            this.flags = getFlg();
        }

        if (isSelected()) {
            // 選択状態はタブが重なっているように表示
            this.paint.setColor(0xff696969);
            // The selected tab gets a dark line on each edge that meets another tab, so a first
            // tab gets no left line and a last tab no right line.
            if (isFirstTab() == false) {
                canvas.drawLine(0, 0, 0, h, this.paint);
            }
            if (isLastTab() == false) {
                canvas.drawLine(w - 1, 0, w - 1, h, this.paint);
            }
        } else {
            // An unselected tab gets a light right separator unless it is the last tab or its
            // right neighbour is selected. It then gets a dark bottom line and, when it has no
            // content, an overlay colour.
            if (isRightSelecting() == false) {
                if (isLastTab() == false) {
                    this.paint.setColor(0xffbcbcbc);
                    canvas.drawLine(w - 1, 0, w - 1, h, this.paint);
                }
            }
            this.paint.setColor(0xff696969);
            canvas.drawLine(0, h - 1, w, h - 1, this.paint);

            // 非選択の場合、Contents無しを表示
            if (isNoContent()) {
                canvas.drawColor(0x80000000);
            }
        }

        // 共通線
        canvas.drawRect(0, 0, w, 1, this.paint);
    }

    /**
     * 配置フラグ作成
     */
    private int getFlg() {
        // Keeps the externally set bits 0x010, 0x100 and 0x200 and rebuilds the position bits. A
        // single tab gets 0x06 (first and last), the first of several 0x04, the last 0x02, any
        // other 0x01. The parent must be a TabWidget or the cast throws.
        boolean f = false;
        // ↓ フラグ・カウンタ初期化
        int flg = this.flags & 0x0310;
        final TabWidget tabw = (TabWidget)getParent();
        int cnt = tabw.getTabCount();

        // ↓ 先頭タブ確認
        if (tabw.getChildTabViewAt(0) == this) {
            f = true;	// フラグon
            flg |= 0x04; // first tab
        }

        // ↓ 末尾タブ確認
        if (tabw.getChildTabViewAt(cnt - 1) == this) {
            flg |= 0x02; // last tab
        } else if (f == false) {
            flg |= 0x01; // normal tab
        }
        return flg;
    }

    /**
     * 右側選択中フラグ
     */
    private boolean isRightSelecting() {
        return (this.flags & 0x0010) != 0;
    }

    /**
     * 末尾タブ
     */
    private boolean isLastTab() {
        return (this.flags & 0x0002) != 0;
    }

    /**
     * 先頭タブ
     */
    private boolean isFirstTab() {
        return (this.flags & 0x0004) != 0;
    }

    /**
     * Contents無し
     */
    private boolean isNoContent() {
        return (this.flags & 0x0100) != 0;
    }

    /**
     * 右側選択中フラグをセット
     */
    public void setIsRightSelecting(final boolean opt) {
        // Only updates the bit. Unlike setHasContent it requests no redraw, so the change shows at
        // the next draw.
        if (opt) {
            this.flags |= 0x0010;
        } else {
            this.flags &= (~0x0010);
        }
    }

    /**
     * Contentの有無マーク項目をセット
     */
    public void setHasContent(final boolean aStat) {
        // true clears the no-content bit; false sets it and clears any earlier has-content
        // bit.
        if (aStat) {
            this.flags &= (~0x0100);
            this.flags |= 0x0200;
        } else {
            this.flags &= (~0x0200);
            this.flags |= 0x0100;
        }
        // postInvalidate schedules the redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    /**
     * contentの有無を確認<br>
     * flags 0200 -> true <br>
     *       0100 -> false<br>
     */
    public int getHasContent() {
        // The has-content bit is checked first and setHasContent(false) clears it, so only the
        // latest call decides the result; 0 means setHasContent was never called.
        if ((this.flags & 0x0200) != 0) {
            return 1;
        }
        if ((this.flags & 0x0100) != 0) {
            return -1;
        }
        return 0;
    }
}
