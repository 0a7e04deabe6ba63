/*
 * A candidate popup that lists pairs of strings from a table in one or two columns. A radio group
 * chooses whether the first or second string of each pair is shown and sent. setKanaTable loads
 * the pairs into the shared CandidateList in EISUKANA mode and records the table index of each
 * pair by list position. selectCandidate turns a tapped position back into a table index for the
 * input service. The choice is saved to shared preferences and restored when the popup view is
 * created. Measuring, drawing and row counting all depend on the column count, which comes from
 * the shape of the layout rect.
 */
package com.taltero.mobile.core.service;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import com.taltero.mobile.core.common.CandidateStyle;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

/**
 * 英数全角半角変換 候補
 *
 */
public final class PriorityCandidatePopup extends CandidatePopup implements RadioGroup.OnCheckedChangeListener {

    // 全角半角どちらを表示するか
    private boolean showReading = true;

    public PriorityCandidatePopup(BaseAtokInputMethodService service, KeyboardSettings settings) {
        super(service, settings);
    }

    @Override
    protected void applyStyle() {
        // EISUKANA mode makes ensureCapacity copy the readings when the list grows, and the pairs
        // added by addPair depend on that.
        candidates.setMode(CandidateList.Mode.EISUKANA);
        super.applyStyle();
    }

    final void setKanaTable(String[] kanatable) {
        // Logging is turned on only for a table of exactly 26 entries and off otherwise.
        LogGuard.setLogging(kanatable.length == 26);

        final int j = kanatable.length;
        CandidateList list = candidates;
        list.clear();
        // Maps each list position to the table index of its pair's first string.
        candidateValues = new int[13];
        int k = 0;

        // i walks the even index of each pair, while k counts only the pairs added to the list,
        // so it matches the list position.
        for (int i = 0; i < j; i += 2) {
            // Example: if the pair at index 2 has a null string it is skipped, and the pair at
            // index 4 takes list position 1, so candidateValues[1] = 4.
            if (kanatable[i] == null || kanatable[i + 1] == null) continue;

            list.addPair(kanatable[i], kanatable[i + 1]);
            candidateValues[k++] = i;
        }
        refreshPopup();
    }

    @Override
    protected boolean selectCandidate(int which) {
        if (which >= 0 && which < candidateValues.length) {
            // Adding 1 selects the second string of the pair when showReading is set; e.g.
            // position 1 holding 4 sends 5.
            inputService.eisukanaConvert(candidateValues[which] + (showReading ? 1 : 0));

            if (popupWindow.isShowing())
                popupWindow.dismiss();

            return true;
        }
        return false;
    }

    @Override
    protected void ensureDefaultCellWidth(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputed on every measure from the current width spec and column count, with no
        // caching.
        defaultCellWidth = computeDefaultCellWidth(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested height is rows times the preferred row height and the width is the sum of
        // the column widths; resolveSize then fits both to the specs.
        final int rowHeight = getPreferredRowHeight();
        final int height = getRowCount() * rowHeight;
        int requestedWidth = 0;
        for (int w : computeColumnWidths())
            requestedWidth += w;
        setMeasuredDimension(resolveSize(requestedWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void layoutItems() {
        // no need to implement.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = this.paint;
        final CandidateStyle style = this.style;
        final int colorRecommended = style.recommendedColor;
        final int colorBase = style.baseColor;
        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();

        if (rows == 0) {
            LogGuard.checkObjectInfo(this, "onDraw rows = 0");
            return;
        }

        final int columns = widths.length;
        final int count = candidates.size();
        // Row height comes from the actual view height, which may differ from the preferred height
        // used when measuring.
        final int rowHeight = getHeight() / rows;
        final Shader paintShader = paint.getShader();

        // The background uses a vertical gradient unless the simple design is on; the old shader
        // is restored afterwards so text and lines are drawn without it.
        if (!inputService.getSettings().isSimpleDesign()) {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), this.style.colors, this.style.positions,
                    Shader.TileMode.CLAMP));
        } else {
            paint.setColor(this.style.colors[0]);
        }

        // The background is at least cachedHorizontalRange wide, even when the view is narrower.
        int width = getWidth() < cachedHorizontalRange ? cachedHorizontalRange : getWidth();
        canvas.drawRect(new Rect(0, 0, width, getHeight()), paint);

        paint.setShader(paintShader);

        final float cellTextSize = getFontHeight();
        final float textSize = cellTextSize;
        paint.setTextSize(textSize);
        // Centers the text baseline in the row; ascent is negative. Example: row 40, ascent -12,
        // descent 4 gives (40 + 12 - 4) / 2 = 24.
        final float textPaddingTop = (rowHeight - paint.ascent() - paint.descent()) * 0.5f;

        int index = 0;
        for (int i = 0, left = 0; i < columns; i++) {
            int right = left + widths[i];
            float textX = innerPadding + left;

            // Candidates fill the grid column by column. Example: 3 rows and 5 items put indices 0
            // to 2 in the first column and 3 to 4 in the second.
            for (int j = 0; j < rows && index < count; j++, index++) {
                final float textY = rowHeight * j + textPaddingTop;

                if (index == pressedIndex) {
                    final int top = rowHeight * j;
                    // draw cell
                    style.selector.setBounds(left, top, right, top + rowHeight);
                    style.selector.draw(canvas);
                }

                paint.setTextSize(textSize);
                if (index == selectedIndex) {
                    paint.setFakeBoldText(true);
                    paint.setColor(colorRecommended);
                } else {
                    paint.setFakeBoldText(false);
                    paint.setColor(colorBase);
                }

                // A null string ends drawing at once, leaving out the rest of the cells and the
                // dividers that follow.
                String word = showReading ? candidates.getReading(index) : candidates.getCandidate(index);
                if (word == null)
                    return;

                // draw candidate
                canvas.drawText(word, textX, textY, paint);
            }

            // in case of last column, skip drawing 'divisor'
            if (i < columns - 1) {
                paint.setColor(style.tintColor);
                canvas.drawLine(0.5f + right, 0, 0.5f + right, getHeight() + 1, paint);
            }
            left = right;
        }
        // A top border spans the full view width after all the columns are drawn.
        paint.setColor(style.tintColor);
        canvas.drawLine(0, 0, getWidth(), 0, paint);
    }

    @Override
    protected int getRowCount() {
        // Ceiling division of the non-null entries by the column count, e.g. 5 entries in 2
        // columns give 3 rows.
        return (candidates.countValid() + getColumnCount() - 1) / getColumnCount();
    }

    private int getColumnCount() {
        Rect layoutRect = getLayoutRect();
        // Two columns when the layout rect is wider than it is tall, otherwise one.
        return layoutRect.width() > layoutRect.height() ? 2 : 1;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // ラジオボタンの選択状態保存
        Resources resource = inputService.getResources();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(inputService.getApplicationContext());
        String prefKey = resource.getString(R.string.pref_kanaeisu_window_radio);
        // The half-width radio stores 0 and shows the second string; the full-width radio stores 1
        // and shows the first. createPopupView reads the same values. Other ids return without
        // saving or relayout.
        if (checkedId == R.id.radio_half_width) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(prefKey, 0);
            editor.commit();
            showReading = true;
        } else if (checkedId == R.id.radio_full_width) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(prefKey, 1);
            editor.commit();
            showReading = false;
        } else {
            return;
        }
        // Relayout is needed because the strings shown, and with them the column widths, have
        // changed.
        resetLayout();
    }

    @Override
    protected int computeDefaultCellWidth(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The width is split into one more part than the column count, e.g. 600 px with 2 columns
        // gives 200.
        return width / (getColumnCount() + 1);
    }

    @Override
    protected View createPopupView() {
        View popupView = super.createPopupView();
        RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.RadioGroup);

        // ラジオボタン初期状態設定
        if (radioGroup != null) {
            // The listener is attached before check(), so check() can fire onCheckedChanged, which
            // writes the same value back and resets the layout.
            radioGroup.setOnCheckedChangeListener(this);

            PreferenceReader reader = new PreferenceReader(inputService);
            // Defaults to 0, the half-width choice; any value other than 0 selects the full-width
            // radio.
            int value = reader.getInt(R.string.pref_kanaeisu_window_radio, 0);
            if (value == 0) {
                radioGroup.check(R.id.radio_half_width);
                showReading = true;
            } else {
                radioGroup.check(R.id.radio_full_width);
                showReading = false;
            }
        }

        return popupView;
    }
}
