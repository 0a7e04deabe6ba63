/*
 * Turns a press and drag on a flick key into one of up to five choices (center, left, up, right,
 * down) and shows a cross-shaped guide in a popup above the key. onPress anchors the hit regions
 * at the touch point, records the key in guideKey and shows the guide. onDrag maps each position
 * to a direction code, updates selectedIndex and the pending characters, and redraws. onRelease
 * commits through the DelayedKeyAction and fades or dismisses the popup. While guideKey is null,
 * drags and special keys fall through to the superclass, and the -52 key before conversion can
 * instead offer dakuten, handakuten and small or case variants of the current character.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AnimationEndListener;
import com.taltero.mobile.core.common.CyclicCharSet;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.welralin.atokmobile.service.R;

/**
 * フリック入力時にガイドポップアップを表示するキーボード処理。
 */
public final class FlickGuidePopup extends LongPressSymbolKeyboard {

    /**
     * フリックによる入力遅延タイマ。
     */
    private final DelayedKeyAction flickHandler;

    /**
     * フリック判定に用いる中央領域の幅。
     */
    private final int radius;
    /**
     * フリックガイドを表示するかどうか。
     */
    private final boolean showable;
    /**
     * Read from getFlickSonantFlick; when on, a -52 key before conversion gets a guide only if the
     * current character has a kana variant, see shouldShowPopup.
     */
    private final boolean animatedDismiss;
    /**
     * Visible frame size taken at construction; the clip region for every hit region spans from
     * minus to plus these sizes around the origin, where base regions are built before
     * translation.
     */
    private final int displayWidth;
    private final int displayHeight;
    /**
     * Starting value of popupFixed on every press that shows the guide.
     */
    private final boolean popupEnabled;
    
    /**
     * Characters handed to flickHandler on release; rebuilt on press and on each direction change,
     * null when the current direction commits nothing.
     */
    private CyclicCharSet popupChars;

    private final BasePopupWindow popupWindow;
    /**
     * 扇部分の領域。
     */
    private Region[] baseSectorRegions;

    /**
     * 中央部分の領域。
     */
    private Region baseCenterRegion;
    /**
     * 扇部分の領域。
     */
    private final Region sectorRegions[] = new Region[4];
    /**
     * 中央部分の領域。
     */
    private Region centerRegion;

    /**
     * Key whose guide is active, set by a guide-showing press and cleared on release, on leaving
     * the flick range or in resetState. While null, onDrag and handleSpecialKey use the superclass
     * behaviour.
     */
    private FlickKey guideKey;
    /**
     * Static; when still true on a center release, the characters go to handlePress with false
     * instead of true. Cleared by a drag onto a direction and by pressing a key without a guide
     * other than -19.
     */
    private static boolean popupFixed;
    /**
     * True only while showSequences resets the fade-out, so dismissPopup ignores calls made
     * meanwhile.
     */
    private boolean ignoreDismiss;

    /**
     * When set, cancelPendingPopup removes its message 0 and commits popupChars.
     */
    private Handler handler;
    
    /**
     * Static; when non-null these labels replace the key's flickLabels in the guide. Index 0 stays
     * null and 1 to 3 hold the dakuten, small or case, and handakuten variants.
     */
    private static CharSequence[] sharedSequences;
    /**
     * Static; true once variant labels were built on this press, which switches onDrag and
     * onRelease to the variant path.
     */
    private static boolean sequencesShown = false;
    
    /**
     * Squared hit radius from keyHitArea, compared in flickCodeAt against the squared distance
     * from the key center.
     */
    private int radiusSquared;

    /**
     * Static; returned by isHandlingEvents. On release it becomes true only after a -52 key that
     * did not use the variant guide; handleKeyClick clears it for most codes and resetState always
     * does.
     */
    private static boolean released;

    private final Animation fadeOutAnimation;
    /**
     * 0 for center and 1 to 4 for left, up, right, down, as returned by flickCodeAt; also picks
     * the highlighted label.
     */
    private int selectedIndex;
    
    /**
     * Pixel offset added to the popup's y position.
     */
    private final int verticalShift;

    /**
     * Content view of the popup; draws the guide from the outer guideKey and selectedIndex each
     * time it is invalidated.
     */
    private final class FlickSequenceView extends View {

        /**
         * Replaced with a fresh drawer in onDetached.
         */
        private KeyPainter painter;

        public FlickSequenceView(Context context) {
            super(context);
            this.painter = keyboardView.view.getPainter().createDrawer();
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing when no guide is active.
            FlickKey key = (guideKey != null) ? guideKey : null;
            if (key != null) {
                int selected = selectedIndex;
                int centerX = getWidth() / 2;
                int centerY = getHeight() / 2;
                // Same spacing as showSequences uses for the window size. Example: a 1080 px view
                // gives 216, and a key 150 high gives min(237, 250) * 2 / 5 = 94 px from center to
                // each item, so keyUnit is 47 and the circle radius 141.
                int keyWidth = FlickGuidePopup.itemDistance(keyboardView.view.getWidth() / 5, key.height);
                int keyUnit = keyWidth / 2;
                int radius = FlickGuidePopup.circleRadius(keyWidth);
                // Variant labels built in onPress take over the key's own flick labels.
                CharSequence[] labels = FlickGuidePopup.sharedSequences != null ? FlickGuidePopup.sharedSequences : key.flickLabels;
                KeyPainter painter = this.painter;
                ThemeBase theme = BaseAtokInputMethodService.getInstance().getSettings().getTheme();
                
                // In the dark theme a tinted halo 8/7 of the radius is painted first;
                // showSequences widens the window by the same 8/7.
                if (theme.isDarkTheme()) {
                    painter.fillCircle(canvas, centerX, centerY, radius * 8 / 7, theme.menuHighlightTint);
                }
                
                painter.drawCircleKey(canvas, centerX, centerY, radius, centerY - radius, centerY + radius, 7, false, true);
                drawSequenceItem(canvas, centerX - keyWidth, centerY, keyUnit, labels[1], selected == 1);
                drawSequenceItem(canvas, centerX, centerY - keyWidth, keyUnit, labels[2], selected == 2);
                drawSequenceItem(canvas, centerX + keyWidth, centerY, keyUnit, labels[3], selected == 3);
                // The down item is skipped for rowFirst keys, matching onDrag where direction 4 on
                // such a key clears popupChars, and when fewer than five labels exist, as with the
                // four variant labels.
                if (!key.rowFirst && labels.length > 4) {
                    drawSequenceItem(canvas, centerX, centerY + keyWidth, keyUnit, labels[4], selected == 4);
                }
                // The center item is drawn last so it sits on top of the others.
                drawSequenceItem(canvas, centerX, centerY, keyUnit, labels[0], selected == 0);
            }
        }

        /**
         * A selected item is drawn as a pressed key with its label, any other as a plain label at
         * the item position.
         */
        private void drawSequenceItem(Canvas canvas, int centerX, int centerY, int keyUnit, CharSequence sequenceLabel, boolean pressed) {
            KeyPainter painter = this.painter;

            if (pressed) {
                painter.drawKeyLabels(canvas, centerX, centerY, keyUnit, centerY - keyUnit, centerY + keyUnit, sequenceLabel, "", 6, true, true);
            } else {
                painter.drawLabelWithHint(canvas, centerX, centerY, keyUnit, sequenceLabel, "", 6, false);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Captured before super runs, since detaching may clear the view's animation.
            Animation animation = getAnimation();
            super.onDetachedFromWindow();
            // 切り離しで失われたアニメーションを再開する
            if (animation != null && animation != getAnimation()) {
                startAnimation(animation);
            }
        }

    }

    private final FlickSequenceView contentView;

    /**
     * Settings are read once here, so later changes to them apply only to a new instance.
     */
    public FlickGuidePopup(BaseAtokInputMethodService service, BaseAtokKeyboard keyboard, boolean popupEnabled) {
        super(service, keyboard);

        KeyboardSettings settings = service.getSettings();

        this.popupEnabled = popupEnabled;
        this.verticalShift = service.getResources().getDimensionPixelSize(R.dimen.key_guide_vertical_shift);
        this.showable = settings.getShowFlickGuide();
        this.animatedDismiss = settings.getFlickSonantFlick();
        this.flickHandler = new DelayedKeyAction(this, settings.getMultitapCursorDelay());
        DisplayMetrics privMetrics = service.getResources().getDisplayMetrics();
        // The hit radius grows as sensitivity drops and with screen density. Example: sensitivity
        // 50 and xdpi = ydpi = 400 give (100 - 50 + 10) * 800 / 470 = 102.1, so radius 102.
        float inch = (100 - settings.getFlickSensitivity() + 10) * (privMetrics.xdpi + privMetrics.ydpi) / 470.0f;
        this.radius = (int) inch;
        Rect r = new Rect();
        keyboard.view.getWindowVisibleDisplayFrame(r);
        this.displayWidth = r.right - r.left;
        this.displayHeight = r.bottom - r.top;
        this.popupWindow = new BasePopupWindow(service, 0, -1, 0);
        // The popup is display-only: no background, and focus, touch and outside touch are all
        // off.
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(false);
        popupWindow.setOutsideTouchable(false);

        this.contentView = new FlickSequenceView(service);
        FrameLayout frame = new FrameLayout(service);
        frame.addView(this.contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupWindow.setContentView(frame);

        Animation anim = AnimationUtils.loadAnimation(service, R.anim.flick_fade_out);
        // The end of the fade-out closes the popup, unless ignoreDismiss is set at that moment.
        anim.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                dismissPopup();
            }
        });
        this.fadeOutAnimation = anim;
    }

    /**
     * Builds a quadrilateral from four corners taken in order, clipped by c.
     */
    private Region buildSectorRegion(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Region c) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.close();
        Region region = new Region();
        region.setPath(path, c);
        return region;
    }

    /**
     * ドラッグ位置から除外領域を考慮した領域の作成をします。
     * @param key
     * @param dx x軸の移動幅。
     * @param dy y軸の移動幅。
     */
    private void updateRegions(FlickKey key, int dx, int dy) {
        // Base regions are built once, around the origin and with the first key's size and hit
        // area; later calls only copy and translate them.
        if (this.baseSectorRegions == null) {
            this.radiusSquared = keyHitArea(key);

            // Example: radius 102 gives half 51, so the center square spans -51 to 51; a 216 by
            // 150 key gives shift (216 + 150) * 2 = 732 for the outer corners.
            int half = radius / 2;
            int shift = (key.width + key.height) * 2;
            this.baseSectorRegions = new Region[4];

            // Clip spans twice the display frame, centered on the origin.
            Region c = new Region(-this.displayWidth, -this.displayHeight, this.displayWidth, this.displayHeight);
            // Index 0 is left, 1 is up, 2 is right and 3 is down. flickCodeAt turns them
            // into codes 1 to 4, which match the label positions drawn in FlickSequenceView.
            this.baseSectorRegions[0] = buildSectorRegion(-shift, -shift, -half, -half, -half, half, -shift, shift, c);
            this.baseSectorRegions[1] = buildSectorRegion(-shift, -shift, shift, -shift, half, -half, -half, -half, c);
            this.baseSectorRegions[2] = buildSectorRegion(half, -half, shift, -shift, shift, shift, half, half, c);
            this.baseSectorRegions[3] = buildSectorRegion(-half, half, half, half, shift, shift, -shift, shift, c);
            // The center square's corners are the inner corners of the four trapezoids, so the
            // five areas tile the square of half-width shift.
            this.baseCenterRegion = buildSectorRegion(-half, -half, half, -half, half, half, -half, half, c);
        }

        Region from = null;
        Region to = null;
        // Fresh copies each call, moved to the press point, so the base regions stay at the
        // origin.
        for (int i = 0; i < 4; i++) {
            from = this.baseSectorRegions[i];
            to = this.sectorRegions[i] = new Region(from);
            to.translate(dx, dy);
        }
        from = this.baseCenterRegion;
        to = this.centerRegion = new Region(from);
        to.translate(dx, dy);
    }

    /**
     * Returns -1 outside the hit circle or outside all five regions, 1 to 4 for the left, up,
     * right and down sectors, and 0 for the center square.
     */
    private int flickCodeAt(int xd, int yd) {
        FlickKey key = guideKey;
        // The circle test is centered on the key's middle, while the regions are centered on the
        // press point given to updateRegions.
        int cx = key.x + key.width / 2;
        int cy = key.y + key.height / 2;
        int dx = xd - cx;
        int dy = yd - cy;
        // Example: radiusSquared 10000 lets a point 100 px from the key center through, while 101
        // px gives -1.
        if (dx * dx + dy * dy <= this.radiusSquared) {
            for (int i = 0; i < 4; i++) {
                // Sectors are tested before the center, so a point on a shared edge counts as a
                // direction.
                if (sectorRegions[i].contains(xd, yd)) {
                    return i + 1;
                }
            }
            if (centerRegion.contains(xd, yd)) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public final boolean isHandlingEvents() {
        return released;
    }

    @Override
    public void handleSpecialKey(FlickKey key) {
        // Special keys are handled only while no guide is active.
        if (guideKey == null) {
            super.handleSpecialKey(key);
        }
    }

    @Override
    public void onDrag(int x, int y) {
        if (guideKey == null) {
            super.onDrag(x, y);

        } else {
            int code = flickCodeAt(x, y);

            // Leaving the flick range abandons the guide. guideKey becomes null, so later drags
            // go to the superclass.
            if (code < 0) {
                flickHandler.cancelPending();
                if (guideKey != null) {
                    releasePressedKey();
                    keyboardView.invalidateKey(guideKey);
                    guideKey = null;
                }
                popupChars = null;
                dismissPopup();

            } else if (selectedIndex != code) {
                selectedIndex = code;
                int[] flickCodes = guideKey.flickCodes;
                CharSequence popupCharacters = guideKey.popupCharacters;
                // Clamped to the last flick code; an empty flickCodes array gives -1, which clears
                // popupChars below.
                int index = Math.min(selectedIndex, flickCodes.length - 1);

                AtokEngine.InputState state = getEngineMode();
                flickHandler.cancelPending();
                
                if (state != AtokEngine.InputState.BEFORE_INPUT) {
                    sendKeyCode(-51);
                }

                // Skipped in variant mode, where popupChars keeps its value from onPress and
                // onRelease sends variant codes instead.
                if (guideKey.getPrimaryCode() != -52 || getEngineMode() != AtokEngine.InputState.BEFORE_CONVERT
                        || (!sequencesShown)) {
                    // Down on a rowFirst key commits nothing, matching the guide, which does not
                    // draw it.
                    if (guideKey.rowFirst && code == 4) {
                        popupChars = null;
                    } else if (index >= 0 && flickCodes[index] != 0) {
                        int ix;
                        // Finds the flick code within popupCharacters and falls back to the
                        // direction index if absent. Example: popupCharacters "abcde" with
                        // flickCodes[2] == 'c' gives ix 2; a code not in the string keeps index.
                        for (ix = 0; ix < popupCharacters.length(); ix++) {
                            if (popupCharacters.charAt(ix) == flickCodes[index])
                                break;
                        }
                        if (ix >= popupCharacters.length()) {
                            ix = index;
                        }
                        index = ix;
                        // Built without toggleGroups, unlike the set made in onPress, and starts
                        // at the chosen character.
                        popupChars = new CyclicCharSet(
                                popupCharacters);
                        popupChars.setIndex(index);
                    } else {
                        popupChars = null;
                    }
                }

                // Any move onto a direction ends fixed mode for this press, even if the finger
                // later returns to the center.
                if (code != 0) {
                    popupFixed = false;
                }
                invalidateView();

            }

        }

    }

    // -------------------------------------------------------------------------
    @Override
    public void onPress(FlickKey key, int x, int y, TouchEventInfo.TouchEventInfoList teil) {
        boolean shown = false;

        // While the repeat panel is showing, the press bypasses the guide entirely.
        if (repeatHandler.isPanelShowing()) {
            super.onPress(key, x, y, teil);
        } else {
            if (key != null && key.enabled) {

                // A new press ends any earlier guide first.
                if (this.guideKey != null) {
                    releaseTouches(teil);
                    this.guideKey = null;
                }

                if (shouldShowPopup(key)) {
                    // Regions are centered on the press point.
                    updateRegions(key, x, y);
                    this.guideKey = key;

                    pressKey(key);
                    selectedIndex = 0;
                    sharedSequences = null;
                    sequencesShown = false;
                    // Each guide press restores fixed mode from the constructor flag and drops old
                    // variant labels.
                    popupFixed = popupEnabled;

                    if (key.toggleGroups == null) {
                        popupChars = new CyclicCharSet(key.popupCharacters);
                    } else {
                        popupChars = new CyclicCharSet(key.popupCharacters, key.toggleGroups);
                    }

                    // Variant mode: the -52 key before conversion, unless released is set, offers
                    // variants of the current character.
                    if (key.getPrimaryCode() == -52 && getEngineMode() == AtokEngine.InputState.BEFORE_CONVERT && !released) {
                        int mask = getKanaVariantMask();
                        // With a zero mask, shown stays false and the popup is dismissed below,
                        // though guideKey stays set.
                        if (mask != 0) {
                            // Slots match the guide positions and onRelease codes: 1 left dakuten,
                            // 2 up small or case, 3 right handakuten; 0 stays null. Example: for か
                            // the mask is 5, giving が at 1 and ヵ at 2, with 3 empty.
                            String[] sequences = new String[4];
                            if ((mask & 1) != 0) {
                                char dakuten = getDakutenChar();
                                if (dakuten != 0) {
                                    sequences[1] = Character.toString(dakuten);
                                }
                            }
                            if ((mask & 4) != 0) {
                                char dakuten = this.getSmallOrCaseVariant();
                                if (dakuten != 0) {
                                    sequences[2] = Character.toString(dakuten);
                                }
                            }
                            if ((mask & 2) != 0) {
                                char dakuten = this.getHandakutenChar();
                                if (dakuten != 0) {
                                    sequences[3] = Character.toString(dakuten);
                                }
                            }
                            sharedSequences = sequences;
                            sequencesShown = true;
                            shown = true;
                            showSequences();
                        }
                    } else {
                        shown = true;
                        showSequences();
                    }

                } else {
                    // Pressing a key without a guide clears fixed mode, except for -19.
                    if (key.getPrimaryCode() != -19) {
                        popupFixed = false;
                    }
                }

                if (!shown) {
                    dismissPopup();
                }
            }
            // The flick timer is cancelled on every press, guide or not.
            flickHandler.cancelPending();
            // The pressed key is redrawn here only when previews are off.
            if (!keyboardView.view.isPreviewEnabled() && this.guideKey != null) {
                keyboardView.invalidateKey(this.guideKey);
            }
            super.onPress(key, x, y, teil);
        }
    }

    @Override
    public void onMove(FlickKey previousKey, FlickKey currentKey) {
        // A key reached by sliding is shown released when it is pressed but has no guide, is not
        // sticky and is not a plain space, before the superclass handles the move.
        if (this.currentKey != null && currentKey != null && currentKey.pressed && !shouldShowPopup(currentKey) && !isSticky(currentKey) && !currentKey.isPlainSpace(service)) {
            currentKey.onReleased(false);
            keyboardView.invalidateKey(currentKey);
        }
        
        super.onMove(previousKey, currentKey);
    }
    
    @Override
    public void onRelease(FlickKey key, int x, int y) {

        LogGuard.checkObjectTag(this, "onRelease");

        // A pending popup is cancelled and committed before the release is handled.
        cancelPendingPopup();

        if (this.guideKey != null) {

            FlickKey pk = guideKey;
            flickHandler.cancelPending();

            // Variant mode: selectedIndex picks the code to send, direction 4 sends nothing, and
            // the flick timer starts in every case of this branch.
            if (pk.getPrimaryCode() == -52 && getEngineMode() == AtokEngine.InputState.BEFORE_CONVERT && sequencesShown) {
                switch (selectedIndex) {
                case 0:
                    sendKeyCode(-52);
                    break;
                case 1:
                    sendKeyCode(-47);
                    break;
                case 2:
                    sendKeyCode(-49);
                    break;
                case 3:
                    sendKeyCode(-48);
                    break;
                }
                flickHandler.start();

            } else if (selectedIndex == 0 && popupFixed && pk.popupCharacters != null) {
                flickHandler.handlePress(popupChars, false);

            } else if (popupChars != null) {
                if (selectedIndex != 0 && getEngineMode() != AtokEngine.InputState.BEFORE_INPUT) {
                    sendKeyCode(-51);
                }
                flickHandler.handlePress(this.popupChars, true);
                popupChars = null;
            }

            // Read after the keys above were sent, so it sees the engine mode as it is now; true
            // only when a -52 key did not take the variant path.
            released = (guideKey.getPrimaryCode() == -52
                    && getEngineMode() == AtokEngine.InputState.BEFORE_CONVERT && sequencesShown) ? false : guideKey.getPrimaryCode() == -52;

            service.refreshKeyboardState();

            // The guide ends here, followed by releasing the pressed key and a full redraw.
            guideKey = null;
            releasePressedKey();
            keyboardView.view.invalidate();
        }
        // Runs on every release, with or without a guide.
        fadeOutOrDismiss();
        super.onRelease(key, x, y);
    }

    /**
     * ポップアップ遅延の可能性を停止します。
     */
    private void cancelPendingPopup() {
        // handler is the only sign of a pending popup; it is cleared before the commit, so a
        // second call does nothing.
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
            sendCommit(popupChars, false);
        }
    }

    /**
     * ジェスチャのキャンセルが起こります。
     */
    @Override
    public void resetState() {
        LogGuard.checkObjectWarn(this, "onCancel");
        // A cancel drops the guide without committing popupChars and clears released.
        guideKey = null;
        releasePressedKey();
        released = false;
        dismissPopup();
        super.resetState();
    }

    @Override
    protected final void handleKeyClick(FlickKey key) {
        // Keys with a guide are committed in onRelease, so a click is ignored for them and while
        // any guide is active.
        if (guideKey == null && !shouldShowPopup(key)) {
            int code = key.getPrimaryCode();
            // -19 and -18 keep released; every other code clears it.
            if (code != -19 && code != -18) {
                released = false;
            }
            flickHandler.cancelPending();
            super.handleKeyClick(key);
            // After -19 or -52 the flick timer is started.
            if (code == -19 || code == -52) {
                flickHandler.start();
            }
        }
    }
    
    /**
     * 直前の文字に適用できる変換のビットマスクを返します。
     * 1: 濁点、2: 半濁点、4: 小書き・大文字小文字の切替。
     */
    private int getKanaVariantMask() {
        // Example: は gives 3 for ば and ぱ, う gives 5 for ヴ and ぅ, any Latin letter gives 4, and ん
        // gives 0.
        char code = getCurrentChar();
        
        if ((code >= 'a' && code <= 'z') || (code >= 'A' && code <= 'Z')) {
            return 4;
        } else {
            switch (code) {
            case 'あ':
            case 'い':
            case 'え':
            case 'お':
            case 'ア':
            case 'イ':
            case 'エ':
            case 'オ':
            case 'や':
            case 'ゆ':
            case 'よ':
            case 'ヤ':
            case 'ユ':
            case 'ヨ':
            case 'わ':
            case 'ワ':
                return 4;
            case 'か':
            case 'け':
            case 'カ':
            case 'ケ':
                return 5;
            case 'き':
            case 'く':
            case 'こ':
            case 'キ':
            case 'ク':
            case 'コ':
                return 1;
            case 'さ':
            case 'し':
            case 'す':
            case 'せ':
            case 'そ':
            case 'サ':
            case 'シ':
            case 'ス':
            case 'セ':
            case 'ソ':
            case 'た':
            case 'ち':
            case 'て':
            case 'と':
            case 'タ':
            case 'チ':
            case 'テ':
            case 'ト':
                return 1;
            case 'つ':
            case 'ツ':
                return 5;
            case 'う':
            case 'ウ':
                return 5;
            case 'は':
            case 'ひ':
            case 'ふ':
            case 'へ':
            case 'ほ':
            case 'ハ':
            case 'ヒ':
            case 'フ':
            case 'ヘ':
            case 'ホ':
                return 3;
            default:
                return 0;
            }
        }
    }

    private char getDakutenChar() {
        char code = getCurrentChar();
        switch (code) {
        case 'か':
        case 'き':
        case 'く':
        case 'け':
        case 'こ':
        case 'カ':
        case 'キ':
        case 'ク':
        case 'ケ':
        case 'コ':
        case 'さ':
        case 'し':
        case 'す':
        case 'せ':
        case 'そ':
        case 'サ':
        case 'シ':
        case 'ス':
        case 'セ':
        case 'ソ':
        case 'た':
        case 'ち':
        case 'つ':
        case 'て':
        case 'と':
        case 'タ':
        case 'チ':
        case 'ツ':
        case 'テ':
        case 'ト':
        case 'は':
        case 'ひ':
        case 'ふ':
        case 'へ':
        case 'ほ':
        case 'ハ':
        case 'ヒ':
        case 'フ':
        case 'ヘ':
        case 'ホ':
            // Relies on each voiced kana directly following its plain form in Unicode. Example: か
            // becomes が, ハ becomes バ.
            return (char) (code + 1);
        case 'う':
        case 'ウ':
            // Both hiragana and katakana う map to katakana ヴ.
            return 'ヴ';
        default:
            return 0;
        }
    }
    
    private char getSmallOrCaseVariant() {
        char code = getCurrentChar();
        
        if (code >= 'a' && code <= 'z') {
            // Flips ASCII case by the fixed offset between the cases. Example: 'q' gives 'Q'.
            return (char) ('A' - 'a' + code);
        } else if (code >= 'A' && code <= 'Z') {
            return (char) ('a' - 'A' + code);
        } else {
            switch (code) {
                case 'あ':
                case 'い':
                case 'う':
                case 'え':
                case 'お':
                case 'つ':
                case 'や':
                case 'ゆ':
                case 'よ':
                case 'わ':
                case 'ア':
                case 'イ':
                case 'ウ':
                case 'エ':
                case 'オ':
                case 'ツ':
                case 'ヤ':
                case 'ユ':
                case 'ヨ':
                case 'ワ':
                    // Each of these small kana sits one code point before its full form. Example:
                    // つ gives っ, ヨ gives ョ.
                    return (char) (code - 1);
                
                case 'か':
                case 'カ':
                    // Both scripts map to the katakana small forms.
                    return 'ヵ';
                case 'け':
                case 'ケ':
                    return 'ヶ';
                default:
                    return 0;
            }
        }
    }

    private char getHandakutenChar() {
        char code = getCurrentChar();
        switch (code) {
        case 'は':
        case 'ひ':
        case 'ふ':
        case 'へ':
        case 'ほ':
        case 'ハ':
        case 'ヒ':
        case 'フ':
        case 'ヘ':
        case 'ホ':
            // The semi-voiced form sits two code points after the plain one. Example: ひ gives ぴ,
            // skipping び.
            return (char) (code + 2);
        default:
            return 0;
        }
    }
    
    /**
     * Keys without flick codes never get a guide, and flick keys other than -52 always do. The -52
     * key gets one before input, while released is set, or when the current character has variants
     * and the variant setting is on.
     */
    private boolean shouldShowPopup(FlickKey key) {
        if (key.flickCodes == null) {
            return false;
        } else if (key.getPrimaryCode() == -52) {
           if (getEngineMode() == AtokEngine.InputState.BEFORE_INPUT || released) {
               return true;
           } else if (getKanaVariantMask() != 0 && animatedDismiss) {
               return true;
           } else {
               return false;
           }
        } else {
            return true;
        }
    }
    
    // -------- View関連

    @Override
    public void onDetached() {
        super.onDetached();
        // The drawer is recreated from the keyboard view's painter after detaching.
        contentView.painter = keyboardView.view.getPainter().createDrawer();
    }
    
    private void showSequences() {
        // With the guide setting off nothing is shown, though drags are still tracked and
        // committed.
        if (showable) {
            // Resetting and clearing the fade-out may end it and call the end listener;
            // ignoreDismiss makes that call skip the dismiss, so the popup about to be shown stays
            // open.
            ignoreDismiss = true;
            fadeOutAnimation.reset();
            contentView.clearAnimation();
            ignoreDismiss = false;
            
            FlickKey key = guideKey;
            int keyHeight = key.height;
            BasePopupWindow w = popupWindow;
            // One fifth of the keyboard width is the reference key width, as in
            // FlickSequenceView.draw.
            int keyWidth = keyboardView.view.getWidth() / 5;
            int x = key.x - (keyWidth - key.width) / 2;
            float insetWidth = 4 * keyboardView.view.getResources().getDisplayMetrics().density;
            int width;
            if (BaseAtokInputMethodService.getInstance().getSettings().getTheme().isDarkTheme()) {
                // The window side is the circle diameter plus a 4 dp inset. Example: radius 141 at
                // density 2.75 gives 11 + 282 = 293 px, or 293 * 8 / 7 = 334 px in the dark theme
                // to fit the halo.
                width = (int) insetWidth + circleRadius(itemDistance(keyWidth, key.height)) * 2;
                width = width * 8 / 7;
            } else {
                width = (int) insetWidth + circleRadius(itemDistance(keyWidth, key.height)) * 2;
            }
            w.setWidth(width);
            w.setHeight(width);
            View view = keyboardView.view;
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            // Centers the window on the key horizontally, in window coordinates. Example: key x
            // 216 and width 216 keep x at 216; a 293 px window gives (216 - 293) / 2 = -38, so x =
            // 178 plus the view's window x.
            x = (keyWidth - width) / 2 + x + loc[0];
            // The top edge sits one key height above the key's top, then moves by verticalShift.
            int y = key.y - keyHeight + view.getPaddingTop() + loc[1] + verticalShift;
            // A window already shown is moved and resized rather than shown again.
            if (w.isShowing()) {
                w.update(x, y, w.getWidth(), w.getHeight());
            } else {
                w.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
            }
            invalidateView();
            showPopupWindow(w);
        }
    }
    
    private void fadeOutOrDismiss() {
        // With animation on, the fade-out's end listener does the dismiss later.
        if (service.getSettings().getSipAnimation()) {
            invalidateView();
            contentView.startAnimation(fadeOutAnimation);
        } else {
            dismissPopup();
        }
    }
    
    private void dismissPopup() {
        // Does nothing while the window is hidden or during the reset in showSequences.
        if (this.popupWindow.isShowing() && !ignoreDismiss) {
            popupWindow.dismiss();
        }
    }

    private void invalidateView() {
        contentView.invalidate();
    }

    /**
     * フリックガイドの中心から各項目までの距離を計算します。
     * @param keyWidth キーの幅
     * @param keyHeight キーの高さ
     * @return 中心から各項目までの距離
     */
    private static int itemDistance(int keyWidth, int keyHeight) {
        // Example: 216 and 150 give min(237, 250) * 2 / 5 = 94.
        return Math.min(keyWidth * 11 / 10, keyHeight * 5 / 3) * 2 / 5;
    }

    private static int circleRadius(int itemDistance) {
        // Example: an item distance of 94 gives 141.
        return itemDistance * 3 / 2;
    }

}
