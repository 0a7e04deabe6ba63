package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 端末や OS に関するユーティリティクラス
 */
public final class DeviceUtils {

	/**
	 * Non-null only on the three models listed below; elsewhere getNavigationBarWidth measures the
	 * display instead.
	 */
	static ScreenMetrics landscapeMetrics = null;

    static {
        if (Build.MODEL.equalsIgnoreCase("SHV42")
            || Build.MODEL.equalsIgnoreCase("SH-03K")
            || Build.MODEL.equalsIgnoreCase("706SH")
        )
            landscapeMetrics = new LandscapeMetrics();
    }
	/**
	 * 外部ストレージがマウントされているか判定する。
	 *
	 * @return マウントされている場合に true。
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 引数の文字列に Private Use Area の文字が含まれているか判定する。
	 *
	 * @param text 対象のテキスト
	 * @return 含んでいる場合に true、そうでないなら false
	 */
	public static boolean containsPrivateUseChar(CharSequence text) {
		// Steps by code point so a supplementary character, stored as two chars, is tested as one
		// value; empty text gives false.
		boolean maybeIncluded = false;
		for (int index = 0; index < text.length(); ) {
			final int code = Character.codePointAt(text, index);
			if (isPrivateUseCodePoint(code)) {
				maybeIncluded = true;
				break;
			}
			index += Character.charCount(code);
		}
		return maybeIncluded;
	}

	// 判定対象とする私用領域のコードポイントの範囲
	private static boolean isPrivateUseCodePoint(int code) {
		// The first three ranges overlap, so together they cover 0xE001 to 0xEB88; the last covers
		// 0xFE000 to 0xFEEA0.
		return (code >= 0xE63E && code <= 0xE757)
				|| (code >= 0xE468 && code <= 0xEB88)
				|| (code >= 0xE001 && code <= 0xE537)
				|| (code >= 0xFE000 && code <= 0xFEEA0);
	}

	/**
	 * @param src 編集対象のRectF
	 * @return src を各辺1ピクセル内側に縮めた複製のRectF
	 */
	public static RectF insetRectCopy(RectF src) {
		// The source is left unchanged.
		RectF dest = new RectF(src);
		insetRect(dest);
		return dest;
	}

	/**
	 * dest を各辺1ピクセル内側に縮める。
	 *
	 * @param dest 編集対象のRectF
	 */
	public static void insetRect(RectF dest) {
		// Width and height each shrink by 2: (0,0,10,10) becomes (1,1,9,9); a side shorter than 2
		// ends with its edges swapped.
		dest.set(dest.left + 1f, dest.top + 1f, dest.right - 1f, dest.bottom - 1f);
	}

	/**
	 * 指定されたURIに対してクエリを発行し、結果を得る。<br>
	 * API Level 11 未満では Activity#managedQuery を呼び、
	 * それ以上であれば ContentResolver#query を呼ぶ。
	 *
	 * @param activity #getContentResolver を呼ぶ元の Activity
	 * @param uri Contentの所在を示すURI
	 * @param projection 取り出すフィールドの名前を格納した配列
	 * @param selection クエリの条件式
	 * @param selectionArgs クエリの条件の引数
	 * @param sortOrder ソート対象のフィールドの名前
	 * @return クエリの結果
	 */
	public static Cursor queryContent(Activity activity, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// managedQuery ties the cursor's lifetime to the activity; from API 11 on the caller owns
		// the returned cursor and must close it.
		return Build.VERSION.SDK_INT < VERSION_CODES.HONEYCOMB
				? activity.managedQuery(uri, projection, selection, selectionArgs, sortOrder)
				: activity.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * 現在の端末が Froyo 未満の Android OS バージョンで動作しているか判定する。
	 *
	 * @return Froyo ( API Level 8 ) 未満の場合に true、そうでなければ false。
	 */
	public static boolean isBeforeFroyo() {
		return Build.VERSION.SDK_INT < VERSION_CODES.FROYO;
	}

	/**
	 * 現在の端末が Froyo 以前の Android OS バージョンで動作しているか判定する。
	 *
	 * @return Froyo ( API Level 8 ) 以前の場合に true、そうでなければ false。
	 */
	public static boolean isAtMostFroyo() {
		// Unlike isBeforeFroyo, this also returns true on Froyo itself.
		return Build.VERSION.SDK_INT <= VERSION_CODES.FROYO;
	}

	/**
	 * 現在の端末が Honeycomb 未満の Android OS バージョンで動作しているか判定する。
	 *
	 * @return Honeycomb ( API Level 11 ) 未満の場合に true、そうでなければ false。
	 */
	public static boolean isBeforeHoneycomb() {
		return Build.VERSION.SDK_INT < VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 現在の端末が Honeycomb 以後の Android OS バージョンで動作しているか判定する。
	 *
	 * @return Honeycomb ( API Level 11 ) 以後の場合に true、そうでなければ false。
	 */
	public static boolean isHoneycombOrLater() {
		return !isBeforeHoneycomb();
	}

	/**
	 * 現在の端末が ICS 未満の Android OS バージョンで動作しているか判定する。
	 *
	 * @return ICS ( API Level 14 ) 未満の場合に true、そうでなければ false。
	 */
	public static boolean isBeforeIceCreamSandwich() {
		return Build.VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * 現在の端末が Jelly Bean 未満の Android OS バージョンで動作しているか確認する。
	 *
	 * @return Jelly Bean ( API Level 16 ) 未満の場合に true、そうでなければ false。
	 */
	public static boolean isBeforeJellyBean() {
		return Build.VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN;
	}

	/** ジェリービーングループに属するバージョンであるかを返します */
	public static boolean isJellyBeanSeries() {
		// True only for API levels 16, 17 and 18.
		return Build.VERSION.SDK_INT == VERSION_CODES.JELLY_BEAN
				|| Build.VERSION.SDK_INT == VERSION_CODES.JELLY_BEAN_MR1
				|| Build.VERSION.SDK_INT == VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	/**
	 * 現在の端末が ICS 以後の Android OS バージョンで動作しているか判定する。
	 *
	 * @return  ICS ( API Level 14 ) 以後 の場合に true、そうでなければ false。
	 */
	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * 現在の端末が KitKat 以後の Android OS バージョンであるか確認する。
	 *
	 * @return KitKat ( API Level 19 ) 以後の場合に true、そうでなければ false。
	 */
	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT;
	}

	/**
	 * 現在の端末が Lollipop 以後の Android OS バージョンであるか確認する。
	 *
	 * @return Lollipop ( API Level 21 ) 以後の場合に true、そうでなければ false。
	 */
	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP;
	}

	/**
	 * 現在の端末が Lollipop MR1 未満の Android OS バージョンであるか確認する。
	 *
	 * @return Lollipop MR1 ( API Level 22 ) 未満の場合に true、そうでなければ false。
	 */
	public static boolean isBeforeLollipopMr1() {
		return Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP_MR1;
	}

	/**
	 * 現在の端末が Marshmallow 以後の Android OS バージョンであるか確認する。
	 *
	 * @return Marshmallow ( API Level 23 ) 以後の場合に true、そうでなければ false。
	 */
	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= VERSION_CODES.M;
	}

	/** 実際の画面サイズと表示領域の高さの差を返します */
	public static int getNavigationBarHeight(Context context) {
		// Example: a real height of 1920 with a display height of 1794 gives 126. If the real size
		// cannot be read the result is 0.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point actual = new Point();
		readRealSize(display, actual);
		return actual.y - display.getHeight();
	}

	public static int getNavigationBarWidth(Context context) {
		int width;
		ScreenMetrics landscape = getLandscapeMetrics();
		// On the listed models in landscape a fixed value is returned instead of measuring.
		if (landscape != null) {
			width = landscape.getHeight(); //紛らわしいが、横画面の時のナビゲーションバーの幅は縦画面とカテゴリ(Height)上は同じ
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point actual = new Point();
			readRealSize(display, actual);
			// Comes out as 0 when readRealSize could not read the real size.
			width = actual.x - display.getWidth();
		}

		return width;
	}

	public static ScreenMetrics getLandscapeMetrics() {
		// Returns the fixed metrics only in landscape; any other orientation, or an unlisted
		// model, gives null.
		int orientation = BaseAtok.getContext().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			return landscapeMetrics;
		else
			return null;
	}

	/**
	 * Fixed values, not measured from the display.
	 */
	private static class LandscapeMetrics implements ScreenMetrics {
		@Override
		public int getWidth() {
			return 2717;
		}

		@Override
		public int getHeight() {
			return 163;
		}
	}

	public interface ScreenMetrics {
		int getWidth();

		int getHeight();
	}

	/**
	 * ステータスバーなどの領域を除いた、画面の使用可能な領域の矩形を求めます。
	 *
	 * @param context コンテキスト
	 * @return 矩形
	 */
	public static Rect getUsableScreenRect(Context context) {
		final WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		final Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		int sub;
		// Example at density 1.5 on API 10 or lower: ceil(25 * 1.5) = ceil(37.5) = 38 pixels come
		// off the bottom.
		if (Build.VERSION.SDK_INT <= VERSION_CODES.GINGERBREAD_MR1) {
			sub = (int) Math.ceil(25 * metrics.density);
		} else if (Build.VERSION.SDK_INT <= VERSION_CODES.HONEYCOMB_MR2) {
			// API 11 to 13 subtract 48 dp.
			sub = (int) Math.ceil(48 * metrics.density);
		} else {
			// Smallest side in dp: 1080x1920 at density 3 gives 360, so 25 dp = 75 px are
			// subtracted. Exactly 600 still subtracts.
			int smallestWidth = (int) (Math.min(height, width) / metrics.density);
			if (smallestWidth > 600) {
				sub = 0;
			} else {
				sub = (int) Math.ceil(25 * metrics.density);
			}
		}
		// The rect always starts at the origin; only the bottom edge is reduced.
		return new Rect(0, 0, width, height - sub);
	}

	// Display#getRealSize をリフレクションで呼び、呼べなければ表示サイズで代用する
	private static void readRealSize(Display display, Point actual) {
		final String GET_REAL_SIZE = "getRealSize";
		try {
			// Called by reflection so the code runs where getRealSize does not exist; the fallback
			// size makes the derived bar sizes 0.
			Method method = Display.class.getMethod(GET_REAL_SIZE, Point.class);
			method.invoke(display, actual);
		} catch (NoSuchMethodException | IllegalArgumentException
			| InvocationTargetException | IllegalAccessException e) {
			LogGuard.checkErrorTag(e.getMessage());
			actual.set(display.getWidth(), display.getHeight());
		}
	}

	/**
	 * IMEの設定画面を開きます。<br>
	 * Honeycomb 以後では入力方法の設定画面を開き、開けなかった場合や Honeycomb 未満の端末では言語設定画面を開きます。
	 *
	 * @param activity コンテキスト
	 * @param inject false のとき新しいタスクとして起動する
	 */
	public static void openInputMethodSettings(Activity activity, boolean inject) {
		// Set only after the input method settings started, so language settings are the fallback
		// both before API 11 and when that activity is missing.
		boolean showOptionsMenu = false;
		if (!isBeforeHoneycomb()) {
			int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			try {
				Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				// When inject is true the settings open in the caller's task with no flags.
				if (!inject) {
					intent.setFlags(flag);
				}
				activity.startActivity(intent);
				showOptionsMenu = true;
			} catch (ActivityNotFoundException e) {
				// InputMethodConfigActivity が存在しない場合は無視
				LogGuard.checkObjectError(activity, "InputMethodConfigActivity was not found.");
			}
		}

		if (!showOptionsMenu) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// If language settings are also missing, the failure is only logged and nothing
				// opens.
				LogGuard.checkObjectThrowableDebug(activity, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * 新しいタスクとして IME の設定画面を開く。
	 * 開けなかった場合や Honeycomb 未満の端末では言語設定画面を開く。
	 *
	 * @param activity コンテキスト
	 */
	public static void openInputMethodSettingsInNewTask(Activity activity) {
		boolean showOptionsMenu = false;
		if (!isBeforeHoneycomb()) {
			int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			try {
				Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				// Flags are always set here, unlike openInputMethodSettings.
				intent.setFlags(flag);
				activity.startActivity(intent);
				showOptionsMenu = true;
			} catch (ActivityNotFoundException e) {
				// InputMethodConfigActivity が存在しない場合は無視
				LogGuard.checkObjectError(activity, "InputMethodConfigActivity was not found.");
			}
		}

		if (!showOptionsMenu) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogGuard.checkObjectThrowableDebug(activity, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * 有効なものの中から一つを選択して、それに切り替える。<br>
	 * 既定のリソースIDを持つIMEを優先する。それがなければ自分以外で最初に見つかったIME。
	 */
	public static void switchToDefaultInputMethod(List<InputMethodInfo> infoList,
			BaseAtokInputMethodService inputMethodService) {
		boolean done = false;
		// First pass: the first entry with a nonzero default resource id wins, even if it belongs
		// to this package.
		SUBTYPE_SEARCH: for (final InputMethodInfo info : infoList) {
			if (info.getIsDefaultResourceId() != 0) {
				inputMethodService.switchInputMethod(info.getId());
				done = true;
				break SUBTYPE_SEARCH;
			}
		}

		// Second pass: the first entry from another package; if there is none, no switch happens.
		if (!done) {
			final String packageName = inputMethodService.getPackageName();
			for (final InputMethodInfo info : infoList) {
				if (!packageName.equals(info.getPackageName())) {
					inputMethodService.switchInputMethod(info.getId());
					break;
				}
			}
		}
	}

	/**
	 * @param attribute the EditorInfo
	 * @return 入力フィールドが数値・電話番号・日時の入力、またはパスワード入力のとき true 、それ以外は false を返す。
	 */
	public static boolean isTextEditor(EditorInfo attribute) {
		// Only the class bits are compared, so variation and flag bits don't change the case
		// chosen.
		final int inputType = attribute.inputType & EditorInfo.TYPE_MASK_CLASS;
		switch (inputType) {
			case EditorInfo.TYPE_CLASS_TEXT:
				// Text fields count only when their variation is a password one.
				return isPasswordVariation(attribute);
			case EditorInfo.TYPE_CLASS_PHONE:
			case EditorInfo.TYPE_CLASS_DATETIME:
			case EditorInfo.TYPE_CLASS_NUMBER:
				return true;
			default:
				return false;
		}
	}

	private static boolean isPasswordVariation(EditorInfo attribute) {
		// Reached only for the text class; number fields already return true without a variation
		// check.
		final int variation = attribute.inputType & EditorInfo.TYPE_MASK_VARIATION;
		switch (variation) {
			case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
			case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
			case EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 自分自身がデフォルトIMEとして設定されているかを取得する。
	 *
	 * @param context コンテキスト
	 * @return 自分自身がデフォルトIMEとして設定されている場合、true。
	 */
	public static boolean isDefaultInputMethod(Context context) {
		final String pkgImeId = context.getPackageName();
		final String defaultIme = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		// Matched by prefix because the stored id starts with the package name followed by the
		// service class.
		return defaultIme != null && defaultIme.startsWith(pkgImeId);
	}

    /**
     * アプリが無料版または医療体験版の場合にtrueを返します。
     *
     */
    public static boolean isFreeOrMedicalFreeEdition() {
        // Each edition check compares two literals, so it returns the same value on every call.
        return "free".equals("paid") ||
        		"medicalfree".equals("paid");
    }

    /**
     * 単語送信が無効な版（無料版・医療体験版）の場合にtrueを返します。
     */
    public static boolean isRestrictedEdition() {
        return isFreeOrMedicalFreeEdition();
    }

    /**
     * 端末メーカー向け版（ASUS版）の場合にtrueを返します。
     */
    public static boolean isOemEdition() {
        return isAsusEdition();
    }

    /**
     * Amazon版の場合にtrueを返します。
     *
     */
    public static boolean isAmazonEdition() {
        return "amazon".equals("paid");
    }

    /**
     * ASUS版の場合にtrueを返します。
     */
    public static boolean isAsusEdition() {
        return "asus32".equals("paid") ||
                "asus64".equals("paid");
    }

    /**
     * スマートパス版の場合にtrueを返します。
     *
     */
    public static boolean isSmartPassEdition() {
        return "smartpass".equals("paid");
    }

    /**
     * アプリパス版の場合にtrueを返します。
     *
     */
    public static boolean isAppPassEdition() {
        return "apppass".equals("paid");
    }

    /**
     * スゴ得版の場合にtrueを返します。
     *
     */
    public static boolean isSugotokuEdition() {
        return "sugotoku".equals("paid");
    }

    /**
     * パスポート版の場合にtrueを返します。
     *
     */
    public static boolean isPassportEdition() {
        return "passport".equals("paid");
    }

    /**
     * ATOK Keyboardの有料版の場合にtrueを返します。
     */
    public static boolean isPaidEdition() {
        return "paid".equals("paid");
    }

    /**
     * ATOK Keyboardの無料版の場合にtrueを返します。
     */
    public static boolean isFreeEdition() {
        return "free".equals("paid");
    }

    /**
     * ATOK Keyboardの医療向け体験版の場合にtrueを返します。
     */
    public static boolean isMedicalFreeEdition() {
        return "medicalfree".equals("paid");
    }

    /**
     * ATOK Keyboardの医療向け有料版の場合にtrueを返します。
     */
    public static boolean isMedicalEdition() {
        return "medical".equals("paid");
    }

    /**
     * パスポート版の場合にtrueを返します。
     */
    public static boolean isPassportBuild() {
        return "passport".equals("paid");
    }

    /**
     * 本アプリが既知の版だったら {@code true}。
     *
     * @return パスポート版、有料版、無料版、医療向け体験版、医療向け有料版のいずれかの場合に true
     */
    public static boolean isAnyKnownEdition() {
        // The other edition checks in this class are not part of this list.
        return isPassportEdition() ||
                isPaidEdition() ||
                isFreeEdition() ||
                isMedicalFreeEdition() ||
                isMedicalEdition();
    }
}
