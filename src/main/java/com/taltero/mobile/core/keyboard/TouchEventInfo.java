/*
 * Records one pointer's hit key and last coordinates. A pointer id of -1 means the record is
 * inactive. TouchEventInfoList is a view, pooled in a single slot, over the active records of a
 * list of KeyTouchHandlers. It computes them lazily once per obtain and reports the index of the
 * reason handler's record among them. Callers obtain a list, query it, then recycle it. After
 * recycle, the next obtain may hand the same object out again.
 */
package com.taltero.mobile.core.keyboard;

import java.util.ArrayList;
import java.util.List;

/** In-progressのタッチに関する情報を保持するためのクラス */
final class TouchEventInfo {
    private FlickKey hitKey;
    private int x;
    private int y;
    private int pointerId = -1;

    int getX() { return x; }
    int getY() { return y; }
    FlickKey getHitKey() { return hitKey; }

    /**
     * Clears only the pointer id and key. The last coordinates stay as they were.
     */
    void reset() {
        pointerId = -1;
        hitKey = null;
    }

    boolean isActive() {
        return pointerId != -1;
    }

    /**
     * Does not touch the pointer id, so a record becomes active only through setPointerId.
     */
    public void set(FlickKey key, int x, int y) {
        this.x = x;
        this.y = y;
        hitKey = key;
    }

    void setPointerId(int id) {
        pointerId = id;
    }

    /**
     * Returns -1 when inactive, which no real squared distance can be. For example, (3, 4)
     * measured from (0, 0) gives 25.
     */
    int distanceSquared(int x, int y) {
        if (!isActive()) return -1;
        return ((x - this.x) * (x - this.x)) + ((y - this.y) * (y - this.y));
    }

    @Override
    public String toString() {
        return "TouchEventInfo { HitKey: " + (hitKey != null ? hitKey.toString() : "null") + ", "
                             + "PointerId: " + pointerId + ", "
                             + "(x, y) = (" + x + ", " + y + ") }";
    }

    static final class TouchEventInfoList {
        /**
         * A single reusable instance: obtain takes it and empties the slot, so a second obtain
         * before recycle allocates a new list.
         */
        private static TouchEventInfoList pool;
        private final List<TouchEventInfo> activeInfos = new ArrayList<TouchEventInfo>();

        private List<KeyTouchHandler> touchInfos;
        private TouchEventInfo target;
        private int index;

        private TouchEventInfoList() { }

        public static TouchEventInfoList obtain(List<KeyTouchHandler> touchInfos, KeyTouchHandler reason) {
            final TouchEventInfoList list;
            if (pool == null) {
                list = new TouchEventInfoList();

            } else {
                list = pool;
                pool = null;
            }
            list.touchInfos = touchInfos;
            list.target = reason.getKeyState();
            list.index = -1;
            return list;
        }

        public void recycle() {
            this.index = -1;
            this.activeInfos.clear();
            pool = this;
        }

        private void update() {
            // index -1 means "not computed yet". If the target record is not active, index stays
            // -1 and each query rebuilds the list.
            if (index != -1) return;

            activeInfos.clear();

            int n = 0;
            int numTouchInfos = touchInfos.size();
            for (int i = 0; i < numTouchInfos; i++) {
                // Collects active records in handler order. For example, with A inactive, B active
                // and C the active target, activeInfos is [B, C] and index is 1.
                TouchEventInfo touchInfo = touchInfos.get(i).getKeyState();
                if (touchInfo.isActive()) {
                    if (touchInfo == target)
                        index = n;
                    activeInfos.add(touchInfo);
                    n++;
                }
            }
        }

        public int getIndex() {
            update();
            return index;
        }

        public int size() {
            update();
            return activeInfos.size();
        }

        public TouchEventInfo getActiveInfo(int i) {
            update();
            // Returns null for an out-of-range index instead of throwing.
            return (i < 0 || i >= activeInfos.size()) ? null : activeInfos.get(i);
        }
    }
}
