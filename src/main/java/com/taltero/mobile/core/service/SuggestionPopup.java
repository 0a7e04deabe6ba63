/*
 * Shows a popup for one suggestion's text, letting the user step with two arrows through case
 * variants of it (lowercased, the original, uppercased and similar forms) and then commit it,
 * delete the prediction or commit the text directly. The constructor inflates a theme-dependent
 * layout and styles it from the candidate font settings. It then classifies the text's ASCII
 * letter case with classifyCase and builds the variant list with buildVariants, starting at the
 * index variantKind gives for the original text. Arrow clicks only call switchVariant and keep the
 * popup open, while the decide, remove and direct buttons hand the chosen text or position to the
 * input service and then dismiss. When tabs are shown, tab changes and D-pad keys move between
 * tabs and mark the tab left of the selected one, and showDefault sizes the content to the usable
 * screen before showing it at the input position.
 */
package com.taltero.mobile.core.service;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taltero.mobile.core.common.CandidateStyle;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.BasePopupWindow;
import com.taltero.mobile.core.view.TabTitleImageView;
import com.welralin.atokmobile.service.R;

/**
 * The popup is its own click, key and tab-change listener; onClick tells its sources apart by
 * comparing the view with the stored fields.
 */
public class SuggestionPopup extends BasePopupWindow implements View.OnClickListener, View.OnKeyListener, TabHost.OnTabChangeListener {
  // No letters, or a single non-letter character
  private static final int TEXT_TYPE_INVALID = -1;
  /**
   * Used only for a text of exactly one character: an uppercase letter gives 0, a lowercase one 1.
   */
  private static final int TEXT_TYPE_SINGLE_UPPER_CASE = 0;
  private static final int TEXT_TYPE_SINGLE_LOWER_CASE = 1;
  // Starts with a letter, the rest are ASCII letters, digits or symbols
  private static final int TEXT_TYPE_ALL_UPPER_CASE = 2;
  private static final int TEXT_TYPE_ALL_LOWER_CASE = 3;
  /**
   * The MIXED types contain both cases, and the name gives the case of the first letter, e.g.
   * "Abc" is 4 and "aBc" is 5.
   */
  private static final int TEXT_TYPE_BEGIN_UPPER_MIXED = 4;
  private static final int TEXT_TYPE_BEGIN_LOWER_MIXED = 5;
  // Starts with a letter, contains other characters
  private static final int TEXT_TYPE_ALL_UPPER_WITH_OTHERS = 6;
  private static final int TEXT_TYPE_ALL_LOWER_WITH_OTHERS = 7;
  private static final int TEXT_TYPE_BEGIN_UPPER_MIXED_WITH_OTHERS = 8;
  private static final int TEXT_TYPE_BEGIN_LOWER_MIXED_WITH_OTHERS = 9;
  // Starts with a non-letter
  private static final int TEXT_TYPE_BEGIN_OTHER_UPPER = 10;
  private static final int TEXT_TYPE_BEGIN_OTHER_LOWER = 11;
  /**
   * Needs both an uppercase and a lowercase letter after the leading non-letter, e.g. "1aB".
   */
  private static final int TEXT_TYPE_BEGIN_OTHER_MIXED = 12;


  protected final BaseAtokInputMethodService inputService;
  protected final Handler handler = new Handler();
  /**
   * Index of this suggestion in the candidate list; passed to pickSuggestionManually when the text
   * is kept and to deletePrediction on remove.
   */
  protected final int position;
  protected final CandidateList candidates;
  protected final String text;
  /**
   * Holds the TEXT_TYPE_* value classifyCase returned for text, not a character index;
   * TEXT_TYPE_INVALID means only the text itself is offered.
   */
  protected final int splitIndex;
  /**
   * Case variants of text from buildVariants, with the lowercased form first; the original text
   * sits at variantKind(splitIndex).
   */
  protected final String[] variants;
  protected final Button decideButton;
  protected final Button removeButton;
  protected final ImageButton directButton;
  /**
   * Pixel size of popup_outline_padding, used for the button area's padding in applyTheme.
   */
  protected final int outlinePadding;
  protected final ImageView leftArrow;
  protected final ImageView rightArrow;
  /**
   * True only in legacy compat mode; then applyTheme takes title, frame and middle colors from the
   * candidate font colors.
   */
  private final boolean hasCustomColor;
  /**
   * Index of the selected tab as last recorded by onTabChanged, used to clear the mark on the
   * previously marked tab.
   */
  protected int currentTab;
  /**
   * Index into variants of the text now shown; changed only by switchVariant and compared with
   * variantKind(splitIndex) in commitCandidate to see whether the user chose another variant.
   */
  protected int variantIndex;
  protected TabHost tabHost;
  protected ScrollView scrollView;
  protected TextView textView;
  /**
   * Null until the first onTabChanged, so that call clears no mark.
   */
  private TabTitleImageView selectedTabView;
  /**
   * Static and shared by every popup: the button area's top padding is outlinePadding times this,
   * e.g. 8 px gives (int)(8 * 1.25) = 10 px.
   */
  protected static double paddingScale = 1.25;

  SuggestionPopup(BaseAtokInputMethodService inputService, CandidateList candidates, String text, int position) {
    this(inputService, candidates, text, position, false);
  }

  /**
   * Order matters: textView and the buttons must be looked up before applyTheme styles them, and
   * text must be non-empty because classifyCase reads its first character.
   */
  SuggestionPopup(BaseAtokInputMethodService inputService, CandidateList candidates, String text, int position, boolean showTabs) {
    super(inputService);
    this.inputService = inputService;
    this.candidates = candidates;
    this.text = text;
    this.position = position;
    CandidateStyle style = inputService.getSettings().getCandidateFont();

    if (BaseAtokInputMethodService.isLegacyCompatMode()) {
      hasCustomColor = true;
    } else {
      hasCustomColor = false;
    }

    // Both layouts must provide every view id looked up below.
    int layoutId =
        inputService.getSettings().getTheme().isDarkTheme()
            ? R.layout.new_popup_suggestion
            : R.layout.popup_suggestion;

    View contentView = LayoutInflater.from(inputService).inflate(layoutId, null);

    outlinePadding = inputService.getResources().getDimensionPixelSize(R.dimen.popup_outline_padding);

    setContentView(contentView);
    textView = (TextView) contentView.findViewById(R.id.Text);
    textView.setText(text);
    leftArrow = (ImageView) contentView.findViewById(R.id.arrowLeft);
    leftArrow.setOnClickListener(this);
    rightArrow = (ImageView) contentView.findViewById(R.id.arrowRight);
    rightArrow.setOnClickListener(this);
    decideButton = (Button) contentView.findViewById(R.id.Decide);
    removeButton = (Button) contentView.findViewById(R.id.Remove);
    directButton = (ImageButton) contentView.findViewById(R.id.AtokDirect);
    tabHost = (TabHost) contentView.findViewById(R.id.tabhost);
    scrollView = (ScrollView) contentView.findViewById(R.id.contentscroll);
    decideButton.setOnClickListener(this);
    removeButton.setOnClickListener(this);
    directButton.setOnClickListener(this);

    applyTheme(contentView, style, outlinePadding);

    // Without tabs the tab host is removed from the root, which must be a LinearLayout; the field
    // still refers to the removed view.
    if (!showTabs) {
      ((LinearLayout) contentView).removeView(tabHost);
    } else {
      setupTabs(style);
      TextView dummy = (TextView) contentView.findViewById(R.id.width_adjuster);
      dummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textHeight);
    }

    char[] characters = this.text.toCharArray();
    splitIndex = this.classifyCase(characters);

    // Arrows are made visible only for texts classifyCase accepts; for an invalid type they keep
    // the visibility the layout gives them.
    if (splitIndex != TEXT_TYPE_INVALID) {
      leftArrow.setVisibility(View.VISIBLE);
      rightArrow.setVisibility(View.VISIBLE);
      variants = buildVariants(this.splitIndex, characters);
      // Starts on the original text, e.g. "Abc" gives {"abc","Abc","ABC"} and index 1 with both
      // arrows shown, while "A" gives {"a","A"} and index 1, so the right arrow is hidden.
      variantIndex = variantKind(this.splitIndex);

      // Every valid type yields two or three variants, so at most one arrow is hidden here.
      if (variantIndex == 0) {
        leftArrow.setVisibility(View.INVISIBLE);
      } else if (variantIndex == variants.length - 1) {
        rightArrow.setVisibility(View.INVISIBLE);
      }
    } else {
      // buildVariants reaches its default case here and returns just the text.
      variants = buildVariants(splitIndex, characters);
      variantIndex = 0;
    }
  }

  /**
   * Picks backgrounds in three cases: dark theme, then dark mode, then a light look with
   * gradients; custom colors apply only in the last two. candidateColor is the last entry of
   * style.colors, so that array must not be empty.
   */
  private void applyTheme(View contentView, CandidateStyle style, int outlinePadding) {
    Resources resources = inputService.getResources();
    this.setBackgroundDrawable(resources.getDrawable(android.R.drawable.alert_light_frame));

    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.lineHeight);
    textView.setTextColor(style.baseColor);

    LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.ButtonParent);
    int candidateColor = style.colors[style.colors.length - 1];
    ColorFilter candidateFilter = new PorterDuffColorFilter(candidateColor, PorterDuff.Mode.LIGHTEN);
    Drawable titleBack;
    Drawable frameBack;
    Drawable middleBack;

    // The dark theme takes precedence over dark mode and ignores hasCustomColor; all three
    // backgrounds are fixed colors.
    if (inputService.getSettings().getTheme().isDarkTheme()) {
      titleBack = new ColorDrawable(-2039584);
      frameBack = new ColorDrawable(-460552);
      middleBack = new ColorDrawable(-657928);
    } else if (inputService.getSettings().isDarkMode()) {
      if (hasCustomColor) {
        titleBack = new ColorDrawable(style.colors[0]);
        frameBack = new ColorDrawable(-460552);
        middleBack = new ColorDrawable(candidateColor);
      } else {
        titleBack = new ColorDrawable(-2039584);
        frameBack = new ColorDrawable(-460552);
        middleBack = new ColorDrawable(-7500403);
      }
    } else {
      // The middle gradient is always built; with custom colors it is filtered by LIGHTEN with
      // candidateColor, which keeps the lighter value of each channel.
      middleBack = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{-7500403,
          -11184811});
      if (hasCustomColor) {
        titleBack = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{style.colors[0], candidateColor});
        // The frame gradient runs from the top-left to colors[0] in the bottom-right corner.
        frameBack = new GradientDrawable(Orientation.TL_BR, new int[]{-460552, -460552,
            style.colors[0]});
        middleBack.setColorFilter(candidateFilter);
      } else {
        titleBack = resources.getDrawable(R.drawable.popup_title_back);
        frameBack = new GradientDrawable(Orientation.TL_BR, new int[]{-460552, -460552,
            -2894893});
      }
    }
    contentView.findViewById(R.id.title).setBackgroundDrawable(titleBack);
    contentView.setBackgroundDrawable(frameBack);
    layout.setBackgroundDrawable(middleBack);
    // Only the top padding is scaled by paddingScale.
    layout.setPadding(outlinePadding, (int) (outlinePadding * paddingScale), outlinePadding, outlinePadding);
    // The direct button's icon is tinted with the decide button's default text color; SRC_ATOP
    // keeps the icon's alpha and replaces its color.
    ColorStateList textColors = decideButton.getTextColors();
    int colorInt = textColors.getDefaultColor();
    Drawable drawable = directButton.getDrawable();
    drawable.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * setup() is needed before tabs can be added to a TabHost not hosted by a TabActivity; the
   * change listener is set before tab 0 is selected.
   */
  protected void setupTabs(CandidateStyle style) {
    tabHost.setup();
    tabHost.setOnTabChangedListener(this);
    TabWidget tabWidget = tabHost.getTabWidget();
    tabWidget.setDividerDrawable(null);
    tabHost.setCurrentTab(0);
  }

  /**
   * forward is true for the left arrow and moves toward index 0; false moves up. Index bounds are
   * kept only by hiding the arrow at each end, so this must be called only from a visible arrow.
   * The clicked arrow is hidden at the end it reaches and the opposite one is shown again.
   */
  protected void switchVariant(boolean forward, View arrow) {
    int width;
    if (forward) {
      if (rightArrow.getVisibility() == View.INVISIBLE) {
        rightArrow.setVisibility(View.VISIBLE);
      }

      variantIndex--;

      if (variantIndex == 0) {
        arrow.setVisibility(View.INVISIBLE);
      }
    } else {
      if (leftArrow.getVisibility() == View.INVISIBLE) {
        leftArrow.setVisibility(View.VISIBLE);
      }

      variantIndex++;

      if (variantIndex == variants.length - 1) {
        arrow.setVisibility(View.INVISIBLE);
      }
    }

    // The new text slides in over 100 ms from one text width to the side, from the left when
    // stepping down and from the right when stepping up, e.g. width 200 px forward starts at x =
    // -200. getWidth still returns the width from the last layout pass, since requestLayout does
    // not measure at once.
    textView.setText(variants[variantIndex]);
    textView.requestLayout();

    if (forward) {
      width = -textView.getWidth();
    } else {
      width = textView.getWidth();
    }

    Animation anime = new TranslateAnimation(width, 0, 0, 0);
    anime.setDuration(100);
    anime.setInterpolator(AnimationUtils.loadInterpolator(inputService, android.R
        .anim.decelerate_interpolator));
    textView.startAnimation(anime);
  }

  public void setRemoveEnabled(boolean enabled) {
    removeButton.setEnabled(enabled);
  }

  /**
   * Focus is dropped and pushed to the window with update() before closing, and dismissReason is
   * set to 1 on every dismissal through here.
   */
  @Override
  public void dismiss() {
    setFocusable(false);
    update();
    super.dismissReason = 1;
    super.dismiss();
  }

  /**
   * Decide, remove and direct each act and then fall through to dismiss; direct commits the
   * original text, not the shown variant. Any other view keeps the popup open if showBackdrop
   * finds it among the current tab's direct children, otherwise the popup closes.
   */
  @Override
  public void onClick(View v) {
    if (v == this.leftArrow) {
      switchVariant(true, v);
      return;
    } else if (v == this.rightArrow) {
      switchVariant(false, v);
      return;
    }

    if (v == decideButton) {
      commitCandidate();
    } else if (v == removeButton) {
      inputService.deletePrediction(position);
    } else if (v == directButton) {
      inputService.commitWithDirect(text, -1);
    } else {
      if (showBackdrop(v)) {
        return;
      }

      super.dismissReason = 1;
    }

    dismiss();
  }

  /**
   * Marks the tab left of the selected one with setIsRightSelecting(true) and clears that mark
   * from the tab left of the previous selection; tab 0 has no left neighbour. E.g. moving from tab
   * 2 to tab 1 clears tab 1 and then marks tab 0.
   */
  @Override
  public void onTabChanged(String tabId) {
    if (selectedTabView != null) {
      if (currentTab != 0) {
        TabWidget tabWidget = tabHost.getTabWidget();
        TabTitleImageView preView = (TabTitleImageView) tabWidget.getChildTabViewAt(currentTab - 1);
        preView.setIsRightSelecting(false);
      }
    }

    selectedTabView = (TabTitleImageView) tabHost.getCurrentTabView();
    currentTab = tabHost.getCurrentTab();

    if (currentTab != 0) {
      TabWidget tabWidget = tabHost.getTabWidget();
      TabTitleImageView currentView = (TabTitleImageView) tabWidget.getChildTabViewAt(currentTab - 1);
      currentView.setIsRightSelecting(true);
    }

    // Posted so the scroll to the top runs on a later pass of the message loop, after this
    // callback has returned.
    handler.post(new Runnable() {
      @Override
      public void run() {
        scrollView.fullScroll(ScrollView.FOCUS_UP);
      }
    });
  }

  /**
   * True only if v is a direct child of the current tab's content, which must be a LinearLayout;
   * deeper descendants give false.
   */
  protected boolean showBackdrop(View v) {
    LinearLayout frame = (LinearLayout) tabHost.getCurrentView();

    return frame.indexOfChild(v) != -1;
  }

  /**
   * An unchanged variant picks the suggestion at position. Otherwise the shown variant is picked
   * from the candidate list if it equals a candidate exactly, and else committed with learning
   * plus a reading.
   */
  protected void commitCandidate() {
    if (variantIndex != variantKind(splitIndex)) {
      CandidateList candidateList = candidates;
      String txt = variants[variantIndex];

      for (int i = 0; i < candidateList.size(); i++) {
        String s = candidateList.getCandidateText(i);

        if (txt.equals(s)) {
          inputService.pickSuggestionManually(i);
          return;
        }
      }

      // In alphabet mode the reading depends on the chosen variant's case: variants[0] when it has
      // an uppercase letter, null when it is lowercase only. E.g. from "ABC", choosing "abc" gives
      // null while choosing "Abc" gives variants[0].
      String reading;
      if (inputService.getViewManager().getInputModeHelper().isAlphabetMode()) {
        switch (classifyCase(txt.toCharArray())) {
          case TEXT_TYPE_SINGLE_UPPER_CASE:
          case TEXT_TYPE_ALL_UPPER_CASE:
          case TEXT_TYPE_BEGIN_UPPER_MIXED:
          case TEXT_TYPE_BEGIN_LOWER_MIXED:
          case TEXT_TYPE_ALL_UPPER_WITH_OTHERS:
          case TEXT_TYPE_BEGIN_UPPER_MIXED_WITH_OTHERS:
          case TEXT_TYPE_BEGIN_LOWER_MIXED_WITH_OTHERS:
          case TEXT_TYPE_BEGIN_OTHER_UPPER:
          case TEXT_TYPE_BEGIN_OTHER_MIXED:
            reading = variants[0];
            break;
          case TEXT_TYPE_SINGLE_LOWER_CASE:
          case TEXT_TYPE_ALL_LOWER_CASE:
          case TEXT_TYPE_ALL_LOWER_WITH_OTHERS:
          case TEXT_TYPE_BEGIN_OTHER_LOWER:
            reading = null;
            break;
          default:
            // A variant classifyCase rejects also turns logging off through LogGuard before
            // committing with a null reading.
            LogGuard.setLogging(false);
            reading = null;
            break;
        }
      } else {
        // Outside alphabet mode the candidate list's source text serves as the reading.
        reading = candidates.getSourceText();
      }

      inputService.commitTextWithLearning(txt, reading);
    } else {
      inputService.pickSuggestionManually(position);
    }
  }

  /**
   * Does nothing without an input view. Content is measured against the usable area minus the
   * background's padding, then the popup is sized to the measured content plus that padding; e.g.
   * a 1080 px area with 16 px padding per side allows 1048 px, and 600 px of content gives a 632
   * px wide popup.
   */
  @Override
  protected void showDefault(AtokInputView inputView) {
    LogGuard.checkObjectDebug(this, "show");

    if (inputView != null) {
      Rect padding = new Rect();
      this.getBackground().getPadding(padding);

      int maxWidth;
      int maxHeight;

      // With this display flag the width comes from the display metrics and the height from the
      // usable screen rectangle; otherwise the visible frame is used, falling back to that
      // rectangle when it is null or has zero height.
      if (inputView.getKeyboardView().getIsInvalidCompatibleDisplay()) {
        Resources resources = inputService.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        maxWidth = metrics.widthPixels;
        Rect screen = DeviceUtils.getUsableScreenRect(inputService);
        maxHeight = screen.height();
      } else {
        Rect screen = inputService.getViewManager().getVisibleFrame();
        if (screen == null || (screen.top == screen.bottom)) {
          screen = DeviceUtils.getUsableScreenRect(inputService);
        }

        maxWidth = screen.width();
        maxHeight = screen.height();
      }

      maxWidth = maxWidth - padding.left - padding.right;
      maxHeight = maxHeight - padding.top - padding.bottom;
      int fixedWidth = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
      int fixedHeight = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
      View contentView = getContentView();
      contentView.measure(fixedWidth, fixedHeight);

      setWidth(contentView.getMeasuredWidth() + padding.left + padding.right);
      setHeight(contentView.getMeasuredHeight() + padding.top + padding.bottom);

      // With focusAllowed, focus is set before showing on API 24 and later but after showing on
      // older versions; without it focus is set before showing. update() applies the changed flag
      // to the window.
      if (focusAllowed) {
        if (Build.VERSION.SDK_INT >= 24) {
          setFocusable(true);
          update();
        }

        showAtInputPosition(inputView);

        if (Build.VERSION.SDK_INT < 24) {
          setFocusable(true);
          update();
        }
      } else {
        setFocusable(true);
        update();
        showAtInputPosition(inputView);
      }
    }
  }

  /**
   * Only key-down events count. Left and right D-pad keys move one tab and are consumed even at
   * the first or last tab; other keys return false and pass on.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) {
      return false;
    }

    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        int curTab = tabHost.getCurrentTab();

        if (curTab == 0) {
          break;
        } else {
          tabHost.setCurrentTab(--curTab);
          break;
        }
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        int curTab2 = tabHost.getCurrentTab();
        int tabCount = tabHost.getTabWidget().getTabCount();

        if (curTab2 == tabCount - 1) {
          break;
        } else {
          tabHost.setCurrentTab(++curTab2);
          break;
        }
      default:
        return false;
    }

    return true;
  }

  /**
   * Only ASCII A to Z and a to z count as letters. A single character is typed by its case alone;
   * a longer text by its first character, whether any letter appears, whether every later
   * non-letter is in the allowed range, and which cases occur.
   */
  private int classifyCase(char[] text) {
    int type = TEXT_TYPE_INVALID;
    boolean isSingleWord = (text.length == 1);
    char first = text[0];
    boolean isAlphabet;
    boolean isUpperCase;

    if ('A' <= first && first <= 'Z') {
      isAlphabet = true;
      isUpperCase = true;
    } else if ('a' <= first && first <= 'z') {
      isAlphabet = true;
      isUpperCase = false;
    } else {
      isAlphabet = false;
      isUpperCase = false;
    }

    if (isSingleWord) {
      if (isUpperCase) {
        type = TEXT_TYPE_SINGLE_UPPER_CASE;
      } else if (isAlphabet) {
        type = TEXT_TYPE_SINGLE_LOWER_CASE;
      }
    } else {
      // true while the first character is a letter and the rest are ASCII letters, digits or symbols
      boolean isContainingSymbols = isAlphabet;
      // true while no lower case letter has been found
      boolean isLowerCase = isAlphabet ? isUpperCase : true;
      boolean isContainingAlphabet = isAlphabet;
      // Set by any uppercase letter, including the first character.
      boolean isContainingUpperCase = isUpperCase;

      // The allowed non-letters are space through '@' (0x20 to 0x40): digits and common
      // punctuation. Anything else, such as '_' or a non-ASCII character, clears
      // isContainingSymbols, e.g. "A_B" becomes ALL_UPPER_WITH_OTHERS.
      for (int i = 1; i < text.length; i++) {
        char c = text[i];

        if ('A' <= c && c <= 'Z') {
          isContainingAlphabet = true;
          isContainingUpperCase = true;
        } else if ('a' <= c && c <= 'z') {
          isLowerCase = false;
          isContainingAlphabet = true;
        } else if ((' ' > c || c > '?') && (':' > c || c > '@')) {
          isContainingSymbols = false;
        }
      }

      // With no letter anywhere the text is INVALID, e.g. "123". A non-letter first character
      // leaves isContainingSymbols false from the start, so those texts reach the BEGIN_OTHER
      // branch, e.g. "1A" is BEGIN_OTHER_UPPER.
      if (isContainingAlphabet) {
        if (isContainingSymbols) {
          if (isUpperCase) {
            if (isLowerCase) {
              type = TEXT_TYPE_ALL_UPPER_CASE;
            } else {
              type = TEXT_TYPE_BEGIN_UPPER_MIXED;
            }
          } else {
            if (isContainingUpperCase) {
              type = TEXT_TYPE_BEGIN_LOWER_MIXED;
            } else {
              type = TEXT_TYPE_ALL_LOWER_CASE;
            }
          }
        } else if (isAlphabet) {
          if (isUpperCase) {
            if (isLowerCase) {
              type = TEXT_TYPE_ALL_UPPER_WITH_OTHERS;
            } else {
              type = TEXT_TYPE_BEGIN_UPPER_MIXED_WITH_OTHERS;
            }
          } else {
            if (isContainingUpperCase) {
              type = TEXT_TYPE_BEGIN_LOWER_MIXED_WITH_OTHERS;
            } else {
              type = TEXT_TYPE_ALL_LOWER_WITH_OTHERS;
            }
          }
        } else {
          // isLowerCase still true here means no lowercase letter followed the leading non-letter.
          if (isLowerCase) {
            type = TEXT_TYPE_BEGIN_OTHER_UPPER;
          } else if (!isContainingUpperCase) {
            type = TEXT_TYPE_BEGIN_OTHER_LOWER;
          } else {
            type = TEXT_TYPE_BEGIN_OTHER_MIXED;
          }
        }
      } else {
        type = TEXT_TYPE_INVALID;
      }
    }

    return type;
  }

  // Index of the original text within the variants built for the given type
  private int variantKind(int kind) {
    // Must agree with the array layouts in buildVariants: a lowercase original sits first at 0, a
    // mixed one or a single uppercase one at 1, and an all-uppercase one last at 2.
    switch (kind) {
      case TEXT_TYPE_SINGLE_UPPER_CASE:
      case TEXT_TYPE_BEGIN_UPPER_MIXED:
      case TEXT_TYPE_BEGIN_LOWER_MIXED:
      case TEXT_TYPE_BEGIN_UPPER_MIXED_WITH_OTHERS:
      case TEXT_TYPE_BEGIN_LOWER_MIXED_WITH_OTHERS:
      case TEXT_TYPE_BEGIN_OTHER_UPPER:
      case TEXT_TYPE_BEGIN_OTHER_MIXED:
        return 1;
      case TEXT_TYPE_ALL_UPPER_CASE:
      case TEXT_TYPE_ALL_UPPER_WITH_OTHERS:
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Builds from the text field, using characters only for the middle entry of an all-lowercase
   * text. E.g. "aBc" gives {"abc","aBc","ABC"} and "a" gives {"a","A"}; any other kind, including
   * TEXT_TYPE_INVALID, gives just {text}.
   */
  protected String[] buildVariants(int kind, char[] characters) {
    String[] variants;
    switch (kind) {
      case TEXT_TYPE_SINGLE_UPPER_CASE:
      case TEXT_TYPE_BEGIN_OTHER_UPPER:
        variants = new String[]{text.toLowerCase(), text};
        break;
      case TEXT_TYPE_SINGLE_LOWER_CASE:
      case TEXT_TYPE_BEGIN_OTHER_LOWER:
        variants = new String[]{text, text.toUpperCase()};
        break;
      case TEXT_TYPE_ALL_UPPER_CASE:
      case TEXT_TYPE_ALL_UPPER_WITH_OTHERS:
        // capitalizeFirst receives the lowered text, so the middle entry is derived from its
        // lowercase form.
        variants = new String[]{text.toLowerCase(), StringUtils.capitalizeFirst(text
            .toLowerCase().toCharArray()), text};
        break;
      case TEXT_TYPE_ALL_LOWER_CASE:
      case TEXT_TYPE_ALL_LOWER_WITH_OTHERS:
        variants = new String[]{text, StringUtils.capitalizeFirst(characters),
            text.toUpperCase()};
        break;
      case TEXT_TYPE_BEGIN_UPPER_MIXED:
      case TEXT_TYPE_BEGIN_LOWER_MIXED:
      case TEXT_TYPE_BEGIN_UPPER_MIXED_WITH_OTHERS:
      case TEXT_TYPE_BEGIN_LOWER_MIXED_WITH_OTHERS:
        variants = new String[]{text.toLowerCase(), text, text.toUpperCase()};
        break;
      case TEXT_TYPE_BEGIN_OTHER_MIXED:
        variants = new String[]{text.toLowerCase(), text, text.toUpperCase()};
        break;
      default:
        variants = new String[]{text};
    }

    return variants;
  }
}
