/*
 * Static entry points for syncing. runLogin creates a SyncSession and logs in. runSync resumes the
 * stored session and, if that succeeds, downloads the dictionary with DictionaryDownloadTask. Both
 * catch every exception, log it, and replace a missing result with SyncError.unknownError(4).
 * runSync also turns the error matching (1, 4) into code 14 and disables sync.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.common.LogGuard;

/**
 * 同期の実行を担当するクラス。
 */
public final class SyncRunner
{
    /**
     * サーバーにログインを試みる。
     *
     * @param login    アカウント名
     * @param password パスワード
     * @return 成功では SyncError.OK、失敗ではそれ以外のエラーが返る。
     */
    public static SyncError runLogin(String login, String password)
    {
        assert login != null && password != null;

        SyncError errorCode = null;
        try
        {
            SyncSession session = new SyncSession();
            errorCode = session.login(login, password);
            // The OK early return is only a shortcut; a failed login also reaches the return below
            // with its own error.
            if (errorCode.isOk())
            {
                return errorCode;
            }
        }
        catch (Exception e)
        {
            LogGuard.checkObjectThrowableDebug("ATOK Sync", "Unknown error", e);
        }

        if (errorCode == null)
        {
            errorCode = SyncError.unknownError(4);
        }
        return errorCode;
    }

    /**
     * セッションを再開し、モバイル辞書のダウンロードを行う。
     */
    public static SyncError runSync()
    {
        SyncError errorCode = null;
        try
        {
            SyncSession session = new SyncSession();
            errorCode = session.resume();
            // The download runs only when resume succeeds. Otherwise resume's error goes straight
            // on to the logging and remapping below.
            if (errorCode.isOk())
            {
                DictionaryDownloadTask task = new DictionaryDownloadTask(session.getClient());
                errorCode = task.downloadDictionary();
            }

            // Only the first message of a non-empty result is logged, and only when the result is
            // an error with text.
            if (!errorCode.isEmpty())
            {
                final SyncError.MessageData data = errorCode.getMessage(0);
                if (errorCode.isError() && data.text.length() > 0)
                {
                    LogGuard.checkObjectWarn("ATOK Sync", "executeSync()\n" + data.text);
                }
            }
        }
        catch (Exception e)
        {
            LogGuard.checkObjectThrowableDebug(SyncRunner.class.getSimpleName(), "Unknown error", e);

            // 成功後に例外が発生した場合は不明なエラーを返す
            if (errorCode != null && errorCode.isOk())
            {
                return SyncError.unknownError(4);
            }
        }

        // エラーが得られなかった場合は不明なエラーを返す
        if (errorCode == null)
        {
            errorCode = SyncError.unknownError(4);
        }
        else if (errorCode.matches(1, 4))
        {
            // 認証エラーはセッショントークン無効として返し、同期を無効にする
            LogGuard.checkObjectWarn(
                    "ATOK Sync",
                    "Error code was replaced ERR_AUTH as ERR_SESSION_TOKEN_INVALID."
            );
            // The remap runs after the catch, so it applies whether the error came from resume or
            // from the download. Code 14 is one of the codes SyncSession.isSessionError treats as
            // a session error.
            errorCode = SyncError.fromCode(14);
            SyncPreferences.disableSync();
        }

        return errorCode;
    }
}
