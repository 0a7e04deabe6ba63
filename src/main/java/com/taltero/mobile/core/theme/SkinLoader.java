/*
 * Finds and decodes a theme's keyboard background and applies its stored skin color. Each theme
 * has its own folder under a lazily created skins directory in app storage. apply loads the
 * theme's SkinFile, resets and recolors the theme, then hands over the background settings. decode
 * tries the folder's JPEGs before the theme's bundled default.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltero.mobile.core.common.IntPair;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

import java.io.File;

public class SkinLoader {

	private static File skinDir;

	private final SkinTheme theme;

	/**
	 * Synchronized so the static directory is created and cached only once across threads.
	 */
	public static synchronized File getSkinDir(Context context) {
		if (skinDir == null) {
			skinDir = new File(context.getFilesDir() + File.separator
					+ "skins");
			if (!skinDir.exists()) {
				skinDir.mkdir();
			}
		}
		return skinDir;
	}

	static File getSkinFile(Context context, String name) {
		return resolveFile(getSkinDir(context), name);
	}

	static File resolveFile(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * Returns true only if the path and everything beneath it were deleted; a null or missing
	 * path, or the first child that fails, yields false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean ret = false;
		if (fileOrDirectory != null && fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					if (!deleteRecursive(child)) {
						return ret;
					}
				}
			}
			ret = fileOrDirectory.delete();
		}
		return ret;
	}

	static Bitmap decodeBackground(File dir, int orientation, BitmapFactory.Options opts) {
		if (dir == null) {
			return null;
		}
		String name = (orientation == Configuration.ORIENTATION_LANDSCAPE)
				? "kbd_bg_land.jpg"
				: "kbd_bg.jpg";
		File file = new File(dir, name);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath(), opts) : null;
	}

	SkinLoader(SkinTheme theme) {
		this.theme = theme;
	}

	void apply(Context context) {
		SkinFile skinFile = createSkinFile(context);
		applySkin(skinFile);
		theme.background = skinFile.background;
	}

	final Bitmap decodeScaled(Context context, IntPair size) {
		int scale = 2;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		decode(context, opt);
		// Integer division gives the shrink factor: a 1440x960 image for a 720x480 area yields 2.
		// Both values in size must be nonzero.
		scale = Math.max(opt.outWidth / size.first, opt.outHeight / size.second);
		// Factors below 2 are raised. For a 1080x600 area, a 1200x800 image yields 1, which
		// becomes 4 because the width reaches 1000; an 800x600 image would get 2.
		if (scale < 2) {
			if (opt.outWidth >= 1000 || opt.outHeight >= 1000) {
				scale = 4;
			} else {
				scale = 2;
			}
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = scale;
		return decode(context, opt);
	}

	Bitmap decode(Context context, BitmapFactory.Options opts) {
		File dir = getSkinFile(context, theme.getName());
		Bitmap bitmap = null;
		Resources res = context.getResources();
		int orientation = res.getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bitmap = decodeBackground(dir, orientation, opts);
		}
		if (bitmap == null) {
			bitmap = decodeBackground(dir, Configuration.ORIENTATION_PORTRAIT, opts);
			if (bitmap == null) {
				bitmap = theme.decodeDefault(res, orientation, opts);
			}
		}
		return bitmap;
	}

	private void applySkin(SkinFile file) {
		DefaultTheme.applyTheme(theme);

		int color = file.color;

		if (theme.isDarkTheme()) {
			theme.applyCustomColor(color);

		} else {
			theme.applyColor(color);

		}
	}

	private SkinFile createSkinFile(Context context) {
		// Seeding the file with the theme's default color means a missing or incomplete skin.xml
		// leaves that default in place; the load result is ignored.
		SkinFile file = new SkinFile(getSkinDir(context), theme.getColor());
		file.load(theme.getName());
		return file;
	}

	// True while the stored save start time lies within one minute of now
	static boolean isSaveRecent(Context context) {
		// Taking the absolute difference also accepts a stored time up to one minute in the
		// future; the default of 0 makes the result false.
		long time = System.currentTimeMillis()
				- new PreferenceReader(context).getLong(R.string.custom_theme_save_start, 0L);
		return 60000 >= Math.abs(time);
	}
}
