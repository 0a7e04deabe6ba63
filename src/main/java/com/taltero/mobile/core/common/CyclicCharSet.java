/*
 * Holds a fixed sequence of character codes with a cursor that next and previous move cyclically.
 * They skip zero codes and codes whose weight differs from the starting one, so the cursor stays
 * within one group. A cursor of -1 means nothing is selected yet: current then reads the first
 * value, and the first move starts from index 0. equals and hashCode compare only the set of
 * values.
 */
package com.taltero.mobile.core.common;

import java.util.Arrays;

/**
 * 調音記号・数値・符号のような予め並んでいる特定の文字セットの巡回を行う構造体
 */
public final class CyclicCharSet {
	private final int[] values;
	/**
	 * Parallel to values: the cursor stops only on entries whose weight equals the weight at its
	 * starting position, so equal weights form a group to cycle within; all weights are zero when
	 * none are given.
	 */
	private final int[] weights;
	private int index;

	/**
	 * A single zero value already selected; next and previous loop once and come back to index 0,
	 * so current stays 0.
	 */
	public static final CyclicCharSet EMPTY = new CyclicCharSet(new int[] { 0 }, null, 0);

	public CyclicCharSet(final CharSequence sequence) {
		this(sequence, null);
	}

	public CyclicCharSet(final CharSequence sequence, final int[] weights) {
		assert sequence.length() > 0;
		this.values = new int[sequence.length()];

		if (weights != null) {
			this.weights = weights;
			for (int i = 0; i < this.values.length; ++i) {
				this.values[i] = sequence.charAt(i);
			}
		} else {
			this.weights = new int[sequence.length()];
			for (int i = 0; i < this.values.length; ++i) {
				this.values[i] = sequence.charAt(i);
				this.weights[i] = 0;
			}
		}

		index = -1;
	}

	public CyclicCharSet(final int[] values, final int[] weights, final int index) {
		assert values.length > 0 && index < values.length && index >= 0;
		this.values = values;
		if (weights != null) {
			this.weights = weights;
		} else {
			this.weights = new int[values.length];
			for (int i = 0; i < this.values.length; ++i) {
				this.weights[i] = 0;
			}
		}

		this.index = index;
	}

	/**
	 * Steps forward at most values.length times and stops at the first nonzero value with the
	 * start's weight; if none qualifies, the full loop brings the cursor back to the start.
	 * Example: values "abc", weights {0,1,0}, index 0: index 1 is skipped for its weight 1, so the
	 * cursor stops at 2.
	 */
	public void next() {
		if (index < 0) {
			index = 0;
		}
		final int firstWeight = weights[index];
		final int count = values.length;
		for (int i = 0; i < count; ++i) {
			index = (index + 1) % count;
			final int compWeight = weights[index];
			if (current() != 0 && firstWeight == compWeight) {
				break;
			}
		}
	}

	public void previous() {
		if (index < 0) {
			index = 0;
		}
		final int firstWeight = weights[index];
		final int count = values.length;
		for (int i = 0; i < count; ++i) {
			index = (index - 1 + count) % count;
			final int compWeight = weights[index];
			if (current() != 0 && firstWeight == compWeight) {
				break;
			}
		}
	}

	/**
	 * Wraps values at or beyond the length, e.g. 5 on three values selects 2; weights are not
	 * checked here.
	 */
	public void setIndex(final int index) {
		this.index = index % values.length;
	}

	public int current() {
		return values[index < 0 ? 0 : index];
	}

	public boolean hasSelection() {
		return index >= 0;
	}

	@Override
	public int hashCode() {
		// Sorting a copy and skipping repeats makes the hash ignore order and duplicate counts, as
		// equals does. equals also ignores weights and index.
		final int[] tmp = new int[values.length];
		System.arraycopy(values, 0, tmp, 0, tmp.length);
		Arrays.sort(tmp);
		int result = 1;
		for (int i = 0; i < tmp.length; ++i) {
			if (i == 0 || tmp[i] != tmp[i - 1]) {
				result = 31 * result + tmp[i];
			}
		}
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CyclicCharSet)) {
			return false;
		}

		final CyclicCharSet other = (CyclicCharSet) o;
		if (other.values == this.values) {
			return true;
		}

		if (other.values.length != this.values.length) {
			return false;
		}

		for (final int value : values) {
			if (!other.containsValue(value)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}

	private boolean containsValue(final int x) {
		for (final int y : values) {
			if (x == y) {
				return true;
			}
		}

		return false;
	}
}
