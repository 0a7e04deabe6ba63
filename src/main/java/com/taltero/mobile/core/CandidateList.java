package com.taltero.mobile.core;

/**
 * Conversion candidates read from the engine by {@link AtokEngine#getCandidateList()}: the
 * reading, the candidates and, per candidate, the offset in the reading where the unconverted
 * rest starts (0 when the candidate covers the whole reading).
 */
public class CandidateList {

    private final String reading;
    private final String[] candidates;
    private final int[] suffixOffsets;

    public CandidateList(String a_reading, String[] a_candidates, int[] a_suffixOffsets) {
        reading = a_reading;
        candidates = a_candidates;
        suffixOffsets = a_suffixOffsets;
    }

    public String getReading() {
        return reading;
    }

    public String[] getCandidates() {
        return candidates;
    }

    public int[] getSuffixOffsets() {
        return suffixOffsets;
    }
}
