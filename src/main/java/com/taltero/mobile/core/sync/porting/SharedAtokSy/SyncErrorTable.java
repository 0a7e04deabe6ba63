/*
 * Maps numeric sync error codes to user-facing string resources, classifies codes, and finds the
 * latest node name on a SyncClient. getMessage and getOptionalMessage look codes up in ERROR_TABLE
 * through findEntry. An unknown code falls back to the first entry, which has no message, so it
 * yields "". getOptionalMessage returns text only for entries flagged fatal. isRetryable,
 * isAuthError and isUnknownDataFormat test fixed codes without consulting the table.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.net.Tuple;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;
import com.welralin.atokmobile.service.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 同期エラーコードとユーザー向けメッセージの対応表。
 */
final class SyncErrorTable
{
    /**
     * Lists files with a null group id.
     */
    static SyncValueResult<String> findLatestName(SyncClient client)
    {
        return findLatestName(client, null);
    }

    /**
     * An error from listFiles comes back with "" as the value. A null or empty list gives a
     * non-error result that also carries "", so callers need to check the value as well as the
     * error. The chosen name is the greatest by String.compareTo: "node_0010" beats "node_0009",
     * but "node_9" beats "node_10".
     */
    static SyncValueResult<String> findLatestName(SyncClient client, String groupId)
    {
        final Tuple<Integer, List<String>> result = client.listFiles(false, groupId);
        final int errorCode = result.first;
        SyncError errorCodeEx = SyncError.fromCode(errorCode);
        if (errorCodeEx.isError())
        {
            return new SyncValueResult<String>(errorCodeEx, "");
        }

        final List<String> fileNames = result.second;
        if (fileNames == null || fileNames.size() == 0)
        {
            return new SyncValueResult<String>(errorCodeEx, "");
        }

        String nodeName;
        if (fileNames.size() > 0)
        {
            nodeName = Collections.max(fileNames, new Comparator<String>()
            {
                @Override
                public int compare(String lhs, String rhs)
                {
                    return compareStrings(lhs, rhs);
                }

                public int compareStrings(String lhs, String rhs)
                {
                    return lhs.compareTo(rhs);
                }
            });
        }
        else
        {
            nodeName = "";
        }
        return new SyncValueResult<String>(errorCodeEx, nodeName);
    }

    /**
     * Only codes 6, 8 and 19 are retryable. In ERROR_TABLE they carry the server-internal, timeout
     * and node-not-found messages.
     */
    static boolean isRetryable(int errorCode)
    {
        boolean retryable;
        switch (errorCode)
        {
            case 6:
            case 8:
            case 19:
                retryable = true;
                break;
            default:
                retryable = false;
        }
        return retryable;
    }

    static boolean isAuthError(int errorCode)
    {
        return errorCode == 4;
    }

    static boolean isUnknownDataFormat(int errorCode)
    {
        return errorCode == 21;
    }

    /**
     * A messageId of 0 returns "" without touching the Context. Code 1, or any code missing from
     * the table such as 99, gives "".
     */
    static String getMessage(int errorCode)
    {
        final int messageId = findEntry(errorCode).messageId;
        return (messageId != 0)
                ? BaseAtok.getContext().getString(messageId)
                : "";
    }

    /**
     * Non-fatal entries are treated as having no message. Code 4 (fatal) returns its auth message,
     * while code 2 returns "" even though it has a network message.
     */
    static String getOptionalMessage(int errorCode)
    {
        final ErrorEntry entry = findEntry(errorCode);
        final int messageId = (entry.fatal)
                ? entry.messageId
                : 0;
        return (messageId != 0)
                ? BaseAtok.getContext().getString(messageId)
                : "";
    }

    // 見つからない場合は先頭のエントリを返す
    private static ErrorEntry findEntry(int errorCode)
    {
        // The first matching entry wins. Codes 1 through 23 each appear exactly once.
        for (ErrorEntry entry : ERROR_TABLE)
        {
            if (entry.code == errorCode)
            {
                return entry;
            }
        }
        return ERROR_TABLE[0];
    }

    private static class ErrorEntry
    {
        private final int code;

        private final boolean fatal;

        private final int messageId;

        /**
         * エラーコードとメッセージの対応を生成する。
         *
         * @param errorCode     エラー種別
         * @param fatal         オプションメッセージとしても返す場合は true
         * @param messageResId  ユーザー向けメッセージのリソース ID（0 はメッセージなし）
         */
        ErrorEntry(int errorCode, boolean fatal, int messageResId)
        {
            this.code = errorCode;
            this.fatal = fatal;
            this.messageId = messageResId;
        }
    }

    /**
     * Order matters only for index 0, which is the fallback entry. Some codes share a message
     * resource (12 and 14, 16 and 17, 18 and 19, 20 and 23); 20 and 23 differ in the fatal flag,
     * so only 23 yields an optional message.
     */
    private static final ErrorEntry[] ERROR_TABLE = {new ErrorEntry(
            1, false, 0),

            new ErrorEntry(
                    2, false, R.string.message_sync_http_error_network),

            new ErrorEntry(
                    3, false, R.string.message_sync_http_error_ssl),

            new ErrorEntry(
                    4, true, R.string.message_sync_http_error_auth),

            new ErrorEntry(
                    5, true, R.string.message_sync_http_error_proxy_auth),

            new ErrorEntry(
                    6, false, R.string.message_sync_http_error_server_internal),

            new ErrorEntry(
                    7, false, R.string.message_sync_http_error_client_internal),

            new ErrorEntry(
                    8, false, R.string.message_sync_http_error_timeout),

            new ErrorEntry(
                    9, false, R.string.message_sync_http_error_storage_full),

            new ErrorEntry(
                    10, false, R.string.message_sync_http_error_data_corrupt),

            new ErrorEntry(
                    11, false, R.string.message_sync_http_error_invalid_argument),

            new ErrorEntry(
                    12, true, R.string.message_sync_http_error_session_token_invalid),

            new ErrorEntry(
                    13, true, R.string.message_sync_http_error_session_token_expired),

            new ErrorEntry(
                    14, true, R.string.message_sync_http_error_session_token_invalid),

            new ErrorEntry(
                    15, true, R.string.message_sync_http_error_terminal_invalid),

            new ErrorEntry(
                    16, false, R.string.message_sync_http_error_locking),

            new ErrorEntry(
                    17, false, R.string.message_sync_http_error_locking),

            new ErrorEntry(
                    18, false, R.string.message_sync_http_error_node_not_found),

            new ErrorEntry(
                    19, false, R.string.message_sync_http_error_node_not_found),

            new ErrorEntry(
                    20, false, R.string.message_sync_ap_server_data_corrupted),

            new ErrorEntry(
                    21, true, R.string.message_sync_ap_unknown_data_format),

            new ErrorEntry(
                    22, true, R.string.message_sync_idisk_storage_inconsistency),

            new ErrorEntry(
                    23, true, R.string.message_sync_ap_server_data_corrupted)
    };
}
