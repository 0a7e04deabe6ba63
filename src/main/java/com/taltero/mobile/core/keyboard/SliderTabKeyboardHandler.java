/*
 * Routes flings and scrolls that start inside the slider or tab key to them through FlingHandler,
 * and leaves other gestures to the caller by returning false. A gesture counts once its movement
 * along the panel's axis reaches half a page for the slider or half the first segment for the tab.
 * The axis is vertical for a ScrollableKeyRow and horizontal otherwise. Once a scroll is claimed,
 * the scrolling flag keeps later events on that panel until onPress or resetState clears it. Keys
 * -44 and -45 enter and leave the SIP layout.
 */
package com.taltero.mobile.core.keyboard;

import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.FlingHandler;

/**
 * タブとかスライダーを有するキーボードを処理する
 * タッチイベントハンドラー。
 */
public class SliderTabKeyboardHandler extends KeyboardActionHandler
{
    private final AbstractKeyPage sliderKey;
    private final EmojiCategoryKey tabKey;
    private final FlingHandler sliderHandle;
    private final FlingHandler tabHandle;
    /**
     * Set when a scroll is claimed, so later events skip the distance threshold.
     */
    private boolean scrolling;

    public SliderTabKeyboardHandler(
            BaseAtokInputMethodService service,
            BaseAtokKeyboard mainPanel,
            AbstractKeyPage slider,
            EmojiCategoryKey tab)
    {
        super(service, mainPanel);
        sliderKey = slider;
        tabKey = tab;
        // A null slider or tab gives a null handle, and the null checks on the keys and on the
        // handles rely on that pairing.
        sliderHandle = slider == null ? null : new FlingHandler(slider);
        tabHandle = tab == null ? null : new FlingHandler(tab);
    }

    @Override
    public void resetState()
    {
        if (sliderKey != null)
        {
            sliderHandle.stopFling();
        }
        if (tabKey != null)
        {
            tabHandle.stopFling();
        }
        scrolling = false;
        super.resetState();
    }

    private boolean isSliderGesture(MotionEvent e1, MotionEvent e2)
    {
        if (sliderKey != null && sliderKey.isInside((int)e1.getX(), (int)e1.getY()))
        {
            if (scrolling)
            {
                return true;
            }
            // Only the starting point decides membership. With a page size of 200 the finger must
            // move at least 100 pixels along the slider's axis.
            if (sliderKey instanceof ScrollableKeyRow)
            {
                if (Math.abs(e1.getY() - e2.getY()) < sliderKey.getPageSize() / 2f)
                {
                    return false;
                }
                return true;
            }
            else
            {
                if (Math.abs(e1.getX() - e2.getX()) < sliderKey.getPageSize() / 2f)
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private boolean isTabGesture(MotionEvent e1, MotionEvent e2)
    {
        if (tabKey != null && tabKey.isInside((int)e1.getX(), (int)e1.getY()))
        {
            if (scrolling)
            {
                return true;
            }
            // The tab scrolls only horizontally; a first segment of 60 needs 30 pixels of
            // horizontal movement.
            if (Math.abs(e1.getX() - e2.getX()) < tabKey.getFirstSegmentWidth() / 2f)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onFlingGesture(
            MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY)
    {
        // コード -5 のキー上で始まったフリングは処理しない
        FlickKey ignoredKey = keyboardView.getKeyByCode(-5);
        // A fling that starts on the -5 key returns false without any other handling.
        if (ignoredKey != null &&
                ignoredKey.isInside((int)downEvent.getX(), (int)downEvent.getY())) return false;

        // The tab is checked first, and each fling keeps only the velocity along its panel's axis.
        if (isTabGesture(downEvent, moveEvent))
        {
            tabHandle.startFling(velocityX, 0);
        }
        else if (isSliderGesture(downEvent, moveEvent))
        {
            if (sliderKey instanceof ScrollableKeyRow)
            {
                sliderHandle.startFling(0, velocityY);
            }
            else
            {
                sliderHandle.startFling(velocityX, 0);
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean onScrollGesture(
            MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY)
    {
        if (isTabGesture(downEvent, moveEvent))
        {
            scrolling = true;
            // The tab path returns true whatever isTouchOnScrollbar returns, while the slider path
            // passes its result on.
            tabKey.isTouchOnScrollbar(distanceX, 0);
        }
        else if (isSliderGesture(downEvent, moveEvent))
        {
            scrolling = true;
            return sliderKey.isTouchOnScrollbar(distanceX, distanceY);
        }
        else
        {
            return false;
        }
        return true;
    }

    @Override
    public void onPress(
            FlickKey pressingKey, int keyX, int keyY, TouchEventInfo.TouchEventInfoList eventList)
    {
        if (sliderHandle != null)
        {
            // A new touch halts any running fling and clears the scrolling flag, so each gesture
            // is judged afresh.
            sliderHandle.stopFling();
        }
        if (tabHandle != null)
        {
            tabHandle.stopFling();
        }
        scrolling = false;
        super.onPress(pressingKey, keyX, keyY, eventList);
    }

    @Override
    protected void handleKeyClick(FlickKey key)
    {
        int code = key.getPrimaryCode();
        if (code == -44)
        {
            keyboardView.view.enterSipLayout();
        }
        else if (code == -45)
        {
            keyboardView.view.exitSipLayout();
        }
        else
        {
            super.handleKeyClick(key);
        }
    }
}
