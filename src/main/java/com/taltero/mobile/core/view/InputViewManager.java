/*
 * Builds, resizes and animates an input method's view tree, made of a keyboard view and a
 * candidate view held inside an AtokInputView, and reports its window insets. initInputView first
 * tears down any previous tree through finishInputView, then inflates the children, wraps them and
 * registers each with the PopupWindowManager. State changes such as showing the candidate or
 * keyboard only record a pending slide or action code and request a layout; applyPendingAnimations
 * later turns those codes into translate animations and clears them. The layoutPending flag, set
 * by scheduleInputViewLayout, gates the bottom, inset and visible-frame queries until
 * finishInputView or onConfigurationChanged clears it.
 */
package com.taltero.mobile.core.view;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.taltero.mobile.core.common.AnimationEndListener;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardModeController;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.service.CandidateView;
import com.taltero.mobile.core.theme.ThemeManager;
import com.welralin.atokmobile.service.R;

public class InputViewManager {


    protected AtokInputView inputView;
    protected CandidateView candidateView;
    protected AtokKeyboardView keyboardView;

    /**
     * Starts true and is set back to true by finishInputView; setKeyboardVisible compares against
     * it, so a request for the current state does nothing.
     */
    private boolean keyboardVisible = true;
    private boolean candidateShown;
    private boolean layoutPending;
    /**
     * Action code for applyPendingAnimations: 0 none, 1 or 2 from setKeyboardVisible (hidden or
     * visible), 3 or 4 from queueKeyboardAnimation (without or with animation).
     */
    private int pendingAction;
    /**
     * Slide code for the keyboard: 0 none, 1 after hiding the candidate, 2 after showing it, set
     * only on animated changes.
     */
    private int slideDirection;
    /**
     * Absolute fling speed in density-independent pixels, used to shorten slides and reset to 0
     * after each applyPendingAnimations.
     */
    private float flingVelocityDp;

    private Interpolator slideInterpolator;
    /**
     * A zero-width frame means "read it again"; null means "never cache", see getVisibleFrame.
     */
    private Rect cachedFrame = new Rect();

    private final KeyboardModeController inputModeHelper;

    /**
     * Attached only to a keyboard slide started while the candidate view's layout was locked, so
     * the lock lasts until that slide ends.
     */
    private Animation.AnimationListener animationEndListener =  new AnimationEndListener() {
        
        @Override
        public void onAnimationEnd(Animation animation) {
            if (candidateView != null) {
                candidateView.clearAnimation();
                candidateView.unlockLayout();
            }
        }
    };

    public InputViewManager(BaseAtokInputMethodService service) {
        this.inputModeHelper = new KeyboardModeController(service);
    }

    /**
     * Children must exist before createInputView, whose constructor receives them, and the mode
     * controller gets the new keyboard view only after the tree is built.
     */
    public AtokInputView initInputView(BaseAtokInputMethodService context, PopupWindowManager popupWindowManager) {
        finishInputView(popupWindowManager);
        addViews(context, popupWindowManager);
        this.slideInterpolator = AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator);
        this.inputView = createInputView(context);
        popupWindowManager.addListener(this.inputView);
        popupWindowManager.setInputView(this.inputView);
        this.inputModeHelper.setKeyboardView(this.keyboardView);
        return this.inputView;
    }

    /**
     * The candidate view starts invisible; setKeyboardVisible(false) is what makes it visible.
     */
    protected void addViews(BaseAtokInputMethodService context, PopupWindowManager popupWindowManager) {
        this.keyboardView = (AtokKeyboardView) context.getLayoutInflater().inflate(R.layout.input, null);
        popupWindowManager.addListener(this.keyboardView);

        candidateView = createCandidateView(context);
        candidateView.setVisibility(View.INVISIBLE);
        popupWindowManager.addListener(candidateView);
    }

    protected CandidateView createCandidateView(BaseAtokInputMethodService context) {
        return new CandidateView(context);
    }
    
    protected AtokInputView createInputView(BaseAtokInputMethodService context) {
        return new AtokInputView(context, this, this.keyboardView, this.candidateView);
    }

    /**
     * Safe to call with no input view: the children are removed only when a view exists, but the
     * theme, flags and cached frame are reset every time, and the new empty frame forces
     * getVisibleFrame to read the window again.
     */
    public void finishInputView(PopupWindowManager popupWindowManager) {
        if (this.inputView != null) {
            removeViews(popupWindowManager);
            popupWindowManager.removeListener(this.inputView);
            this.inputView = null;
        }

        ThemeManager.getInstance().releaseCurrent();
        this.keyboardVisible = true;
        this.candidateShown = false;
        this.cachedFrame = new Rect();
        this.layoutPending = false;
    }

    protected void removeViews(PopupWindowManager popupWindowManager) {
        if (this.keyboardView != null) {
            popupWindowManager.removeListener(this.keyboardView);
            this.keyboardView = null;
        }
        if (this.candidateView != null) {
            popupWindowManager.removeListener(this.candidateView);
            this.candidateView = null;
        }
    }

    /**
     * Reports the keyboard view's height rather than the whole input view's, and 0 while no input
     * view exists.
     */
    public int getInputViewHeight() {
        return this.inputView == null ? 0 : this.keyboardView.getHeight();
    }

    /**
     * Window-relative y of the input view's bottom edge, for example a view at y 1200 with height
     * 700 gives 1900; it stays 0 until a layout has been scheduled.
     */
    public int getInputViewBottom() {
        int i = 0;
        if ((this.inputView != null) && (this.layoutPending)) {
            int[] location = new int[2];

            this.inputView.getLocationInWindow(location);
            i = location[1] + this.inputView.getHeight();
        }
        return i;
    }

    /**
     * A no-op when the state is unchanged; without animation the previous slide code is kept
     * rather than cleared.
     */
    public void setCandidateShown(boolean shown, boolean animate) {
        if ((this.inputView != null) && (this.candidateShown != shown)) {
            this.candidateShown = shown;
            if (animate) {
                this.slideDirection = (shown ? 2 : 1);
            }
            this.candidateView.requestLayout();
        }
    }

    public void setCandidateShownAnimated(boolean shown) {
        setCandidateShown(shown, true);
    }

    boolean isCandidateShown() {
        return this.candidateShown;
    }

    /**
     * Hiding the keyboard shows the candidate view at once, while showing it leaves the candidate
     * to be hidden later by applyPendingAnimations through action code 2.
     */
    public void setKeyboardVisible(boolean visible) {
        if ((this.inputView != null) && (this.keyboardVisible != visible)) {
            this.keyboardVisible = visible;
            this.pendingAction = (visible ? 2 : 1);
            if (!visible) {
                this.candidateView.setVisibility(View.VISIBLE);
            }
            this.candidateView.requestLayout();
        }
    }

    public boolean isKeyboardVisible() {
        return this.keyboardVisible;
    }

    /**
     * Overwrites any code set by setKeyboardVisible, so only the last request before the next
     * applyPendingAnimations is acted on.
     */
    public void queueKeyboardAnimation(boolean animate) {
        this.pendingAction = (animate ? 4 : 3);
    }

    /**
     * Converts pixels per second to dp, for example 3000 px/s at density 2 gives 1500; the sign is
     * dropped, and nothing is stored when no input view exists.
     */
    public void setFlingVelocity(float flingVelocity) {
        if (this.inputView != null) {
            this.flingVelocityDp = (Math.abs(flingVelocity) / this.inputView.getResources().getDisplayMetrics().density);
        }
    }

    private Animation createTranslateAnimation(int fromY, int toY, float duration, Interpolator interpolator) {
        Animation animation = new TranslateAnimation(0.0F, 0.0F, fromY, toY);
        animation.setDuration((long) duration);
        animation.setInterpolator(interpolator);
        return animation;
    }

    /**
     * Returns early with the codes untouched when there is no input view, so they wait for a later
     * call; otherwise every code and the fling speed are reset at the end.
     */
    void applyPendingAnimations() {
        if ((this.pendingAction == 0) && (this.slideDirection == 0)) {
            return;
        }
        if (this.inputView == null) {
            return;
        }
        CandidateView candidate = this.candidateView;
        View keyboard = this.keyboardView;

        // Faster flings shorten the animation.
        float durationScale = Math.max(1000.0F, 3000.0F - this.flingVelocityDp) / 3000.0F;

        Animation animation = null;
        // Slide 2 moves the keyboard from one keyboard height above its place, slide 1 from one
        // height below, both ending at its laid-out position.
        if (this.slideDirection == 2) {
            animation = createTranslateAnimation(-keyboard.getMeasuredHeight(), 0, 200.0F * durationScale, this.slideInterpolator);
        } else if (this.slideDirection == 1) {
            animation = createTranslateAnimation(keyboard.getMeasuredHeight(), 0, durationScale * 200.0F, this.slideInterpolator);
        }
        if (animation != null) {
            keyboard.clearAnimation();
            keyboard.startAnimation(animation);
        }
        // A locked candidate layout is released when the slide ends, or at once when no slide was
        // started, so it is never left locked by this pass.
        if (candidate.isLayoutLocked()) {
            if (animation != null) {
                animation.setAnimationListener(this.animationEndListener);
            } else {
                candidate.unlockLayout();
            }
        }
        candidate.clearAnimation();
        // Code 2 hides the candidate and code 4 slides it; codes 1 and 3 only clear its animation.
        if (this.pendingAction == 2) {
            hideView(candidate);
        } else if ((this.pendingAction != 1)
                && (this.pendingAction != 3)
                && (this.pendingAction == 4)) {
            slideInView(candidate, durationScale);
        }
        this.pendingAction = 0;
        this.slideDirection = 0;
        this.flingVelocityDp = 0.0F;
    }

    protected void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the view down by the part that lies outside the visible height, for example height 400
     * and visible height 250 give a 150 pixel shift.
     */
    protected void slideInView(View view, float durationScale) {
        view.startAnimation(createTranslateAnimation(0, view.getHeight() - this.inputView.getVisibleHeight(),
                200.0F * durationScale, this.slideInterpolator));
    }

    /**
     * True only for a floating keyboard that is either transparent or not in tablet layout, with
     * the candidate view collapsed and the service out of fullscreen. Outside qwerty and tenkey
     * modes, the last keyboard type picks the tablet setting: view type 1 reads the qwerty one,
     * any other value the tenkey one.
     */
    public boolean canShowCandidate() {
        boolean result = false;
        if (this.inputView != null) {
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            KeyboardSettings settings = service.getSettings();
            int orientation = service.getResources().getConfiguration().orientation;
            boolean floating;
            boolean tablet;
            // Any orientation other than portrait reads the landscape settings.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                floating = settings.getFloatingKbdPort();
                if (this.inputModeHelper.isQwertyMode()) {
                    tablet = settings.getQwertyTabletPort();
                } else if (this.inputModeHelper.isTenkeyMode()) {
                    tablet = settings.getTenkeyTabletPort();
                } else {
                    int keyboardType = this.inputModeHelper.getLastKeyboardType().viewType;
                    tablet = keyboardType == 1 ? settings.getQwertyTabletPort() : settings.getTenkeyTabletPort();
                }
            } else {
                floating = settings.getFloatingKbdLand();
                if (this.inputModeHelper.isQwertyMode()) {
                    tablet = settings.getQwertyTabletLand();
                } else if (this.inputModeHelper.isTenkeyMode()) {
                    tablet = settings.getTenkeyTabletLand();
                } else {
                    int keyboardType = this.inputModeHelper.getLastKeyboardType().viewType;
                    tablet = keyboardType == 1 ? settings.getQwertyTabletLand() : settings.getTenkeyTabletLand();
                }
            }
            boolean transparent = settings.isFloatingTransparent(orientation);
            boolean expanded = this.inputView.getCandidateView().isExpanded();
            boolean fullscreen = service.isFullscreenMode();

            result = (floating) && ((transparent) || (!tablet)) && (!expanded) && (!fullscreen);
        }
        return result;
    }

    /**
     * Leaves the insets untouched until a layout has been scheduled.
     */
    public void updateInsets(InputMethodService.Insets insets) {
        if ((this.inputView == null) || (!this.layoutPending)) {
            return;
        }
        if (BaseAtokInputMethodService.getInstance().isInputViewShown()) {
            if (canShowCandidate()) {
                int visibleHeight = this.inputView.getVisibleHeight();
                int height = this.inputView.getHeight();
                int width = this.inputView.getWidth();
                boolean expanded = this.inputView.getCandidateView().isExpanded();
                ViewGroup.MarginLayoutParams contentMargin = this.inputView.getContentMargin();
                int left = expanded ? 0 : contentMargin.leftMargin;
                int right = expanded ? 0 : contentMargin.rightMargin;
                int bottom = this.inputView.getKeyboardView().getBottom();

                // Only the region set below takes touches. The side margins are dropped when the
                // candidate view is expanded.
                insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;

                // For example height 800, visible height 300, width 1080 and margins 40 and 40
                // give the region from (40, 500) to (1040, keyboard bottom).
                setTouchableRegion(insets, left, height - visibleHeight, width - right, bottom);

                // Both tops at the full height, so no part of the input view is reported as
                // covering the app's content.
                insets.contentTopInsets = height;
                insets.visibleTopInsets = height;
            } else {
                // Only the visible part at the bottom counts as content.
                insets.contentTopInsets = (this.inputView.getMeasuredHeight() - this.inputView.getVisibleHeight());
                insets.visibleTopInsets = insets.contentTopInsets;
                insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT;
            }
        } else {
            // While the input view is not shown, both tops sit at its measured bottom, so it takes
            // up no content space.
            int measuredHeight = this.inputView.getMeasuredHeight();
            insets.contentTopInsets = measuredHeight;
            insets.visibleTopInsets = measuredHeight;
            insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_CONTENT;
        }
    }

    // The touchable region field is looked up by reflection.
    private void setTouchableRegion(InputMethodService.Insets insets, int left, int top, int right, int bottom) {
        try {
            // On any of the caught failures the exception is logged and the region is left as it
            // was.
            Region region = (Region)insets.getClass().getField("touchableRegion").get(insets);
            region.set(left, top, right, bottom);
        } catch (SecurityException e) {
            LogGuard.checkObjectInfo(this, e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            LogGuard.checkObjectInfo(this, e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LogGuard.checkObjectInfo(this, e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            LogGuard.checkObjectInfo(this, e.getLocalizedMessage());
        }
    }

    /**
     * Collapsing the frame to zero size keeps its corner but makes the width test in
     * getVisibleFrame read the window again; a null frame stays null. Clearing layoutPending lets
     * scheduleInputViewLayout post a new layout.
     */
    public void onConfigurationChanged(Configuration configuration) {
        if (this.cachedFrame != null) {
            this.cachedFrame.right = this.cachedFrame.left;
            this.cachedFrame.bottom = this.cachedFrame.top;
        }

        ThemeManager.getInstance().releaseCurrent();
        this.layoutPending = false;
        if (this.candidateView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.candidateView.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;

            int left = getContentMarginLeft();
            int right = getContentMarginRight();
            // The margin getters return -1 when no input view exists, in which case both margins
            // stay 0.
            if ((left >= 0) && (right >= 0)) {
                layoutParams.leftMargin = left;
                layoutParams.rightMargin = right;
            }
            this.candidateView.setLayoutParams(layoutParams);
            this.candidateView.resetLayout();
        }
    }

    public void requestInputViewLayout() {
        if (this.inputView != null) {
            this.inputView.requestLayout();
        }
    }

    /**
     * Posts at most one layout request until layoutPending is cleared by finishInputView or
     * onConfigurationChanged. The flag then gates getInputViewBottom, updateInsets and
     * getVisibleFrame.
     */
    void scheduleInputViewLayout() {
        if ((this.inputView != null) && (!this.layoutPending)) {
            this.layoutPending = true;
            this.inputView.post(new Runnable() {
                @Override
                public void run() {
                   if (InputViewManager.this.inputView != null)
                       InputViewManager.this.inputView.requestLayout();
                }
            });
        }
    }

    /**
     * Returns null before a layout has been scheduled, and also while the window reports an empty
     * frame. After clearCachedFrame every call reads a new frame and stores none, until
     * finishInputView creates a fresh cache.
     */
    public Rect getVisibleFrame() {
        if ((this.inputView == null) || (!this.layoutPending)) {
            return null;
        }
        if (this.cachedFrame == null) {
            Rect frame = new Rect();
            this.inputView.getWindowVisibleDisplayFrame(frame);
            return frame;
        }

        if (this.cachedFrame.width() == 0) {
            Rect visibleFrame = new Rect();
            this.inputView.getWindowVisibleDisplayFrame(visibleFrame);
            if ((visibleFrame.width() > 0) && (visibleFrame.height() > 0)) {
                this.cachedFrame = visibleFrame;
                return this.cachedFrame;
            }
            return null;
        }
        return this.cachedFrame;
    }

    void clearCachedFrame() {
        this.cachedFrame = null;
    }

    /**
     * An empty rectangle is returned when no input view exists.
     */
    public Rect getInputRect(boolean isLJP) {
        return this.inputView == null ? new Rect() : this.inputView.getVisibleRect(isLJP);
    }

    public KeyboardModeController getInputModeHelper() {
        return this.inputModeHelper;
    }

    ViewGroup getInputViewGroup() {
        return this.inputView;
    }

    /**
     * Edits the content margin parameters in place, lets the input view resize its width and
     * relays it out; nothing happens without an input view.
     */
    public void setContentMargin(boolean isLeft, int margin) {
        if (this.inputView != null) {
            ViewGroup.MarginLayoutParams contentMargin = this.inputView.getContentMargin();

            if (isLeft) {
                contentMargin.leftMargin = margin;
            } else {
                contentMargin.rightMargin = margin;
            }
            this.candidateView.resetLayout();

            this.inputView.setCanResizeWidth(true);
            this.inputView.requestLayout();
        }
    }

    public void refreshInputView() {
        if (this.inputView != null) {
            this.inputView.updateMetrics();
        }
    }

    /**
     * Turns width resizing off every time, but relays out only when some margin was not already 0.
     */
    public void resetContentMargin() {
        if (this.inputView != null) {
            this.inputView.setCanResizeWidth(false);

            ViewGroup.MarginLayoutParams contentMargin = this.inputView.getContentMargin();

            if ((contentMargin.leftMargin != 0) || (contentMargin.rightMargin != 0)) {
                contentMargin.leftMargin = 0;
                contentMargin.rightMargin = 0;
                this.candidateView.resetLayout();
                this.inputView.requestLayout();
            }
        }
    }

    /**
     * Passes the size straight to the input view, which must already exist.
     */
    public void setInputViewSize(int w, int h) {
        this.inputView.showRepeatedToast(w, h);
    }

    /**
     * -1 marks "no input view", as distinct from a real margin of 0.
     */
    public int getContentMarginLeft() {
        return this.inputView == null ? -1 : this.inputView.getContentMargin().leftMargin;
    }

    public int getContentMarginRight() {
        return this.inputView == null ? -1 : this.inputView.getContentMargin().rightMargin;
    }
}
