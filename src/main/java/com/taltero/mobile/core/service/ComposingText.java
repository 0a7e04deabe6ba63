/*
 * Holds the engine's preedit text plus a highlighted range and a span mode, and turns them into a
 * SpannableString for display. ComposingTextBuilder reads the preedit, focus offset, focus length
 * and input state from AtokEngine, picks one of two subclasses, and writes the protected fields
 * directly. Each subclass's toSpannable then maps spanMode and the cursor range to background,
 * foreground and underline spans. spanMode 0 means no highlight, and 4 marks the character before
 * the cursor during cyclic input. Modes 1 to 3 follow the engine's input state while a clause is
 * focused. equals and hashCode cover all five fields.
 */
package com.taltero.mobile.core.service;

import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.CyclicCharSet;

import java.io.IOException;

/**
 * 未確定文字列とその強調区間の情報を保持します。
 */
abstract class ComposingText {
    // 空の未確定文字列
    static final ComposingText EMPTY = new DefaultComposingText("");

    // ハイライト制御色定義
    // - 黒区間
    private static final ForegroundColorSpan blackForegroundSpan = new ForegroundColorSpan(0xff000000);
    // - 下線
    private static final UnderlineSpan underlineSpan = new UnderlineSpan();

    protected String text; // 未変換の文字列

    // マーキング
    protected boolean hasConversion; // 変換中フラグ
    /**
     * cursorStart and cursorEnd form a half-open range [start, end) in characters of text;
     * toSpannable handles ends that run past the text.
     */
    protected int cursorStart; // 強調区間の先頭
    protected int cursorEnd; // 強調区間の末尾
    /**
     * 0 is no highlight, 1 to 3 come from the input state when there is a focused clause, and 4 is
     * the cyclic-input character.
     */
    protected int spanMode = 0; // 強調区間の色分け種別

    // コンストラクタ
    protected ComposingText(String text) {
        assert (text != null);

        this.text = text;
    }

    public final int length() {
        return text.length();
    }

    @Override
    public boolean equals(Object o) {
        // The subclass is not compared, so a highlighted and a default instance with the same
        // fields are equal.
        if (o instanceof ComposingText) {
            ComposingText tx = (ComposingText) o;
            return text.equals(tx.text) && hasConversion == tx.hasConversion && spanMode == tx.spanMode
                    && cursorStart == tx.cursorStart && cursorEnd == tx.cursorEnd;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The sign of the text hash flips with hasConversion, then spanMode, cursorStart and
        // cursorEnd are XORed in at shifts 1, 8 and 16; multiplication binds before XOR.
        return (hasConversion ? 1 : -1) * text.hashCode() ^ (spanMode << 1) ^ (cursorStart << 8) ^ (cursorEnd << 16);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    public abstract SpannableString toSpannable();

    static class ComposingTextBuilder {
        private static final boolean isSpecialDevice;

        static {
            // Computed once when the class loads, by comparing Build.PRODUCT with three fixed
            // values.
            String product = Build.PRODUCT;
            isSpecialDevice = "SC-02B".equals(product)
                    || "SC-01C".equals(product)
                    || "SC-02C".equals(product);
        }

        private boolean isEmailEditor;

        /**
         * Must run before build to take effect; until then isEmailEditor is false and build always
         * makes a DefaultComposingText.
         */
        void setEditorInfo(EditorInfo editorInfo) {
            isEmailEditor = isSpecialDevice
                    && "com.android.email".equals(editorInfo.packageName);
        }

        ComposingText build(AtokEngine engine, CyclicCharSet cyclicCharSet) {
            {
                String origin = engine.getPreedit();

                ComposingText composing;
                if (isEmailEditor) {
                    composing = new HighlightedComposingText(origin);
                } else {
                    composing = new DefaultComposingText(origin);
                }
                // An empty preedit returns the instance with all defaults: no conversion, spanMode
                // 0 and a range of 0 to 0.
                if (origin.length() > 0) {
                    int conv = engine.getFocusLength();
                    int kpos = engine.getFocusOffset();

                    // Cyclic highlighting wins over focus highlighting whenever a cyclic set is
                    // given and the cursor is past the first character.
                    boolean usecs = cyclicCharSet != null && kpos > 0;

                    composing.hasConversion = conv > 0;
                    if (usecs) {
                        // 巡回入力中はカーソル直前の1文字を強調
                        composing.spanMode = 4;
                        // Example: focus offset 3 gives the range [2, 3), the single character
                        // just before the cursor.
                        composing.cursorStart = kpos - 1;
                        composing.cursorEnd = kpos;
                    } else {
                        // With no focused clause and no cyclic input, spanMode stays 0 while
                        // hasConversion is false.
                        if (conv > 0) {
                            AtokEngine.InputState syn = engine.getInputState();
                            // Example: focus offset 2 and focus length 3 give the range [2, 5).
                            composing.cursorStart = kpos;
                            composing.cursorEnd = kpos + conv;

                            // Clause-gap moves and an empty candidate state map to 3, the state
                            // before conversion to 1, and every other state to 2.
                            switch (syn) {
                            case MOVE_CLAUSE_GAP:
                            case CANDIDATE_EMPTY:
                                composing.spanMode = 3;
                                break;
                            case BEFORE_CONVERT:
                                composing.spanMode = 1;
                                break;
                            default:
                                composing.spanMode = 2;
                                break;
                            }
                        }
                    }
                }
                return composing;
            }
        }
    }

    /**
     * 未確定文字列の装飾 (メールアプリ向け)。
     * 
     */
    private static class HighlightedComposingText extends ComposingText {

        // ハイライトの変化色
        private static final BackgroundColorSpan convertingSpan = new BackgroundColorSpan(0xfff0f0ff);

        // ハイライトの強調区間色
        private static final BackgroundColorSpan inactiveSpan = new BackgroundColorSpan(0xff8888ff);
        private static final BackgroundColorSpan selectionSpan = new BackgroundColorSpan(0xff66cdaa);

        HighlightedComposingText(String text) {
            super(text);
        }

        @Override
        public SpannableString toSpannable() {
            // The span objects are static and shared by every spannable made here; each one is set
            // at most once per spannable.
            SpannableString spannable = new SpannableString(text);

            int length = text.length();
            // 内容が空の場合 setSpan する意味はないので念のため
            if (length > 0) {
                // cend is the end of the focus range, clamped to the text; later it becomes the
                // start of the converting background.
                int cend = Math.min(cursorEnd, length);

                if (spanMode == 4) {
                    // The highlight is applied only when the cursor is within the text.
                    if (cursorEnd <= length) {
                        // In mode 4 nothing is highlighted when the range ends past the text.
                        spannable.setSpan(selectionSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (spanMode == 1) {
                    // Mode 1 highlights from the start up to one before cend. Example: length 5
                    // and cursorEnd 5 give selection [0, 4), then a converting background on [4,
                    // 5) when hasConversion is set.
                    cend--;
                    spannable.setSpan(selectionSpan, 0, cend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (spanMode != 0) {
                    // The full range is used if it fits, it is cut at the end if only the start
                    // fits, and otherwise the whole text is highlighted.
                    if (length > cursorStart && length >= cursorEnd) {
                        spannable.setSpan(selectionSpan, cursorStart, cursorEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (length > cursorStart) {
                        spannable.setSpan(selectionSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannable.setSpan(selectionSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                if (hasConversion) {
                    // Because of the decrement above, in mode 1 the converting background starts
                    // one character before the focus end.
                    spannable.setSpan(convertingSpan, cend, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(blackForegroundSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // 変換中マークは必ずつける<br/>
                spannable.setSpan(underlineSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
    }

    /**
     * 未確定文字列の装飾。
     * 
     */
    private static class DefaultComposingText extends ComposingText {

        // ハイライトの変化色
        private static final BackgroundColorSpan focusSpan = new BackgroundColorSpan(0xfff0f0ff);

        // ハイライトの強調区間色
        private static final BackgroundColorSpan plainSpan = new BackgroundColorSpan(0xff88e0f0);

        // ハイライトのカーソル色
        private static final ForegroundColorSpan whiteTextSpan = new ForegroundColorSpan(0xffffffff); // 白
        private static final BackgroundColorSpan blueBackgroundSpan = new BackgroundColorSpan(0xff0000ff); // 青
        private static final ForegroundColorSpan blackTextSpan = new ForegroundColorSpan(0xff000000); // 黒区間色
        /**
         * An alias of plainSpan, so mode 4 draws the same background as modes 1 and 2.
         */
        private static final BackgroundColorSpan unusedSpan = plainSpan;

        DefaultComposingText(String text) {
            super(text);
        }

        @Override
        public SpannableString toSpannable() {
            SpannableString spannable = new SpannableString(text);

            int length = text.length();
            // 内容が空の場合 setSpan する意味はないので念のため
            if (length > 0) {
                // The light background and black text cover the whole text first; the
                // mode-specific spans below then mark the focus range.
                if (hasConversion) {
                    spannable.setSpan(focusSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(blackForegroundSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Mode 3 shows white text on blue, with the same three ways of handling a range
                // that runs past the text as the other modes.
                if (spanMode == 3) {
                    if (length > cursorStart && length >= cursorEnd) {
                        spannable.setSpan(whiteTextSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable
                                .setSpan(blueBackgroundSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (length > cursorStart) {
                        spannable.setSpan(whiteTextSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(blueBackgroundSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannable.setSpan(whiteTextSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(blueBackgroundSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (spanMode == 4) {
                    // Unlike modes 1 to 3, mode 4 has no fallback, so a range starting at or past
                    // the end of the text draws no highlight.
                    if (length > cursorStart && length >= cursorEnd) {
                        spannable.setSpan(unusedSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(blackTextSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (length > cursorStart) {
                        spannable.setSpan(unusedSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(blackTextSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (spanMode != 0) {
                    if (length > cursorStart && length >= cursorEnd) {
                        spannable.setSpan(plainSpan, cursorStart, cursorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (length > cursorStart) {
                        spannable.setSpan(plainSpan, cursorStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannable.setSpan(plainSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // 変換中マークは必ずつける<br/>
                spannable.setSpan(underlineSpan, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
    }

}
