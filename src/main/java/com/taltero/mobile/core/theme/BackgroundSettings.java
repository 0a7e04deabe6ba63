/*
 * Stores background display options (transparency, repositioning, and separate portrait and
 * landscape crop settings) and moves them to and from XML attributes. writeXml and parseXml use
 * the same eight attribute names in the empty namespace, so a value written by one is read back by
 * the other.
 */
package com.taltero.mobile.core.theme;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.taltero.mobile.core.common.LogGuard;

public class BackgroundSettings {
	public int transparency = 0xff;
	public int repositioning = 1;

	// 縦向きのクロップ
	public boolean isCrop = false;
	public int cropHeight = 0;
	public int cropWidth = 0;
	// 横向きに応じたクロップ
	public boolean isCropLand = false;
	public int cropHeightLand = 0;
	public int cropWidthLand = 0;

	/**
	 * Writes each field as a string attribute on the element the serializer currently has open, so
	 * the caller must have started that element and must end it afterwards.
	 */
	void writeXml(final XmlSerializer xw) throws IOException {

		xw.attribute("", "transparency", Integer.toString(transparency));
		xw.attribute("", "repositioning", Integer.toString(repositioning));

		xw.attribute("", "is_crop", Boolean.toString(isCrop));
		xw.attribute("", "crop_height", Integer.toString(cropHeight));
		xw.attribute("", "crop_width", Integer.toString(cropWidth));

		xw.attribute("", "is_crop_land", Boolean.toString(isCropLand));
		xw.attribute("", "crop_height_land", Integer.toString(cropHeightLand));
		xw.attribute("", "crop_width_land", Integer.toString(cropWidthLand));
	}

	/**
	 * Reads the attributes of the parser's current element into a new instance; fields keep their
	 * declared defaults when parsing stops early.
	 */
	static BackgroundSettings parseXml(final XmlPullParser xpp) {
		final BackgroundSettings thisc = new BackgroundSettings();

		final String transNode = xpp.getAttributeValue("", "transparency");
		final String repositioni = xpp.getAttributeValue("", "repositioning");

		final String cropInstruction = xpp.getAttributeValue("", "is_crop");
		final String cropHeightInstruction = xpp.getAttributeValue("", "crop_height");
		final String cropWidthInstruction = xpp.getAttributeValue("", "crop_width");

		final String cropInstructionLand = xpp.getAttributeValue("", "is_crop_land");
		final String cropHeightInstructionLand = xpp.getAttributeValue("", "crop_height_land");
		final String cropWidthInstructionLand = xpp.getAttributeValue("", "crop_width_land");

		// All parses share one try, so the first failure skips every later field. For example, a
		// missing "transparency" gives Integer.parseInt(null), which throws NumberFormatException
		// (an IllegalArgumentException); all eight fields then keep their defaults, while fields
		// already parsed stay set.
		try {
			thisc.transparency = Integer.parseInt(transNode);
			thisc.repositioning = Integer.parseInt(repositioni);

			// Boolean.parseBoolean does not throw: a missing or non-"true" value yields false.
			thisc.isCrop = Boolean.parseBoolean(cropInstruction);
			thisc.cropHeight = Integer.parseInt(cropHeightInstruction);
			thisc.cropWidth = Integer.parseInt(cropWidthInstruction);

			thisc.isCropLand = Boolean.parseBoolean(cropInstructionLand);
			thisc.cropHeightLand = Integer.parseInt(cropHeightInstructionLand);
			thisc.cropWidthLand = Integer.parseInt(cropWidthInstructionLand);

		} catch (final IllegalArgumentException ex) {
			LogGuard.checkException(ex);
		}
		return thisc;
	}
}
