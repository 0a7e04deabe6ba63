/*
 * Saves the user's symbol collections to a text file and loads them back. Export joins the four
 * MycolleStore lists (general, emoticon, pictograph, unicode, in that order), writes the text to a
 * file and then asks the media scanner to index it. Import reads the whole file and walks the same
 * four sections in the same order through one shared reader, so each section starts where the
 * previous one stopped. The counters and the error list are instance state: importFile and
 * exportFile clear them with reset() first, while importFromText adds to whatever is already
 * there.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile.service.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class MycolleFile {

	/**
	 * Per-section results of the last import; pictographCount or unicodeCount stays zero when that
	 * section is skipped.
	 */
	private int skippedCount;
	private int pictographCount;
	private int unicodeCount;
	private int emoticonCount;
	private int generalCount;
	/**
	 * User-facing messages, one per rejected line or failed import, each built from a string
	 * resource and mostly followed by a newline and the offending line.
	 */
	private ArrayList<String> errors;
	/**
	 * Outlives exportFile; the scan callback disconnects it once the scan completes.
	 */
	private MediaScannerConnection scanner;

	public MycolleFile() {
		super();
		reset();
	}

	public void reset() {
		this.skippedCount = 0;
		this.pictographCount = 0;
		this.unicodeCount = 0;
		this.emoticonCount = 0;
		this.generalCount = 0;
		this.errors = new ArrayList<String>();
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public int getPictographCount() {
		return pictographCount;
	}

	public int getUnicodeCount() {
		return unicodeCount;
	}

	public int getEmoticonCount() {
		return emoticonCount;
	}

	public int getGeneralCount() {
		return generalCount;
	}

	public int getErrorCount() {
		return errors.size();
	}

	public String getError(int index) {
		return errors.get(index);
	}

	/**
	 * Joins the four sections in the fixed order that importFromText reads them: general,
	 * emoticon, pictograph, unicode.
	 */
	public String buildText(Context context) {
		MycolleStore instance = MycolleStore.getInstance();
		StringBuilder builder = new StringBuilder();
		builder.append(formatSet(instance.getList(KeyboardType.SYMBOL_GENERAL, context)));
		builder.append(formatSet(instance.getList(KeyboardType.SYMBOL_EMOTICON, context)));
		builder.append(formatSet(instance.getList(KeyboardType.SYMBOL_PICTOGRAPH, context)));
		builder.append(formatSet(instance.getList(KeyboardType.SYMBOL_UNICODE, context)));
		return builder.toString();
	}

	private String formatSet(MycolleStore.ItemList list) {
		StringBuilder builder = new StringBuilder();
		// A header line comes first; import discards lines until one parses as an integer, then
		// reads that many item lines.
		builder.append(list.getHeader()).append("\n");
		builder.append(list.serialize());
		return builder.toString();
	}

	/**
	 * Sections must be read in this order even when skipped, because skipSection still reads past
	 * the skipped lines so that the next section finds its own count line. An IOException stops
	 * the remaining sections and records one generic error; sections already imported stay
	 * imported.
	 */
	public void importFromText(String data, Context context) {
		LineNumberReader reader = new LineNumberReader(new StringReader(data));
		MycolleStore instance = MycolleStore.getInstance();
		try {
			generalCount = importSection(reader, instance.getList(KeyboardType.SYMBOL_GENERAL, context),
					KeyboardType.SYMBOL_GENERAL, context);
			emoticonCount = importSection(reader, instance.getList(KeyboardType.SYMBOL_EMOTICON, context),
					KeyboardType.SYMBOL_EMOTICON, context);

			// When isKitKatOrLater() is true, pictographs are read past but not imported, so
			// pictographCount is zero.
			if (DeviceUtils.isKitKatOrLater()) {
				pictographCount = skipSection(reader);
			} else {
				pictographCount = importSection(reader, instance.getList(KeyboardType.SYMBOL_PICTOGRAPH, context),
						KeyboardType.SYMBOL_PICTOGRAPH, context);
			}

			// When isBeforeJellyBean() is true, the unicode section is read past and unicodeCount
			// is zero.
			if (DeviceUtils.isBeforeJellyBean()) {
				unicodeCount = skipSection(reader);
			} else {
				unicodeCount = importSection(reader, instance.getList(KeyboardType.SYMBOL_UNICODE, context),
						KeyboardType.SYMBOL_UNICODE, context);
			}
		} catch (IOException e) {
			errors.add(context.getString(R.string.mycolle_err_unknown_import));
		}
	}

	// Reads up to the section's item count line, then discards that many lines.
	private int skipSection(LineNumberReader reader) throws IOException {
		String line;
		int count = 0;
		while (true) {
			if ((line = reader.readLine()) == null) {
				break;
			}
			count = parseCount(line);
			if (count != -1) {
				break;
			}
		}
		// If the input ran out before a count line, count is 0 or -1 and nothing more is read.
		for (int i = 0; i < count; ++i) {
			reader.readLine();
		}
		// Always zero, so a skipped section reports no items.
		return 0;
	}

	private int importSection(LineNumberReader reader, MycolleStore.ItemList list, KeyboardType type, Context context)
			throws IOException {
		String line;
		int count = 0;
		// For example, the lines "General" and "3" give a count of 3, and the next three lines are
		// the items.
		while (true) {
			if ((line = reader.readLine()) == null) {
				break;
			}
			count = parseCount(line);
			if (count != -1) {
				break;
			}
		}
		int imported = 0;
		boolean capReached = false;
		// If the count exceeds the remaining lines, readLine returns null, which TextUtils.isEmpty
		// treats like an empty line, so it is only logged.
		for (int i = 0; i < count; ++i) {
			if (TextUtils.isEmpty(line = reader.readLine())) {
				LogGuard.checkObjectInfo("MycollePorter", "format error");
			} else if (type == KeyboardType.SYMBOL_PICTOGRAPH && !DeviceUtils.containsPrivateUseChar(line)) {
				errors.add(context.getString(R.string.mycolle_err_invalid_pictograph) + "\n" + line);
			} else if (type != KeyboardType.SYMBOL_PICTOGRAPH && DeviceUtils.containsPrivateUseChar(line)) {
				errors.add(context.getString(R.string.mycolle_err_invalid_mycolle) + "\n" + line);
			} else if (type == KeyboardType.SYMBOL_EMOTICON && line.length() > 100) {
				errors.add(context.getString(R.string.mycolle_err_emotion_length_max,
						Integer.valueOf(100))
						+ "\n" + line);
			} else if (type == KeyboardType.SYMBOL_GENERAL && line.length() > 10) {
				errors.add(context.getString(R.string.mycolle_err_symbol_length_max,
						Integer.valueOf(10))
						+ "\n" + line);
			} else if (list.contains(line) || capReached) {
				skippedCount++;
			} else if (list.addItem(line)) {
				imported++;
			} else {
				capReached = true;
				errors.add(context.getString(R.string.mycolle_err_mycolle_max) + "\n" + line);
			}
		}
		return imported;
	}

	/**
	 * Returns -1 for any text that is not a decimal integer, so a literal "-1" line is treated
	 * like a header and scanning continues.
	 */
	private int parseCount(String value) {
		int result = -1;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LogGuard.checkErrorTag(e.getMessage());
		}
		return result;
	}

	/**
	 * Returns true as soon as the write succeeds and connect is requested, not when scanning
	 * finishes; a write failure returns false and adds no error.
	 */
	boolean exportFile(final Context context, final File file, final String extension) {
		reset();
		// A one-element array lets the anonymous client reach the connection created in the same
		// statement.
		final MediaScannerConnection[] connection = new MediaScannerConnection[1];
		scanner = connection[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				// The extension "atcf" is scanned as application/x-atcf; anything else is scanned
				// as text/plain.
				String mimeType = extension.equals("atcf") ? "application/x-atcf" : "text/plain";
				connection[0].scanFile(file.getPath(), mimeType);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				connection[0].disconnect();
			}
		});
		String text = buildText(context);
		boolean result = false;
		try {
			writeFile(file, text);
			scanner.connect();
			result = true;
		} catch (IOException e) {
		}
		return result;
	}

	private void writeFile(File file, String text) throws IOException {
		BufferedOutputStream stream = null;
		try {
			// Passing false truncates the file, so earlier content is replaced.
			stream = new BufferedOutputStream(new FileOutputStream(file, false));
			// getBytes() uses the platform default charset, the same one readFile's
			// InputStreamReader decodes with.
			stream.write(text.getBytes());
			stream.flush();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Returns true whenever the file was read, even if every line was rejected; rejections show
	 * through getErrorCount and getError.
	 */
	boolean importFile(Context context, File file) {
		reset();
		try {
			String text = readFile(file);
			importFromText(text, context);
            return true;
		} catch (IOException e) {
			LogGuard.checkErrorTag(e.getMessage());
		}
		return false;
	}

	private String readFile(File file) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringBuilder builder = new StringBuilder();
			int ch;
			while ((ch = reader.read()) != -1) {
				builder.append((char) ch);
			}
			return builder.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

}
