/*
 * Wraps an AtokEngine and keeps cached copies of the romaji mode, display type and capitalize
 * mode, each updated only when the engine accepts the change. initialize opens the engine,
 * setLearningOptions activates it, and resetSession deactivates it; finishSession flushes and
 * release closes it. getPredictions is gated by isInputAllowed, and the commit methods turn
 * preedit or a chosen prediction into a Word. A commit failure yields a Word with empty reading
 * and text. The needsRefresh flag is shared by all of these and is read in commitCandidate.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogGuard;

import java.io.IOException;

class EngineInputController {
    /**
     * Word type given to every Word this class builds; the static block sets it to 1.
     */
    protected static int defaultWordType;
    private boolean englishSpacing;
    private boolean hardwareKeyboard;
    private boolean inputActive;
    protected final AtokEngine engine;
    /**
     * Set by a language change, activation, deactivation, a space commit or a cleared relation,
     * and cleared by each successful commit; commitCandidate reads it to decide whether to remove
     * a preceding space.
     */
    protected boolean needsRefresh;
    /**
     * Text used as the word separator; it starts as the full-width ideographic space U+3000 and
     * applyInputMode switches it between that and a half-width space.
     */
    protected String separator;

    private AtokEngine.KanjiMode romajiMode;
    private boolean predictionActive;
    private AtokEngine.DisplayType charType;
    private AtokEngine.CapitalizeMode capsMode;

    static {
        defaultWordType = 1;
    }

    EngineInputController(AtokEngine atokEngine) {
        // Concatenation produces a one-character string holding U+3000, the same value
        // applyInputMode writes for full-width spacing.
        this.separator = "".concat(String.valueOf('\u3000'));
        // While true, isInputAllowed permits predictions even with an empty preedit; applySettings
        // overwrites it from getCandidatesNoInput.
        this.hardwareKeyboard = true;
        this.needsRefresh = true;
        this.romajiMode = AtokEngine.KanjiMode.ROMAN;
        this.charType = AtokEngine.DisplayType.HIRAGANA;
        this.capsMode = AtokEngine.CapitalizeMode.MANUAL;
        this.engine = atokEngine;
    }

    /**
     * Returns the engine's open result as is; the romaji mode and Japanese language are applied
     * whatever that result is.
     */
    int initialize(Context context, EngineConfig config) {
        int ret = this.engine.open(context, config, AtokEngine.getCarrierType());
        setRomajiMode(AtokEngine.KanjiMode.ROMAN);
        setInputLanguage(AtokEngine.InputLanguage.JAPANESE);
        this.engine.appendAtohenkanCandidate(31);
        return ret;
    }

    /**
     * An IOException from close is logged and not rethrown, so callers cannot tell whether close
     * succeeded.
     */
    final void release() {
        try {
            this.engine.close();
        } catch (IOException ex) {
            LogGuard.checkObjectThrowableDebug(this, "close", ex);
        }
    }

    /**
     * Flush runs before the learning data is saved.
     */
    final void finishSession(boolean saveLearning) {
        {
            this.engine.flush();
            if (saveLearning) {
                this.engine.saveLearningData();
            }
        }
    }

    AtokEngine.KanjiMode getRomajiMode() {
        return this.romajiMode;
    }

    /**
     * When the engine refuses the mode, the cached value keeps its previous mode and false is
     * returned.
     */
    boolean setRomajiMode(AtokEngine.KanjiMode romajiMode) {
        if (this.engine.setKanjiMode(romajiMode)) {
            this.romajiMode = romajiMode;
            return true;
        }
        return false;
    }

    private boolean setCharType(AtokEngine.DisplayType displayType) {
        if (this.engine.setDisplayType(displayType)) {
            this.charType = displayType;
            return true;
        }
        return false;
    }

    boolean setInputLanguage(AtokEngine.InputLanguage inputLanguage) {
        // Returning early when the language already matches keeps needsRefresh from being set
        // needlessly.
        if (this.engine.getLanguage() == inputLanguage) {
            return true;
        }
        if (this.engine.setLanguage(inputLanguage)) {
            this.needsRefresh = true;
            return true;
        }
        return false;
    }

    boolean setNumberInputDisabled(boolean disabled) {
        return this.engine.restrictKanaeisuCand(disabled);
    }

    public AtokEngine.InputLanguage getInputLanguage() {
        return this.engine.getLanguage();
    }

    /**
     * With a focused span and flag false, the character at the focus offset is changed in place.
     * Otherwise the cursor steps one left so the character before it becomes the one read by
     * getCharAfterCursor; it is changed, and the cursor steps back right whether or not anything
     * changed. If the cursor cannot move left, for example at the start of the preedit, nothing
     * happens and false is returned.
     */
    boolean convertTailSmall(boolean flag) {
        boolean modified = false;
        if (this.engine.getFocusLength() > 0 && !flag) {
            modified = ImUtilities.cycleSmallKana(this.engine, this.charType);
        } else if (this.engine.moveCursorLeft()) {
            modified = ImUtilities.cycleSmallKana(this.engine, this.charType);
            this.engine.moveCursorRight();
        }
        return modified;
    }

    /**
     * Same two-path scheme as convertTailSmall, cycling small ka/ke forms through
     * cycleKaKeVoicing.
     */
    boolean convertTailUpperCase(boolean flag) {
        boolean modified = false;
        if (this.engine.getFocusLength() > 0 && !flag) {
            modified = ImUtilities.cycleKaKeVoicing(this.engine);
        } else if (this.engine.moveCursorLeft()) {
            modified = ImUtilities.cycleKaKeVoicing(this.engine);
            this.engine.moveCursorRight();
        }
        return modified;
    }

    /**
     * Same scheme; cycleVoicedU turns u into katakana vu, and any other character gets the dakuten
     * modifier.
     */
    boolean convertTailCycle(boolean flag) {
        boolean modified = false;
        if (this.engine.getFocusLength() > 0 && !flag) {
            modified = ImUtilities.cycleVoicedU(this.engine, this.charType);
        } else if (this.engine.moveCursorLeft()) {
            modified = ImUtilities.cycleVoicedU(this.engine, this.charType);
            this.engine.moveCursorRight();
        }
        return modified;
    }

    /**
     * Same scheme; cycleHandakuon acts only on the ha-row kana and returns true only when the
     * character actually changed.
     */
    boolean convertTailHandakuten(boolean flag) {
        boolean modified = false;
        if (this.engine.getFocusLength() > 0 && !flag) {
            modified = ImUtilities.cycleHandakuon(this.engine, this.charType);
        } else if (this.engine.moveCursorLeft()) {
            modified = ImUtilities.cycleHandakuon(this.engine, this.charType);
            this.engine.moveCursorRight();
        }
        return modified;
    }

    /**
     * Same scheme; the result is true only if applying the dakuten modifier changed the character
     * at the cursor.
     */
    boolean convertTailDakuten(boolean flag) {
        boolean modified = false;
        if (this.engine.getFocusLength() > 0 && !flag) {
            modified = ImUtilities.cycleDakuon(this.engine, this.charType);
        } else if (this.engine.moveCursorLeft()) {
            modified = ImUtilities.cycleDakuon(this.engine, this.charType);
            this.engine.moveCursorRight();
        }
        return modified;
    }

    char getTailChar() {
        return ImUtilities.getCharBeforeCursor(this.engine);
    }

    void inputChar(char c) {
        // Katakana vu (U+30F4) is input under the KATAKANA display type, then the cached display
        // type is restored, so hiragana mode can still produce it.
        if (c == '\u30f4' && this.charType != AtokEngine.DisplayType.KATAKANA) {
            this.engine.setDisplayType(AtokEngine.DisplayType.KATAKANA);
            this.engine.inputChar(c);
            this.engine.setDisplayType(this.charType);
            return;
        }
        this.engine.inputChar(c);
    }

    /**
     * Only non-Japanese input is handled. A null editorInfo gives MANUAL. When the preedit is
     * empty, the mode comes from the field's cap flags; otherwise it comes from the preedit's
     * case.
     */
    private void updateCapsMode(EditorInfo editorInfo) {
        if (this.engine.getLanguage() != AtokEngine.InputLanguage.JAPANESE) {
            AtokEngine.CapitalizeMode capitalizeMode;
            if (editorInfo == null) {
                capitalizeMode = AtokEngine.CapitalizeMode.MANUAL;
            } else {
                // A non-text input class leaves the current mode unchanged.
                if ((editorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
                    return;
                }
                // Keeps the three cap flags. If more than one is set, the switch falls to MANUAL.
                int capFlags = (editorInfo.inputType & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
                String preedit;
                {
                    preedit = this.engine.getPreedit();
                }
                if (preedit == null || preedit.length() == 0) {
                    switch (capFlags) {
                        case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
                            capitalizeMode = AtokEngine.CapitalizeMode.UPPERCASE;
                            break;
                        case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
                            capitalizeMode = AtokEngine.CapitalizeMode.CAPITALIZE;
                            break;
                        case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
                            capitalizeMode = AtokEngine.CapitalizeMode.AUTO_CAPS;
                            break;
                        default:
                            capitalizeMode = AtokEngine.CapitalizeMode.MANUAL;
                            break;
                    }
                } else if (Character.isLowerCase(preedit.charAt(0))) {
                    capitalizeMode = AtokEngine.CapitalizeMode.MANUAL;
                } else if (preedit.length() == 1) {
                    if (capFlags == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
                        capitalizeMode = AtokEngine.CapitalizeMode.UPPERCASE;
                    } else {
                        capitalizeMode = AtokEngine.CapitalizeMode.CAPITALIZE;
                    }
                } else if (Character.isLowerCase(preedit.charAt(1))) {
                    capitalizeMode = AtokEngine.CapitalizeMode.CAPITALIZE;
                } else {
                    capitalizeMode = AtokEngine.CapitalizeMode.UPPERCASE;
                }
            }
            // The engine is called only when the mode differs from the cached one.
            if (this.capsMode != capitalizeMode) {
                this.engine.setCapitalizeMode(capitalizeMode);
                this.capsMode = capitalizeMode;
            }
        }
    }

    /**
     * With engineInputOn false the engine input mode is OFF, but the display type and separator
     * are still set. forceHalfSpace picks a half-width separator for modes 2 and 3. Other values
     * set RAW display and leave the engine input mode untouched.
     */
    void applyInputMode(int mode, boolean forceHalfSpace, boolean engineInputOn) {
        LogGuard.checkObjectTag(this, "setInputMode : " + mode);
        {
            switch (mode) {
                case 1:
                    setCharType(AtokEngine.DisplayType.HALF_WIDTH_RAW);
                    if (engineInputOn) {
                        this.engine.setInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                    } else {
                        this.engine.setInputMode(AtokEngine.InputMode.OFF);
                    }
                    this.separator = " ";
                    return;
                case 2:
                    setCharType(AtokEngine.DisplayType.HIRAGANA);
                    if (engineInputOn) {
                        this.engine.setInputMode(AtokEngine.InputMode.HIRAGANA);
                    } else {
                        this.engine.setInputMode(AtokEngine.InputMode.OFF);
                    }
                    if (forceHalfSpace) {
                        this.separator = " ";
                        return;
                    } else {
                        this.separator = "".concat(String.valueOf('\u3000'));
                        return;
                    }
                // Katakana is shown, but the engine input mode stays HIRAGANA, as in case 2.
                case 3:
                    setCharType(AtokEngine.DisplayType.KATAKANA);
                    if (engineInputOn) {
                        this.engine.setInputMode(AtokEngine.InputMode.HIRAGANA);
                    } else {
                        this.engine.setInputMode(AtokEngine.InputMode.OFF);
                    }
                    if (forceHalfSpace) {
                        this.separator = " ";
                        return;
                    } else {
                        this.separator = "".concat(String.valueOf('\u3000'));
                        return;
                    }
                case 4:
                    setCharType(AtokEngine.DisplayType.HALF_WIDTH_RAW);
                    if (engineInputOn) {
                        this.engine.setInputMode(AtokEngine.InputMode.HALF_WIDTH_RAW);
                    } else {
                        this.engine.setInputMode(AtokEngine.InputMode.OFF);
                    }
                    this.separator = " ";
                    return;
                default:
                    setCharType(AtokEngine.DisplayType.RAW);
                    this.separator = " ";
                    return;
            }
        }
    }

    String getSpaceText() {
        return this.separator;
    }

    /**
     * Both flags are stored even if activation fails; predictionActive and needsRefresh change
     * only when activate succeeds.
     */
    void setLearningOptions(boolean active, boolean englishSpacing) {
        this.inputActive = active;
        this.englishSpacing = englishSpacing;
        if (this.engine.activate()) {
            this.predictionActive = true;
            this.needsRefresh = true;
        }
    }

    void resetSession() {
        // predictionActive is cleared only when deactivate reports success.
        if (this.engine.deactivate()) {
            this.predictionActive = false;
            this.needsRefresh = true;
        }
    }

    final boolean isReady() {
        return predictionActive;
    }

    final boolean isComposing() {
        boolean composing = false;
        {
            String preedit = this.engine.getPreedit();
            if (!(preedit == null || preedit.length() <= 0)) {
                composing = true;
            }
        }
        return composing;
    }

    /**
     * A null reading or text, or a refused commitOutsidePrediction, gives an empty Word. On
     * success the separator is appended in English auto-space, and the preedit is cleared with
     * deleteAll.
     */
    final Word commitWithLearning(String reading, String text, AtokInputConnection conn) {
        if (text == null || reading == null) {
            return new Word("", "", defaultWordType);
        }

        if (!this.engine.commitOutsidePrediction(new Word(reading, text, defaultWordType))) {
            return new Word("", "", defaultWordType);
        }

        String textWithSeparator = text;
        if (isEnglishAutoSpace()) {
            textWithSeparator += this.separator;
        }

        this.engine.deleteAll();
        this.needsRefresh = false;
        return new Word(reading, textWithSeparator, defaultWordType);
    }

    final Word commitCandidate(int position, AtokInputConnection conn) {
        String[] predictions = this.engine.getPredictions(100);
        // The position must index into the returned predictions; a null array or an out-of-range
        // index gives an empty Word without committing.
        if (predictions == null || position < 0 || position >= predictions.length) {
            return new Word("", "", defaultWordType);
        }

        if (!this.engine.commitPrediction(position)) {
            return new Word("", "", defaultWordType);
        }

        String text = predictions[position];
        String reading;

        if (isEnglishAutoSpace()) {
            // The single character before the cursor is deleted only when no refresh is pending
            // since the last commit, the engine needs no space, and the connection reports a
            // preceding space, so a separator is not doubled.
            if (!this.needsRefresh && !this.engine.isSpaceNeeded() && conn.isPrecededBySpace(this.engine.getPreedit())) {
                conn.deleteSurroundingText(1, 0);
            }
            text += this.separator;
        }

        reading = this.engine.getCommittedReading();
        this.engine.deleteAll();
        this.needsRefresh = false;
        return new Word(reading, text, defaultWordType);
    }

    final Word commitClause(AtokInputConnection conn) {
        // In English auto-space before conversion, a preedit equal to a prediction is committed as
        // that candidate, so it gets the separator.
        if (isEnglishAutoSpace()
            && (this.engine.getInputState() == AtokEngine.InputState.BEFORE_CONVERT)) {
            String preedit = this.engine.getPreedit();
            String[] predictions = this.engine.getPredictions(100);
            int matchIndex = -1;

            // The scan runs from the last index down and stops at the first hit, so the highest
            // matching index wins; null predictions skip the loop.
            for (int i = predictions == null ? -1 : predictions.length - 1; i >= 0; --i) {
                if (predictions[i] != null && preedit.equals(predictions[i])) {
                    matchIndex = i;
                    break;
                }
            }

            if (matchIndex >= 0) {
                return commitCandidate(matchIndex, conn);
            }
        }

        // Without a match, only the part the engine commits partly is returned, with no separator
        // added.
        if (this.engine.commitPartly()) {
            this.needsRefresh = false;
            String reading = this.engine.getCommittedReading();
            String text = this.engine.getCommitted();
            return new Word(reading, text, defaultWordType);
        }
        return new Word("", "", defaultWordType);
    }

    final Word commitAll(AtokInputConnection conn) {
        return commitAllPreedit(conn, false);
    }

    /**
     * Passing skipPredictionMatch as true skips the prediction match. With no match, commitAll is
     * used, which appends no separator.
     */
    final Word commitAllPreedit(AtokInputConnection conn, boolean skipPredictionMatch) {
        // The match search is the same as in commitClause, but without the input-state check.
        String reading;
        String text;

        if (isEnglishAutoSpace() && !skipPredictionMatch) {
            String preedit = this.engine.getPreedit();
            String[] predictions = this.engine.getPredictions(100);
            int matchIndex = -1;

            for (int i = predictions == null ? -1 : predictions.length - 1; i >= 0; --i) {
                if (predictions[i] != null && preedit.equals(predictions[i])) {
                    matchIndex = i;
                    break;
                }
            }
            if (matchIndex >= 0) {
                return commitCandidate(matchIndex, conn);
            }
            LogGuard.checkObjectWarn(this, "commitAll - no match : full-size character or too long preedit string.");
        }

        if (this.engine.commitAll()) {
            this.needsRefresh = false;
            reading = this.engine.getCommittedReading();
            text = this.engine.getCommitted();
            return new Word(reading, text, defaultWordType);
        }
        return new Word("", "", defaultWordType);
    }

    /**
     * With flag true the separator is swapped: " " becomes U+3000, and U+3000 becomes " ".
     */
    final Word commitWithSpace(AtokInputConnection conn, boolean flag) {
        String reading;
        String output = this.separator;
        if (flag) {
            // Swap half-width and full-width space
            if (output.equals(" ")) {
                output = "".concat(String.valueOf('\u3000'));
            } else {
                output = " ";
            }
        }
        // When composing, everything is committed; the space is appended only when not in English
        // auto-space. Without a preedit, the result is the space alone with an empty reading.
        if (isComposing()) {
            Word wd = commitAll(conn);
            String text = wd.getText();
            reading = wd.getReading();
            output = !isEnglishAutoSpace() ? text + output : text;
        } else {
            reading = "";
        }
        // Set whether or not anything was committed.
        this.needsRefresh = true;
        return new Word(reading, output, defaultWordType);
    }

    final void clearPending() {
        // needsRefresh is set only when the engine reports that the relation was reset.
        if (this.engine.resetRelation()) {
            this.needsRefresh = true;
        }
    }

    final void selectNextCandidates(int count) {
        // A count of zero or less makes no engine call.
        for (int i = 0; i < count; ++i) {
            this.engine.convertForward();
        }
    }

    final void selectPreviousCandidates(int count) {
        for (int i = 0; i < count; ++i) {
            this.engine.convertBackward();
        }
    }

    /**
     * Returns null when input is not allowed; the capitalize mode is updated before the
     * predictions are fetched.
     */
    final String[] getPredictions(EditorInfo editorInfo) {
        String[] predictions = null;
        if (isInputAllowed()) {
            updateCapsMode(editorInfo);
            predictions = this.engine.getPredictions(100);
        }
        return predictions;
    }

    void applySettings(KeyboardSettings keyboardSettings) {
        this.hardwareKeyboard = keyboardSettings.getCandidatesNoInput();
        // englishSpacing keeps its old value when no editor info is current.
        EditorInfo editorInfo = BaseAtokInputMethodService.getInstance().getCurrentInputEditorInfo();
        if (editorInfo != null) {
            this.englishSpacing = BaseAtokInputMethodService.shouldAutoSpace(keyboardSettings, editorInfo.inputType);
        }
    }

    private boolean isInputAllowed() {
        // Requires a display type other than RAW, the active flag from setLearningOptions, and
        // either a preedit or candidates allowed without input.
        return this.charType != AtokEngine.DisplayType.RAW
            && (this.hardwareKeyboard || isComposing()) && this.inputActive;
    }

    protected boolean isEnglishAutoSpace() {
        // Both the stored setting and the engine's current language being ENGLISH are needed.
        return this.englishSpacing && this.engine.getLanguage() == AtokEngine.InputLanguage.ENGLISH;
    }
}
