/*
 * Shows a small keyboard, built from a layout resource, in a popup over the main keyboard view,
 * with its rows and one key sized and placed from the base key that opened it. The constructor
 * builds a PopupKeyboard and wraps it in an anonymous View that sizes itself to that keyboard and
 * draws it centred on the screen. Touches go to onTouch, which hit-tests keys, keeps at most one
 * key pressed, and mirrors it in the keyboard view's key preview. On release over an enabled key,
 * handleKeyAction forwards certain key codes to the input method service, and the popup then
 * dismisses itself.
 */
package com.taltero.mobile.core.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeColors;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

import java.util.Iterator;
import java.util.List;

/** キーボード上に表示するポップアップ。 */
public final class KeyPopup extends BasePopupWindow {
    /** Label colours of the icon-drawn key theme (KeyboardIconTheme). */
    static final int FILL_COLOR = Color.BLACK;
    static final int STROKE_COLOR = Color.WHITE;
    static final int TAB_FILL_COLOR = Color.DKGRAY;
    private final BaseAtokInputMethodService service;
    private final BaseAtokKeyboard keyboard;
    private final FlickKey baseKey;

    private final KeyboardType settings;

    public KeyPopup(BaseAtokInputMethodService service, AtokKeyboardView keyboardView,
            KeyboardType settings, int layoutResId, FlickKey baseKey) {
        super(service);

        this.service = service;
        this.baseKey = baseKey;
        this.settings = settings;
        // scale is a static field, so this sets it for every BaseAtokKeyboard, not only this
        // popup, and it is set before PopupKeyboard parses its layout.
        BaseAtokKeyboard.scale = 1.0f;
        keyboard = new PopupKeyboard(service, keyboardView, layoutResId);
        final Resources resources = keyboardView.getResources();

        View popupKeyboard = new View(service) {
            @Override
            @SuppressLint("WrongCall")
            protected void onDraw(Canvas canvas) {
                float paddingTop = getPaddingTop();
                final int windowWidth = getResources().getDisplayMetrics().widthPixels;
                final int viewWidth = getWidth();
                // Centres the keyboard when the view is narrower than the screen: with a 1080 px
                // screen and a 900 px view, offset becomes 90 and drawing shifts 90 px left. A
                // view as wide as the screen or wider gives offset 0.
                int offset = windowWidth - viewWidth;
                if (offset > 0) {
                    offset /= 2;
                } else {
                    offset = 0;
                }

                final float paddingLeft = getPaddingLeft() - offset;
                canvas.translate(paddingLeft, paddingTop);
                keyboard.drawKeys(canvas, true);
                // Undoes the translation so the canvas leaves onDraw in the state it arrived in.
                canvas.translate(-paddingLeft, -paddingTop);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Ignores both measure specs, so the view's size always comes from the keyboard's
                // minimum width and total height.
                setMeasuredDimension(keyboard.getMinWidth(), keyboard.getHeight());
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return handleKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // Key-up goes through consumesKey rather than handleKeyDown, so only key-down can
                // trigger handling.
                return consumesKey(keyCode, event);
            }
        };

        setBackgroundDrawable(null);
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        setContentView(popupKeyboard);
        // The raw pixel sizes passed as specs do not matter because onMeasure ignores them; the
        // popup window then takes the measured size.
        popupKeyboard.measure(metrics.widthPixels, keyboardView.getHeight());
        setHeight(popupKeyboard.getMeasuredHeight());
        setWidth(popupKeyboard.getMeasuredWidth());
        // Focusable so the popup receives the key events handled by the content view's onKeyDown
        // and onKeyUp.
        setFocusable(true);
        popupKeyboard.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AtokKeyboardView keyboardView = keyboard.view;
        // Adds the keyboard view's vertical correction to y before any hit test, so popup keys are
        // matched with the same vertical offset the main view uses.
        event.setLocation(event.getX(), event.getY() + keyboardView.getVerticalCorrection());
        if (super.onTouch(v, event))
            return true;

        FlickKey key = keyboard.getKeyAt((int) event.getX(), (int) event.getY());
        // A touch on no key, or on a key whose primary code is -100, counts as empty space: the
        // preview is cleared, the popup closes on up or cancel, and all pressed flags are
        // released.
        if (key == null || key.getPrimaryCode() == -100) {
            keyboardView.setKeyPreview(null);
            switch (event.getAction()) {
              case MotionEvent.ACTION_UP:
                dismiss();
                break;
              case MotionEvent.ACTION_CANCEL:
                dismiss();
                break;
            }
            releasePressedKeys();
            return true;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Releases the other keys first, so at most one key is pressed at a time.
            releasePressedKeys();
            key.pressed = true;
            keyboardView.setKeyPreview(key);
            break;

        case MotionEvent.ACTION_UP:
            // Only an enabled key acts and closes the popup; releasing over a disabled key just
            // clears the preview and leaves the popup open.
            if (key.enabled) {
                handleKeyAction(key);
                dismiss();
            }
            keyboardView.setKeyPreview(null);
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            releasePressedKeys();
            keyboardView.setKeyPreview(null);
            break;

        case MotionEvent.ACTION_MOVE:
            // Re-presses only when the finger reaches a key that is not already pressed, so moving
            // within one key does not reset the preview on every event.
            if (!key.pressed) {
                releasePressedKeys();
                key.pressed = true;
                keyboardView.setKeyPreview(key);
            }
            break;
        }

        return true;
    }

    /**
     * Maps the released key's primary code to an action. Code -267387136 dismisses the popup, the
     * listed codes are passed to the service with no extra codes array, and any other code does
     * nothing here. onTouch dismisses again afterwards in every case.
     */
    private void handleKeyAction(FlickKey key) {
        final int primaryCode = key.getPrimaryCode();
        switch (primaryCode) {
        case -267387136:
            dismiss();
            break;
        case -268435200:
        case -268434688:
        case -268413696:
        case -268409600:
        case -268405504:
        case -268401408:
        case -268397312:
        case -268385024:
        case -82:
            service.handleKeyCode(primaryCode, (int[]) null);
            break;
        default:
            break;
        }
    }

    /**
     * Clears every key's pressed flag and invalidates the content view so the popup redraws
     * without highlights.
     */
    private void releasePressedKeys() {
        Iterator<Keyboard.Key> it = keyboard.getKeys().iterator();
        while (it.hasNext()) {
            Keyboard.Key key = it.next();
            if (key.pressed)
                key.pressed = false;
        }
        getContentView().invalidate();
    }

    /**
     * Keyboard model for the popup: it adjusts rows and keys while parsing the layout, and draws a
     * framed background behind the keys.
     */
    private final class PopupKeyboard extends BaseAtokKeyboard {
        final ThemeBase theme;
        final boolean flatStyle;
        private final KeyboardPainter keyPainter;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final int padding;

        public PopupKeyboard(Context context, AtokKeyboardView keyboardView, int layoutResId) {
            super(context, keyboardView, layoutResId);
            final Resources resources = context.getResources();
            final KeyboardSettings settings = service.getSettings();
            theme = settings.getTheme();
            flatStyle = settings.isSimpleDesign();
            // Themes with a press animation get a dedicated painter built from the theme's
            // alternate theme. Other themes share the painter of the main keyboard view.
            if (theme.hasPressAnimation()) {
                KeyRenderer renderer = KeyRenderer.create(
                        resources, theme.getAlternateTheme(), flatStyle,
                        settings.getHideTenkeySublabel());
                keyPainter = new KeyboardPainter(resources, renderer);
            } else {
                keyPainter = keyboardView.getPainter();
            }
            padding = resources.getDimensionPixelSize(R.dimen.popkbd_padding);
        }

        @Override
        protected final Keyboard.Row createRowFromXml(Resources res, XmlResourceParser parser) {
            Keyboard.Row row = super.createRowFromXml(res, parser);
            // The custom rowName attribute picks how the row height is derived. Rows with any
            // other name, or none, keep the height the superclass parsed.
            final String rowName = parser.getAttributeValue(null, "rowName");

            if ("spacer".equals(rowName)) {
                // Spacer height is the vertical padding minus the base key's height, but never
                // less than the minimum padding. For example, 300 − 120 = 180 px, raised to 200 px
                // if the minimum is 200.
                row.defaultHeight = res.getDimensionPixelSize(R.dimen.popkbd_vertical_padding) -
                        baseKey.height;
                row.defaultHeight = Math.max(row.defaultHeight,
                        res.getDimensionPixelSize(R.dimen.popkbd_vertical_min_padding));

            } else if ("bottom".equals(rowName)) {
                // Makes the bottom row exactly as tall as the base key, so it lines up with the
                // key that opened the popup.
                row.defaultHeight = baseKey.height;

            } else if ("bottomPadding".equals(rowName)) {
                final BaseAtokInputMethodService service =
                        KeyPopup.this.service;
                // The result of canShowCandidate is passed as the floating-mode flag when the
                // orientation-specific bottom padding is looked up.
                boolean isFloatingMode = service.getViewManager().canShowCandidate();
                row.defaultHeight = service.getSettings().getBottomPadding(
                        res.getConfiguration().orientation, isFloatingMode);
            }
            return row;
        }

        @Override
        protected Key createKeyFromXml(Resources res, Keyboard.Row parent,
                int x, int y, XmlResourceParser parser) {
            FlickKey key = (FlickKey) super.createKeyFromXml(res, parent, x, y, parser);
            // The original code is captured before codes[0] may be replaced below, so every later
            // check in this method uses the code from the layout.
            int primaryCode = key.getPrimaryCode();
            if (primaryCode == -268405504) {
                key.enabled = KeyboardHelper.shouldShowEmojiKey(service);
                int primaryCode2 = KeyboardHelper.getChangeWindowColor(service);
                // Replaces the key's code with the value from getChangeWindowColor. When
                // shouldShowPictographWindow is true, the icon is also dropped in favour of a text
                // label, which is used as both the label and the key's text.
                key.codes[0] = primaryCode2;
                if (KeyboardHelper.shouldShowPictographWindow(service)) {
                    key.icon = null;
                    String label = KeyboardHelper.getChangeWindowLabel(service);
                    key.setLabel(label);
                    key.text = label;
                }
            }
            if (primaryCode == -267387136) {
                // The key with code -267387136 takes the base key's size, horizontal position and
                // flick mode, so it covers the key that opened the popup.
                key.width = baseKey.width;
                key.height = baseKey.height;
                key.flickMode = baseKey.flickMode;
                key.x = baseKey.x;
                final DeviceUtils.ScreenMetrics metrics = DeviceUtils.getLandscapeMetrics();
                if (metrics != null) {
                    final int windowWidth = BaseAtok.getContext().getResources()
                            .getDisplayMetrics().widthPixels;
                    final int height = metrics.getWidth();
                    // When the window is wider than the landscape metrics' width, x and width are
                    // scaled by that ratio. For example, x = 100 and width = 120 with 2400 / 1600
                    // give x = 150 and width = 180. Multiplying before dividing keeps integer
                    // precision.
                    if (windowWidth > height) {
                        key.x = key.x * windowWidth / height;
                        key.width = windowWidth * key.width / height;
                    }
                }

            } else {
                if (primaryCode == -268434688) {
                    key.flickMode = 9;
                    // Every other key gets flick mode 9. The key with code -268434688 is disabled
                    // for view type 3, and the key with code -268435200 for view type 1.
                    if (settings.viewType == 3) {
                        key.enabled = false;
                    }
                } else if (primaryCode == -268435200) {
                    key.flickMode = 9;
                    if (settings.viewType == 1) {
                        key.enabled = false;
                    }
                } else {
                    key.flickMode = 9;
                }
            }
            return key;
        }

        FlickKey findAnchorKey() {
            // Tries code -268405504 first and falls back to -268385024. drawKeys uses the key it
            // finds to position the frame.
            FlickKey okKey = super.getKeyByCode(-268405504);
            if (okKey == null) {
                okKey = super.getKeyByCode(-268385024);
            }

            return okKey;
        }

        @Override
        void drawKeys(Canvas canvas, boolean showCount) {
            final KeyboardPainter painter = keyPainter;
            FlickKey okKey = findAnchorKey();
            int left = okKey.x;
            int top = okKey.y;
            // The frame starts at the anchor key's top-left corner and spans four key widths by
            // two key heights, grown by padding on every side.
            int right = okKey.x + okKey.width * 4;
            int bottom = okKey.y + okKey.height * 2;
            RectF frame = new RectF(left - padding, top - padding, right + padding, bottom +
                    padding);

            final boolean usesCustomBackground = service.getSettings().getTheme().isDarkTheme() &&
                    service.getSettings().getTheme().hasCustomBackground();
            // The flat style draws one rounded fill. Otherwise three layers are drawn: an outer
            // colour, an inset pressed colour, and an inset vertical gradient. Each insetRect call
            // shrinks the same frame before the next layer.
            if (flatStyle) {
                paint.setColor(usesCustomBackground ? ThemeColors.WHITE :
                        theme.keyBottomGradientColors[0]);
                canvas.drawRoundRect(frame, 7, 7, paint);

            } else {
                paint.setColor(theme.popupTextColor);
                canvas.drawRoundRect(frame, 8, 8, paint);

                DeviceUtils.insetRect(frame);
                paint.setColor(theme.keyBottomPressedColor);
                canvas.drawRoundRect(frame, 8, 8, paint);

                DeviceUtils.insetRect(frame);
                LinearGradient gradient = new LinearGradient(
                        frame.left, frame.top, frame.left, frame.bottom,
                        theme.keyBottomGradientColors, theme.keyBottomGradientStops,
                        Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                canvas.drawRoundRect(frame, 7, 7, paint);
            }

            // The paint is a field reused on every draw, so the gradient must be cleared or it
            // would tint the later grey fills and the next frame.
            paint.setShader(null);
            // An inner frame 2 px outside the key area gets two grey layers, or white when a dark
            // theme has a custom background.
            frame.set(left - 2, top - 2, right + 2, bottom + 2);
            paint.setColor(usesCustomBackground ? ThemeColors.WHITE : Color.argb(255, 82, 82, 82));
            canvas.drawRoundRect(frame, 7, 7, paint);

            DeviceUtils.insetRect(frame);
            paint.setColor(usesCustomBackground ? ThemeColors.WHITE : Color.argb(255, 45, 45, 45));
            canvas.drawRoundRect(frame, 7, 7, paint);

            List<Key> keys = super.getKeys();
            int numKeys = keys.size();
            for (int i = 0; i < numKeys; i++) {
                FlickKey key = (FlickKey) keys.get(i);
                // The key with code -267387136 is drawn with the main view's painter, so it looks
                // like the key it covers. Keys with code -100 are skipped, and all others use the
                // popup's painter.
                if (key.getPrimaryCode() == -267387136) {
                    view.getPainter().drawKey(canvas, key, null);
                } else if (key.getPrimaryCode() != -100) {
                    painter.drawKey(canvas, key, null);
                }
            }
        }

        @Override
        KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService service) {
            return new KeyboardActionHandler(service, this);
        }
    }
}
