/*
 * Compares the installed version code with the last one stored in a private preferences file, so
 * first-run or post-update messages appear once per upgrade. notifyReleaseNote saves the current
 * code before posting its notification. After that, isVersionUpdated returns false until a higher
 * code is installed.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.taltero.mobile.core.common.NotificationHelper;
import com.welralin.atokmobile.service.R;

/**
 * 初回起動メッセージの表示用にバージョンを判定するためのヘルパー。
 */
public final class VersionChecker {

	public static boolean isVersionUpdated(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, no update is reported, so no first-run message
			// is shown.
			return false;
		}
		
		int versionCode = info.versionCode;
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(
						context.getString(R.string.prefname_eternal),
						Context.MODE_PRIVATE);
		// The default -1 means nothing is stored yet, so a fresh install counts as updated. For
		// example, stored 5 with installed 6 gives true, while stored 6 with installed 6 gives
		// false.
		int lastVersionCode = pref.getInt(
				context.getString(R.string.pref_version_code), -1);
		return (lastVersionCode < versionCode);
	}
	
	public static boolean isReleaseNoteEnabled() {
		return false;
	}
	
	/**
	 * バージョンアップ通知を出力する。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void notifyReleaseNote(Context context) {
		context = context.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		
		String versionName = info.versionName;
		saveVersionCode(context, info);
		NotificationHelper.postNotification(
				10,
				context.getString(R.string.releasenote_notify_ticker, versionName),
				context.getString(R.string.releasenote_notify_title, versionName),
				context.getString(R.string.releasenote_notify_message),
				context,
				new Intent(context, ReleasenoteActivity.class),
				Intent.FLAG_ACTIVITY_NEW_TASK,
				false);
	}
	
	public static void saveVersionCode(Context context,
			PackageInfo info) {
		int installedVersionCode = info.versionCode;
		
		// バージョンコードを保存。
		// バージョンコードが大きくなった場合のみ。
		SharedPreferences pref =
				context.getSharedPreferences(
						context.getString(R.string.prefname_eternal),
						Context.MODE_PRIVATE);
		String versionCodeKey = context.getString(R.string.pref_version_code);
		int currentVersionCode = pref.getInt(versionCodeKey, -1);
		// Only a higher code is written, so installing an older build never lowers the stored
		// value. commit() writes synchronously before returning.
		if (currentVersionCode < installedVersionCode) {
			pref.edit().putInt(versionCodeKey, installedVersionCode).commit();
		}
	}
}
