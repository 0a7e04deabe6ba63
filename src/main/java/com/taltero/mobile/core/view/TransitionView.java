/*
 * Animates a switch by showing a bitmap snapshot of a view that slides one full parent width
 * across the input view group. startTransition captures the snapshot, places this view just beside
 * the target position, adds it to the group and starts a translate animation. onAnimationEnd
 * removes the view and reports to the listener. onDraw frees the bitmap once no animation is
 * attached.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * 切替時のアニメーション用View
 */
public final class TransitionView extends View implements AnimationListener {

    /**
     * アニメーション完了時の処理を外部に通知するインターフェース
     */
    public interface OnTransitionEndListener {
        /**
         * アニメーション終了処理
         * @param sender このViewのインスタンス
         */
        void onTransitionEnd(TransitionView sender);
    }

    private final Paint             paint = new Paint();
    /**
     * Holds the captured image from startTransition until the first draw with no animation
     * attached.
     */
    private Bitmap                  snapshot;
    private ViewGroup               parent;
    /**
     * Stored only when an animation actually starts, and cleared after its single notification.
     */
    private OnTransitionEndListener listener;

    public TransitionView(final Context context) {
        super(context);
        this.paint.setColor(0xffffffff);
    }

    /**
     * アニメーション開始
     * @param view 切替時のViewのインスタンス
     * @param viewManager InputViewManagerのインスタンス
     * @param dst_org スナップショット描画時のオフセット
     * @param direction アニメーション方向
     *        0 : 左から
     *        1 : 右から
     * @param listener アニメーション完了の処理を行うインターフェース
     */
    public void startTransition(final View view
        , final InputViewManager viewManager
        , Point dst_org
        , final int direction
        , final OnTransitionEndListener listener) {
        this.parent = viewManager.getInputViewGroup();
        // Without a group there is nothing to animate in, so the listener is told at once and no
        // snapshot is made.
        if (this.parent == null) {
            if (listener != null) {
                listener.onTransitionEnd(this);
            }
            return;
        }

        // スナップショット作成
        this.snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Config.ARGB_8888);
        final Canvas snapshot_canvas = new Canvas(this.snapshot);
        snapshot_canvas.translate( dst_org.x, dst_org.y );
        final boolean fading = view.isHorizontalFadingEdgeEnabled();
        view.setHorizontalFadingEdgeEnabled(false);
        view.draw(snapshot_canvas);
        view.setHorizontalFadingEdgeEnabled(fading);

        final int l = view.getLeft();
        final int t = view.getTop();
        final int w = this.parent.getWidth();
        final int h = this.parent.getHeight();
        final Animation animation;
        switch (direction) {
        // Direction 0 example: with l = 0 and a parent width of 480, the view spans -480..0 and
        // moves right by 480 to end at 0..480. Direction 1 starts at 480..960 and moves left by
        // 480.
        case 0:
            // 移動先の位置にView移動
            layout(l - w, t, l, h + t);
            // 左からアニメーション
            animation = new TranslateAnimation(0, w, 0, 0);
            break;
        case 1:
            // 移動先の位置にView移動
            layout(l + w, t, l + (w * 2), h + t);
            // 右からアニメーション
            animation = new TranslateAnimation(0, -w, 0, 0);
            break;
        default:
            // アニメーションさせるDirectionが不正
            if (listener != null) {
                listener.onTransitionEnd(this);
            }
            return;
        }

        this.listener = listener;

        // The slide lasts 200 ms when animation is enabled in settings and 60 ms otherwise. The
        // decelerating interpolator slows it toward the end.
        if ( BaseAtokInputMethodService.getInstance().getSettings().getSipAnimation() ) {
            animation.setDuration(200);
        } else {
            animation.setDuration( 60 );
        }
        animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
        animation.setAnimationListener(this);
        // The view joins the group before the animation starts, so it is drawn while the animation
        // runs.
        this.parent.addView(this);
        startAnimation(animation);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.snapshot != null) {
            // 画面キャプチャを描画
            canvas.drawBitmap(this.snapshot, 0, 0, this.paint);
            // Once no animation is attached, this frame is the last to use the bitmap. It is then
            // recycled and dropped, and later draws show nothing.
            if (getAnimation() == null) {
                // アニメーション終了時にBitmapをリサイクル
                this.snapshot.recycle();
                this.snapshot = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(final Animation animation) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        // The view removes itself first and then notifies. Clearing the listener keeps a repeated
        // end callback from notifying twice.
        this.parent.removeView(this);
        if (this.listener != null) {
            this.listener.onTransitionEnd(this);
            this.listener = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // The animation is read before the superclass handles detachment. If that changed the
        // view's animation, the saved one is started again so the transition keeps its animation.
        final Animation animation = getAnimation();
        super.onDetachedFromWindow();
        if (animation != getAnimation()) {
            startAnimation(animation);
        }
    }
}
