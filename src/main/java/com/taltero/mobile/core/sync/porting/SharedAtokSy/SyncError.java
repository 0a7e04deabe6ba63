package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile.service.R;

/**
 * 同期処理の結果コード。
 * <p>
 * A (group, code) value. Group 1 holds the SyncClient codes, where 1 is success and 2..23 are the
 * entries of SyncErrorTable. Group 2 holds the results of the download and apply steps: 0 is
 * success, 1..15 are the FileSyncTask actions (2 = already up to date) and 314/502/503/650 the
 * DictionaryReflectTask exit codes (650 = some words were rejected). Group 0 is an unknown error.
 */
public final class SyncError
{
    private static final int GROUP_UNKNOWN = 0;

    private static final int GROUP_CLIENT = 1;

    private static final int GROUP_TASK = 2;

    public static final SyncError OK = new SyncError(GROUP_CLIENT, 1);

    /**
     * FileSyncTask action → the SyncClient code it was made from, whose message it shares.
     * Index = action; 0 = no such code.
     */
    private static final int[] ACTION_TO_CLIENT_CODE = {
            0, 0, 0, 2, 3, 12, 5, 8, 6, 7, 0, 10, 18, 0, 21, 23};

    private final int group;

    private final int code;

    private final String detail;

    SyncError(int group, int code)
    {
        this(group, code, "");
    }

    private SyncError(int group, int code, String detail)
    {
        this.group = group;
        this.code = code;
        this.detail = detail;
    }

    /**
     * A SyncClient result code (group 1).
     */
    public static SyncError fromCode(int code)
    {
        return new SyncError(GROUP_CLIENT, code);
    }

    public static SyncError unknownError(int code)
    {
        return new SyncError(GROUP_UNKNOWN, code);
    }

    /**
     * The same error with a note for the log (see getLogText).
     */
    SyncError withDetail(String detail)
    {
        return new SyncError(group, code, detail);
    }

    public boolean isOk()
    {
        return (group == GROUP_CLIENT && code == 1) || (group == GROUP_TASK && code == 0);
    }

    public boolean isSuccess()
    {
        return isOk();
    }

    public boolean isSucceeded()
    {
        return isOk();
    }

    public boolean isError()
    {
        return !isOk();
    }

    public boolean isFailed()
    {
        return isError();
    }

    /**
     * True when there is nothing to report, that is on success.
     */
    public boolean isEmpty()
    {
        return isOk();
    }

    public boolean matches(int group, int code)
    {
        return this.group == group && this.code == code;
    }

    /**
     * Kind 0 gives the message for a dialog, which every error has unless its code is unknown to
     * the table. Any other kind (3 for notifications) gives a message only for errors the user has
     * to act on; the others leave it "". MessageData.text always holds the full message.
     */
    public MessageData getMessageData(int kind)
    {
        final String text = getMessageText(false);
        final String message = (kind == 0) ? text : getMessageText(true);
        final MessageData data = new MessageData(message);
        data.text = text;
        return data;
    }

    public MessageData getMessage(int kind)
    {
        return getMessageData(kind);
    }

    public String getLogText()
    {
        return "sync error " + group + "-" + code + (detail.length() > 0 ? " (" + detail + ")" : "");
    }

    private String getMessageText(boolean fatalOnly)
    {
        if (isOk())
        {
            return "";
        }
        if (group == GROUP_CLIENT)
        {
            return fatalOnly ? SyncErrorTable.getOptionalMessage(code) : SyncErrorTable.getMessage(code);
        }
        if (group == GROUP_TASK && code > 0 && code < ACTION_TO_CLIENT_CODE.length
                && ACTION_TO_CLIENT_CODE[code] != 0)
        {
            final int clientCode = ACTION_TO_CLIENT_CODE[code];
            return fatalOnly ? SyncErrorTable.getOptionalMessage(clientCode) : SyncErrorTable.getMessage(clientCode);
        }
        final int messageId;
        boolean fatal = false;
        if (group == GROUP_TASK && code == 1)
        {
            messageId = R.string.message_sync_cancelled;
        }
        else if (group == GROUP_TASK && code == 2)
        {
            messageId = R.string.message_sync_already_updated;
        }
        else if (group == GROUP_TASK && (code == 314 || code == 502 || code == 503))
        {
            messageId = R.string.message_sync_reflect_failed;
            fatal = true;
        }
        else if (group == GROUP_TASK && code == 650)
        {
            messageId = R.string.message_sync_words_rejected;
            fatal = true;
        }
        else
        {
            messageId = R.string.message_sync_error_unknown;
        }
        return (fatal || !fatalOnly) ? BaseAtok.getContext().getString(messageId) : "";
    }

    /**
     * What a dialog or notification shows for an error. url and linkMessage are "" unless a link
     * is to be offered.
     */
    public static final class MessageData
    {
        public String message;

        public String url = "";

        public String linkMessage = "";

        public String text;

        public MessageData(String message)
        {
            this.message = message;
            this.text = message;
        }
    }
}
