/*
 * Lists fixed-form sentences from a content provider in the slider, grouped by category.
 * loadCategories reads the category names and ids and puts a history entry at index 0.
 * selectCategory fills three parallel candidate arrays, from keyLabels for history or from that
 * category's sentences URI otherwise. When emoji are not allowed, it drops entries whose reading
 * contains a private-use char. bindRow maps slider rows onto those arrays, two entries per row for
 * history and one otherwise. The -77 key shows the category and opens a popup whose choice calls
 * selectCategory back, and a -80 key sends its sentence and records it in history.
 */
package com.taltero.mobile.core.keyboard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.fixedform.BaseSentenceProvider;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.MenuPopupWindow;
import com.welralin.atokmobile.service.R;

/**
 * BaseAtokKeyboard with a fixed-form sentence panel.
 */
public final class CategoryKeyboard extends BaseSliderKeyboard
{
    /**
     * Column sets for the category query and the sentence query; readCursor needs "_id" and
     * "title" in both.
     */
    private static final String[] titleProjection =
        new String[] { "_id", "title" };
    private static final String[] contentProjection =
        new String[] { "_id", "title", "content" };
    /**
     * Static category index saved by initKeys for the next instance; -1 means none is pending.
     */
    private static int lastCategory = -1;

    /**
     * candidateIds, candidateTexts and candidateReadings are parallel and always replaced
     * together, so they keep equal lengths.
     */
    private long[] candidateIds;
    private String[] candidateTexts;
    private String[] candidateReadings;
    /**
     * Index 0 is the history entry with id 0; provider categories start at index 1.
     */
    private long[] categoryIds;
    private String[] categoryNames;
    /**
     * Index into categoryNames; it starts at 2 and is clamped to the last index when
     * releasePressedKeys reselects it.
     */
    private int selectedCategory = 2;
    /**
     * Used only to measure text for ellipsizing labels, with the align-left key text size.
     */
    private TextPaint labelPaint = new TextPaint();
    private final float labelPadding;
    private KeyboardActionHandler touchHandler;

    public CategoryKeyboard(Context context, KeyboardType baseConfig,
            AtokKeyboardView view, KeyboardSettings settings)
    {
        super(context, baseConfig, view, settings);
        // Recomputed whenever getPageIndex can change: with pageLimit 4 it is 5 for one entry per
        // row and 10 for history's two.
        activeLayoutId = (sliderKey.pageLimit+1) * getPageIndex();
        showAllLabels = true;

        // 一行表示のパネルで省略記号をいれるための処理
        labelPaint.setTextSize(context.getResources().getDimension(
                R.dimen.key_align_left_text_size));
        labelPadding = context.getResources().getDimension(
                R.dimen.key_align_left_padding);
    }

    @Override
    public void releasePressedKeys()
    {
        super.releasePressedKeys();

        // After loadCategories there is always at least the history entry, so the clamped index is
        // never negative here. A stored 2 with two names becomes 1.
        loadCategories();
        selectCategory(Math.min(categoryNames.length-1, selectedCategory));

        // Runs after the selection so that a remembered category and scroll offset take priority.
        restoreSliderHeight();
    }

    @Override
    public void onKeyboardShown()
    {
        // Both category arrays share the empty candidate arrays, so applyMargins skips the label
        // until categories load again.
        candidateTexts = new String[0];
        candidateIds = new long[0];
        categoryNames = candidateTexts;
        categoryIds = candidateIds;
        sliderKey.scrollToPage(0);
        super.onKeyboardShown();
    }

    @Override
    public boolean isCompact()
    {
        return false;
    }

    private ContentResolver contentResolver()
    {
        return view.getContext().getContentResolver();
    }

    private void readCursor(Cursor cursor,
            long[] ids, String[] titles, String[] contents, int index)
    {
        // Rows are written from index onward, so arrays must hold index plus the row count.
        // contents may be null when the projection lacks "content", because getColumnIndex then
        // returns -1. The caller closes the cursor.
        if (cursor.moveToFirst())
        {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int contentColumn =
                cursor.getColumnIndex("content");
            do
            {
                ids[index] = cursor.getLong(idColumn);
                if (contentColumn >= 0)
                {
                    contents[index] = cursor.getString(contentColumn);
                }
                String title = cursor.getString(titleColumn);
                titles[index++] = title;
            }
            while (cursor.moveToNext());
        }
        LogGuard.assertTrue(ids.length == 0 || titles[titles.length-1] != null);
    }

    private void removeEmptyCandidates()
    {
        // Counting first sizes the new arrays exactly, then a second pass copies the kept entries
        // in order. Five readings with two private-use ones give arrays of three.
        int roomNeeded = candidateIds.length;
        for (String reading : candidateReadings)
        {
            if (DeviceUtils.containsPrivateUseChar(reading))
            {
                roomNeeded--;
            }
        }
        long[] newIds = new long[roomNeeded];
        String[] newTexts = new String[roomNeeded];
        String[] newReadings = new String[roomNeeded];
        int index = 0;
        for (int i=0, n=candidateIds.length; i < n; i++)
        {
            if (!DeviceUtils.containsPrivateUseChar(candidateReadings[i]))
            {
                newIds[index] = candidateIds[i];
                newTexts[index] = candidateTexts[i];
                newReadings[index] = candidateReadings[i];
                index++;
            }
        }

        candidateIds = newIds;
        candidateTexts = newTexts;
        candidateReadings = newReadings;
    }

    private void loadCategories()
    {
        Cursor cursor = contentResolver().query(BaseSentenceProvider.CATEGORIES_URI,
                titleProjection, null, null, null);
        try
        {
            // One extra slot holds the literal history label at index 0, and the provider rows go
            // from index 1.
            String[] titles = new String[cursor.getCount()+1];
            long[] ids = new long[titles.length];
            titles[0] = "\u5c65\u6b74"; // 履歴
            readCursor(cursor, ids, titles, null, 1);
            categoryIds = ids;
            categoryNames = titles;
        }
        finally
        {
            cursor.close();
        }
    }

    private void showCategoryPopup()
    {
        loadCategories();
        // Reloading first lets the menu show categories added since the last load; the popup
        // preselects the current index, and the choice returns through onItemSelected.
        if (selectedCategory >= 0 && selectedCategory < categoryIds.length)
        {
            View layout = view.inflateView(R.layout.popup_menu_category);
            MenuPopupWindow menuWindow = new MenuPopupWindow(
                    layout, categoryNames, null, touchHandler,
                    selectedCategory, R.style.AnimationFadePopup);
            touchHandler.showPopupWindow(menuWindow);
        }
    }

    private void selectCategory(int categoryIndex)
    {
        selectedCategory = categoryIndex;
        FlickKey categoryLabel = getKeyByCode(-77);

        // A negative index means no categories, which the assert expects. The label key is then
        // disabled and blanked.
        if (categoryIndex < 0)
        {
            assert categoryIds.length == 0;
            categoryLabel.enabled = false;
            categoryLabel.setLabel(null);
            sliderKey.scrollToPage(0);
            refresh();
        }
        else
        {
            categoryLabel.enabled = true;
            long categoryId = categoryIds[categoryIndex];
            String categoryName = categoryNames[categoryIndex];
            // The label is ellipsized to the key width before " ▼" is added, while text keeps the
            // full name.
            categoryLabel.setLabel(ellipsizeLabel(
                            categoryName, categoryLabel.width).toString() + " \u25bc");
            categoryLabel.text = categoryName + " \u25bc";

            if (categoryIndex == 0)
            { // 履歴
                // History entries take their label from keyLabels and their reading from the
                // paired content, so keyLabels must be a PairedHistory. The ids stay 0.
                int numHistorySentences = keyLabels.size();
                long[] sentenceIds = new long[numHistorySentences];
                String[] sentenceTexts = new String[numHistorySentences];
                String[] sentenceReadings =
                    new String[numHistorySentences];
                for (int i=0; i < numHistorySentences; i++)
                {
                    sentenceTexts[i] = keyLabels.get(i).toString();
                    sentenceReadings[i] = ((InputHistory.PairedHistory)keyLabels).
                        getContent(i).toString();
                }
                candidateIds = sentenceIds;
                candidateTexts = sentenceTexts;
                candidateReadings = sentenceReadings;
                if (!BaseAtokInputMethodService.getInstance().
                        isEmojiAllowed())
                {
                    removeEmptyCandidates();
                }
            }
            else
            {
                // 内容が空でない定型文を読込む
                String filter = "length(".concat("content").concat(")>0");
                Cursor data = contentResolver().query(
                        BaseSentenceProvider.getSentencesUri(categoryId),
                        contentProjection, filter, null, null);

                try
                {
                    long[] sentenceIds = new long[data.getCount()];
                    String[] sentenceTexts = new String[sentenceIds.length];
                    String[] sentenceReadings = new String[sentenceIds.length];
                    // The content column is stored as the reading, which bindRow sets as the text
                    // sent on click.
                    readCursor(data, sentenceIds, sentenceTexts, sentenceReadings, 0);
                    candidateIds = sentenceIds;
                    candidateTexts = sentenceTexts;
                    candidateReadings = sentenceReadings;
                    if (!BaseAtokInputMethodService.getInstance().
                            isEmojiAllowed())
                    {
                        removeEmptyCandidates();
                    }
                }
                finally
                {
                    data.close();
                }
            }
            // History has two entries per row, so with pageLimit 4 this gives 10 instead of 5; the
            // slider then starts from page 0.
            activeLayoutId = (sliderKey.pageLimit+1) * getPageIndex();
            sliderKey.scrollToPage(0);
            refresh();
        }
    }

    private CharSequence ellipsizeLabel(String label, float width)
    {
        return TextUtils.ellipsize(label.trim(), labelPaint,
                width, TextUtils.TruncateAt.END);
    }

    @Override
    public int getPageCount()
    {
        // Ceiling division by entries per row: five history entries at two per row give (5+2-1)/2
        // = 3 pages, and null arrays give 0.
        return candidateTexts == null
            ? 0
            : (candidateTexts.length+getPageIndex()-1) / getPageIndex();
    }

    @Override
    public int getPageIndex()
    {
        // Entries per slider row, which bindRow, getPageCount and activeLayoutId all use: two for
        // history and one for any other category.
        return selectedCategory == 0 ? 2 : 1;
    }

    @Override
    public void bindRow(int slotIndex, KeyRowGroup slot)
    {
        LogGuard.checkObjectDebug(this, "setupRow : " + slotIndex);
        for (int i=0; i < getPageIndex(); i++)
        {
            // Entries are numbered from 1 in the label. Slots past the end are cleared but stay
            // left-aligned.
            int stringIndex = getPageIndex()*slotIndex + i;
            if (stringIndex < candidateTexts.length)
            {
                String candidate = candidateTexts[stringIndex];
                slot.setPopup(i, candidate);
                slot.setLabel(i, ellipsizeLabel((stringIndex+1) + ".  " +
                                candidate, slot.getWidth(0)-labelPadding*2));
                slot.setText(i, candidateReadings[stringIndex]);
                slot.setAlignLeft(i, true);
            }
            else
            {
                slot.setLabel(i, null);
                slot.setText(i, null);
                slot.setAlignLeft(i, true);
            }
        }
    }

    @Override
    protected void applyMargins(boolean moveLeft, int offset)
    {
        // After the superclass narrows the -77 key, the label is re-ellipsized to the new width
        // and the slider pages are laid out again; selectedCategory must index categoryNames here.
        super.applyMargins(moveLeft, offset);

        FlickKey categoryLabel = getKeyByCode(-77);

        if (categoryNames != null && categoryNames.length > 0)
        {
            categoryLabel.setLabel(ellipsizeLabel(
                            categoryNames[selectedCategory],
                            categoryLabel.width).toString() + " \u25bc");
            sliderKey.layoutPages();
        }
    }

    @Override
    void shrinkSlider(Rect sliderBounds)
    {
        super.shrinkSlider(sliderBounds);

        // The base class has just relaid the slider, so activeLayoutId is rebuilt from its current
        // pageLimit.
        activeLayoutId = (sliderKey.pageLimit+1) * getPageIndex();
    }

    @Override
    void expandSlider()
    {
        super.expandSlider();

        activeLayoutId = (sliderKey.pageLimit+1) * getPageIndex();
    }

    @Override
    void initKeys()
    {
        super.initKeys();

        // The category is kept in a static next to the saved scroll offset so a later instance can
        // restore both.
        lastCategory = selectedCategory;
    }

    @Override
    void restoreSliderHeight()
    {
        if (lastCategory != -1)
        {
            // selectCategory scrolls to page 0, so the base restore runs after it; otherwise the
            // saved offset would be undone.
            selectCategory(Math.min(categoryNames.length-1, lastCategory));
            lastCategory = -1;
        }
        super.restoreSliderHeight();
    }

    @Override
    KeyboardActionHandler createKeyboardBuilder(BaseAtokInputMethodService ims)
    {
        // Built once and cached, with a null tab, so only slider gestures are routed. A -80 click
        // sends the text, stores its caption and text as a history pair, then sends -79. Other
        // codes, including -44 and -45, fall through to the superclass.
        if (touchHandler == null)
        {
            touchHandler = new SliderTabKeyboardHandler(
                    ims, this, sliderKey, null)
            {
                @Override
                protected void handleKeyClick(FlickKey key)
                {
                    switch (key.getPrimaryCode())
                    {
                    case -77:
                        CategoryKeyboard.this.showCategoryPopup();
                        break;
                    case -80:
                        super.sendTextWithFlag(key.text, false);
                        // add selected sentence to history
                        String caption = key.caption.toString();
                        ((InputHistory.PairedHistory)CategoryKeyboard.this.keyLabels).addPair(
                                caption, key.text);
                        super.sendKeyCode(-79);
                        break;
                    default:
                        super.handleKeyClick(key);
                    }
                }

                @Override
                public void onItemSelected(int itemIndex)
                {
                    if (itemIndex < 0)
                    {
                        super.onItemSelected(itemIndex);
                    }
                    else
                    {
                        CategoryKeyboard.this.selectCategory(itemIndex);
                    }
                }
            };
        }
        return touchHandler;
    }
}
