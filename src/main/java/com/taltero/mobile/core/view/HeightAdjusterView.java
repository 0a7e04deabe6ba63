/*
 * Draws and drives a bar above the soft keyboard that lets the user resize the keyboard height,
 * drag a compact or split layout sideways, restore a saved size and open a menu.
 * HeightAdjusterView receives the touches, while the nested AdjusterBarView does all of the
 * drawing and is handed out through getAppearanceView. onDown picks one of five equal horizontal
 * zones. The GestureDetector callbacks handle taps and long presses, and onTouchEvent tracks
 * drags, passing horizontal deltas to AdjusterListener and keeping downPoint/lastPoint for the
 * vertical offset. Lock and memory state live in preferences keyed by keyboard view type and
 * orientation, and a saved memory packs two 16-bit values into one int.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.keyboard.AbstractScrollKeyboard;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.BaseAtokKeyboard;
import com.taltero.mobile.core.keyboard.KeyPreviewPopup;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.preference.PreferenceWriter;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.welralin.atokmobile.service.R;

import java.util.Arrays;

public class HeightAdjusterView extends View implements
		GestureDetector.OnGestureListener, MenuPopupWindow.ItemSelectedListener {

    /**
     * Paints the bar in this order: card background, border lines, height or split handles, the
     * memory icon, the menu icon, then an optional gray-out overlay. It reads its owner's locked,
     * hasMemory, canResizeWidth and keyboardView state on every draw. It is neither focusable nor
     * clickable, so all touches go to the owner.
     */
    private static final class AdjusterBarView extends View {

        // tap zones
        final static int ZONE_LEFT = 1;
        /**
         * The owner also stores these values in touchZone, and uses ZONE_LEFT - 1, which is 0, to
         * mean that no zone is active.
         */
        final static int ZONE_CENTER = 2;
        final static int ZONE_RIGHT = 3;
        final static int ZONE_RESTORE = 4;
        final static int ZONE_MENU = 5;

        /**
         * onLayout sets these to 3/10 and 7/10 of the width, for example 300 and 700 on a 1000px
         * bar. That places them inside the restore zone (1/5 to 2/5) and the menu zone (3/5 to
         * 4/5) that onDown uses.
         */
        private float centerX, rightX; // x of memory and menu icons
        private int mode = 0; // current mode
        /**
         * Scratch rectangle shared by every icon draw. drawScaledIcon shrinks it in place to the
         * fitted icon rect, so each caller sets it again before drawing a new icon.
         */
        final Rect bounds = new Rect();
        private Paint paint = new Paint();
        private int barColorDark;
        private int barColorLight;
        /**
         * Both are fixed at construction: 0 for a dark theme, otherwise taken from integer
         * resources. setTheme never changes them.
         */
        private final int paddingCenter;
        private final int paddingSide;
        private final HeightAdjusterView owner;

        // Gray out
        private int backgroundColor = 0; // transparent
        private ColorFilter shadowFilter; // icon color
        private ColorFilter highlightFilter; // icon highlight
        /**
         * All three tint with MULTIPLY. baseFilter is null for a light theme without press
         * animation, and in that case the memory and menu icons are drawn untinted.
         */
        private ColorFilter baseFilter; // memory and menu icons

        // Cached density-based sizes
        private final float handleInset; // top inset of handle icons
        private final float iconBottom;

        /**
         * Reads the theme from the service singleton when it is built, so
         * BaseAtokInputMethodService must already have an instance with settings.
         */
        public AdjusterBarView(Context context, HeightAdjusterView owner) {
            super(context);
            setFocusable(false);
            setClickable(false);
            this.owner = owner;

            Resources res = getResources();

            // padding from theme
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            if (settings.getTheme().isDarkTheme()) {
                paddingCenter = 0;
                paddingSide = 0;
            } else {
                paddingCenter = res
                        .getInteger(R.integer.key_padding_x_mobile);
                paddingSide = res.getInteger(R.integer.key_padding_x_qwerty);
            }

            // cached padding value
            float density = res.getDisplayMetrics().density;
            handleInset = Math.round(2 * (int) density + 4 * density);
            iconBottom = Math.round(8 * (density / 1.5f));
        }

        /**
         * Until this runs, both bar colors are 0 and the three filters are null, so the owner's
         * applyTheme should be called before the bar is first shown.
         */
        public void setTheme(ThemeBase theme) {
            if (theme.hasPressAnimation()) {
                barColorDark = theme.accentColorStart;
                barColorLight = theme.accentColorEnd;
                shadowFilter = new PorterDuffColorFilter(barColorDark,
                        PorterDuff.Mode.MULTIPLY);
                highlightFilter = new PorterDuffColorFilter(barColorLight,
                        PorterDuff.Mode.MULTIPLY);
                baseFilter = new PorterDuffColorFilter(
                        theme.accentColorStart, PorterDuff.Mode.MULTIPLY);
            } else {
                int barColor = theme.getKeyBottomStart();
                // Darkens each channel of the key bottom color to 102/255 of its value. For
                // example, a channel of 200 becomes 200*102/255 = 80, and 255 becomes 102.
                barColorDark = Color.rgb(
                        Color.red(barColor) * 102 / 255,
                        Color.green(barColor) * 102 / 255,
                        Color.blue(barColor) * 102 / 255);
                barColorLight = Color.rgb(167, 167, 167);
                shadowFilter = new PorterDuffColorFilter(barColorDark,
                        PorterDuff.Mode.MULTIPLY);
                highlightFilter = new PorterDuffColorFilter(barColorLight,
                        PorterDuff.Mode.MULTIPLY);
                if (theme.isDarkTheme()) {
                    baseFilter = new PorterDuffColorFilter(
                            theme.candidateBorderColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    baseFilter = null;
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The overlay is drawn last so that a gray-out color dims everything beneath it. While
            // the owner is locked, only the card, the borders and the menu icon appear, which
            // matches onDown ignoring every zone except the menu when locked.
            final int w = getWidth();
            final int h = getHeight();
            Paint paint = this.paint;
            final Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            // ddpi is the density truncated to an int, so 1.5 gives 1 and 2.75 gives 2. scale is
            // about 1 at density 1.5 and about 2.0001 at density 3.
            final int ddpi = (int) metrics.density;
            final float scale = metrics.density / 1.5f + 0.0001f;
            final Rect bounds = this.bounds;

            paint.setAntiAlias(false);
            paint.setStrokeWidth(1.0f);
            final int paddingX;
            // view type 1: qwerty, 3: tenkey
            switch (owner.keyboardView.getCurrentType().viewType) {
            case 1:
                paddingX = paddingSide;
                break;
            case 3:
                paddingX = paddingCenter;
                break;
            default:
                paddingX = 0;
                break;
            }
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            boolean simpleDesign = settings.isSimpleDesign();
            ThemeBase theme = settings.getTheme();
            // paint card background
            if (!theme.hasPressAnimation()) {
                paint.setColor(theme.isDarkTheme() ? theme.getKeyTopStart()
                        : theme.getKeyBottomStart());
                canvas.drawRect(paddingX, 0, w - paddingX, h, paint);
            }
            // paint border lines
            boolean isDarkTheme = theme.isDarkTheme();
            if (isDarkTheme) {
                paint.setColor(theme.keyTopTextColor);
                canvas.drawLine(paddingX, 0, w - paddingX, 0, paint);
            } else if (!simpleDesign || theme.hasPressAnimation()) {
                // black/white border line
                float nLineY = 0.5f * ddpi;
                paint.setARGB(127, 0, 0, 0);
                canvas.drawLine(paddingX, nLineY, w - paddingX, nLineY, paint);
                paint.setARGB(127, 255, 255, 255);
                nLineY = 1.5f * ddpi;
                canvas.drawLine(paddingX, nLineY, w - paddingX, nLineY, paint);
            }

            if (!owner.locked) {
                // center icon
                final int hairLineWidth = (metrics.density < 1.0f) ? 1 : Math
                        .max(2, Math.round(2.0f * scale));
                drawCenterHandle(canvas, paint, simpleDesign,
                        scale, metrics.density, hairLineWidth, w, h);

                // side icon
                drawSideHandle(canvas, paint, simpleDesign, scale,
                        hairLineWidth, w, h);

                // memory icon
                if (owner.hasMemory) {
                    // The icon box is 16*scale square, centered on centerX, and its bottom edge
                    // sits iconBottom above the bar's bottom.
                    final int nMemBottom = (int) (h - iconBottom);
                    bounds.set((int) (centerX - 8 * scale), nMemBottom
                            - (int) (16 * scale), (int) (centerX + 8 * scale),
                            nMemBottom);
                    drawScaledIcon(
                            canvas,
                            res.getDrawable(isDarkTheme ? R.drawable.new_memory
                                    : R.drawable.memory), bounds, baseFilter);
                }
            }

            // menu icon
            final int nMenuBottom = (int) (h - iconBottom);
            // Drawn even while locked, because the menu zone is the only one still active then and
            // it is what unlocks.
            bounds.set((int) (rightX - 8 * scale), nMenuBottom
                    - (int) (16 * scale), (int) (rightX + 8 * scale),
                    nMenuBottom);
            drawScaledIcon(canvas, res
                    .getDrawable(isDarkTheme ? R.drawable.new_menu
                            : R.drawable.menu), bounds, baseFilter);

            if (backgroundColor != 0) {
                canvas.drawColor(backgroundColor);
            }
        }

        // center handle: icon in split mode, bars otherwise
        private void drawCenterHandle(Canvas canvas, Paint paint,
                boolean simpleDesign, float scale, float density,
                int hairLineWidth, int w, int h) {
            // Read live on every draw. This is the same flag the owner stores as splitMode; when
            // it is true an icon is drawn instead of bars.
            boolean canShowCandidate = BaseAtokInputMethodService.getInstance().getViewManager()
                    .canShowCandidate();
            if (canShowCandidate) {
                drawCenterIcon(canvas, simpleDesign, w, h);
            } else {
                drawCenterBars(canvas, paint, simpleDesign, scale, density,
                        hairLineWidth, w, h);
            }
        }

        private void drawCenterIcon(Canvas canvas, boolean simpleDesign, int w,
                int h) {
            // The icon gets a square whose side is h - iconBottom - handleInset, centered
            // horizontally. For example, h = 40 with both insets at 8 gives a side of 24 spanning
            // y 8..32.
            int center = w / 2;
            float side = (h - iconBottom - handleInset);
            bounds.set((int) (center - side / 2), (int) handleInset, (int) (center + side / 2), (int) (h - iconBottom));
            boolean isDarkTheme = BaseAtokInputMethodService.getInstance().getSettings().getTheme().isDarkTheme();
            final Drawable centerIcon = getResources().getDrawable(isDarkTheme? R.drawable.new_ic_adjuster_center : R.drawable.ic_adjuster_center);
            // Outside simple design, a highlight copy is drawn 1px lower and the shadow copy on
            // top, for an embossed edge. Because drawScaledIcon has already fitted the rect, the
            // second draw reuses the same size.
            if (!simpleDesign) {
                bounds.offset(0, 1);
                drawScaledIcon(canvas, centerIcon, bounds, highlightFilter);
                bounds.offset(0, -1);
            }
            drawScaledIcon(canvas, centerIcon, bounds, shadowFilter);
        }

        private void drawCenterBars(Canvas canvas, Paint paint,
                boolean simpleDesign, float scale, float density,
                int hairLineWidth, int w, int h) {

            float nLeft = (w * 2 / 5);
            float nRight = (w * 3 / 5);
            int nTop = (int) ((h - handleInset) / 2.0f);
            for (int i = 0; i < 3; i++) {
                paint.setColor(barColorDark);
                float bar = nTop + 4 * density * i;
                float barBottom = bar + hairLineWidth;
                canvas.drawRect(nLeft, bar, nRight, barBottom, paint);
                if (!simpleDesign) {
                    paint.setColor(barColorLight);
                    canvas.drawRect(nLeft, barBottom, nRight, barBottom
                            + Math.round(1.0f * scale), paint);
                }
            }
        }
        // side icon
        private void drawSideHandle(Canvas canvas, Paint paint,
                boolean simpleDesign, float scale, int hairLineWidth, int w,
                int h) {
            boolean canShowCandidate = BaseAtokInputMethodService.getInstance().getViewManager()
                    .canShowCandidate();
            if (canShowCandidate) {
                drawSideIcon(canvas, simpleDesign, w, h);
            } else {
                drawSideBars(canvas, paint, simpleDesign, scale, hairLineWidth,
                        w, h);
            }
        }

        private void drawSideIcon(Canvas canvas, boolean simpleDesign, int w,
                int h) {
            float side = (h - iconBottom - handleInset);
            boolean isDarkTheme = BaseAtokInputMethodService.getInstance().getSettings().getTheme().isDarkTheme();
            final Drawable sideIcon = getResources()
                    .getDrawable(
                            isDarkTheme ? R.drawable.new_ic_adjuster_side
                                    : R.drawable.ic_adjuster_side);
            // w/10 is the center of the left zone (0 to 1/5). Mirroring about w/2 later puts the
            // copy at 9/10, the center of the right zone.
            int sideX = w / 10;
            bounds.set((int) (sideX - side /2), (int) handleInset, (int) (sideX + side/2), (int) (h - iconBottom));
            if (!simpleDesign) {
                bounds.offset(0, 1);
                drawScaledIcon(canvas, sideIcon, bounds, highlightFilter);
                bounds.offset(0, -1);
            }
            drawScaledIcon(canvas, sideIcon, bounds, shadowFilter);

            // mirrored icon on the right side
            canvas.save();
            // Flips the canvas horizontally about the middle, so the same bounds now draw the
            // right-hand icon.
            canvas.scale(-1.0f, 1.0f, w / 2, 0);
            if (!simpleDesign) {
                bounds.offset(0, 1);
                drawScaledIcon(canvas, sideIcon, bounds, highlightFilter);
                bounds.offset(0, -1);
            }
            drawScaledIcon(canvas, sideIcon, bounds, shadowFilter);
            canvas.restore();
        }

        /**
         * Draws an up chevron and a down chevron centered near w/10, then a mirrored copy on the
         * right. When canResizeWidth is set, the chevrons are pushed nSideOffset further apart and
         * three vertical strokes are drawn between them.
         */
        private void drawSideBars(Canvas canvas, Paint paint,
                boolean simpleDesign, float scale, int hairLineWidth, int w,
                int h) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final boolean canResizeWidth = owner.canResizeWidth;
            final int nLeft = w / 10 - hairLineWidth * 2;
            // True at density 1 or lower, which selects the smaller chevron margin and box
            // half-size.
            final boolean isDarklyDensity = (metrics.density <= 1.0f);
            final int nChevronMargin = isDarklyDensity ? Math
                    .round(5.0f * scale) : Math.round(8.0f * scale);
            final int nSideOffset = canResizeWidth ? Math
                    .round(18.0f * scale) : 0;
            final int heightAdjustBoxHalf = isDarklyDensity ? 3 : 4;

            final Path path = new Path();
            final int nRight = nLeft + 4 * hairLineWidth;
            final int nRightEdgeX = (nRight + nLeft) / 2;
            // When width can be resized, the up chevron sits near the top so there is room for the
            // strokes. Otherwise the pair is centered around h/2.
            final int nTopEdge = canResizeWidth ? hairLineWidth * 2
                    + nChevronMargin : h / 2 - hairLineWidth;
            final int nTopEdgeY = nTopEdge - hairLineWidth * 2;

            // The first triangle has its base at nTopEdge and its apex two hairlines above, so it
            // points up. The second has its base at nBottom and its apex two hairlines below, so
            // it points down. Each offset shifts everything added to the path so far.
            path.moveTo(nLeft, nTopEdge);
            path.lineTo(nRight, nTopEdge);
            path.lineTo(nRightEdgeX, nTopEdgeY);
            path.lineTo(nLeft, nTopEdge);
            path.offset(0, 1);
            // Example with hairline 4, density above 1 and no width resize: box half is 4, h = 40
            // gives nTopEdge = 16, and nBottom = 16 + 4*4 = 32.
            int nBottom = nTopEdge + (heightAdjustBoxHalf * hairLineWidth + nSideOffset);
            path.moveTo(nLeft, nBottom);
            path.lineTo(nRight, nBottom);
            path.lineTo(nRightEdgeX, nBottom + hairLineWidth * 2);
            path.lineTo(nLeft, nBottom);
            path.offset(0, 1);
            // lift icon
            drawChevron(canvas, paint, simpleDesign, barColorLight, barColorDark, path);

            // With the same numbers, heightAdjust = 32 - 4*4/2 = 24. The vertical strokes run from
            // heightAdjust - nSideOffset to heightAdjust.
            final int heightAdjust = (nBottom - (heightAdjustBoxHalf * hairLineWidth / 2));
            if (canResizeWidth) {
                paint.setColor(barColorDark);
                // The stroke width is changed on the Paint shared with onDraw, which is why the
                // method sets it back to 1 at its end.
                paint.setStrokeWidth(hairLineWidth - 1);
                canvas.drawLine(nLeft, heightAdjust - nSideOffset, nLeft,
                        heightAdjust, paint);
                canvas.drawLine(nRight, heightAdjust - nSideOffset, nRight,
                        heightAdjust, paint);
                canvas.drawLine(nRightEdgeX, heightAdjust - nSideOffset,
                        nRightEdgeX, heightAdjust, paint);
                if (!simpleDesign) {
                    paint.setColor(barColorLight);
                    canvas.drawLine(nLeft, heightAdjust, nLeft,
                            heightAdjust + 1, paint);
                    canvas.drawLine(nRight, heightAdjust, nRight,
                            heightAdjust + 1, paint);
                    canvas.drawLine(nRightEdgeX, heightAdjust, nRightEdgeX,
                            heightAdjust + 1, paint);
                }
            }

            canvas.save();
            canvas.scale(-1.0f, 1.0f, w / 2, 0);
            if (canResizeWidth) {
                paint.setColor(barColorDark);
                paint.setStrokeWidth(hairLineWidth - 1);
                canvas.drawLine(nLeft, heightAdjust - nSideOffset, nLeft,
                        heightAdjust, paint);
                canvas.drawLine(nRight, heightAdjust - nSideOffset, nRight,
                        heightAdjust, paint);
                canvas.drawLine(nRightEdgeX, heightAdjust - nSideOffset,
                        nRightEdgeX, heightAdjust, paint);
                if (!simpleDesign) {
                    paint.setColor(barColorLight);
                    canvas.drawLine(nLeft, heightAdjust, nLeft,
                            heightAdjust + 1, paint);
                    canvas.drawLine(nRight, heightAdjust, nRight,
                            heightAdjust + 1, paint);
                    canvas.drawLine(nRightEdgeX, heightAdjust, nRightEdgeX,
                            heightAdjust + 1, paint);
                }
            }
            drawChevron(canvas, paint, simpleDesign, barColorLight, barColorDark, path);
            canvas.restore();
            paint.setStrokeWidth(1.0f);
        }

        /**
         * Draws the light copy only outside simple design, then moves the path up 1px and draws
         * the dark copy. The path is modified in place, so the next call starts from that moved
         * position.
         */
        private void drawChevron(final Canvas canvas, final Paint paint, final boolean simpleDesign, final int light, final int dark, final Path path) {
            if (!simpleDesign) {
                paint.setColor(light);
                canvas.drawPath(path, paint);
            }
            path.offset(0, -1);
            paint.setColor(dark);
            canvas.drawPath(path, paint);
        }

        // scale Drawable to match rectangle, in pixels.
        private void drawScaledIcon(Canvas canvas, Drawable drawable,
                Rect rect, ColorFilter filter) {
            // Aspect-fits the drawable inside rect and centers it, then writes the fitted box back
            // into rect. Example: a 48x32 icon in a 24x24 rect gives scale min(0.5, 0.75) = 0.5, a
            // 24x16 box and a top offset of 4.
            int nWidth = drawable.getIntrinsicWidth();
            int nHeight = drawable.getIntrinsicHeight();
            float scale = Math.min((float) rect.width() / (float) nWidth,
                    (float) rect.height() / (float) nHeight);
            int nScaledWidth = (int) (nWidth * scale);
            int nScaledHeight = (int) (nHeight * scale);
            int nLeft = rect.left + (rect.width() - nScaledWidth) / 2;
            int nTop = rect.top + (rect.height() - nScaledHeight) / 2;
            rect.set(nLeft, nTop, nLeft + nScaledWidth, nTop + nScaledHeight);
            drawable.setBounds(rect);
            drawable.setColorFilter(filter);
            drawable.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (changed) {
                // Only on a real change; the new positions feed both the memory and menu icons and
                // the owner's tooltip anchors.
                centerX = getWidth() * 3 / 10;
                rightX = getWidth() * 7 / 10;
                invalidate();
            }
        }
    }

    /**
     * Pixel height taken from a dimension resource. halfHeight is the distance a finger must move
     * before isDragStarted reports a drag.
     */
    private final int height; // view pixels
    private final int halfHeight; // view 1/2 pixels
    private final GestureDetector gestureDetector;
    /**
     * downPoint is the drag origin and lastPoint the latest finger position. getVerticalVariation
     * returns their y difference, and resetDownPoint lets a caller consume it.
     */
    private final PointF downPoint = new PointF();
    private final PointF lastPoint = new PointF();
    private final AtokKeyboardView keyboardView;
    private final AtokInputView inputView;

    private final KeyPreviewPopup tooltip;
    private AdjusterBarView appearanceView;

    // events
    private boolean dragging, locked, hasMemory, splitMode;
    private final AdjusterListener listener;
    private int touchZone = 0; // ZONE_
    /**
     * The x already reported to the listener. Each report advances it by the dx sent, so the
     * listener always receives incremental deltas.
     */
    private float dragStartX;
    /**
     * The type whose preferences were last loaded. It starts at UNKNOWN so the first layout always
     * loads them.
     */
    private KeyboardType keyboardType = KeyboardType.UNKNOWN;
    private boolean canResizeWidth;

    /**
     * onSideDrag receives an x delta and true when the left zone is dragged; onCenterDrag receives
     * an x delta.
     */
    interface AdjusterListener {
        void onSideDrag(int x, boolean increaseFlag);

        void onCenterDrag(int dx);
    }

    /**
     * The bar view is built here but not attached to any parent; a container gets it through
     * getAppearanceView.
     */
    public HeightAdjusterView(Context context, AtokInputView inputView,
            AdjusterListener l) {
        super(context);
        setWillNotDraw(false);
        this.listener = l;

        // prepare views
        final Resources res = getResources();
        height = res.getDimensionPixelSize(R.dimen.sip_adjuster_height);
        halfHeight = height / 2;
        appearanceView = new AdjusterBarView(context, this);
        gestureDetector = new GestureDetector(context, this);
        tooltip = new KeyPreviewPopup(context, this);
        keyboardView = inputView.getKeyboardView();
        this.inputView = inputView;
    }

    // key layout can be split or not
    public void updateSplitMode() {
        splitMode = BaseAtokInputMethodService.getInstance().getViewManager().canShowCandidate();
    }

    /**
     * Invalidates the bar only on a real change, since the side bars and strokes depend on this
     * flag. splitMode is refreshed on every call.
     */
    void setCanResizeWidth(boolean on) {
        if (canResizeWidth != on) {
            canResizeWidth = on;
            appearanceView.invalidate();
        }
        splitMode = BaseAtokInputMethodService.getInstance().getViewManager().canShowCandidate();
    }

    public void applyTheme(ThemeBase theme) {
        appearanceView.setTheme(theme);
    }

    // get the bar view that draws the adjuster
    View getAppearanceView() {
        return appearanceView;
    }

    // set the color drawn over the bar
    void setGrayoutColor(int color) {
        // Invalidates only when the color changes; 0 means no overlay, because onDraw skips
        // drawColor for 0.
        if (appearanceView.backgroundColor != color) {
            appearanceView.backgroundColor = color;
            appearanceView.invalidate();
        }
    }

    // get offset from dragging zone start pos to current pos
    int getVerticalVariation() {
        // The value is positive when the finger has moved up. For example, a down y of 30 and a
        // last y of 10 give 20. Restore, menu and no zone always yield 0.
        switch (touchZone) {
        case AdjusterBarView.ZONE_CENTER:
        case AdjusterBarView.ZONE_LEFT:
        case AdjusterBarView.ZONE_RIGHT:
            return (int) (downPoint.y - lastPoint.y);
        }
        return 0;
    }

    // reset down point to last touched point
    void resetDownPoint() {
        downPoint.set(lastPoint);
    }

    // check touch mode to update keyboard
    boolean isResizing() {
        // In split mode the side zones resize; otherwise the center zone resizes the height. This
        // matches the hints chosen in showZoneHint.
        if (splitMode) {
            return touchZone == AdjusterBarView.ZONE_RIGHT
                    || touchZone == AdjusterBarView.ZONE_LEFT;
        } else {
            return touchZone == AdjusterBarView.ZONE_CENTER;
        }
    }

    boolean isDragging() {
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // reload lock and memory state when the keyboard type changes
        if (keyboardType != keyboardView.getCurrentType()) {
            keyboardType = keyboardView.getCurrentType();
            final PreferenceReader reader = new PreferenceReader(getContext());
            final int prefLockKey = getPrefKeyForLock();
            if (prefLockKey != 0) {
                locked = reader.getBoolean(prefLockKey, false);
                // Any stored value above 0 counts as a memory; saveMemoryHeight packs the height
                // into the high 16 bits.
                hasMemory = (reader.getInt(getPrefKeyForMem(), 0) > 0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measures zero width and the fixed height, whatever the parent offers.
        setMeasuredDimension(0, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so ACTION_DOWN ends here. onScroll, onSingleTapUp and onFling
        // return false, so moves and ups still reach the switch below, after the detector's tap
        // callbacks have seen the current touchZone.
        if (gestureDetector.onTouchEvent(event)) {
            // if gesture detected, just skip further events
            return true;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            tooltip.dismiss();
            // Ending a drag requests a layout so the final position is applied. A plain tap
            // instead clears the zone and collapses downPoint onto lastPoint.
            if (dragging) {
                dragging = false;
                requestLayout();
            } else {
                touchZone = AdjusterBarView.ZONE_LEFT - 1;
                resetDownPoint();
            }
            appearanceView.mode = AdjusterBarView.ZONE_LEFT - 1;
            appearanceView.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // A drag starts once the finger passes halfHeight. The origin is then reset to the
            // current point, so the vertical variation starts from zero rather than jumping by the
            // threshold.
            if (isDragStarted(event)) {
                dragging = true;
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                dragStartX = lastPoint.x;
                tooltip.dismiss();
            }
            if (dragging) {
                LogGuard.checkObjectDebug(this, "ey = " + event.getY()
                        + ", top = " + appearanceView.getTop());
                lastPoint.set(event.getX(), event.getY());
                // In non-split mode the center zone only resizes height, so nothing is sent for
                // it. The side zones send onSideDrag when the keyboard is compact. In split mode,
                // compact side zones send onSideDrag and the compact center sends onCenterDrag.
                if (!isResizing() || splitMode) {
                    if (keyboardView.getAtokKeyboard().isCompact()
                            && (touchZone == AdjusterBarView.ZONE_LEFT || touchZone == AdjusterBarView.ZONE_RIGHT)) {
                        // Example: dragStartX 100 and x 130.6 give dx 30, and dragStartX becomes
                        // 130. The fractional 0.6 is carried into the next move instead of being
                        // lost.
                        int dx = (int) (lastPoint.x - dragStartX);
                        listener.onSideDrag(dx,
                                touchZone == AdjusterBarView.ZONE_LEFT);
                        dragStartX += dx;
                    } else if (splitMode
                            && keyboardView.getAtokKeyboard().isCompact()
                            && touchZone == AdjusterBarView.ZONE_CENTER) {
                        int dx = (int) (lastPoint.x - dragStartX);
                        listener.onCenterDrag(dx);
                        dragStartX += dx;
                    }
                }
                requestLayout();
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * In non-split mode the center zone only starts on vertical movement; every other case starts
     * on either axis. With halfHeight 20, a move from (100, 30) to (125, 30) starts a side drag
     * but not a center one.
     */
    private boolean isDragStarted(MotionEvent event) {
        return !dragging
                && ((touchZone == AdjusterBarView.ZONE_CENTER && !splitMode) ? Math.abs(downPoint.y
                        - event.getY()) > halfHeight
                        : (Math.abs(downPoint.x - event.getX()) > halfHeight || Math
                                .abs(downPoint.y - event.getY()) > halfHeight));
    }

    /**
     * Picks the hint text and anchor x for the current zone; the wording for the side and center
     * zones swaps with splitMode.
     */
    private void showZoneHint() {
        int textId = 0;
        int centerX = 0;

        switch (touchZone) {
        case AdjusterBarView.ZONE_LEFT:
            textId = splitMode ? R.string.adjuster_resize_sip
                    : R.string.adjuster_move_y;
            centerX = (int) appearanceView.centerX;
            break;
        case AdjusterBarView.ZONE_CENTER:
            textId = splitMode ? R.string.adjuster_move_y
                    : R.string.adjuster_resize_height;
            centerX = getWidth() / 2;
            break;
        case AdjusterBarView.ZONE_RIGHT:
            textId = splitMode ? R.string.adjuster_resize_sip
                    : R.string.adjuster_move_y;
            centerX = getWidth() - (int) appearanceView.rightX;
            break;
        case AdjusterBarView.ZONE_RESTORE:
            textId = R.string.restore;
            centerX = (int) appearanceView.centerX;
            break;
        case AdjusterBarView.ZONE_MENU:
            textId = locked ? R.string.adjuster_unlock
                    : R.string.adjuster_menu_preview;
            centerX = (int) appearanceView.rightX;
            break;
        }

        // With no zone (0) no tooltip is shown.
        if (textId != 0) {
            tooltip.showText(this, centerX, 0, getResources()
                    .getString(textId));
        }
    }

    /**
     * Persists false before clearing the flag. It does nothing for a view type that has no lock
     * key.
     */
    private void unlockHeight() {
        int prefLockKey = getPrefKeyForLock();
        if (prefLockKey != 0) {
            PreferenceWriter.setBoolean(getContext(), prefLockKey, false);
            locked = false;
            appearanceView.invalidate();
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Splits the width into five equal parts: left, restore, center, menu, right. On a 1000px
        // bar, x = 250 maps to restore when a memory exists and to no zone otherwise. While
        // locked, every zone except the menu becomes no zone.
        final int width = getWidth();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // 0 means no zone.
        touchZone = AdjusterBarView.ZONE_LEFT - 1;
        if (x < width / 5) {
            touchZone = AdjusterBarView.ZONE_LEFT;
        } else if (x < width * 2 / 5) {
            if (hasMemory) {
                touchZone = AdjusterBarView.ZONE_RESTORE;
            }
        } else if (x < width * 3 / 5) {
            touchZone = AdjusterBarView.ZONE_CENTER;
        } else if (x < width * 4 / 5) {
            touchZone = AdjusterBarView.ZONE_MENU;
        } else {
            touchZone = AdjusterBarView.ZONE_RIGHT;
        }
        if (locked && touchZone != AdjusterBarView.ZONE_MENU) {
            touchZone = AdjusterBarView.ZONE_LEFT - 1;
        }

        if (touchZone != AdjusterBarView.ZONE_LEFT - 1) {
            downPoint.set(x, y);
            lastPoint.set(downPoint);
            appearanceView.mode = touchZone;
            appearanceView.invalidate();
            // Feedback and hints fire only for an active zone, so a locked touch outside the menu
            // stays silent.
            vibrateFeedback();
            showZoneHint();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A tap on restore applies the memory. A tap on the menu only unlocks; the full menu needs
        // a long press. Returning false lets onTouchEvent's ACTION_UP branch run afterwards.
        if (touchZone == AdjusterBarView.ZONE_RESTORE) {
            if (hasMemory) {
                restoreMemoryHeight();
                requestLayout();
                appearanceView.invalidate();
            }
        } else if (touchZone == AdjusterBarView.ZONE_MENU) {
            if (locked) {
                unlockHeight();
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        tooltip.dismiss();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The long press replaces the tooltip. The menu items map by index to onItemSelected 0..3.
        // Without a memory, the last item (clear) is dropped. Without width resize, item 2 gets
        // different text, so the array needs at least three entries after trimming.
        if (touchZone == AdjusterBarView.ZONE_RESTORE
                || touchZone == AdjusterBarView.ZONE_MENU) {
            tooltip.dismiss();
        }

        if (touchZone == AdjusterBarView.ZONE_MENU) {
            if (locked) {
                unlockHeight();
            } else {
                // show popup
                final View popupView = LayoutInflater.from(getContext())
                        .inflate(R.layout.popup_menu_heightbar, null);
                final TextView title = (TextView) popupView
                        .findViewById(R.id.MenuTitle);
                final Resources res = getResources();
                title.setText(res.getString(R.string.adjuster_menu_title));
                String[] items = getResources().getStringArray(
                        R.array.sip_adjuster_menu);
                if (!hasMemory) {
                    // remove last item
                    items = Arrays
                            .asList(items)
                            .subList(0, items.length - 1)
                            .toArray(new String[items.length - 1]);
                }
                if (!canResizeWidth) {
                    items[2] = res.getString(R.string.adjuster_memory_size);
                }

                // Passing this as the listener routes the chosen index back to onItemSelected.
                MenuPopupWindow pop = new MenuPopupWindow(popupView, items, null, this, -1,
                        R.style.AnimationDefaultPopup);
                BaseAtokInputMethodService.getInstance().showPopup(pop, false);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    // when visibility changed, change appearance view too
    @Override
    public void setVisibility(int visibility) {
        // Keeps the separately placed bar view visible or hidden together with this view.
        super.setVisibility(visibility);

        appearanceView.setVisibility(visibility);
    }

    // vibrate and play a key sound as feedback
    private void vibrateFeedback() {
        // Vibrates for 10ms, then plays the keypress sound at the ratio of ring volume to its
        // maximum; for example 5 of 7 gives about 0.71.
        final KeyboardSettings settings = getSettings();
        Vibrator vibrator = settings.getVibrator();
        if (vibrator != null) {
            vibrator.vibrate(10);
        }
        AudioManager audioManager = settings.getAudioManager();
        if (audioManager != null) {
            final int nMaxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_RING);
            final int nVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_RING);
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,
                    ((float) nVolume / nMaxVolume));
        }
    }

    /**
     * @return true if the screen is portrait
     */
    private boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private static KeyboardSettings getSettings() {
        return BaseAtokInputMethodService.getInstance().getSettings();
    }

    // view type 1: qwerty, 3: tenkey, 5: special
    private int getPrefKeyForLock() {
        final int nResourceId;
        switch (keyboardView.getCurrentType().viewType) {
        case 1:
            nResourceId = isPortrait() ? R.string.pref_sip_lock_size_qwerty_port
                    : R.string.pref_sip_lock_size_qwerty_land;
            break;
        case 3:
            nResourceId = isPortrait() ? R.string.pref_sip_lock_size_tenkey_port
                    : R.string.pref_sip_lock_size_tenkey_land;
            break;
        case 5:
            nResourceId = isPortrait() ? R.string.pref_sip_lock_size_special_port
                    : R.string.pref_sip_lock_size_special_land;
            break;
        default:
            nResourceId = 0;
            break;
        }
        return nResourceId;
    }

    /**
     * Same mapping as getPrefKeyForLock, but for the packed height-and-padding memory.
     */
    private int getPrefKeyForMem() {
        final int nResourceId;
        switch (keyboardView.getCurrentType().viewType) {
        case 1:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_size_qwerty_port
                    : R.string.pref_sip_mem_size_qwerty_land;
            break;
        case 3:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_size_tenkey_port
                    : R.string.pref_sip_mem_size_tenkey_land;
            break;
        case 5:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_size_special_port
                    : R.string.pref_sip_mem_size_special_land;
            break;
        default:
            nResourceId = 0;
            break;
        }
        return nResourceId;
    }

    /**
     * Same mapping again, for the packed horizontal and vertical offsets of a compact keyboard.
     */
    private int getPrefKeyForMemSideMargin() {
        final int nResourceId;
        switch (keyboardView.getCurrentType().viewType) {
        case 1:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_side_margin_qwerty_port
                    : R.string.pref_sip_mem_side_margin_qwerty_land;
            break;
        case 3:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_side_margin_tenkey_port
                    : R.string.pref_sip_mem_side_margin_tenkey_land;
            break;
        case 5:
            nResourceId = isPortrait() ? R.string.pref_sip_mem_side_margin_special_port
                    : R.string.pref_sip_mem_side_margin_special_land;
            break;
        default:
            nResourceId = 0;
            break;
        }
        return nResourceId;
    }

    /**
     * save current keyboard size to memory
     */
    private void saveMemoryHeight() {
        int prefMemKey = getPrefKeyForMem();
        if (prefMemKey != 0) {
            // Packs the height into the high 16 bits and the bottom padding into the low 16 bits.
            // For example, height 600 and padding 20 give 600*65536 + 20 = 39321620. Both values
            // must stay between 0 and 65535 for restore to unpack them.
            final int saveHeight = (keyboardView.getHeight() << 16)
                    + getSettings().getBottomPadding(
                            getResources().getConfiguration().orientation,
                            BaseAtokInputMethodService.getInstance().getViewManager()
                                    .canShowCandidate());
            PreferenceWriter.setInt(getContext(), prefMemKey, saveHeight);
            hasMemory = true;
            // save keyboard position
            prefMemKey = getPrefKeyForMemSideMargin();
            if (prefMemKey != 0) {
                final BaseAtokKeyboard keyboard = keyboardView
                        .getAtokKeyboard();
                // Offsets are saved only for scrollable keyboards. A non-compact one stores 0,
                // which restore reads back as offsets (0, 0).
                if (keyboard instanceof AbstractScrollKeyboard) {
                    AbstractScrollKeyboard keyboard2 = (AbstractScrollKeyboard) keyboard;
                    if (keyboard2.isCompact()) {
                        // Packed as X in the high 16 bits and Y in the low 16 bits, like the
                        // height memory.
                        final int offset = (keyboard2.getOffsetX() << 16)
                                + keyboard2.getOffsetY();
                        PreferenceWriter.setInt(getContext(), prefMemKey,
                                offset);
                    } else {
                        PreferenceWriter.setInt(getContext(), prefMemKey, 0);
                    }
                }
            }
        }
    }

    /**
     * restore keyboard size from saved memory
     */
    private void restoreMemoryHeight() {
        // Saves the padding first, resizes only if the height differs, refreshes the shown input
        // view, and then applies the saved offsets to a compact scrollable keyboard. Example:
        // 39321620 >> 16 = 600 and 39321620 & 0xFFFF = 20.
        if (hasMemory) {
            // restore from memory
            int prefMemKey = getPrefKeyForMem();
            if (prefMemKey != 0) {
                PreferenceReader reader = new PreferenceReader(getContext());
                int saveHeight = reader.getInt(prefMemKey, 0);
                // A stored 0 means the memory was cleared by menu item 3, so nothing is restored.
                if (saveHeight != 0) {

                    int height = saveHeight >> 16;
                    getSettings()
                            .savePadding(
                                    getContext(),
                                    saveHeight & 0xFFFF,
                                    BaseAtokInputMethodService.getInstance().getViewManager()
                                            .canShowCandidate());
                    if (height != keyboardView.getHeight()) {
                        keyboardView.resizeKeyboard(height, true);
                    }
                    BaseAtokInputMethodService.getInstance().updateInputViewShown();
                    // restore keyboard position
                    BaseAtokKeyboard keyboard = keyboardView.getAtokKeyboard();
                    if (keyboard instanceof AbstractScrollKeyboard) {
                        if (keyboard.isCompact()) {
                            // load offset
                            prefMemKey = getPrefKeyForMemSideMargin();
                            int offset = (prefMemKey != 0) ? reader.getInt(
                                    prefMemKey, 0) : 0;
                            int nOffsetX = offset >> 16;
                            int nOffsetY = offset & 0xFFFF;
                            ((AbstractScrollKeyboard) keyboard).applyOffsets(
                                    nOffsetX, nOffsetY);
                        }
                    }
                }
            }
        }
    }

    // MenuPopup.MenuActionListener
    @Override
    public void onItemSelected(int nItemId) {
        // Item 0 turns the adjuster off and shows a toast telling how to bring it back. Item 1
        // locks the current type and orientation. Item 2 saves the current size. Item 3 clears the
        // memory and the saved offsets. Items 1 and 3 do nothing for a view type without a
        // preference key.
        if (nItemId == 0) {
            PreferenceWriter
                    .setBoolean(getContext(), R.string.pref_sip_adjuster, false);
            BaseAtokInputMethodService.getInstance().updateInputViewShown();
            requestLayout();
            // show toast
            inputView.showRepeatedToast(R.string.adjuster_msg_to_show, 7);
        } else if (nItemId == 1) {
            int prefLockKey = getPrefKeyForLock();
            if (prefLockKey != 0) {
                PreferenceWriter.setBoolean(getContext(), prefLockKey, true);
                locked = true;
                appearanceView.invalidate();
            }
        } else if (nItemId == 2) {
            saveMemoryHeight();
            appearanceView.invalidate();
        } else if (nItemId == 3) {
            int prefMemKey = getPrefKeyForMem();
            if (prefMemKey != 0) {
                PreferenceWriter.setInt(getContext(), prefMemKey, 0);
                hasMemory = false;
                // clear keyboard position
                prefMemKey = getPrefKeyForMemSideMargin();
                if (prefMemKey != 0) {
                    PreferenceWriter.setInt(getContext(), prefMemKey, 0);
                }
                appearanceView.invalidate();
            }
        }
    }
}
