/*
 * Routes each touch gesture between an inner WebView and the base HorizontalScrollView, so that
 * horizontal drags and flings switch pages while vertical drags scroll the WebView. On DOWN,
 * setFlgAndState classifies the touch into a state and OR-s in flags. The action is then handled
 * by the plain dispatch methods when flags is zero, or by the Flagged variants otherwise. The
 * GestureDetector's onScroll turns an undecided touch into page or web scrolling. On UP,
 * settlePage either reports a page switch to the listener or snaps back to targetScrollX, and
 * state and flags are reset. setVariables must be called before touches arrive, and the layout
 * must hold a LinearLayout whose children 0, 1 and 2 are the previous page, the WebView and the
 * next page.
 */
package com.taltero.mobile.core.eds;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.taltero.mobile.core.common.DeviceUtils;
import com.welralin.atokmobile.service.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * MotionEventのディスパッチを制御し、横方向のスクロールやフリックによるページ切り替えをサポートする HorizontalScrollView。
 * <p>
 * 内側の <code>webView</code> と基底クラスの HorizontalScrollView に MotionEvent を配給する。
 * タッチイベントを検知したときの処理内容を状態として保持し、その状態に応じて配給先とスクロール処理を切り替える。
 * </p>
 */
public final class InterceptTouchEventHorizontalScrollView extends HorizontalScrollView
    implements GestureDetector.OnGestureListener {
  /**
   * 縦横判定のための閾値を表す。
   */
  private static final float JUDGEMENT_THRESHOLD = 1.0F;
  /**
   * 状態が未設定であることを表す。
   */
  private static final int STATE_NONE = 0;
  /**
   * WebViewへのタッチでスクロール方向が未決定の状態を表す。
   */
  private static final int STATE_WEB_UNDECIDED = 1;
  /**
   * 横方向のページスクロールを行っている状態を表す。
   */
  private static final int STATE_PAGE_SCROLL = 2;
  /**
   * 縦スクロールしないWebViewへのタッチを処理している状態を表す。
   */
  private static final int STATE_WEB_NOT_SCROLLABLE = 3;
  /**
   * WebViewの縦方向のスクロールを行っている状態を表す。
   */
  private static final int STATE_WEB_SCROLL = 4;
  /**
   * 次のページが無いことを表すフラグ。
   */
  private static final int FLAG_NO_NEXT_PAGE = 1;
  /**
   * 前のページが無いことを表すフラグ。
   */
  private static final int FLAG_NO_PREVIOUS_PAGE = 1 << 1;
  /**
   * 画面端からのタッチであることを表すフラグ。
   */
  private static final int FLAG_EDGE = 1 << 2;
  /**
   * WebViewの縦方向のスクロールをこのViewで処理していることを表すフラグ。
   */
  private static final int FLAG_VERTICAL_SCROLL = 1 << 3;
  /**
   * HorizontalScrollViewのページ数。
   */
  private int pageCount;

  /**
   * 目標とするスクロール値。
   */
  private int targetScrollX;

  /**
   * タッチアクションに対するリスナ。
   */
  private ScrollListener listener;
  /**
   * 操作状態をbit値で保持する。
   */
  private int flags;
  /**
   * 前回の座標値を格納する。
   */
  private PointF lastTouch;
  /**
   * ジェスチャーを判定するクラス。
   */
  private GestureDetector gestureDetector;
  /**
   * タッチイベントの処理状態を保持する。
   */
  private int state;

  /**
   * 速度を計算するクラス。
   */
  private VelocityTracker velocityTracker;

  /**
   * スクロールのための状態を表すインタフェースを定義する。
   */
  interface ScrollListener {
    /**
     * ページ切り替えを通知する。
     *
     * @param next 次のページに切り替えるときは true、前のページに切り替えるときは false
     */
    public void onPageSwitch(boolean next);

    /**
     * ジェスチャを通知する。
     */
    public void onGestureStart();

    /**
     * ジェスチャ終了を通知する。
     */
    public void onGestureEnd();
  }

  /**
   * Re-read from the layout on each DOWN and in canScrollPage, and used by every dispatch helper.
   */
  private WebView webView;

  public InterceptTouchEventHorizontalScrollView(Context context) {
    super(context);
    init(context);
  }

  public InterceptTouchEventHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public InterceptTouchEventHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * All three constructors end here. On platforms newer than Froyo, it looks up a View constant
   * field and a setter by names taken from string resources, then invokes the setter with that
   * constant. Any reflection failure is ignored.
   */
  private void init(Context context) {
    if (!DeviceUtils.isAtMostFroyo()) {
      try {
        Field f = View.class.getField(getResources().getString(R.string.over_scroll_never));
        Method method = InterceptTouchEventHorizontalScrollView.class
            .getMethod(getResources().getString(R.string.set_over_scroll_mode),
                new Class[] {Integer.TYPE});
        method.invoke(this,
            new Object[] {Integer.valueOf(f.getInt(null))});
      } catch (Exception e) {
      }
    }
    state = STATE_NONE;
    gestureDetector = new GestureDetector(context, this);
    // With long press disabled, a held finger keeps producing onScroll and onFling callbacks
    // instead of ending in onLongPress.
    gestureDetector.setIsLongpressEnabled(false);
    lastTouch = new PointF();
  }

  /**
   * 状態に応じて変化しないインスタンス変数を設定する。
   *
   * @param scrollX  {@link #targetScrollX}
   * @param pageCount {@link #pageCount}
   */
  public void setVariables(int scrollX, int pageCount) {
    // targetScrollX is the rest position that snapToTarget and settlePage measure against, and
    // pageCount bounds the next-page checks.
    this.targetScrollX = scrollX;
    this.pageCount = pageCount;
  }

  /**
   * 現在のタッチイベントのハンドリング状態に応じて{@link #flags}及び{@link #state}を更新する。
   *
   * @param ev タッチイベント
   */
  private void setFlgAndState(MotionEvent ev) {
    int handle = 0;
    LinearLayout linear = (LinearLayout) this.getChildAt(0);
    webView = (WebView) linear.getChildAt(1);
    // This is the width of each side margin between this view and the WebView. For example, with a
    // view 720 wide and a WebView 600 wide the margin is 60, so a touch at x=30 or x=700 counts as
    // a page scroll.
    int areaValue = (getWidth() - webView.getWidth()) / 2;
    int height = webView.getHeight();

    // On API 10 and below, platform edge flags also mark the touch as a page scroll. They
    // additionally set FLAG_EDGE, which lets dispatchMoveFlagged drag the pager by hand.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 &&
        (ev.getEdgeFlags() == MotionEvent.EDGE_LEFT ||
        ev.getEdgeFlags() == MotionEvent.EDGE_RIGHT)) {
      state = STATE_PAGE_SCROLL;
      handle = FLAG_EDGE;
    } else if ((ev.getX() < areaValue) || (getWidth() - ev.getX() < areaValue)) {
      //タッチ座標が端の領域の場合
      state = STATE_PAGE_SCROLL;
    } else if (getScaledContensHeight() <= height) {
      //縦スクロールが発生しない場合
      state = STATE_WEB_NOT_SCROLLABLE;
    } else {
      // The content is taller than the WebView, so the direction is settled later by the slope of
      // the first onScroll.
      state = STATE_WEB_UNDECIDED;
    }

    //前のページが無い場合
    if (EdsUtils.getPageIndex(linear.getChildAt(0).getTag()) < 0) {
      // The page index is taken from the tag of child 0, the previous page; a negative index means
      // there is no previous page.
      handle |= FLAG_NO_PREVIOUS_PAGE;
    }
    // The page index is taken from the tag of child 2, the next page. An index that is negative,
    // or at or past pageCount (for example 5 with pageCount 5), means there is no next page.
    int tag = EdsUtils.getPageIndex(linear.getChildAt(2).getTag());
    //次のページが無い場合
    if (tag >= pageCount || tag < 0) {
      handle |= FLAG_NO_NEXT_PAGE;

    }
    // Flags are OR-ed here and cleared only on UP or CANCEL. Any set bit therefore sends the rest
    // of the gesture to the Flagged handlers.
    flags |= handle;
  }

  /**
   * フリックによるページスクロールが可能かを返す。
   *
   * @param next 次のページへのスクロールを調べる場合は true、前のページの場合は false
   * @return フリックによるページスクロールが可能ならtrue、そうでない時はfalse
   */
  boolean canScrollPage(boolean next) {
    // The WebView's tag supplies the current page. For next, page+1 must be below pageCount, so
    // page 3 with pageCount 4 cannot advance. For previous, the page must be at least 1.
    LinearLayout linear = (LinearLayout) getChildAt(0);
    webView = (WebView) linear.getChildAt(1);
    if (next) {
      int page = EdsUtils.getPageIndex(webView.getTag());
      if (page + 1 >= pageCount || page < 0) {
        return false;
      }
    } else {
      int prevPage = EdsUtils.getPageIndex(webView.getTag()) - 1;
      if (prevPage < 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning true makes each super.dispatchTouchEvent call feed the HorizontalScrollView's own
    // scrolling rather than its children. The WebView receives events only through the explicit
    // forwarding in this class.
    return true;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // getAction keeps the pointer-index bits, so secondary-pointer actions match none of the first
    // three branches and end in the last one.
    final int action = ev.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      if (listener != null) {
        listener.onGestureStart();
      }
      // State and flags must be set before a DOWN handler is chosen, because both handlers branch
      // on them.
      setFlgAndState(ev);
      if (flags == 0) {
        dispatchDown(ev);
      } else {
        dispatchDownFlagged(ev);
      }
      gestureDetector.onTouchEvent(ev);
      // Raw screen coordinates are stored after dispatch, because the move handlers compute their
      // deltas against the previous event.
      lastTouch.set(ev.getRawX(), ev.getRawY());

    } else if (action == MotionEvent.ACTION_MOVE) {
      if (flags == 0) {
        dispatchMove(ev);
      } else {
        dispatchMoveFlagged(ev);
      }
      gestureDetector.onTouchEvent(ev);
      lastTouch.set(ev.getRawX(), ev.getRawY());

    } else if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL) {
      if (listener != null) {
        listener.onGestureEnd();
      }
      if (flags == 0) {
        dispatchUp(ev);
      } else {
        dispatchUpFlagged(ev);
      }
      // Resetting here is what keeps flags from carrying into the next gesture, since
      // setFlgAndState only ORs bits in.
      flags = 0;
      state = STATE_NONE;
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }

    } else {
      // Other actions are forwarded by state only while no flag is set, but the detector always
      // sees them.
      if (flags == 0) {
        if (state == STATE_WEB_SCROLL) {
          webView.dispatchTouchEvent(ev);

        } else if (state == STATE_WEB_NOT_SCROLLABLE) {
          webView.dispatchTouchEvent(ev);
          super.dispatchTouchEvent(ev);

        } else if (state == STATE_PAGE_SCROLL) {
          super.dispatchTouchEvent(ev);

        } else if (state == STATE_WEB_UNDECIDED) {
          webView.dispatchTouchEvent(ev);
          super.dispatchTouchEvent(ev);

        }
      }
      gestureDetector.onTouchEvent(ev);

    }
    return true;
  }

  /**
   * After setFlgAndState, the else branch is STATE_WEB_UNDECIDED, the only case here that starts
   * velocity tracking. A page-scroll touch sends nothing to the WebView.
   */
  private void dispatchDown(MotionEvent ev) {
    if (state == STATE_WEB_NOT_SCROLLABLE) {
      webView.dispatchTouchEvent(ev);
      super.dispatchTouchEvent(ev);
    } else if (state == STATE_PAGE_SCROLL) {
      super.dispatchTouchEvent(ev);
    } else {
      webView.dispatchTouchEvent(ev);
      super.dispatchTouchEvent(ev);
      velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(ev);
    }

  }

  /**
   * When flags are set, the base view receives no DOWN, so any horizontal movement is applied by
   * hand in dispatchMoveFlagged.
   */
  private void dispatchDownFlagged(MotionEvent ev) {
    if (state == STATE_WEB_UNDECIDED) {
      webView.dispatchTouchEvent(ev);
      velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(ev);
    } else if (state == STATE_WEB_NOT_SCROLLABLE) {
      webView.dispatchTouchEvent(ev);
    }

  }

  private void dispatchMove(MotionEvent ev) {
    if (state == STATE_WEB_UNDECIDED) {
      velocityTracker.addMovement(ev);
      webView.dispatchTouchEvent(ev);

    } else if (state == STATE_WEB_SCROLL) {
      int scrollY = webView.getScrollY();
      webView.dispatchTouchEvent(ev);
      // scrollY is captured before forwarding so that handleVerticalScroll can tell whether the
      // WebView moved. If that call takes over, it has already routed this event through
      // dispatchMoveFlagged, which records the movement, so the event is not added twice.
      if (!handleVerticalScroll(ev, scrollY)) {
        velocityTracker.addMovement(ev);
      }

    } else if (state == STATE_WEB_NOT_SCROLLABLE) {
      webView.dispatchTouchEvent(ev);
      super.dispatchTouchEvent(ev);

    } else if (state == STATE_PAGE_SCROLL) {
      super.dispatchTouchEvent(ev);
    }

  }

  private void dispatchMoveFlagged(MotionEvent ev) {
    if (state == STATE_WEB_UNDECIDED) {
      webView.dispatchTouchEvent(ev);
      // The tracker is obtained lazily if none exists before recording.
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(ev);

    } else if (state == STATE_WEB_SCROLL) {
      if ((flags & FLAG_VERTICAL_SCROLL) != 0) {
        // Once this view owns vertical scrolling, the raw Y delta since the previous event scrolls
        // the WebView directly. For example, a finger moving up 20 px gives a delta of -20, and
        // scrollWebView raises scrollY by 20.
        scrollWebView((int) (ev.getRawY() - lastTouch.y));
      } else {
        int scrollY = webView.getScrollY();
        webView.dispatchTouchEvent(ev);
        handleVerticalScroll(ev, scrollY);
      }
      velocityTracker.addMovement(ev);

    } else {
      if (state == STATE_WEB_NOT_SCROLLABLE) {
        webView.dispatchTouchEvent(ev);
      }
      //前後どちらのページも無い場合はスクロールしない。
      if ((flags & FLAG_NO_NEXT_PAGE) != 0
          && (flags & FLAG_NO_PREVIOUS_PAGE) != 0) {
        // With neither neighbour page present, the pager stays where it is.
        return;
      }
      // The delta is positive when the finger moves right, and scrollBy(-moveValue) moves the
      // content with the finger.
      int moveValue = (int) (ev.getRawX() - lastTouch.x);
      boolean isScroll = false;

      //前のページが無い場合は目標位置より左へはスクロールしない。
      if ((flags & FLAG_NO_PREVIOUS_PAGE) != 0) {
        // With no previous page, rightward drags are clamped at targetScrollX. For example, with
        // target 600, scrollX 620 and a move of 30, 590 <= 600, so the view goes to 600. Leftward
        // drags pass freely.
        if (moveValue >= 0) {
          int sx = getScrollX();
          if (sx - moveValue <= targetScrollX) {
            scrollTo(targetScrollX, 0);
          } else {
            scrollBy(- moveValue, 0);
          }
        } else {
          scrollBy(- moveValue, 0);
        }
        isScroll = true;
      }

      //次のページが無い場合は目標位置より右へはスクロールしない。
      if ((flags & FLAG_NO_NEXT_PAGE) != 0) {
        if (moveValue <= 0) {
          int sx = getScrollX();
          // With no next page, leftward drags are clamped. For example, with target 600, scrollX
          // 580 and a move of -30, 610 >= 600, so the view goes to 600.
          if (sx - moveValue >= targetScrollX) {
            scrollTo(targetScrollX, 0);
          } else {
            scrollBy(- moveValue, 0);
          }
        } else {
          scrollBy(- moveValue, 0);
        }
        isScroll = true;
      }

      // An edge touch with both neighbour pages present is dragged here, because the base view got
      // no DOWN.
      if (!isScroll && (flags & FLAG_EDGE) != 0) {
        scrollBy(- moveValue, 0);
      }
    }

  }

  private void dispatchUp(MotionEvent ev) {
    if (state == STATE_WEB_UNDECIDED) {
      webView.dispatchTouchEvent(ev);
      super.dispatchTouchEvent(ev);
      // The direction was never decided because no scroll occurred, so the pager returns to its
      // rest position.
      snapToTarget();

    } else if (state == STATE_WEB_SCROLL) {
      webView.dispatchTouchEvent(ev);

    } else if (state == STATE_WEB_NOT_SCROLLABLE) {
      webView.dispatchTouchEvent(ev);
      super.dispatchTouchEvent(ev);
      settlePage(ev);

    } else if (state == STATE_PAGE_SCROLL) {
      settlePage(ev);
      super.dispatchTouchEvent(ev);

    }
  }

  private void dispatchUpFlagged(MotionEvent ev) {
    if (state == STATE_WEB_UNDECIDED) {
      webView.dispatchTouchEvent(ev);
      snapToTarget();

    } else if (state == STATE_WEB_SCROLL) {
      if ((flags & FLAG_VERTICAL_SCROLL) != 0) {
        velocityTracker.addMovement(ev);
        flingWebView();
      } else {
        webView.dispatchTouchEvent(ev);
      }

    } else if (state == STATE_WEB_NOT_SCROLLABLE) {
      webView.dispatchTouchEvent(ev);
      settlePage(ev);

    } else if (state == STATE_PAGE_SCROLL) {
      settlePage(ev);

    }
  }

  /**
   * A displacement of more than half the WebView width switches pages. For example, with width
   * 600, target 600 and scrollX 250, the difference of 350 exceeds 300, and since target > scrollX
   * the previous page is chosen. Otherwise UP is fed to the detector, and a handled fling decides;
   * if no fling is handled, the pager snaps back.
   */
  private void settlePage(MotionEvent ev) {
    int scrollX = getScrollX();
    int screenWidth = webView.getWidth();
    //スクロールが終了した時、設定位置から幅の半分を超えていた場合は、ページを切り替える。
    if (Math.abs(targetScrollX - scrollX) > screenWidth / 2) {
      if (targetScrollX > scrollX) {
        scrollToPreviousPage();
      } else {
        scrollToNextPage();
      }
    } else if (!gestureDetector.onTouchEvent(ev)) {
      snapToTarget();
    }
  }

  /**
   * Webキャンディデートの縦方向への処理を行う。ただし、{@link DeviceUtils#isAtMostFroyo()} の場合は行わない。
   * <p>webView に MotionEvent を渡しても縦方向のスクロールが発生せず、スクロール可能な場合は、
   * webView にキャンセルの MotionEvent を渡し、以降の縦方向のスクロールをこのViewで行う。</p>
   * <p>{@link #flags} に {@link #FLAG_VERTICAL_SCROLL} を設定する。</p>
   *
   * @param ev        タッチイベント
   * @param oldScrollY web候補表示領域の縦スクロール値
   * @return 縦方向のスクロールを引き継いだ場合は true を戻す。
   */
  private boolean handleVerticalScroll(MotionEvent ev, int oldScrollY) {
    // Takes over only when the WebView did not move, the content can still scroll by this delta,
    // and the delta exceeds 1 px. The WebView is then sent a cancel, and the current event is
    // re-routed through dispatchMoveFlagged, which now scrolls by hand because the flag is set.
    boolean checkHandled = false;
    if (!DeviceUtils.isAtMostFroyo()) {
      int moveValue = (int) (ev.getRawY() - lastTouch.y);
      int scrollValue = webView.getScrollY() - oldScrollY;
      boolean canScroll = canScrollWebView(moveValue);
      boolean virtualScrolled = scrollValue == 0;
      if (canScroll && virtualScrolled &&
          Math.abs(moveValue) > InterceptTouchEventHorizontalScrollView.JUDGEMENT_THRESHOLD) {
        flags |= FLAG_VERTICAL_SCROLL;
        MotionEvent newEvent = EdsUtils.toCancelEvent(ev);
        webView.dispatchTouchEvent(newEvent);
        dispatchMoveFlagged(ev);
        checkHandled = true;
      }
    }
    return checkHandled;
  }

  /**
   * Scrollキャンセルのため、アクションキャンセルを通知する。
   *
   * @param ev タッチイベント
   */
  private void cancelScroll(MotionEvent ev) {
    // Called once onScroll picks a direction, with a cancel built from the gesture's first event.
    // Page scrolling cancels the WebView's touch and drops the tracker. Web scrolling cancels the
    // base view's touch and snaps the pager back.
    MotionEvent newEvent = EdsUtils.toCancelEvent(ev);
    if (state == STATE_PAGE_SCROLL) {
      webView.dispatchTouchEvent(newEvent);
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
    } else if (state == STATE_WEB_SCROLL) {
      super.dispatchTouchEvent(newEvent);
      snapToTarget();
    }
  }

  /**
   * スクロール値を目標値に変更する。
   */
  public void snapToTarget() {
    // Posting runs smoothScrollTo on a later message-loop turn, after the current event finishes
    // dispatching.
    post(new Runnable() {
      public void run() {
        smoothScrollTo(targetScrollX, 0);
      }
    });
  }

  /**
   * 次ページにスクロールする。
   */
  private void scrollToNextPage() {
    // A switch is reported only when one is possible and a listener is registered; otherwise the
    // pager snaps back.
    if (canScrollPage(true) && listener != null) {
      sendTouchCancel();
      listener.onPageSwitch(true);
    } else {
      snapToTarget();
    }
  }

  /**
   * 一つ前のページにスクロールする。
   */
  private void scrollToPreviousPage() {
    if (canScrollPage(false) && listener != null) {
      sendTouchCancel();
      listener.onPageSwitch(false);
    } else {
      snapToTarget();
    }
  }

  /**
   * webView にタッチダウンとそのキャンセルを渡す。
   */
  private void sendTouchCancel() {
    // Except for non-scrollable touches, the WebView receives a synthetic DOWN at (0,0) followed
    // by its cancel, both delivered through onTouchEvent.
    if (state != STATE_WEB_NOT_SCROLLABLE) {
      MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
      webView.onTouchEvent(down);
      MotionEvent cancel = EdsUtils.toCancelEvent(down);
      webView.onTouchEvent(cancel);
    }
  }

  /**
   * 縦方向のスクロールを行う。
   *
   * @param moveValue 縦方向のスクロール量
   */
  private void scrollWebView(int moveValue) {
    // Clamps the result to the range from 0 to content height minus view height. For example, with
    // content 2000, height 800, scrollY 1190 and a move of -20, the result 1210 plus 800 exceeds
    // 2000, so it becomes 1200.
    int scrollValue = webView.getScrollY() - moveValue;
    int scaledContensHeight = getScaledContensHeight();
    if (scrollValue < 0) {
      scrollValue = 0;
    } else if (scaledContensHeight < scrollValue + webView.getHeight()) {
      scrollValue = scaledContensHeight - webView.getHeight();
    }
    webView.scrollTo(0, scrollValue);
  }

  /**
   * Fling処理を行う。
   */
  private void flingWebView() {
    ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
    // Units of 1000 give pixels per second, capped at the system maximum. The value is negated
    // because an upward finger (negative velocity) scrolls content down.
    velocityTracker.computeCurrentVelocity(1000, viewConfig.getScaledMaximumFlingVelocity());
    webView.flingScroll(0, (int) - velocityTracker.getYVelocity());
  }

  /**
   * Webキャンディデートのスクロールが可能かを調べる。
   *
   * @param moveValue 移動値
   * @return スクロールが可能な場合はtrue、そうでない場合はfalseを戻す。
   */
  private boolean canScrollWebView(int moveValue) {
    int scrollY = webView.getScrollY();
    // Both bounds are exclusive, so a move that would land exactly at the top or bottom is not
    // taken over.
    return scrollY - moveValue > 0
        && scrollY - moveValue + webView.getHeight() < getScaledContensHeight();
  }

  /**
   * Webキャンディデートの高さを得る。
   *
   * @return WebキャンディデートViewの高さ
   */
  private int getScaledContensHeight() {
    // The content height is multiplied by the zoom scale to get view pixels.
    return (int) (webView.getContentHeight() * webView.getScale());
  }

  public boolean onDown(MotionEvent e) {
    return false;
  }

  /**
   * A slope |vy/vx| below 1 means mostly horizontal. For example, vx=-1500 and vy=600 give -0.4
   * with a negative x gap, so the next page is chosen. If vx is 0, the float division yields an
   * infinity or NaN, which fails the range check.
   */
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    float xGap = e2.getX() - e1.getX();
    float yTilt = velocityY / velocityX;
    //斜め判定
    //ほぼ水平に移動されている時
    if (- JUDGEMENT_THRESHOLD < yTilt && yTilt < JUDGEMENT_THRESHOLD) {
      //右にFlingされた場合
      if (xGap >= 0 && velocityX > 0) {
        scrollToPreviousPage();
        return true;
        //左にFlingされた場合
      } else if (xGap < 0 && velocityX < 0) {
        scrollToNextPage();
        return true;
      }
    }
    return false;
  }

  public void onLongPress(MotionEvent e) {
  }

  /**
   * The first scroll of an undecided touch fixes the state. For example, distanceX 10 and
   * distanceY 4 give 0.4, which selects page scroll. Returning false leaves the event otherwise
   * unconsumed.
   */
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (state == STATE_WEB_UNDECIDED) {
      float tilt = distanceY / distanceX;
      if ( - JUDGEMENT_THRESHOLD < tilt && tilt < JUDGEMENT_THRESHOLD) {
        state = STATE_PAGE_SCROLL;
      } else {
        state = STATE_WEB_SCROLL;
      }
      cancelScroll(e1);
    }
    return false;
  }

  public void onShowPress(MotionEvent e) {
  }

  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * 操作状態についての変更を通知する{@link ScrollListener}を登録する。
   *
   * @param listener 登録するリスナ
   */
  public void setOnFlingListener(ScrollListener listener) {
    // Replaces any earlier listener. With null, page switches are never reported, and the pager
    // always snaps back.
    this.listener = listener;
  }
}
