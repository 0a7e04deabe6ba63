/*
 * Works out the device's mobile carrier from Build properties and prepares the conversion engine
 * for an operator change. detectCarrier checks the brand, then two single-model exceptions, then
 * the brand/product tables in DCM, KDDI, SBM order, and otherwise falls through to GEN;
 * toCarrierCode turns the result into an int. initEngine loads the engine settings from a raw
 * resource, moves the engine from one operator to another, and then clears the stored pictographs.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Build;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.taltero.mobile.core.mycolle.MycolleStore;
import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;

public class DeviceProfile {

	/**
	 * Pairs of Build.BRAND and Build.PRODUCT, both compared ignoring case; a device matches only
	 * when both fields match the same row.
	 */
	private static final String[][] dcmDevices = { { "dtab", "MediaPad" }, { "dtab", "M2-A04L" }, { "fujitsu", "f11sha" }, { "Huawei", "MediaPad" }, { "LGE", "elini" },
			{ "lge", "lge_startablet" }, { "lge", "lge_bproj" }, { "lge", "lge_iproj" }, { "LGE", "i_dcm" }, { "lge", "lge_b2dcm" }, { "lge", "p2_dcm_jp" }, { "lge", "l_DCM_JP" },
			{ "lge", "batman_dcm_jp" }, { "lge", "batmanjojo_dcm_jp" }, { "lge", "geehdc_dcm_jp" }, { "lge", "l1_DCM_JP" }, { "lge", "geevl04e_dcm_jp" }, { "lge", "L05E_dcm_jp" },
			{ "lge", "g2_dcm_jp" }, { "lge", "dzny_dcm_jp" }, { "samsung", "SC-02B" }, { "samsung", "SC-01C" }, { "samsung", "SC-02C" }, { "samsung", "SC-01D" },
			{ "samsung", "SC-02D" }, { "samsung", "SC-03D" }, { "samsung", "SC-05D" }, { "samsung", "d2om" }, { "samsung", "SC-01E" }, { "samsung", "SC-02E" },
			{ "samsung", "SC-03E" }, { "samsung", "SC-04E" }, { "samsung", "SC-01F" }, { "samsung", "SC-02F" }, { "samsung", "SC-04F" },
			{ "samsung", "SC-01G" }, { "samsung", "SC-02G" }, { "samsung", "SC-03G" }, { "samsung", "SC-04G" }, { "samsung", "SC-05G" },
			{ "samsung", "SC-01H" }, { "Sony", "nbx03_006" }, { "Sony", "nbx02_012" }, { "Huawei", "HW-01E" }, { "Huawei", "HW-03E" }, };

	private static final String[][] kddiDevices = {
			{ "MOTO", "HUBKDDI" },
			{ "TOSHIBA", "tostab11BA" },
			{"htc", "m7_jp_kdi"},
			{"htc", "HTL23_jp_kdi"},
			{"htc", "HTV31_jp_kdi"},
			{ "Huawei", "HWT31_jp_kdi" },
	};

	private static final String[][] sbmDevices = { { "dell", "streak" }, { "ZTE", "P729J_SBM" }, { "Huawei_SoftBank", "007HW" }, { "ZTE", "P855A10" }, { "ZTE", "P855D10" },
			{"dell", "streakpro"} };

	public static KeyboardSettings.Operator detectCarrier() {
		final String brand = Build.BRAND;
		final String product = Build.PRODUCT;

		if (brand.equalsIgnoreCase("docomo")) {
			return KeyboardSettings.Operator.DCM;
		} else if (brand.equalsIgnoreCase("kddi")) {
			return KeyboardSettings.Operator.KDDI;
		} else if (brand.equalsIgnoreCase("sbm") || brand.equalsIgnoreCase("softbank_jp")) {
			return KeyboardSettings.Operator.SBM;
		} else {
			// A Galaxy Nexus whose fingerprint contains the SC-04D model name, with or without the
			// hyphen, counts as DCM even though its brand is not docomo.
			final int siDccomat = Build.FINGERPRINT.indexOf("SC-04D");
			final int siDccomat2 = Build.FINGERPRINT.indexOf("SC04D");
			if ((siDccomat != -1 || siDccomat2 != -1) && ("Galaxy Nexus".equalsIgnoreCase(Build.MODEL))) {
				return KeyboardSettings.Operator.DCM;
			} else if (("dell".equalsIgnoreCase(brand)) && ("streakpro".equalsIgnoreCase(product)) && ("GS01".equalsIgnoreCase(Build.MODEL))) {
				return KeyboardSettings.Operator.GEN;
			} else {
				int i, length;

				length = dcmDevices.length;
				for (i = 0; i < length; i++) {
					final String[] device = dcmDevices[i];
					if (brand.equalsIgnoreCase(device[0]) && product.equalsIgnoreCase(device[1])) {
						return KeyboardSettings.Operator.DCM;
					}
				}

				length = kddiDevices.length;
				for (i = 0; i < length; i++) {
					final String[] device = kddiDevices[i];
					if (brand.equalsIgnoreCase(device[0]) && product.equalsIgnoreCase(device[1])) {
						return KeyboardSettings.Operator.KDDI;
					}
				}

				length = sbmDevices.length;
				for (i = 0; i < length; i++) {
					final String[] device = sbmDevices[i];
					if (brand.equalsIgnoreCase(device[0]) && product.equalsIgnoreCase(device[1])) {
						return KeyboardSettings.Operator.SBM;
					}
				}

				if ("apppass".equals("paid")) {
					return KeyboardSettings.Operator.SBM;
				} else if ("smartpass".equals("paid")) {
					return KeyboardSettings.Operator.KDDI;
				} else if ("sugotoku".equals("paid")) {
					return KeyboardSettings.Operator.DCM;
				} else {
					return KeyboardSettings.Operator.GEN;
				}
			}
		}
	}

	/**
	 * DCM gives 1, KDDI 2 and SBM 3; GEN and any other operator give 0.
	 */
	public static int toCarrierCode(final KeyboardSettings.Operator carrierType) {
		switch (carrierType) {
			case DCM:
				return 1;
			case KDDI:
				return 2;
			case SBM:
				return 3;
			case GEN:
			default:
				return 0;
		}
	}

	/**
	 * The stream is closed even when parsing fails. The engine is opened with
	 * AtokEngine.getCarrierType(), set to currentType first and then switched to initialType. The
	 * pictograph stores are cleared only after the engine closes, so an exception from parsing or
	 * the engine skips the clearing.
	 */
	public static void initEngine(final Context context, final int currentType, final int initialType) throws IOException {
		final InputStream stream = context.getResources().openRawResource(R.raw.atokengine);
		final EngineConfig config;
		try {
			config = PropertiesEngineConfig.create(stream);
		} finally {
			stream.close();
		}

		final AtokEngine engine = AtokEngine.getInstance();
		engine.open(context, config, AtokEngine.getCarrierType());
		try {
			engine.initOperator(currentType);
			engine.changeOperator(initialType, false);
		} finally {
			// close runs even if switching operator throws.
			engine.close();
		}

		// Emptying the pictograph history lets it be reseeded with the new operator's pictographs
		// on next access.
		InputHistory.resetPictographs(context);
		MycolleStore.clearPictographs(context);
	}
}
