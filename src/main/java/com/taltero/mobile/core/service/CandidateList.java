/*
 * Keeps a growable list of conversion candidates in parallel arrays (words, readings, split
 * positions) that share one count and one of three modes. setPredictions and setConversion replace
 * the whole list, while addWord and addPair append one entry at a time. Every read is checked
 * against count, not the array length. In CANDIDATE mode each candidate has a split position into
 * the source reading, and getCandidateText appends the rest of that reading, caching each suffix
 * by position. The mode also decides which arrays keep their contents when ensureCapacity grows
 * them.
 */
package com.taltero.mobile.core.service;

class CandidateList {

    public static enum Mode {
        PREDICTION,
        CANDIDATE,
        EISUKANA
    };

    /**
     * Set to CANDIDATE by setConversion and to PREDICTION by setPredictions; EISUKANA must be set
     * by the caller.
     */
    private Mode mode = Mode.PREDICTION;
    // 変換元の読み文字列
    private String sourceText;
    // 読み文字列の区切り位置ごとの末尾文字列
    private String[] suffixCache;
    /**
     * Slots at or past count can still hold entries from before the last clear.
     */
    private String[] candidates;
    // 候補ごとの読み文字列中の区切り位置
    protected int[] positions;
    /**
     * Filled only by addPair; addWord and setCandidates leave the matching reading slot as it was.
     */
    private String[] readings;
    // 現在のサイズ
    protected int count;

    CandidateList() {
        this(10);
    }

    CandidateList(int initialSize) {
        this.candidates = new String[initialSize];
        this.positions = new int[initialSize];
        this.readings = new String[initialSize];
        this.count = 0;
    }

    void setMode(Mode mode) {
        this.mode = mode;
        // Leaving CANDIDATE mode drops the source text, so getSuffix returns null until the next
        // setConversion.
        if (mode != Mode.CANDIDATE)
            this.sourceText = null;
    }

    Mode getMode() {
        return mode;
    }

    protected String getSourceText() {
        return sourceText;
    }

    /**
     * An index out of range and a null entry both count as missing.
     */
    boolean isMissing(int index) {
        return index < 0 || index >= count || candidates[index] == null;
    }

    int size() {
        return count;
    }

    /**
     * Counts non-null entries among the first count slots; a null can come from addWord, addPair
     * or a predictions array.
     */
    int countValid() {
        int ret = 0;
        for (int i = 0, t = size(); i < t; i++) {
            if (candidates[i] != null) ret++;
        }
        return ret;
    }

    void clear() {
        // Only the count is reset; the arrays keep their old references until later adds overwrite
        // them.
        count = 0;
    }

    boolean isEmpty() {
        return count == 0;
    }

    void addPair(String word, String reading) {
        ensureCapacity(count + 1);
        candidates[count] = word;
        readings[count] = reading;
        count++;
    }

    void addWord(String word) {
        ensureCapacity(count + 1);
        candidates[count] = word;
        // The hook runs before count is incremented, so it gets the index of the new entry.
        onAdded(count);
        count++;
    }

    protected void onAdded(int i) {
    }

    private void setCandidates(String[] candidates) {
        // Null or empty input returns early and keeps the current count, which both callers have
        // just cleared to 0.
        if (candidates == null || candidates.length == 0) {
            return;
        }
        ensureCapacity(candidates.length);
        this.count = candidates.length;
        System.arraycopy(candidates, 0, this.candidates, 0, candidates.length);
    }

    void setPredictions(String[] predictions) {
        setMode(Mode.PREDICTION);
        clear();
        setCandidates(predictions);
    }

    void setConversion(String source, String[] candidates, int[] positions) {
        clear();
        setMode(Mode.CANDIDATE);
        this.sourceText = source;
        if (source != null) {
            // A cache at least as long as the source is reused with every slot cleared; otherwise
            // a new one gets one slot per source character.
            if (suffixCache != null && suffixCache.length >= source.length()) {
                for (int i = 0; i < suffixCache.length; i++)
                    suffixCache[i] = null;
            } else {
                suffixCache = new String[this.sourceText.length()];
            }
        }
        setCandidates(candidates);

        // Positions are copied only when their array matches the candidates array in length;
        // otherwise entries keep their earlier values.
        if (count > 0 && positions != null && positions.length == candidates.length) {
            System.arraycopy(positions, 0, this.positions, 0, positions.length);
        }
    }

    // 変換モードでは候補に読みの残り部分を連結して返す
    String getCandidateText(int position) {
        if (mode == Mode.CANDIDATE) {
            String suffix = getSuffix(position);
            // Example: source "きょうは", candidate "今日" at split position 3 gives suffix "は" and the
            // text "今日は".
            if (suffix != null && candidates[position] != null) {
                return getCandidate(position) + suffix;
            } else {
                return getCandidate(position);
            }
        } else {
            return getCandidate(position);
        }
    }

    String getCandidate(int index) {
        if (index >= 0 && index < count) {
            return candidates[index];
        }
        return null;
    }

    public String getReading(int n) {
        if (n >= 0 && n < count) {
            return readings[n];
        }
        return null;
    }

    /**
     * Suffixes are cached by split position because several candidates can share one. Position 0,
     * or one at or past the end of the source, gives null.
     */
    String getSuffix(int position) {
        if (position >= 0 && position < count && sourceText != null) {
            int p = positions[position];
            if (p > 0 && p < sourceText.length()) {
                if (suffixCache[p] == null)
                    suffixCache[p] = sourceText.substring(p);
                return suffixCache[p];
            }
        }
        return null;
    }

    private void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > candidates.length) {
            // Grows to the larger of the request and double the length, e.g. length 10 needing 11
            // becomes 20.
            final int maximumCandacity = Math.max(minimumCapacity, candidates.length << 1);

            String[] newCandidates = new String[maximumCandacity];
            System.arraycopy(candidates, 0, newCandidates, 0, count);
            candidates = newCandidates;

            String[] newReadings = new String[maximumCandacity];
            // Readings survive growth only in EISUKANA mode, and positions only in CANDIDATE or
            // EISUKANA mode; otherwise the new arrays start empty.
            if (mode == Mode.EISUKANA) {
                System.arraycopy(readings, 0, newReadings, 0, count);
            }
            readings = newReadings;

            int[] newPositions = new int[maximumCandacity];
            if (mode == Mode.CANDIDATE || mode == Mode.EISUKANA) {
                System.arraycopy(positions, 0, newPositions, 0, count);
            }
            positions = newPositions;
        }
    }
}
