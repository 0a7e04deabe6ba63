package com.taltero.mobile.core.service;

import android.os.Build;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.LogGuard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

final class ImUtilities {
    private static int candidateCount = 11;
    // Device models that need the cursor-at-end workaround in moveCursor
    private static final boolean needsWorkaround;

    static {
        needsWorkaround = "L-04E".equalsIgnoreCase(Build.MODEL) && "lge".equalsIgnoreCase(Build.BRAND)
            || "SOL24".equalsIgnoreCase(Build.MODEL) && "KDDI".equalsIgnoreCase(Build.BRAND);
    }

    final static class Candidate implements Comparable {

        final int priority;
        final String text;

        public Candidate(String text, int priority) {
            this.text = text;
            this.priority = priority;
        }

        public int compareCandidates(Candidate candidate) {
            if (candidate == null) {
                return -1;
            } else if (this.priority < 3) {
                return this.priority - candidate.priority;
            } else if (this.priority < 7) {
                if (candidate.priority < 3 || candidate.priority >= 7) {
                    return this.priority - candidate.priority;
                }
            } else if (candidate.priority < 7) {
                return this.priority - candidate.priority;
            }
            // Same priority group: order by text
            if (this.text == null) {
                if (candidate.text == null) {
                    return 0;
                }
                return 1;
            }
            return this.text.compareTo(candidate.text);
        }

        @Override
        public int compareTo(Object another) {
            return compareCandidates((Candidate) another);
        }
    }

    static boolean isSpecialTextInput(EditorInfo atr) {
        if ((atr.inputType & 15) == 1) {
            switch (atr.inputType & 4080) {
            case 160:
            case 208:
            case 224:
                return true;
            }
        }
        return false;
    }

    private ImUtilities() {
    }

    static char getCharAfterCursor(AtokEngine engine) {
        char ch = '\u0000';
        assert (engine.getInputState() == AtokEngine.InputState.BEFORE_CONVERT || engine.getInputState() == AtokEngine.InputState.BEFORE_INPUT);
        String preedit = engine.getPreedit();
        if (preedit != null) {
            int offset = engine.getFocusOffset();
            if (offset < preedit.length() && engine.getFocusLength() <= 1) {
                char ch2 = preedit.charAt(offset);
                if (!Character.isHighSurrogate(ch2)) {
                    ch = ch2;
                }
            }
        }
        return ch;
    }

    static char getCharBeforeCursor(AtokEngine engine) {
        assert engine.getInputState() == AtokEngine.InputState.BEFORE_CONVERT
            || engine.getInputState() == AtokEngine.InputState.BEFORE_INPUT;
        String preedit = engine.getPreedit();
        if (preedit == null || preedit.length() == 0) {
            return '\u0000';
        }
        int offset = engine.getFocusOffset();
        if (offset > 0 && offset >= preedit.length()) {
            offset--;
        }
        if (engine.getFocusLength() > 1) {
            return '\u0000';
        }
        char ch = preedit.charAt(offset);
        if (Character.isHighSurrogate(ch)) {
            return '\u0000';
        }
        return ch;
    }

    static void insertChar(AtokEngine engine, char ch) {
        engine.deleteRight();
        engine.inputChar(ch);
        engine.moveCursorLeft();
    }

    static boolean cycleSmallKana(AtokEngine engine, AtokEngine.DisplayType displayType) {
        boolean modified = true;
        switch (getCharAfterCursor(engine)) {
        case '\u0000':
            modified = false;
            break;
        case 'ぅ':
            engine.setDisplayType(AtokEngine.DisplayType.KATAKANA);
            insertChar(engine, 'ヴ');
            engine.setDisplayType(displayType);
            break;
        case 'う':
            insertChar(engine, 'ぅ');
            break;
        case 'が':
            insertChar(engine, 'ヵ');
            break;
        case 'げ':
            insertChar(engine, 'ヶ');
            break;
        case 'ヴ':
            insertChar(engine, 'う');
            break;
        case 'ヵ':
            insertChar(engine, 'か');
            break;
        case 'ヶ':
            insertChar(engine, 'け');
            break;
        case '\uff5e':
            insertChar(engine, '\u30fc');
            break;
        case '\u30fc':
            insertChar(engine, '\uff5e');
            break;
        default:
            modified = engine.modifyCharacter(AtokEngine.KanaModifier.AUTO4);
            break;
        }
        return modified;
    }

    static boolean cycleKaKeVoicing(AtokEngine engine) {
        boolean modified = true;
        char ch;

        switch (ch = getCharAfterCursor(engine)) {
        case '\u0000':
            modified = false;
            break;
        case 'か':
        case 'が':
        case 'カ':
        case 'ガ':
            insertChar(engine, 'ヵ');
            break;
        case 'け':
        case 'げ':
        case 'ケ':
        case 'ゲ':
            insertChar(engine, 'ヶ');
            break;
        case 'ヵ':
            insertChar(engine, 'カ');
            break;
        case 'ヶ':
            insertChar(engine, 'ケ');
            break;
        default:
            engine.modifyCharacter(AtokEngine.KanaModifier.AUTO2);
            modified = !(getCharAfterCursor(engine) == ch);
            break;
        }
        return modified;
    }

    static boolean cycleHandakuon(AtokEngine engine, AtokEngine.DisplayType displayType) {
        boolean modified = false;
        char ch = getCharAfterCursor(engine);

        switch (ch) {
        case 'ば':
        case 'は':
        case 'ひ':
        case 'び':
        case 'ふ':
        case 'ぶ':
        case 'へ':
        case 'べ':
        case 'ほ':
        case 'ぼ':
        case 'バ':
        case 'ハ':
        case 'ヒ':
        case 'ビ':
        case 'フ':
        case 'ブ':
        case 'ヘ':
        case 'ベ':
        case 'ホ':
        case 'ボ':
            engine.modifyCharacter(AtokEngine.KanaModifier.HANDAKUON);
            modified = !(getCharAfterCursor(engine) == ch);
        }
        return modified;
    }

    static boolean cycleVoicedU(AtokEngine engine, AtokEngine.DisplayType displayType) {
        boolean modified = true;
        char ch = getCharAfterCursor(engine);

        switch (ch) {
        case 'う':
        case 'ウ':
            engine.deleteRight();
            engine.setDisplayType(AtokEngine.DisplayType.KATAKANA);
            engine.inputChar('ヴ');
            engine.setDisplayType(displayType);
            engine.moveCursorLeft();
            break;
        default:
            engine.modifyCharacter(AtokEngine.KanaModifier.DAKUON);
            modified = !(getCharAfterCursor(engine) == ch);
            break;
        }
        return modified;
    }

    static boolean cycleDakuon(AtokEngine engine, AtokEngine.DisplayType displayType) {
        char ch = getCharAfterCursor(engine);

        engine.modifyCharacter(AtokEngine.KanaModifier.DAKUON);
        return !(getCharAfterCursor(engine) == ch);
    }

    public static void cycleKeyPresses(AtokEngine engine, int keyCount) {
        for (int i = 1; i <= keyCount; i++) {
            dispatchKeyCycle(engine, i);
        }
    }

    private static void dispatchKeyCycle(AtokEngine engine, int keyCode) {
        switch (keyCode) {
        case 0:
            engine.convertToHiragana();
            break;
        case 1:
            engine.convertToKatakana();
            break;
        case 2:
        case 7:
        case 8:
        case 9:
        case 10:
            engine.convertToHalfwidth();
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            engine.convertToRawInput();
            break;
        default:
            break;
        }
    }

    public static Candidate[] buildCandidateList(AtokEngine engine) {
        ArrayList<String> texts = new ArrayList<String>(candidateCount);
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        HashSet<String> unique = new HashSet<String>();

        engine.moveBoundaryLeft();
        engine.moveBoundaryRight();

        for (int i = 0; i < candidateCount; i++) {
            dispatchKeyCycle(engine, i);
            int focusEnd = engine.getFocusOffset() + engine.getFocusLength();
            texts.add(truncateToLength(engine.getPreedit(), focusEnd));
        }

        for (int i = 3; i < candidateCount; i++) {
            if (unique.add(texts.get(i))) {
                candidates.add(new Candidate(texts.get(i), i));
            }
        }

        for (int i = 0; i < 3; i++) {
            if (unique.add(texts.get(i))) {
                candidates.add(new Candidate(texts.get(i), i));
            }
        }

        engine.convertForward();
        engine.convertToHiragana();
        Collections.sort(candidates);
        return candidates.toArray(new Candidate[candidates.size()]);
    }

    private static String truncateToLength(String input, int maxLen) {
        return input.length() >= maxLen ? input.substring(0, maxLen) : input;
    }

    static boolean moveCursor(BaseAtokInputMethodService service, AtokEngine engine, int selStart,
            int selEnd, int newSelStart, int newSelEnd) {
        {
            boolean handled = false;
            AtokEngine.InputState state = engine.getInputState();

            if (state == AtokEngine.InputState.BEFORE_INPUT) {
                return handled;
            }

            int preeditLen = selEnd - selStart;
            if (engine.getPreedit().length() != preeditLen) {
                return handled;
            }

            int cursorInPreedit = newSelStart - selStart;
            if (cursorInPreedit < 0) {
                cursorInPreedit = 0;
            } else if (cursorInPreedit == preeditLen) {
                int focusOffset = engine.getFocusOffset();
                EditorInfo editorInfo = service.getCurrentInputEditorInfo();
                if (!needsWorkaround || editorInfo == null || !isSpecialTextInput(editorInfo)
                    || cursorInPreedit + newSelEnd == focusOffset
                    || state == AtokEngine.InputState.MOVE_CLAUSE_GAP) {
                    return handled;
                }
            } else if (cursorInPreedit > preeditLen) {
                cursorInPreedit = preeditLen;
            }

            switch (state) {
            case BEFORE_CONVERT: {
                int diff = cursorInPreedit + newSelEnd - engine.getFocusOffset();
                int idx;
                if (diff > 0) {
                    for (idx = 0; idx < diff; idx++) {
                        engine.moveCursorRight();
                    }
                } else {
                    for (idx = 0; idx > diff; idx--) {
                        engine.moveCursorLeft();
                    }
                }
                break;
            }
            case MOVE_CLAUSE_GAP: {
                int clauseDiff = cursorInPreedit - engine.getFocusLength();
                int idx;
                if (clauseDiff > 0) {
                    for (idx = 0; idx < clauseDiff; idx++) {
                        engine.moveBoundaryRight();
                    }
                } else {
                    idx = 0;
                    while (idx > clauseDiff) {
                        engine.moveBoundaryLeft();
                        idx--;
                    }
                }
                break;
            }
            default:
                break;
            }
            return true;
        }
    }

    public static boolean hasEisuKanaCandidate(AtokEngine engine) {
        {
            String[] result = engine.getEisuKanaCandidates();
            return result != null && result.length > 0;
        }
    }
}
