/*
 * Keeps the user's four symbol lists (general, emoticon, pictograph, unicode) in one shared
 * instance and persists them to the app-private file mycolle.dat. The first getList call loads the
 * whole file, and save rewrites it only when some list is marked dirty. The file holds four blocks
 * in the fixed order general, emoticon, pictograph, unicode, each a count line followed by that
 * many item lines, so load and save must keep the same order. ItemList wraps an ArrayList with a
 * 500-item cap and a dirty flag that edits set and writing or reading clears.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.keyboard.KeyboardType;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * マイコレデータ保持クラス
 */
public final class MycolleStore {

    private ItemList emoticonList;
    private ItemList generalList;
    private ItemList pictographList;
    private ItemList unicodeList;
    /**
     * Created on the first getInstance call and then shared, so the activity and the pager adapter
     * see the same lists.
     */
    private static MycolleStore instance;

    private MycolleStore() {
    }

    public static MycolleStore getInstance() {
        if (instance == null) {
            instance = new MycolleStore();
        }
        return instance;
    }

    public ItemList getList(KeyboardType type, Context context) {
        // A null generalList means nothing is loaded yet; load creates all four lists before
        // reading, so after it every list is non-null even if the file could not be read.
        if (generalList == null) {
            load(context);
        }

        ItemList theList;
        switch (type) {
            case SYMBOL_GENERAL:
                theList = generalList;
                break;
            case SYMBOL_EMOTICON:
                theList = emoticonList;
                break;
            case SYMBOL_PICTOGRAPH:
                theList = pictographList;
                break;
            case SYMBOL_UNICODE:
                theList = unicodeList;
                break;
            default:
                // Any other keyboard type gets a fresh empty list the store does not keep, so
                // edits to it are never saved.
                theList = new ItemList();
        }
        return theList;
    }

    public void save(Context context) {
        if (generalList == null) {
            // まだ読み込まれていなければ保存しない
            return;
        }
        // One changed list is enough to rewrite the whole file; openFileOutput with mode 0
        // (MODE_PRIVATE) replaces the old content.
        if (generalList.dirty || emoticonList.dirty
                || pictographList.dirty || unicodeList.dirty) {
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(
                        context.openFileOutput("mycolle.dat", 0)));
                writeList(writer, "symbol", generalList);
                writeList(writer, "emoticon", emoticonList);
                writeList(writer, "pictgraph", pictographList);
                writeList(writer, "unicode", unicodeList);
            } catch (IOException e) {
                // Lists written before the exception have already had dirty cleared by writeList,
                // while the remaining ones stay dirty.
                LogGuard.checkObjectThrowableDebug(this, "save", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * Writes one block: the item count on its own line, then one line per item. Example: a list
     * holding "a" and "b" writes "2\na\nb\n".
     */
    private static void writeList(Writer writer, String key, ItemList itemList)
            throws IOException {
        final String CR = "\n";
        writer.write(itemList.size() + CR);
        writer.write(itemList.serialize());
        itemList.dirty = false;
    }

    /**
     * Any exception stops reading and leaves the remaining lists empty; on a first run the missing
     * file gives FileNotFoundException, and a bad count line gives NumberFormatException, both
     * only logged.
     */
    private void load(Context context) {
        generalList = new ItemList();
        emoticonList = new ItemList();
        pictographList = new ItemList();
        unicodeList = new ItemList();

        FileInputStream fis = null;
        LineNumberReader reader = null;
        try {
            fis = context.openFileInput("mycolle.dat");
            reader = new LineNumberReader(new InputStreamReader(fis));
            readList(reader, generalList);
            readList(reader, emoticonList);
            readList(reader, pictographList);
            readList(reader, unicodeList);
        } catch (Exception e) {
            LogGuard.checkObjectThrowableDebug(this, "read", e);
        } finally {
            // Closing the reader also closes the stream beneath it, so fis is closed directly only
            // when the reader was never built.
            if (reader != null || fis != null) {
                try {
                    if (reader != null) {
                        reader.close();
                    } else {
                        fis.close();
                    }
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Reads a count line, then exactly that many lines, and joins them with newlines. Example:
     * lines "2", "a", "b" give "a\nb\n" for deserialize.
     */
    private void readList(LineNumberReader reader, ItemList itemList) throws IOException {
        int num = Integer.parseInt(reader.readLine());
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < num; i++) {
            tmp.append(reader.readLine()).append('\n');
        }
        itemList.deserialize(tmp.toString());
    }

    /**
     * Empties the pictograph list and writes the file at once; reset marks the list dirty so save
     * does not skip it, and getList loads the file first if needed.
     */
    public static void clearPictographs(Context context) {
        MycolleStore store = MycolleStore.getInstance();
        store.getList(KeyboardType.SYMBOL_PICTOGRAPH, context).reset();
        store.save(context);
    }

    public static final class ItemList implements InputHistory.HistoryItems {
        /**
         * 登録できる最大件数
         */
        public static final int MAXSIZE = 500;

        /**
         * Input length limits used by MycolleUtility when it opens the add or edit dialog: 100
         * characters on the general tab, 10 on the others.
         */
        static final int MAX_TEXT_LENGTH = 100;
        static final int MAX_SUB_LENGTH = 10;
        private final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        /**
         * Set by every change and cleared by writeList and deserialize; save uses it to decide
         * whether to rewrite the file.
         */
        private boolean dirty;

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public CharSequence get(int index) {
            return items.get(index);
        }

        public int indexOf(Object o) {
            return items.indexOf(o);
        }

        /**
         * Refuses the item and returns false once 500 items are stored; duplicates are not checked
         * here.
         */
        public boolean addItem(CharSequence obj) {
            if (size() >= MAXSIZE) {
                return false;
            }
            items.add(obj);
            dirty = true;
            return true;
        }

        /**
         * Inserts the new item right after the old one and then removes the old one, so the new
         * item takes its place. Example: [a,b,c] with x at 1 gives [a,b,x,c] then [a,x,c].
         */
        public void replaceItem(CharSequence obj, int index) {
            items.add(index + 1, obj);
            items.remove(index);
            dirty = true;
        }

        /**
         * Removes only the first item equal to obj; the loop stops at once, so the shifted indexes
         * never matter.
         */
        public void removeItem(CharSequence obj) {
            int size = size();
            for (int i = 0; i < size; i++) {
                if (get(i).equals(obj)) {
                    items.remove(i);
                    dirty = true;
                    break;
                }
            }
        }

        public void removeAll() {
            items.clear();
            dirty = true;
        }

        public void moveUp(CharSequence obj) {
            int index = indexOf(obj);
            // An item already first is left alone. Example: moving c up in [a,b,c] removes it
            // giving [a,b], then inserts at 1 giving [a,c,b].
            if (index != 0) {
                items.remove(index);
                items.add(--index, obj);
                dirty = true;
            }
        }

        public void moveDown(CharSequence obj) {
            int index = indexOf(obj);
            if (index != size() - 1) {
                // Inserts a second copy two places on before removing the original, which leaves
                // the item one place lower. Example: a in [a,b,c] gives [a,b,a,c] then [b,a,c].
                items.add(index + 2, obj);
                items.remove(index);
                dirty = true;
            }
        }

        public void moveToFirst(CharSequence obj) {
            int index = indexOf(obj);
            if (index != 0) {
                items.remove(index);
                items.add(0, obj);
                dirty = true;
            }
        }

        public void moveToLast(CharSequence obj) {
            int index = indexOf(obj);
            if (index != size() - 1) {
                items.remove(index);
                items.add(obj);
                dirty = true;
            }
        }

        public boolean contains(CharSequence obj) {
            return items.contains(obj);
        }

        /**
         * Same effect as removeAll; clearPictographs uses it before saving.
         */
        public void reset() {
            dirty = true;
            items.clear();
        }

        /**
         * The count line that starts this list's block in an export file, as in mycolle.dat.
         */
        String getHeader() {
            return String.valueOf(size());
        }

        /**
         * Each item becomes exactly one line, so items must hold no newline; MycolleUtility
         * replaces newlines with spaces before adding or editing.
         */
        String serialize() {
            StringBuilder sb = new StringBuilder();
            for (CharSequence item : items) {
                sb.append(item).append("\n");
            }
            return sb.toString();
        }

        /**
         * Called by the enclosing store while loading; it clears dirty because the content now
         * matches the file, skips empty lines and keeps at most MAXSIZE items.
         */
        private void deserialize(String input) {
            dirty = false;
            items.clear();
            String[] list = input.split("\n");
            for (String aList : list) {
                if (items.size() < ItemList.MAXSIZE && aList.length() > 0) {
                    items.add(aList);
                }
            }
        }

    }
}
