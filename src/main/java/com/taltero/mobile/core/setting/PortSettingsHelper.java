package com.taltero.mobile.core.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Saves the default preferences to a ".atcf" file and loads them back. The file is a UTF-8
 * properties file: the key "atcf.format" holds the format version, and every other key is a
 * preference key whose value is its type letter (b boolean, i int, l long, f float, s string), a
 * colon and the value.
 *
 * importSettings returns 0 when done, 1 when the file is missing, 2 when its content is not a
 * settings file, 3 when its format version is not supported, -1 on a read or store failure.
 * exportTo returns 0 when done, 11 when the file cannot be written, -1 on any other failure.
 */
public final class PortSettingsHelper {

	private static final String FORMAT_KEY = "atcf.format";

	private static final String FORMAT_VERSION = "1";

	private final Context context;

	public PortSettingsHelper(Context context) {
		this.context = context;
	}

	/** Folder that the first run looks in for settings files to import; ends with a separator. */
	public String getImportDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/ATOK/";
	}

	/** Start folder of the file chooser: the import folder, made when missing. */
	public String getDirectoryPath() {
		String path = getImportDirectory();
		new File(path).mkdirs();
		return path;
	}

	/** Names of the ".atcf" files in the import folder, or null when the folder cannot be read. */
	public String[] listImportFiles() {
		return new File(getImportDirectory()).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".atcf") && new File(dir, name).isFile();
			}
		});
	}

	public int importSettings(File file) {
		if (file == null || !file.isFile()) {
			return 1;
		}
		final Properties props = new Properties();
		try {
			final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				props.load(reader);
			} finally {
				reader.close();
			}
		} catch (IllegalArgumentException e) {
			return 2;
		} catch (IOException e) {
			return -1;
		}
		final String format = props.getProperty(FORMAT_KEY);
		if (format == null) {
			return 2;
		}
		if (!FORMAT_VERSION.equals(format)) {
			return 3;
		}

		// Every entry is checked before anything is stored, so a bad file changes nothing.
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String key : props.stringPropertyNames()) {
			if (FORMAT_KEY.equals(key)) {
				continue;
			}
			final String entry = props.getProperty(key);
			if (entry.length() < 2 || entry.charAt(1) != ':') {
				return 2;
			}
			final String value = entry.substring(2);
			try {
				switch (entry.charAt(0)) {
				case 'b':
					if (!"true".equals(value) && !"false".equals(value)) {
						return 2;
					}
					values.put(key, Boolean.valueOf(value));
					break;
				case 'i':
					values.put(key, Integer.valueOf(value));
					break;
				case 'l':
					values.put(key, Long.valueOf(value));
					break;
				case 'f':
					values.put(key, Float.valueOf(value));
					break;
				case 's':
					values.put(key, value);
					break;
				default:
					return 2;
				}
			} catch (NumberFormatException e) {
				return 2;
			}
		}

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.clear();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			final Object v = e.getValue();
			if (v instanceof Boolean) {
				editor.putBoolean(e.getKey(), (Boolean) v);
			} else if (v instanceof Integer) {
				editor.putInt(e.getKey(), (Integer) v);
			} else if (v instanceof Long) {
				editor.putLong(e.getKey(), (Long) v);
			} else if (v instanceof Float) {
				editor.putFloat(e.getKey(), (Float) v);
			} else {
				editor.putString(e.getKey(), (String) v);
			}
		}
		return editor.commit() ? 0 : -1;
	}

	public int exportTo(File file, Activity activity) {
		final Properties props = new Properties();
		try {
			for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(activity).getAll().entrySet()) {
				final Object v = e.getValue();
				final String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i"
						: v instanceof Long ? "l" : v instanceof Float ? "f" : v instanceof String ? "s" : null;
				// String sets have no place in the format and are left out.
				if (type != null) {
					props.setProperty(e.getKey(), type + ":" + v);
				}
			}
			props.setProperty(FORMAT_KEY, FORMAT_VERSION);
		} catch (RuntimeException e) {
			return -1;
		}
		try {
			final File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				props.store(writer, null);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			return 11;
		}
		return 0;
	}
}
