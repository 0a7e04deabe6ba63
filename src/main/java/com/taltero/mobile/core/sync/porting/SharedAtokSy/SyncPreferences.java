package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.sync.porting.remote.GroupEntry;
import com.welralin.atokmobile.service.R;

/**
 * 同期設定へのアクセスをまとめたクラス。
 * <p>
 * Reads and writes the default shared preferences. The checkbox, auto-sync and interval values use
 * the pref_sync_* string resources as keys, the same keys xml/sync_pref persists under; the account
 * and state values use the literal keys below.
 */
public final class SyncPreferences
{
    private static final String PREF_SYNC_ACCOUNT = "sync_js_account";

    private static final String PREF_SYNC_SESSION = "sync_js_session";

    private static final String PREF_SYNC_LOGIN_ID = "sync_js_login_id";

    private static final String PREF_SYNC_TERM_ID = "sync_inner_term_id";

    private static final String PREF_SYNC_LAST_DATE = "sync_last_date";

    private static final String PREF_SYNC_LAST_COMPLETE_DATE = "sync_last_complete_date";

    private static final String PREF_SYNC_RETRY_REQUESTED = "sync_retry_requested";

    private static final String PREF_SYNC_INNER_WORD_COUNT = "sync_inner_word_count";

    private static final String PREF_SYNC_WIFI_ONLY = "sync_auto_wifionly";

    /** Default of pref_sync_interval; it must match the defaultValue in xml/sync_pref. */
    private static final String DEFAULT_SYNC_INTERVAL = "86400";

    private SyncPreferences()
    {
    }

    /**
     * An account is linked while a session token is stored. disableSync drops the token.
     */
    public static boolean hasJustAccount()
    {
        return prefs().getString(PREF_SYNC_SESSION, "").length() > 0;
    }

    /**
     * userId is the account's display name (null before the first sign-in) and password the
     * session token ("" when none).
     */
    static SyncCredentials getJustAccount()
    {
        final SharedPreferences prefs = prefs();
        return new SyncCredentials(prefs.getString(PREF_SYNC_ACCOUNT, null),
                prefs.getString(PREF_SYNC_SESSION, ""));
    }

    /**
     * The ID the user typed at the last successful sign-in ("" if none).
     */
    public static String getJustAccountUserName()
    {
        return prefs().getString(PREF_SYNC_LOGIN_ID, "");
    }

    static void setJustAccountCredentials(String displayName, String sessionToken, String loginId)
    {
        prefs().edit()
                .putString(PREF_SYNC_ACCOUNT, displayName)
                .putString(PREF_SYNC_SESSION, sessionToken)
                .putString(PREF_SYNC_LOGIN_ID, loginId)
                .commit();
    }

    static void setJustAccountSession(String sessionToken)
    {
        prefs().edit().putString(PREF_SYNC_SESSION, sessionToken).commit();
    }

    public static boolean isSyncEnabled()
    {
        return prefs().getBoolean(key(R.string.pref_sync_enable), false);
    }

    public static void enableSync()
    {
        prefs().edit().putBoolean(key(R.string.pref_sync_enable), true).commit();
    }

    /**
     * Turns sync off and unlinks the account; the saved ID stays for the next sign-in. The marker
     * of the last reflected node goes too, so the next sync reflects the server's dictionary anew.
     */
    public static void disableSync()
    {
        prefs().edit()
                .putBoolean(key(R.string.pref_sync_enable), false)
                .remove(PREF_SYNC_SESSION)
                .commit();
        new SyncMarkerFile(BaseAtok.getContext(), R.string.reflection_file_last).delete();
    }

    public static boolean isAutoSyncEnabled()
    {
        return prefs().getBoolean(key(R.string.pref_sync_auto), true);
    }

    /**
     * The ListPreference stores the seconds as a String; an unreadable value gives the default.
     */
    public static long getSyncIntervalSeconds()
    {
        final String value = prefs().getString(key(R.string.pref_sync_interval),
                DEFAULT_SYNC_INTERVAL);
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return Long.parseLong(DEFAULT_SYNC_INTERVAL);
        }
    }

    public static boolean isWifiOnlySync()
    {
        return prefs().getBoolean(PREF_SYNC_WIFI_ONLY, false);
    }

    /** -1 means never. */
    public static long getLastSyncDate()
    {
        return prefs().getLong(PREF_SYNC_LAST_DATE, -1);
    }

    public static void setLastSyncDate(long time)
    {
        prefs().edit().putLong(PREF_SYNC_LAST_DATE, time).commit();
    }

    /** -1 means never. */
    public static long getLastSyncCompleteDate()
    {
        return prefs().getLong(PREF_SYNC_LAST_COMPLETE_DATE, -1);
    }

    public static void setLastSyncCompleteDate(long time)
    {
        prefs().edit().putLong(PREF_SYNC_LAST_COMPLETE_DATE, time).commit();
    }

    public static boolean isRetryRequested()
    {
        return prefs().getBoolean(PREF_SYNC_RETRY_REQUESTED, false);
    }

    public static void setRetryRequested(boolean requested)
    {
        prefs().edit().putBoolean(PREF_SYNC_RETRY_REQUESTED, requested).commit();
    }

    public static int getInnerWordCount()
    {
        return prefs().getInt(PREF_SYNC_INNER_WORD_COUNT, 0);
    }

    public static void setInnerWordCount(int count)
    {
        prefs().edit().putInt(PREF_SYNC_INNER_WORD_COUNT, count).commit();
    }

    /**
     * This device's ID on the sync server: 32 lowercase hex characters, created once and kept.
     */
    static String getInnerTermId()
    {
        final SharedPreferences prefs = prefs();
        String termId = prefs.getString(PREF_SYNC_TERM_ID, "");
        if (!GroupEntry.isValidKey(termId))
        {
            termId = GroupEntry.newRandomKey();
            prefs.edit().putString(PREF_SYNC_TERM_ID, termId).commit();
        }
        return termId;
    }

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(BaseAtok.getContext());
    }

    private static String key(int resId)
    {
        return BaseAtok.getContext().getString(resId);
    }
}
