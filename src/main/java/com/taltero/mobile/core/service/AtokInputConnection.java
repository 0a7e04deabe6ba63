/*
 * Wraps the editor's InputConnection so the input method can track what it has just composed,
 * committed or deleted, and undo it later. create picks either the plain wrapper or the
 * per-character DiffInputConnection from the settings and editor attributes, and rebind points an
 * existing wrapper at a new connection. Three shared fields, composing, committedLength and
 * pendingText, are updated by commits, deletions and composing calls. deleteComposingText uses
 * them either to remove the last commit or to restore text that deletions removed. applyComposing
 * is the entry point for composing text and can check the result by reading back the text before
 * the cursor.
 */
package com.taltero.mobile.core.service;

import android.os.Build;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.taltero.mobile.core.AtokException;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;

/**
 * 変換テキストの送信に関する機能を提供します。
 */
class AtokInputConnection extends InputConnectionWrapper {
    /**
     * True only for special text fields (per ImUtilities.isSpecialTextInput) that either belong to
     * package com.android.browser or run on an API level from ICE_CREAM_SANDWICH up to, but not
     * including, KITKAT. The result turns on the space workaround in applyComposing.
     */
    private static boolean needsFallback(EditorInfo attribute) {
        return ("com.android.browser".equals(attribute.packageName) ||
                (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) &&
                ImUtilities.isSpecialTextInput(attribute);
    }

    /**
     * Returns null when there is no connection to wrap. DiffInputConnection is chosen only when
     * the not-update-composing setting is on and the field is special text input. Either way the
     * field name and input type are recorded so rebind can tell whether the same field came back.
     */
    public static AtokInputConnection create(InputConnection original, EditorInfo attribute) {
        AtokInputConnection result;
        if (original == null) {
            result = null;
        } else {
            if (BaseAtokInputMethodService.getInstance().getSettings().getNotUpdateComposing() && ImUtilities.isSpecialTextInput(attribute)) {
                result = new DiffInputConnection(original);
            } else {
                result = new AtokInputConnection(original);
            }
            result.needsSpaceFix = needsFallback(attribute);
            result.lastFieldName = attribute.fieldName;
            result.lastInputType = attribute.inputType;
        }
        return result;
    }

    /**
     * Keeps its own reference to the wrapped connection because rebind compares a new target
     * against it.
     */
    private AtokInputConnection(InputConnection original) {
        // setTarget() による接続先の差し替えを許可します。
        super(original, true);
        this.connection = original;
    }

    /**
     * Last connection given to create or rebind; used only for the identity check in rebind when
     * both field names are null.
     */
    private InputConnection connection;
    /**
     * Set from needsFallback; enables the commit-and-delete of a space in applyComposing.
     */
    private boolean needsSpaceFix;
    private String lastFieldName;
    private int lastInputType;

    /**
     * Retargets the wrapper and clears all tracking state. Returns true when the field looks
     * unchanged: equal field names and equal input types, or, when both field names are null, the
     * same connection object and equal input types. A non-null old name against a null new one
     * gives false. A null connection changes nothing and returns false.
     */
    public boolean rebind(InputConnection original, EditorInfo attribute) {
        boolean anyChanged = false;
        if (original != null) {
            setTarget(original);
            committedLength = 0;
            composing = ComposingText.EMPTY;
            this.needsSpaceFix = needsFallback(attribute);
            this.pendingText = null;
            anyChanged =
                    (lastFieldName == null && attribute.fieldName == null ? connection == original : lastFieldName == null ? false : lastFieldName.equals(attribute.fieldName)) &
                            lastInputType == attribute.inputType;
            connection = original;
            lastFieldName = attribute.fieldName;
            lastInputType = attribute.inputType;
        }
        return anyChanged;
    }

    /**
     * Text removed by recent backward deletions, which deleteComposingText can commit back; any
     * commit clears it.
     */
    private String pendingText;
    /**
     * Length of the last commitText, so deleteComposingText can remove that text again; zeroed by
     * rebind, resetPending and most keys.
     */
    protected int committedLength;

    /**
     * Undoes the last action when something is pending. A recorded commit is deleted by its
     * length; otherwise the text held from deletions is committed back. Returns false when nothing
     * is pending. Example: after commitText("abc"), committedLength is 3, so three characters
     * before the cursor are removed.
     */
    public boolean deleteComposingText() {
        boolean result = false;
        if (hasPending()) {
            // 入力中の文字列を消去します。
            setComposingText("", 1);
            composing = ComposingText.EMPTY;
            if (committedLength > 0) {
                // Calls super so that this class's deleteSurroundingText does not add the removed
                // text to pendingText.
                super.deleteSurroundingText(committedLength, 0);
                resetPending(true);
            } else if (pendingText != null && pendingText.length() > 0) {
                // commitText clears pendingText and sets committedLength; resetPending then zeroes
                // the length so the restored text cannot itself be undone.
                commitText(pendingText, 1);
                resetPending(true);
            }
            result = true;
        }
        return result;
    }

    /**
     * Always zeroes committedLength; pendingText is dropped only when clearPending is true.
     */
    public void resetPending(boolean clearPending) {
        committedLength = 0;
        if (clearPending) {
            pendingText = null;
        }
    }

    /**
     * キー送信時にPending情報を消去します。
     */
    public void onKey(int primaryCode) {
        // The listed codes leave pending state untouched. -5 forgets only the last commit length.
        // Any other code above the threshold clears both. Codes at or below the threshold also
        // leave state untouched.
        switch (primaryCode) {
            case -98:
            case -95:
            case -75:
            case -73:
            case -71:
            case -51:
            case -19:
            case -2:
            case -1:
                break;
            case -5:
                resetPending(false);
                break;
            default:
                if (primaryCode > -267387136) {
                    resetPending(true);
                }
                break;
        }
    }

    /**
     * True while either a commit length or restorable deleted text is held.
     */
    public boolean hasPending() {
        return committedLength > 0 || (pendingText != null && pendingText.length() > 0);
    }

    /**
     * Last composing text sent through applyComposing. It is set to ComposingText.EMPTY by
     * commits, completions, deletions and finishComposingText, so the next applyComposing compares
     * against EMPTY instead of stale text.
     */
    protected ComposingText composing = ComposingText.EMPTY;

    /**
     * {@link #setComposingText(CharSequence, int)} の ComposingText を使用するオーバーロードです。
     *
     * @param composing 入力中のテキスト。
     * @return true の受け取り方は {@link #setComposingText(CharSequence, int)} と同じです。
     * @throws AtokException 検証に失敗した場合にスローされます。
     */
    public boolean applyComposing(ComposingText composing) throws AtokException {
        // The send is skipped and true returned when the new text equals the last one sent and
        // that one is non-empty. The not-update-composing setting forces a resend regardless.
        boolean result = true;
        if (BaseAtokInputMethodService.getInstance().getSettings().getNotUpdateComposing()
                || !composing.equals(this.composing) || this.composing.length() <= 0) {
            result = super.setComposingText(composing.toSpannable(), 1);
            if (BaseAtokInputMethodService.getInstance().getSettings().isComposingVerificationEnabled()) {
                // 設定した文字列が反映されたか値を検証します。
                final CharSequence current = getTextBeforeCursor(composing.length(), 0);
                if (current != null && !current.toString().equals(composing.toString())) {
                    if (this.composing.length() > 0 && current.toString().endsWith(this.composing.toString())) {
                        // 入力文字列の一部が反映されていません。
                        throw new AtokException("some composing characters are rejected.");
                    } else {
                        return result;
                    }
                }
            }
            // With the workaround on, clearing a one-character composition commits a space, then
            // deletes it if it reads back right before the cursor. The super calls leave
            // committedLength and pendingText unchanged.
            if (needsSpaceFix && composing.length() == 0 && this.composing.length() == 1) {
                super.commitText(" ", 1);
                final CharSequence cursor1 = getTextBeforeCursor(1, 0);
                if (cursor1 != null && cursor1.toString().equals(" ")) {
                    super.deleteSurroundingText(1, 0);
                }
            }
            // Recorded only after the send and the checks have passed.
            this.composing = composing;
        }
        return result;
    }

    /**
     * 利用する場合は問題が起きないか検証される必要があります。
     *
     * @param text          {@link android.view.inputmethod.InputConnection#setComposingText(java.lang.CharSequence, int)} に同じ。
     * @param newCursorPosition {@link android.view.inputmethod.InputConnection#setComposingText(java.lang.CharSequence, int)} に同じ。
     * @return {@link android.view.inputmethod.InputConnection#setComposingText(java.lang.CharSequence, int)} に同じ。
     */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // With assertions enabled, any direct call fails here; applyComposing itself goes to
        // super.setComposingText and does not pass through this method.
        assert false : "検証機能の付いた #setComposingText(ComposingText) を使用して下さい";
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        LogGuard.checkObjectDebug(this, "commitText: " + text);
        // A commit ends composition and becomes the one undoable action, so text held from
        // deletions is dropped.
        composing = ComposingText.EMPTY;
        committedLength = text.length();
        pendingText = null;
        return super.commitText(text, newCursorPosition);
    }

    /**
     * Reads one character more than text's length (one when text is null) before the cursor.
     * Returns true only when exactly that many come back and the first is a space. Example: text
     * "ab" with "x ab" before the cursor reads " ab" and returns true.
     */
    boolean isPrecededBySpace(String text) {
        boolean result = true;
        int length = text == null ? 1 : text.length() + 1;
        final CharSequence before = super.getTextBeforeCursor(length, 0);
        if (before == null) {
            result = false;
        } else if (before.length() != length) {
            result = false;
        } else if (before.charAt(0) != ' ') {
            result = false;
        }
        return result;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        LogGuard.checkObjectDebug(this, "commitCompletion");

        // A completion also ends composition but keeps committedLength and pendingText.
        composing = ComposingText.EMPTY;
        return super.commitCompletion(text);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        LogGuard.checkObjectDebug(this, "deleteSurroundingText left: " + beforeLength + ", right:" + afterLength);
        composing = ComposingText.EMPTY;
        boolean r;
        // Before a backward delete, the text about to go is put in front of pendingText so
        // deleteComposingText can restore it. If that text cannot be read, pending state is
        // cleared instead. A zero or negative beforeLength deletes without touching pending state.
        if (beforeLength <= 0 || appendPending(this.getTextBeforeCursor(beforeLength, InputConnection.GET_TEXT_WITH_STYLES))) {
            r = super.deleteSurroundingText(beforeLength, afterLength);
        } else {
            resetPending(true);
            r = super.deleteSurroundingText(beforeLength, afterLength);
        }
        return r;
    }

    /**
     * Prepends, so successive backspaces keep the removed text in reading order: deleting "c" and
     * then "b" leaves "bc". Returns false and changes nothing on null.
     */
    public boolean appendPending(CharSequence text) {
        boolean r;
        if (text == null) {
            r = false;
        } else {
            if (pendingText == null) {
                pendingText = text.toString();
            } else {
                pendingText = new StringBuilder(text).append(pendingText).toString();
            }
            r = true;
        }
        return r;
    }

    @Override
    public boolean finishComposingText() {
        LogGuard.checkObjectDebug(this, "finishComposingText");
        this.composing = ComposingText.EMPTY;
        return super.finishComposingText();
    }

    /**
     * 入力中の文字列を一文字ずつ送信する InputConnection です。
     */
    final static class DiffInputConnection extends AtokInputConnection {

        /**
         * Only wraps the connection; the behaviour of this subclass lies in its overrides of
         * composing, commit and delete.
         */
        public DiffInputConnection(InputConnection original) {
            super(original);
        }

        /**
         * Composing text from the last applyComposing, or null after a commit; it decides how to
         * step from the old text to the new one.
         */
        private String previousText;

        @Override
        public boolean applyComposing(ComposingText composing) throws AtokException {
            // Moves the editor from previousText to the new text in steps of at most one character
            // each. The caller's ComposingText is reused: its text is overwritten at each step and
            // ends equal to the target. Repeated sends of this same object get past the base
            // duplicate check because create chose this class only with the not-update-composing
            // setting on.
            boolean result;
            fi:
            {
                String text = composing.toString();
                // An empty target erases the composition from the end rather than clearing it at
                // once.
                if (text.length() == 0) {
                    eraseComposing();
                    previousText = text;
                    result = true;
                    break fi;
                }
                // Example: previousText null and text "abc" sends "a", "ab", "abc".
                if (isLargeJump(text, previousText)) {
                    for (int i = 0; i < text.length(); i++) {
                        String substr = text.substring(0, i + 1);
                        LogGuard.checkTag(i + "substr" + substr);
                        composing.text = substr;
                        super.applyComposing(composing);
                    }
                    previousText = text;
                    result = true;
                    break fi;
                }
                // Neither text is a prefix of the other, so the old text is shortened until the
                // shortened part matches the start of the new text. Example: "abc" to "abd" starts
                // at i = 2, sends "ab", finds no replay needed and stops with i = 2.
                if (isNotPrefix(text, previousText)) {
                    int i = previousText.length() - 1;
                    for (; i >= 0; i--) {
                        String substr = previousText.substring(0, i);
                        String txt;
                        if (text.length() > substr.length()) {
                            txt = text.substring(0, i);
                        } else {
                            txt = text;
                        }
                        LogGuard.checkTag(i + " txt:" + txt + "substr:" + substr);
                        composing.text = substr;
                        super.applyComposing(composing);
                        if (!needsReplay(txt, substr)) {
                            break;
                        }
                    }
                    // Resumes after the kept prefix and adds one character at a time until the
                    // whole new text is shown; in the example this sends "abd".
                    for (i += 1; i <= text.length(); i++) {
                        String substr = text.substring(0, i);
                        LogGuard.checkTag(i + "substr" + substr);
                        composing.text = substr;
                        super.applyComposing(composing);
                    }
                    previousText = text;
                    result = true;
                    break fi;
                }
                // A change of at most one character that shares a prefix is sent in one step.
                previousText = text;
                result = super.applyComposing(composing);
            }
            return result;
        }

        /**
         * True when the lengths differ by more than one or neither text is a prefix of the other.
         * A null previous counts only as a jump, and only when current has two or more characters.
         */
        static boolean needsReplay(String current, String previous) {
            return isLargeJump(current, previous) || isNotPrefix(current, previous);
        }

        private static boolean isLargeJump(String current, String previous) {
            return (previous == null && current.length() > 1) || (previous != null && Math.abs(current.length() - previous.length()) > 1);
        }

        private static boolean isNotPrefix(String current, String previous) {
            return previous != null && !current.toString().startsWith(previous.toString())
                    && !previous.toString().startsWith(current.toString());
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            LogGuard.checkObjectDebug(this, "commitText: " + text);
            boolean result;
            // Text with private-use characters goes through the base commit in one piece. Other
            // text is committed one character at a time after erasing the composition, so "abc"
            // becomes three one-character commits. committedLength is set to the full length
            // afterwards because each base commitText records only 1. An AtokException while
            // erasing is ignored, and the commit goes ahead.
            if (DeviceUtils.containsPrivateUseChar(text)) {
                result = super.commitText(text, newCursorPosition);
            } else {
                try {
                    eraseComposing();
                } catch (AtokException e) {
                }
                composing = ComposingText.EMPTY;
                // Drops previousText so the next composition is stepped up from nothing.
                previousText = null;
                for (int i = 0; i < text.length(); i++) {
                    super.commitText(text.subSequence(i, i + 1), newCursorPosition);
                }
                committedLength = text.length();
                result = true;
            }
            return result;
        }

        /**
         * 入力中の文字列を末尾から一文字ずつ消去します。
         *
         * @throws AtokException 入力中の文字列の送信に失敗したとき。
         */
        private void eraseComposing() throws AtokException {
            // Sends each shorter prefix of the current composing text down to empty: "abc" sends
            // "ab", "a", "". Nothing is sent when the composition is already empty.
            final String prevText = composing.text.toString();
            for (int i = 1; i < prevText.length() + 1; i++) {
                composing.text = prevText.substring(0, prevText.length() - i);
                super.applyComposing(composing);
            }
        }

        @Override
        public boolean deleteComposingText() {
            // ペンディング中の文字数が0でなければ・・・。
            boolean result = false;
            // Unlike the base version, only a recorded commit is undone; text held from deletions
            // is not restored.
            if (committedLength != 0) {
                setComposingText("", 1);
                // Goes through this class's deleteSurroundingText, so a delete of several
                // characters before the cursor is done one character at a time.
                deleteSurroundingText(committedLength, 0);
                resetPending(true);
                result = true;
            }
            return result;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean ret = true;
            // Deletes on both sides, or of exactly one character on either side, pass through
            // unchanged. Otherwise a backward delete becomes single-character deletes, capped at
            // the number of characters read around the cursor: deleting 5 in a 3-character field
            // sends three. With nothing before, afterLength is passed in one call. This branch
            // returns true whatever the individual calls report.
            if (beforeLength > 0 && afterLength > 0 || beforeLength == 1 || afterLength == 1) {
                ret = super.deleteSurroundingText(beforeLength, afterLength);
            } else {
                // 前方の複数文字は一文字ずつ削除します。
                final CharSequence cursorBefore = getTextBeforeCursor(10000, 0);
                final CharSequence cursorAfter = getTextAfterCursor(100000, 0);
                final int cursor = (cursorBefore == null ? 0 : cursorBefore.length()) + (cursorAfter == null ? 0 : cursorAfter.length());
                if (beforeLength > 0) {
                    int min = Math.min(cursor, beforeLength);
                    for (int i = 0; i < min; i++) {
                        super.deleteSurroundingText(1, 0);
                    }
                } else {
                    super.deleteSurroundingText(0, afterLength);
                }
            }
            return ret;
        }

        @Override
        public boolean beginBatchEdit() {
            // バッチモードを抑制します。
            return false;
        }

        @Override
        public boolean endBatchEdit() {
            // バッチモードを抑制します。
            return false;
        }
    }
}
