/*
 * Runs a keyboard panel that holds at most one scrolling slider key and an optional tab strip key,
 * both created from XML key elements that carry a "scroll" attribute. They are stored in sliderKey
 * and tabKey and then removed from the ordinary key list, so drawing, hit testing, invalidation
 * and margin shifts reach them through their own branches. shrinkSlider and expandSlider switch
 * the -44 toggle key and move the bottom-edge keys to match the slider height. initKeys stores the
 * slider scroll offset in a static field, and restoreSliderHeight applies it once and clears it,
 * so the value carries over to the next instance.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.util.List;

/**
 * {@link AtokKeyboardView} のメインパネルを基底クラス。
 * タブとかスライダーを有する。
 */
public abstract class BaseSliderKeyboard extends AbstractScrollKeyboard
implements PagerHost
{
    /**
     * When non-zero, drawKeys passes view.keyboardLayout.obtainViews of this id to the slider;
     * zero makes it draw with null.
     */
    protected int activeLayoutId = 0;
    /**
     * Chooses whether the ordinary keys are drawn with the layout's spare view or with null.
     */
    protected boolean showAllLabels = false;
    protected AbstractKeyPage sliderKey;
    protected EmojiCategoryKey tabKey;
    /**
     * History list taken from view.getPrimaryPanel at the end of releasePressedKeys;
     * CategoryKeyboard casts it to InputHistory.PairedHistory.
     */
    protected InputHistory.HistoryList keyLabels;
    /**
     * Set from the input mode helper in releasePressedKeys and set to null in onKeyboardShown; the
     * compact branch of prefKey reads its viewType, so releasePressedKeys must run first.
     */
    private KeyboardType keyboardConfig;
    /**
     * Static, so every instance shares it; zero means no offset is waiting for
     * restoreSliderHeight.
     */
    private static float savedSliderHeight;

    protected BaseSliderKeyboard(Context context, KeyboardType baseConfig,
            AtokKeyboardView view, KeyboardSettings settings,
            int layoutId)
    {
        super(context, baseConfig, view, settings, layoutId);
        singleColumn = false;
        multiRow = true;
        // sliderKey and tabKey are filled while the superclass builds the keys, and they are
        // removed here so that the list from getKeys holds neither. After the removal, index 0 of
        // that list is the key that scaleKeys and shrinkSlider treat as the toolbar.
        List<Keyboard.Key> keys = super.getKeys();
        if (sliderKey != null) keys.remove(sliderKey);
        if (tabKey != null) keys.remove(tabKey);
    }

    protected BaseSliderKeyboard(Context context, KeyboardType baseConfig,
            AtokKeyboardView view, KeyboardSettings settings)
    {
        this(context, baseConfig, view, settings, baseConfig.getXmlResId());
    }

    @Override
    protected final Keyboard.Key createKeyFromXml(
            Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser)
    {
        // A "vertical" scroll, or "horizontal" with the vertical-scroll setting on, builds a
        // ScrollableKeyRow. Any other "horizontal" builds a ScrollKeyRow, "tab" builds the tab
        // key, and a missing or other value builds an ordinary key.
        String scrollDir = parser.getAttributeValue(null, "scroll");
        int rows, cols;
        // rows and cols take either a resource reference, read through res.getInteger, or a
        // literal integer, and default to 1.
        int rowsAttrId = parser.getAttributeResourceValue(null, "rows", 0);
        if (rowsAttrId == 0)
        {
            rows = parser.getAttributeIntValue(null, "rows", 1);
        }
        else
        {
            rows = res.getInteger(rowsAttrId);
        }
        int colsAttrId = parser.getAttributeResourceValue(null, "cols", 0);
        if (colsAttrId == 0)
        {
            cols = parser.getAttributeIntValue(null, "cols", 1);
        }
        else
        {
            cols = res.getInteger(colsAttrId);
        }
        boolean vertScroll =
                BaseAtokInputMethodService.getInstance().getSettings().
                getSymbolVerticalScroll();
        if ("vertical".equals(scrollDir)
                || ("horizontal".equals(scrollDir) && vertScroll))
        {
            // A layout holds one slider; a second one would overwrite sliderKey, and this assert
            // only fires when assertions are enabled.
            assert sliderKey==null;
            // Integer division truncates before the +1: a default height of 120 with 3 rows and a
            // key_height_code of 40 gives 360/40+1 = 10.
            int key_height = parent.defaultHeight * rows /
                res.getDimensionPixelSize(R.dimen.key_height_code) + 1;
            sliderKey = new ScrollableKeyRow(
                    res, parent, x, y, parser, this, rows, key_height);
            return sliderKey;
        }
        else if ("horizontal".equals(scrollDir))
        {
            assert sliderKey==null;
            sliderKey = new ScrollKeyRow(res, parent, x, y, parser, this,
                rows, cols);
            return sliderKey;
        }
        else if ("tab".equals(scrollDir))
        {
            assert tabKey==null;
            tabKey = new EmojiCategoryKey(res, parent, x, y, parser, this);
            return tabKey;
        }
        else
        {
            return super.createKeyFromXml(res, parent, x, y, parser);
        }
    }

    @Override
    void drawKeys(Canvas canvas, boolean drawBackground)
    {
        // The background comes first, then the slider and the tab, and the ordinary keys last, so
        // those keys paint over the panels.
        KeyboardPainter painter = view.getPainter();
        if (drawBackground) painter.drawBackground(canvas);
        if (sliderKey != null)
        {
            if (activeLayoutId != 0)
            {
                sliderKey.drawKeys(canvas, painter,
                        view.keyboardLayout.obtainViews(activeLayoutId));
            }
            else
            {
                sliderKey.drawKeys(canvas, painter, null);
            }
        }
        if (tabKey != null)
        {
            tabKey.drawSegments(canvas, painter);
        }
        if (showAllLabels)
        {
            painter.drawKeys(canvas, super.getKeys(),
                    view.keyboardLayout.getSpareView());
        }
        else
        {
            painter.drawKeys(canvas, super.getKeys(), null);
        }
    }

    @Override
    final void scaleKeys(float scale)
    {
        super.scaleKeys(scale);
        if (sliderKey != null)
        {
            if (tabKey != null)
            {
                // タブキーを伸びる
                int toolbarHeight = getKeys().get(0).height;
                tabKey.updateHeight(toolbarHeight);

                // スライダー伸縮
                sliderKey.setBounds(toolbarHeight * 3, toolbarHeight);
            }
            else if (sliderKey instanceof ScrollableKeyRow)
            {
                // スライダー伸縮
                int toolbarHeight = getKeys().get(0).height;
                // Without a tab, only a ScrollableKeyRow is resized, using the second key's
                // height: a bottom row of 80 and a toolbar of 100 give setBounds(320, 100). A
                // ScrollKeyRow without a tab keeps its bounds.
                int bottomRowsHeight = getKeys().get(1).height;
                sliderKey.setBounds(bottomRowsHeight * 4, toolbarHeight);
            }
        }
    }

    void shrinkSlider(Rect sliderBounds)
    {
        if (sliderKey != null)
        {
            // The -44 key becomes -45 and gets the shrink icon and label. SliderTabKeyboardHandler
            // maps -44 to enterSipLayout and -45 to exitSipLayout, so the same key then does the
            // reverse. A dark theme picks the new_ icon variant.
            FlickKey toggle = getKeyByCode(-44);
            if (toggle != null)
            {
                toggle.codes[0] = -45;
                BaseAtokInputMethodService ims =
                        BaseAtokInputMethodService.getInstance();
                Resources res = ims.getResources();
                toggle.icon = res.getDrawable(
                        ims.getSettings().getTheme().isDarkTheme() ? R.drawable.new_key_kbd_shrink :
                        R.drawable.key_kbd_shrink);
                toggle.text = res.getString(R.string.key_prev_shrink);
            }

            // スライダーの高さを計算
            int top = view.getPaddingTop();
            int spaceBottom = 0;
            if (tabKey != null)
            {
                Keyboard.Key bottomRow = null;
                for (Keyboard.Key key : getKeys())
                {
                    if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0)
                    {
                        key.y = sliderBounds.height() - key.height - top;
                        bottomRow = key;
                    }
                }
                spaceBottom =
                        bottomRow == null ? 0 : bottomRow.height;
            }
            else if (sliderKey instanceof ScrollableKeyRow)
            {
                Keyboard.Key bottomRow = null;
                for (Keyboard.Key key : getKeys())
                {
                    if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0)
                    {
                        key.y = sliderBounds.height() - key.height - top;
                        bottomRow = key;
                    }
                }
                spaceBottom =
                        bottomRow == null ? 0 : bottomRow.height;
            }

            int toolbarHeight = getKeys().get(0).height;
            // Bounds height 800, top 10, toolbar 100 and a bottom key of 100 put that key at y 690
            // and give the slider 800-100-100-10 = 590.
            sliderKey.height = sliderBounds.height()
                    - toolbarHeight - spaceBottom - top;
            sliderKey.onLayout();

            // The key geometry has changed, so the action handler's repeat handler layout is reset
            // after onLayout.
            KeyboardActionHandler handler = createKeyboardBuilder(
                    BaseAtokInputMethodService.getInstance());
            handler.repeatHandler.resetLayout();
        }
    }

    void expandSlider()
    {
        if (sliderKey != null)
        {
            // Reverses shrinkSlider: the toggle goes back to code -44 and gets the expand icon and
            // label.
            FlickKey toggle = getKeyByCode(-44);
            if (toggle != null)
            {
                toggle.codes[0] = -44;
                BaseAtokInputMethodService ims =
                        BaseAtokInputMethodService.getInstance();
                Resources res = ims.getResources();
                toggle.icon = res.getDrawable(
                        ims.getSettings().getTheme().isDarkTheme() ? R.drawable.new_key_kbd_expand :
                        R.drawable.key_kbd_expand);
                toggle.text = res.getString(R.string.key_prev_expand);
            }

            sliderKey.onPress();
            // 下端のキーをスライダーの下に移動する
            if (tabKey != null)
            {
                for (Keyboard.Key key : getKeys())
                {
                    // Every key touching the bottom edge moves here; they go directly under the
                    // slider at toolbar height plus slider height.
                    if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0)
                    {
                        key.y = getKeys().get(0).height + sliderKey.height;
                    }
                }
            }
            else if (sliderKey instanceof ScrollableKeyRow)
            {
                for (Keyboard.Key key : getKeys())
                {
                    if ((key.edgeFlags & Keyboard.EDGE_BOTTOM) != 0)
                    {
                        key.y = getKeys().get(0).height + sliderKey.height;
                    }
                }
            }

            KeyboardActionHandler handler = createKeyboardBuilder(
                    BaseAtokInputMethodService.getInstance());
            handler.repeatHandler.resetLayout();
        }
    }

    @Override
    protected FlickKey getKeyAt(int x, int y)
    {
        // The tab is tested before the slider and the slider before the ordinary keys, so a point
        // inside both panels goes to the tab segment.
        if (tabKey != null && tabKey.isInside(x, y))
        {
            return tabKey.segmentAt(x, y);
        }
        else if (sliderKey != null && sliderKey.isInside(x, y))
        {
            return sliderKey.findKeyAt(x, y);
        }
        else
        {
            return super.getKeyAt(x, y);
        }
    }

    @Override
    protected String prefKey(Resources res, int row, int code)
    {
        // Returns the preference key for a margin, or null when no id is chosen. Codes 1 and 2
        // stand for the left and right margins.
        int prefId = 0;
        if (BaseAtokInputMethodService.getInstance().
                getSettings().getSpecialOwnMargin())
        {
            switch (row)
            {
            case 1:
                switch (code)
                {
                case 1:
                    prefId = R.string.pref_special_kbd_left_margin;
                    break;
                case 2:
                    prefId = R.string.pref_special_kbd_right_margin;
                    break;
                }
            }
            // Portrait (row 1) has its own keys; every other orientation uses the landscape ones.
            if (prefId == 0) switch (code)
            {
            case 1:
                prefId = R.string.pref_special_kbd_left_margin_land;
                break;
            case 2:
                prefId = R.string.pref_special_kbd_right_margin_land;
                break;
            }
        }
        else if (isCompact())
        {
            if (keyboardConfig.viewType == 3)
            {
                prefId = TenKeyKeyboard.getMarginStringId(row, code);
            }
            else if (keyboardConfig.viewType == 1)
            {
                prefId = QwertyKeyboard.getLabelResId(row, code);
            }
        }
        return prefId == 0 ? null : res.getString(prefId);
    }

    @Override
    public void releasePressedKeys()
    {
        BaseAtokInputMethodService ims =
                BaseAtokInputMethodService.getInstance();
        keyboardConfig = ims.getViewManager().getInputModeHelper().getLastKeyboardType();
        // With the own-margin setting off, multiRow turns false only when the tablet setting for
        // the current orientation and view type (3 or 1) is on. Other view types always get true.
        if (!ims.getSettings().getSpecialOwnMargin())
        {
            boolean isTablet = false;
            KeyboardSettings prefs = ims.getSettings();
            Configuration conf = ims.getResources().getConfiguration();
            if (keyboardConfig.viewType == 3)
            {
                isTablet = (prefs.getTenkeyTabletLand() && conf.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) ||
                    (prefs.getTenkeyTabletPort() && conf.orientation ==
                        Configuration.ORIENTATION_PORTRAIT);
            }
            else if (keyboardConfig.viewType == 1)
            {
                isTablet = (prefs.getQwertyTabletLand() && conf.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) ||
                    (prefs.getQwertyTabletPort() && conf.orientation ==
                        Configuration.ORIENTATION_PORTRAIT);
            }

            if (isTablet)
            {
                multiRow = false;
            }
            else
            {
                multiRow = true;
            }
        }
        // The SIP layout is entered or left to match the view's current input layout state.
        if (view.isInputLayoutActive())
        {
            view.enterSipLayout();
        }
        else
        {
            view.exitSipLayout();
        }

        // The superclass runs after multiRow and keyboardConfig are set, and keyLabels is fetched
        // only after it.
        super.releasePressedKeys();
        keyLabels = view.getPrimaryPanel(keyboardType);
    }

    @Override
    public void onKeyboardShown()
    {
        super.onKeyboardShown();
        keyboardConfig = null;
    }

    @Override
    public int getKeyOffset(int row)
    {
        // Each call also shifts the tab, the -77 key and the slider by the offset in the direction
        // of forward. The offset itself is returned unchanged.
        int offset = super.getKeyOffset(row);
        applyMargins(forward, offset);
        return offset;
    }

    KeyboardType getConfig()
    {
        return keyboardConfig;
    }

    protected void applyMargins(boolean moveLeft, int offset)
    {
        if (tabKey != null)
        {
            tabKey.resize(moveLeft, offset);
        }

        // The -77 key always loses offset from its width and moves right only when moveLeft. With
        // x 0, width 300 and offset 20 it becomes x 20, width 280, or x 0, width 280 when not
        // moveLeft.
        FlickKey toggle = getKeyByCode(-77);
        if (toggle != null)
        {
            if (moveLeft) toggle.x += offset;
            toggle.width -= offset;
        }

        if (sliderKey != null)
        {
            sliderKey.shift(moveLeft, offset);
        }
    }

    @Override
    public void refresh()
    {
        if (sliderKey != null)
        {
            // Calls the superclass invalidateKey directly, so the strip logic of the override
            // below is skipped.
            super.invalidateKey(sliderKey);
        }
    }

    @Override
    public void setVisibleRange(int firstIndex, int lastIndex)
    {
    }

    @Override
    void invalidateKey(Keyboard.Key key)
    {
        // The test uses only the key's top-left corner. A ScrollableKeyRow also repaints the key's
        // column over the slider's full height, and any other slider repaints the key's row over
        // its full width.
        if (sliderKey != null && sliderKey.containsPoint(key.x, key.y))
        {
            // スライダーパネルの該当部分も再描画
            AbstractKeyPage slider = sliderKey;
            if (slider instanceof ScrollableKeyRow)
            {
                int sliderStart = slider.y;
                int sliderEnd = slider.y + slider.height;
                super.invalidateRect(key.x, sliderStart,
                        key.x + key.width, sliderEnd);
            }
            else
            {
                int sliderStart = slider.x;
                int sliderEnd = slider.x + slider.width;
                super.invalidateRect(sliderStart, key.y,
                        sliderEnd, key.y + key.height);
            }
        }
        // The key's own area is invalidated in every case.
        super.invalidateKey(key);
    }

    void initKeys()
    {
        // Stores the scroll offset, not a height, for restoreSliderHeight on a later instance.
        savedSliderHeight = sliderKey.scrollOffset;
    }

    void restoreSliderHeight()
    {
        // A saved offset of exactly 0 cannot be told apart from no saved offset, so nothing is
        // scrolled then; a restored value is cleared so it applies only once.
        if (savedSliderHeight != 0)
        {
            sliderKey.scrollBy(savedSliderHeight);
            savedSliderHeight = 0;
        }
    }

    protected int getTabWidth()
    {
        // Zero when the panel has no tab.
        return tabKey == null ? 0 : tabKey.width;
    }
}
