/*
 * Stores feed settings in the default SharedPreferences, with user-facing switches keyed by string
 * resources and internal state keyed by the private constants. Reads go through getters on this
 * object. Writes are staged on a FeedEditor from edit() and persist only when its commit() is
 * called. The js user and session strings are AES-encrypted and hex-encoded before storage and
 * reversed on read, and any failure becomes an empty string. Creating an instance also runs a
 * one-time dictionary-version upgrade.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.preference.PreferenceReader;
import com.welralin.atokmobile.service.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FeedPreferences  {
	private final SharedPreferences prefs;
	private final Context context;

	/**
	 * Every instance reads and writes the app's default preferences file, so separate instances
	 * share the same state.
	 */
	public static FeedPreferences create(Context context) {
		return new FeedPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
	}

	private FeedPreferences(SharedPreferences prefs, Context context) {
		this.prefs = prefs;
		this.context = context;
		// 처음 설치시는 모든 값이 기본값
		int dicVer = prefs.getInt(PREF_FEED_DIC_VER, 1);
		// 사전 버전이 2 미만이면 사전을 다시 만든다
		if (dicVer < 2) {
			// On a fresh install the version reads as its default of 1, so the recreate flag is
			// set and the version is raised to 2 in one edit. commit writes synchronously, so the
			// check does not fire on later constructions.
			prefs.edit()
				.putBoolean(PREF_FEED_NEED_RECREATE_DIC, true)
				.putInt(PREF_FEED_DIC_VER, 2)
				.commit();
		}
	}

	private static final String PREF_FEED_JS_USER = "feed_js_user";
    private static final String PREF_FEED_JS_SESSION = "feed_js_session";
	private static final String PREF_FEED_JS_SESSION_NEW = "feed_js_session_new";
    private static final String PREF_FEED_LAST_RECEIVED_SUCCEED = "feed_last_received_succeed";
    private static final String PREF_FEED_LAST_UPDATE_COMPLETED = "feed_last_update_completed";
    private static final String PREF_FEED_RETRY_REQUESTED = "feed_retry_requested";
	private static final String PREF_FEED_DIC_VER = "feed_dic_ver";
	private static final String PREF_FEED_NEED_RECREATE_DIC = "feed_need_recreate_dic";


	public boolean isEnabled() {
		return prefs.getBoolean(context.getString(R.string.pref_feed_enable), false);
	}

	public String getJsUser() {
		// A missing key yields an empty string, which decrypt returns as empty; the same holds for
		// both session getters.
		return decrypt(prefs.getString(PREF_FEED_JS_USER, ""));
	}

	public String getJsSession() {
		return decrypt(prefs.getString(PREF_FEED_JS_SESSION, ""));
	}

	public String getJsSessionNew() {
		return decrypt(prefs.getString(PREF_FEED_JS_SESSION_NEW, ""));
	}

	public boolean isAutoEnabled() {
		return prefs.getBoolean(context.getString(R.string.pref_feed_auto), true);
	}

	/**
	 * 自動取得の間隔
	 * @return 間隔時間（単位：秒）
	 */
	public int getAutoIntervalSeconds() {
		// When the setting has not been stored, the default of 86400 seconds gives a one-day
		// interval.
		return PreferenceReader.readIntSetting(context
				, R.string.pref_feed_auto_interval, 86400);
	}

	public boolean isWifiOnly() {
		return prefs.getBoolean(context.getString(R.string.pref_feed_auto_wifionly), false);
	}

	public boolean isNotifyOnResult() {
		return prefs.getBoolean(context.getString(R.string.pref_feed_notify_receive_result), true);
	}

	public boolean needsRecreateDic() {
		// Defaults to true, so a rebuild is requested if the flag was never written.
		return prefs.getBoolean(PREF_FEED_NEED_RECREATE_DIC, true);
	}

	public long getLastReceivedSucceed() {
		// 0 means no successful receive has been recorded, which is also the case after
		// clearTimestamps has been committed.
		return prefs.getLong(PREF_FEED_LAST_RECEIVED_SUCCEED, 0);
	}

	public long getLastUpdateCompleted() {
		return prefs.getLong(PREF_FEED_LAST_UPDATE_COMPLETED, 0);
	}

	public boolean isRetryRequested() {
		return prefs.getBoolean(PREF_FEED_RETRY_REQUESTED, false);
	}

	/**
	 * Each call returns a fresh editor, and getters do not see its changes until commit().
	 */
	public FeedEditor edit() {
		return new FeedEditor(prefs.edit());
	}

	/**
	 * Non-static so it can resolve resource keys through the outer context. Every setter returns
	 * this so that calls can be chained before commit().
	 */
	public final class FeedEditor {
		private final SharedPreferences.Editor editor;

		private FeedEditor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public FeedEditor enable() {
			editor.putBoolean(context.getString(R.string.pref_feed_enable), true);
			return this;
		}

		/**
		 * Credentials are always removed and both the enable and auto switches are turned off.
		 * Timestamps are removed only when clearValues is true.
		 */
		public FeedEditor disable(boolean clearValues) {
			clearCredentials();
			if (clearValues) {
				clearTimestamps();
			}
			editor.putBoolean(context.getString(R.string.pref_feed_enable), false);
			setAuto(false);
			return this;
		}

		public FeedEditor setAuto(boolean enabled) {
			editor.putBoolean(context.getString(R.string.pref_feed_auto), enabled);
			return this;
		}

		public FeedEditor setNotifyOnResult(boolean notifies) {
			editor.putBoolean(context.getString(R.string.pref_feed_notify_receive_result), notifies);
			return this;
		}

		public FeedEditor setJsUser(String v) {
			editor.putString(PREF_FEED_JS_USER, encrypt(v));
			return this;
		}

		public FeedEditor setJsSession(String v) {
			editor.putString(PREF_FEED_JS_SESSION, encrypt(v));
			return this;
		}

		public FeedEditor setJsSessionNew(String v) {
			editor.putString(PREF_FEED_JS_SESSION_NEW, encrypt(v));
			return this;
		}

		public FeedEditor setLastReceivedSucceed(long v) {
			editor.putLong(PREF_FEED_LAST_RECEIVED_SUCCEED, v);
			return this;
		}

		public FeedEditor setLastUpdateCompleted(long v) {
			editor.putLong(PREF_FEED_LAST_UPDATE_COMPLETED, v);
			return this;
		}

		public FeedEditor clearCredentials() {
			editor.remove(PREF_FEED_JS_USER);
			editor.remove(PREF_FEED_JS_SESSION);
			editor.remove(PREF_FEED_JS_SESSION_NEW);
			return this;
		}

		public FeedEditor clearTimestamps() {
            editor
            	.remove(PREF_FEED_LAST_RECEIVED_SUCCEED)
            	.remove(PREF_FEED_LAST_UPDATE_COMPLETED);
            return this;
		}

		public FeedEditor setNeedRecreateDic(boolean need) {
			editor.putBoolean(PREF_FEED_NEED_RECREATE_DIC, need);
			return this;
		}

		public FeedEditor setRetryRequested(boolean v) {
			editor.putBoolean(PREF_FEED_RETRY_REQUESTED, v);
			return this;
		}

		/**
		 * Returns SharedPreferences.Editor.commit's result, which is true when the staged values
		 * were written.
		 */
		public boolean commit() {
			return editor.commit();
		}
	}


	// ======== 暗号化 ========

	// 簡易的にAndroid APIで暗号化
	private static final byte[] secretKey = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes();

	/**
	 * The key and IV are fixed byte arrays built with getBytes() in the platform default charset
	 * and shared by every encrypt and decrypt call. Stored values therefore decrypt only with
	 * these same bytes.
	 */
	private static final byte[] iv = "YOUR_16B_IV_HERE".getBytes();

	/**
	 * Null or empty input and any cipher failure both produce an empty string. Otherwise the
	 * string's bytes are encrypted and written as uppercase hex, two characters per byte.
	 */
	private static String encrypt(String v) {
		if (v != null && v.length() > 0) {
			try {
				return bytesToHex(crypt(v.getBytes(), true));
			} catch (Exception e) {
				// ignore
			}
		}
		return "";
	}

	/**
	 * Reverses encrypt: hex is turned back into bytes, decrypted, and built into a String with the
	 * default charset. Malformed hex or a failed padding check is caught and returns an empty
	 * string, the same as a missing value.
	 */
	private static String decrypt(String v) {
		if (v != null && v.length() > 0) {
			try {
				byte[] decryptStr = crypt(hexToBytes(v), false);
				return new String(decryptStr);
			} catch (Exception e) {
				// ignore
			}
		}
		return "";
	}

	/**
	 * A new Cipher for AES/CBC/PKCS5Padding is obtained and initialised on every call, so no
	 * cipher state is kept between calls.
	 */
	private static byte[] crypt(byte[] v, boolean isEncrypt)
			throws InvalidAlgorithmParameterException, InvalidKeyException
				, NoSuchAlgorithmException, BadPaddingException
				, IllegalBlockSizeException, NoSuchPaddingException {
		int encryptMode = isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
		IvParameterSpec cipherIv = new IvParameterSpec(iv);

		String instanceType = "AES"
				.concat("/")
				.concat("CBC")
				.concat("/")
				.concat("PKCS5Padding");
		Cipher cipher = Cipher.getInstance(instanceType);
		cipher.init(encryptMode, key, cipherIv);
		return cipher.doFinal(v);
	}

	/**
	 * 16進数を文字列からbyte[]に戻す
	 */
	private static byte[] hexToBytes(String hexString) {
		// Reads two hex digits per byte. Integer.valueOf with radix 16 accepts either letter case,
		// and the cast keeps the low eight bits, so "FF" gives 255 and then (byte) -1.
		byte[] byteArray = new byte[hexString.length() / 2];
		for (int i = 0; i < byteArray.length; i++) {
			int index = i * 2;
			int value = Integer.valueOf(hexString.substring(index, index + 2), 16).intValue();
			byteArray[i] = (byte) value;
		}
		return byteArray;
	}

	/**
	 * byte配列を16進数文字列に変換
	 */
	private static String bytesToHex(byte[] v) {
		if (v == null) {
			return "";
		} else {
			final String HEX_CHAR = "0123456789ABCDEF";
			StringBuilder sb = new StringBuilder(v.length * 2);
			for (byte b : v) {
				// The shift and mask split each byte into its high and low nibbles, and the mask
				// drops sign-extended bits. Byte -1 gives 15 and 15, written as "FF", and 0x3A
				// gives "3A".
				sb.append(HEX_CHAR.charAt((b >> 4) & 0x0f)).append(HEX_CHAR.charAt(b & 0x0f));
			}
			return sb.toString();
		}
	}

}
