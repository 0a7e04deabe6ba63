/*
 * Holds an immutable pair of ints that is compared by value, so two pairs with equal first and
 * second match as map or set keys.
 */
package com.taltero.mobile.core.common;

/**
 * 整数のペアを表現するクラス。
 *
 */
public final class IntPair {

    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        IntPair other = (IntPair) obj;
        if (second != other.second) return false;
        if (first != other.first) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The result is 31 * (31 + second) + first; for example, (1, 2) gives 31 * 33 + 1 = 1024.
        result = prime * result + second;
        result = prime * result + first;
        return result;
    }

}
