/*
 * Holds a skin's foreground color and background settings, and reads or writes them as skin.xml
 * inside a named folder under the given directory. load and save mirror each other: a skin element
 * in the skins namespace carries the color as its foreground attribute, and on the passport
 * edition a nested background element carries the settings. SkinLoader seeds the color, calls
 * load, then reads both fields directly.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;
import android.util.Xml;

import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SkinFile {

	private final File dir;
	BackgroundSettings background;
	int color;

	public SkinFile(File dir, int color) {
		this.color = color;
		this.dir = dir;
		this.background = new BackgroundSettings();
	}

	/**
	 * Clamps the level into 0..255 before building an opaque gray, so 300 becomes white and -5
	 * becomes black.
	 */
	public void setGray(int gray) {
		gray = Math.min(Math.max(gray, 0x00), 0xFF);
		this.color = Color.rgb(gray, gray, gray);
	}

	public int getRed() {
		return Color.red(color);
	}

	/**
	 * Returns false for a null or empty name, or a missing folder or skin.xml, leaving the fields
	 * untouched; returns true only after reaching the end of the document.
	 */
	public boolean load(String name) {
		if (name == null || name.length() <= 0) {
			return false;
		}
		File skinDir = SkinLoader.resolveFile(dir, name);
		if (!skinDir.exists()) {
			return false;
		}
		File skinFile = new File(skinDir, "skin.xml");
		if (!skinFile.exists()) {
			return false;
		}

		XmlPullParser parser = Xml.newPullParser();
		FileReader reader = null;
		try {
			reader = new FileReader(skinFile);
			parser.setInput(reader);
			String namespace;
			String tagName;
			parser.getEventType();
			while (true) {
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					namespace = parser.getNamespace();
					// Elements outside the skins namespace are skipped, and tag names match
					// regardless of case.
					if ("http://www.welralin.com/atokmobile/skins".equals(namespace)) {
						tagName = parser.getName();
						if ("skin".equalsIgnoreCase(tagName)) {
							String color = parser.getAttributeValue("", "foreground");
							try {
								if (color != null) {
									this.color = Color.parseColor(color);
								}
							} catch (IllegalArgumentException ex) {
								// keep the previous color
							}
						} else if (DeviceUtils.isPassportEdition() && "background".equalsIgnoreCase(tagName)) {
							this.background = BackgroundSettings.parseXml(parser);
						}
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return true;
				}
			}
		} catch (XmlPullParserException ex) {
			// A parse or read error returns false, but fields already updated by earlier tags keep
			// their new values.
			LogGuard.checkObjectDebug("CustomTheme", ex.getLocalizedMessage());
			return false;
		} catch (IOException ex) {
			LogGuard.checkObjectDebug("CustomTheme", ex.getLocalizedMessage());
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					LogGuard.checkObjectDebug("CustomTheme", ex.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Creates the skin folder when needed and overwrites skin.xml; returns false if the folder
	 * cannot be created, if writing fails, or if closing the writer fails.
	 */
	public boolean save(String name) {
		if (name == null || name.length() <= 0) {
			return false;
		}
		File skinDir = SkinLoader.resolveFile(dir, name);
		if (!skinDir.exists()) {
			if (!skinDir.mkdirs()) {
				return false;
			}
		}
		File skinFile = new File(skinDir, "skin.xml");
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = null;
		try {
			writer = new FileWriter(skinFile);

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("http://www.welralin.com/atokmobile/skins", "skin");
			// toHexString writes the full ARGB value, so opaque black becomes #ff000000, a form
			// that Color.parseColor reads back in load.
			serializer.attribute("", "foreground", "#" + Integer.toHexString(color));
			if (DeviceUtils.isPassportEdition()) {
				serializer.startTag("http://www.welralin.com/atokmobile/skins", "background");
				this.background.writeXml(serializer);
				serializer.endTag("http://www.welralin.com/atokmobile/skins", "background");
			}
			serializer.endTag("http://www.welralin.com/atokmobile/skins", "skin");
			serializer.endDocument();

		} catch (IOException ex) {
			LogGuard.checkObjectDebug("CustomTheme", ex.getLocalizedMessage());
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					LogGuard.checkObjectDebug("CustomTheme", ex.getLocalizedMessage());
					return false;
				}
			}
		}
		return true;
	}
}
