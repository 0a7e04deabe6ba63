/*
 * Keeps the recently used lists for the symbol, emoticon, pictograph, sentence, code list and
 * Unicode keyboards in one lazily created singleton, each read newest first and bounded by a
 * capacity. The first getHistory call loads all six from history.dat, or from history.txt if that
 * fails, and seeds empty lists from built-in tables. save writes all six back to history.dat only
 * when one has changed. Each list is stored as a count line followed by its own serialized text,
 * so load must read the lists in the same order save writes them.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

import com.taltero.mobile.core.keyboard.HalfWidthChecker;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 手書き以外の履歴を管理
 */
public final class InputHistory {
	private static InputHistory instance = null;

	/**
	 * A HistoryList whose entries are an item plus a key that may span several lines; contents
	 * holds the key at the same index as its item, so both lists move, evict and serialize
	 * together.
	 */
	public static final class PairedHistory extends HistoryList {
		private final ArrayList<CharSequence> contents = new ArrayList<CharSequence>();

		public CharSequence getContent(final int index) {
			return contents.get(items.size() - index - 1);
		}

		/**
		 * An entry counts as a repeat only when both item and key match, and a repeat moves to the
		 * newest end; otherwise the oldest pair is evicted once capacity is reached.
		 */
		public void addPair(final CharSequence item, final CharSequence mykey) {
			dirty = true;

			final int size = items.size();
			for (int i = 0; i < size; ++i) {
				if (items.get(i).equals(item) && contents.get(i).equals(mykey)) {
					items.remove(i);
					items.add(item);

					contents.remove(i);
					contents.add(mykey);
					return;
				}
			}

			if (size >= capacity) {
				items.remove(0);
				contents.remove(0);
			}

			items.add(item);
			contents.add(mykey);
		}

		@Override
		public void clear() {
			super.clear();
			contents.clear();
		}

		@Override
		protected String serialize() {
			final StringBuilder builder = new StringBuilder();
			for (int i = 0; i < items.size(); ++i) {
				final CharSequence item = items.get(i);
				final CharSequence mykey = contents.get(i);

				// Each entry is written as the number of lines in the key, then the item, then the
				// key itself, e.g. item "x" with key "a\nb" gives "2\nx\na\nb\n". The -1 limit
				// counts trailing empty lines too, so the reader consumes exactly the lines
				// written.
				final String[] serialized = mykey.toString().split("\n", -1);
				builder.append(serialized.length);
				builder.append("\n");
				builder.append(item);
				builder.append("\n");
				builder.append(mykey);
				builder.append("\n"); // 中身, 空文字の場合も含む
			}

			return builder.toString();
		}

		@Override
		protected void deserialize(final String data) {
			dirty = false;

			items.clear();
			contents.clear();

			// Reads the same layout back: a count line, the item, then that many key lines
			// rejoined with newlines. Reading stops at a count that is not a number or would run
			// past the end; pairs with an empty item or key, or beyond capacity, are dropped but
			// still skipped over.
			final String[] lines = data.split("\n", -1);
			for (int i = 0; i + 2 < lines.length; ++i) {
				final int len;
				try {
					len = Integer.parseInt(lines[i]);
				} catch (final NumberFormatException e) {
					break;
				}
				if (i + 1 + len > lines.length)
					break;

				final String item = lines[i + 1];
				final StringBuilder mykey = new StringBuilder();
				i += 2;
				final int start = i;
				for (; i < start + len - 1; ++i) { // 履歴長を超えても一応読んでおく
					mykey.append(lines[i]).append("\n");
				}
				mykey.append(lines[i]);

				if (items.size() < capacity && item.length() > 0 && contents.size() < capacity && mykey.length() > 0) {
					items.add(item);
					contents.add(mykey.toString());
				}
			}
		}
	}

	public static interface HistoryItems {
		public int size();

		public CharSequence get(int index);
	}

	public static class HistoryList implements HistoryItems {
		/**
		 * Set by every change and cleared by loading or writing; save skips the file when no list
		 * is dirty.
		 */
		protected boolean dirty;
		protected int capacity = 30;
		/**
		 * Stored oldest first; get reverses the index, so get(0) is the newest item.
		 */
		protected final ArrayList<CharSequence> items = new ArrayList<CharSequence>();

		public int size() {
			return items.size();
		}

		public CharSequence get(final int index) {
			return items.get(items.size() - index - 1);
		}

		/**
		 * A repeat moves to the newest end instead of being added twice; otherwise, at capacity,
		 * the oldest item is dropped. Example with capacity 3: [a,b,c] plus d gives [b,c,d], and
		 * then adding b gives [c,d,b].
		 */
		public void add(final CharSequence item) {
			dirty = true;

			final int size = items.size();
			for (int i = 0; i < size; ++i) {
				if (items.get(i).equals(item)) {
					items.remove(i);
					items.add(item);
					return;
				}
			}

			if (size >= capacity) {
				items.remove(0);
			}

			items.add(item);
		}

		public void clear() {
			dirty = true;
			items.clear();
		}

		protected String serialize() {
			final StringBuilder builder = new StringBuilder();
			for (final CharSequence item : items) {
				builder.append(item);
				builder.append("\n");
			}

			return builder.toString();
		}

		/**
		 * Splitting without a limit drops trailing empty strings; empty lines are skipped and
		 * lines past capacity are ignored.
		 */
		protected void deserialize(final String data) {
			dirty = false;

			items.clear();
			final String[] lines = data.split("\n");
			for (int i = 0; i < lines.length; ++i) {
				if (items.size() < capacity && lines[i].length() > 0) {
					items.add(lines[i]);
				}
			}
		}
	}

	private HistoryList symbolHistory;
	private HistoryList emoticonHistory;
	private HistoryList pictographHistory;
	private PairedHistory sentenceHistory;
	private HistoryList codeListHistory;
	private HistoryList unicodeHistory;

	private InputHistory() {
		return;
	}

	public static InputHistory getInstance() {
		if (instance == null) {
			instance = new InputHistory();
		}

		return instance;
	}

	/**
	 * symbolHistory serves as the loaded flag because load creates all six lists together.
	 * Defaults are added from last to first, so the first table entry ends up newest: {A,B,C} is
	 * added as C, B, A and get(0) returns A. Adding marks the list dirty, so the seeded defaults
	 * get saved.
	 */
	public HistoryList getHistory(final KeyboardType type, final Context context) {
		if (symbolHistory == null) {
			load(context);
		}
		switch (type) {
			case SYMBOL_GENERAL:
				final HistoryList symbol = symbolHistory;
				if (symbol.size() == 0) {
					final String[] list = HalfWidthChecker.GENERAL_SYMBOLS;

					for (int i = list.length - 1; i >= 0; --i) {
						symbol.add(list[i]);
					}
				}
				return symbol;
			case CODE_LIST:
				return codeListHistory;
			case SENTENCE_INPUT:
				return sentenceHistory;
			case SYMBOL_PICTOGRAPH: {
				final HistoryList pictograph = pictographHistory;

				final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
				// Pictographs are seeded only while the input service exists, from its operator's
				// set, using the DCM set for any other operator; without the service the empty
				// list is returned.
				if (pictograph.size() == 0 && service != null) {
					final String[] list;
					switch (service.getSettings().getOperator()) {
						case DCM:
							list = HalfWidthChecker.DCM_PICTOGRAPHS;
							break;
						case KDDI:
							list = HalfWidthChecker.KDDI_PICTOGRAPHS;
							break;
						case SBM:
							list = HalfWidthChecker.SBM_PICTOGRAPHS;
							break;
						default:
							list = HalfWidthChecker.DCM_PICTOGRAPHS;
							break;
					}

					for (int i = list.length - 1; i >= 0; --i) {
						pictograph.add(list[i]);
					}
				}

				return pictograph;
			}
			case SYMBOL_EMOTICON: {
				final HistoryList emoticon = emoticonHistory;
				if (emoticon.size() == 0) {
					final String[] list = HalfWidthChecker.EMOTICONS;

					for (int i = list.length - 1; i >= 0; --i) {
						emoticon.add(list[i]);
					}
				}

				return emoticon;
			}
			case SYMBOL_UNICODE: {
				final HistoryList unicode = unicodeHistory;
				if (unicode.size() == 0) {
					final String[] list = HalfWidthChecker.getUnicodeSymbols();

					for (int i = list.length - 1; i >= 0; --i) {
						unicode.add(list[i]);
					}
				}

				return unicode;
			}
			default:
				// Other keyboard types get a new empty list on each call, and it is never saved.
				return new HistoryList();
		}
	}

	/**
	 * Nothing is written before the first load or when no list is dirty; otherwise all six lists
	 * are rewritten in the order load reads them.
	 */
	public void save(final Context context) {
		if (symbolHistory == null)
			return;
		if (!(symbolHistory.dirty || emoticonHistory.dirty || pictographHistory.dirty || sentenceHistory.dirty || codeListHistory.dirty || unicodeHistory.dirty))
			return;

		Writer writetr = null;
		try {
			writetr = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("history.dat", Context.MODE_PRIVATE)));
			writeHistory(writetr, "symbol", symbolHistory);
			writeHistory(writetr, "emoticon", emoticonHistory);
			writeHistory(writetr, "pictgraph", pictographHistory);
			writeHistory(writetr, "sentence", sentenceHistory);
			writeHistory(writetr, "codelist", codeListHistory);
			writeHistory(writetr, "unicode", unicodeHistory);
		} catch (final IOException e) {
			LogGuard.checkObjectThrowableDebug(this, "save", e);
		} finally {
			if (writetr != null) {
				try {
					writetr.close();
				} catch (final IOException e) {
					LogGuard.checkObjectThrowableDebug(this, "save", e);
					// Marking one list dirty again makes the next save rewrite the whole file,
					// since any dirty list triggers a full write.
					symbolHistory.dirty = true;
				}
			}
		}
	}

	/**
	 * The size written is the item count; for a PairedHistory that is the number of pairs, not
	 * lines, which readPairs relies on.
	 */
	private static void writeHistory(final Writer writer, final String name, final HistoryList list) throws IOException {
		writer.write("" + list.size());
		writer.write('\n');
		writer.write(list.serialize());
		list.dirty = false;
	}

	private void load(final Context context) {
		symbolHistory = new HistoryList();
		emoticonHistory = new HistoryList();
		pictographHistory = new HistoryList();
		sentenceHistory = new PairedHistory();
		codeListHistory = new HistoryList();
		unicodeHistory = new HistoryList();

		final PreferenceReader reader = new PreferenceReader(context);

		// Capacity is kept at 1 or more: with 0, add would call remove(0) on an empty list.
		symbolHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));
		emoticonHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));
		pictographHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));
		sentenceHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));
		codeListHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));
		unicodeHistory.capacity = Math.max(1, reader.getIntParsed(R.string.pref_history_symbol_max, 30));

		FileInputStream binin = null;
		LineNumberReader binrd = null;
		try {
			// Any failure while reading history.dat, such as a missing file or a bad count line,
			// falls through to history.txt, where lists already filled are read again because
			// deserialize clears them first; success returns before that.
			try {
				binin = context.openFileInput("history.dat");
				binrd = new LineNumberReader(new InputStreamReader(binin));
				readList(binrd, symbolHistory);
				readList(binrd, emoticonHistory);
				readList(binrd, pictographHistory);
				readPairs(binrd, sentenceHistory);
				readList(binrd, codeListHistory);
				readList(binrd, unicodeHistory);
				return;
			} catch (final Exception e) {
				LogGuard.checkObjectThrowableDebug(this, "read", e);
			}
		} finally {
			// Closing the reader also closes the stream under it; the stream is closed directly
			// only if the reader was never created.
			if (binrd != null || binin != null) {
				try {
					if (binrd != null) {
						binrd.close();
					} else {
						binin.close();
					}
				} catch (final IOException e) {
				}
			}
		}

		FileInputStream txtin = null;
		LineNumberReader txtrd = null;
		try {
			try {
				txtin = context.openFileInput("history.txt");
				txtrd = new LineNumberReader(new InputStreamReader(txtin));
				readList(txtrd, symbolHistory);
				readList(txtrd, emoticonHistory);
				readList(txtrd, pictographHistory);
				readPairs(txtrd, sentenceHistory);
				readList(txtrd, codeListHistory);
				readList(txtrd, unicodeHistory);
			} catch (final Exception e) {
				LogGuard.checkObjectThrowableDebug(this, "read", e);
			}
		} finally {
			if (txtrd != null || txtin != null) {
				try {
					if (txtrd != null) {
						txtrd.close();
					} else {
						txtin.close();
					}
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * A null line at end of file makes parseInt throw, which load treats as a read failure.
	 */
	private void readList(final LineNumberReader reader, final HistoryList list) throws IOException {
		final int size = Integer.parseInt(reader.readLine());

		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; ++i) {
			builder.append(reader.readLine());
			builder.append('\n');
		}

		list.deserialize(builder.toString());
	}

	/**
	 * Each pair has a line count, then one item line, then that many key lines, so len + 1 lines
	 * follow each count.
	 */
	private void readPairs(final LineNumberReader reader, final PairedHistory list) throws IOException {
		final int size = Integer.parseInt(reader.readLine());

		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; ++i) {
			final int len = Integer.parseInt(reader.readLine());
			builder.append(len);
			builder.append('\n');

			for (int j = 0; j < len + 1; ++j) {
				builder.append(reader.readLine());
				builder.append('\n');
			}
		}

		list.deserialize(builder.toString());
	}

	/**
	 * Dropping the singleton makes the next getInstance start empty and reload, and with both
	 * files gone the lists are seeded from defaults.
	 */
	public static void delete(final Context context) {
		context.deleteFile("history.dat");
		context.deleteFile("history.txt");
		instance = null;
	}

	/**
	 * Called from DeviceProfile.initEngine. clear marks the list dirty so save rewrites the file,
	 * and the emptied list is reseeded for the current operator on its next access.
	 */
	static void resetPictographs(final Context context) {
		final InputHistory history = getInstance();
		history.getHistory(KeyboardType.SYMBOL_PICTOGRAPH, context).clear();
		history.save(context);
	}
}
