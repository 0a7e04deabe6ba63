/*
 * Holds one SyncClient and builds it either by a full login (performLogin) or by resuming from
 * stored credentials (performResume). Each is a chain of server calls that stops at the first
 * error and then returns a null client. loginAndSync saves the account's credentials and deletes
 * the marker file named by R.string.reflection_file_last when the account changes. resumeSync
 * stores any returned token as the session and disables sync on the codes listed in
 * isSessionError. Both paths use createClientInfo for the device description and createClient for
 * a new SyncClient.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.Tuple;
import com.taltero.mobile.core.sync.porting.remote.GroupEntry;
import com.taltero.mobile.core.sync.porting.remote.SyncAccount;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;
import com.welralin.atokmobile.service.R;

/**
 * セッションラッパー。
 */
final class SyncSession {
    /**
     * Overwritten by every login or resume attempt, and set to null when that attempt fails.
     */
    private SyncClient client;

    SyncError login(String username, String password) {
        return loginAndSync(username, password);
    }

    SyncError resume() {
        return resumeSync();
    }

    /**
     * The error from the lazy resume is discarded, so this can still return null after a failed
     * resume.
     */
    SyncClient getClient() {
        if (client == null) {
            resume();
        }
        return client;
    }

    private SyncError loginAndSync(String accountId, String password) {
        // Read before logging in so the check below compares against the previous account.
        final String lastAccount = SyncPreferences.getJustAccount().userId;

        final SyncClientInfo clientInfo = createClientInfo();
        final SyncOutcome result = performLogin(accountId, password, clientInfo);

        final SyncError errorCode = result.error;
        client = result.client;
        if (errorCode.isOk()) {
            final String displayName = result.text;
            // A null stored account also counts as a change and deletes the marker file.
            if (lastAccount == null || !lastAccount.equals(displayName)) {
                // 前回と別のアカウントの場合、前回の反映ファイルを削除する
                final Context context = BaseAtok.getContext().getApplicationContext();
                final SyncMarkerFile markerFile = new SyncMarkerFile(context,
                        R.string.reflection_file_last);
                markerFile.delete();
            }
            // On success the stored record is replaced and the result is normalised to
            // SyncError.OK.
            SyncPreferences.setJustAccountCredentials(
                    result.text,
                    result.detail,
                    accountId);
            return SyncError.OK;
        } else {
            return errorCode;
        }
    }

    private SyncError resumeSync() {
        // Reads the user id and password that loginAndSync stored.
        final SyncCredentials credentials = SyncPreferences.getJustAccount();
        final String accountId = credentials.userId;
        final String password = credentials.password;

        final SyncClientInfo clientInfo = createClientInfo();
        final SyncResult syncResult = performResume(accountId, clientInfo, password);

        this.client = syncResult.client;
        final String sessionToken = syncResult.token;
        SyncError errorCode = syncResult.error;

        // The token is stored whenever it is non-empty, whether or not errorCode is an error.
        if (sessionToken.length() > 0) {
            SyncPreferences.setJustAccountSession(sessionToken);
        }

        // An error that is not a session error is returned as it is, and sync stays enabled.
        if (errorCode.isOk()) {
            errorCode = SyncError.OK;
        } else if (SyncSession.isSessionError(errorCode)) {
            SyncPreferences.disableSync();
        }

        return errorCode;
    }

    /**
     * Steps in order: device id check, loginWithDays, validateAccount, createSyncFolders,
     * writeTerminalFile, then setTerminal and setGroupId. Each failure returns at once with a null
     * client, so the later steps never run.
     */
    private SyncOutcome performLogin(String accountId, String password,
            SyncClientInfo clientInfo) {
        // An invalid device id fails with code 15 before any client is created or any network call
        // is made.
        if (!GroupEntry.isValidKey(clientInfo.deviceId)) {
            return new SyncOutcome(SyncError.fromCode(15),
                    null, "", "");
        }

        String accountStatus = "";
        String displayName = "";

        final SyncClient syncClient = createClient();
        int errorCode = syncClient.loginWithDays(accountId, password, 14);

        SyncError error = SyncError.fromCode(errorCode);
        if (error.isError()) {
            return new SyncOutcome(error, null, accountStatus, displayName);
        }

        final Tuple<Integer, SyncAccount> result = syncClient.validateAccount();
        final int errorCodeValidation = result.first;
        final SyncAccount account = result.second;
        error = SyncError.fromCode(errorCodeValidation);
        if (error.isError()) {
            return new SyncOutcome(error, null, accountStatus, displayName);
        }

        accountStatus = account.getValue();
        displayName = account.getTitle();
        error = SyncError.fromCode(syncClient.createSyncFolders());
        if (error.isError()) {
            return new SyncOutcome(error, null, accountStatus, displayName);
        }

        final GroupEntry entry = new GroupEntry(clientInfo.deviceId,
                clientInfo.protocolVersion, clientInfo.platform, clientInfo.extra,
                clientInfo.appName);
        error = SyncError.fromCode(syncClient.writeTerminalFile(entry));
        if (error.isError()) {
            return new SyncOutcome(error, null, accountStatus, displayName);
        }
        syncClient.setTerminal(entry);
        syncClient.setGroupId(clientInfo.protocolVersion);

        // loginAndSync reads text and detail only on success. Here they are displayName and
        // accountStatus, in that order.
        return new SyncOutcome(error, syncClient, displayName, accountStatus);
    }

    /**
     * Like performLogin, but uses plain login followed by verifyLogin and renewSession. It also
     * checks the group first and creates the folders only when verifyAccount reports that the
     * group is missing.
     */
    private SyncResult performResume(String accountId, SyncClientInfo clientInfo,
            String password) {
        if (!GroupEntry.isValidKey(clientInfo.deviceId)) {
            return new SyncResult(SyncError.fromCode(15),
                    null, password);
        }

        String accountStatus = "";

        final SyncClient syncClient = createClient();
        final int errorCodeLogin = syncClient.login(accountId, password);

        SyncError errorCode = SyncError.fromCode(errorCodeLogin);
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, password);
        }

        final int errorCodeVerify = syncClient.verifyLogin();

        errorCode = SyncError.fromCode(errorCodeVerify);
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, password);
        }

        final int errorCodeRenew = syncClient.renewSession(accountId, 14);

        errorCode = SyncError.fromCode(errorCodeRenew);
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, password);
        }

        final Tuple<Integer, SyncAccount> result = syncClient.validateAccount();
        final int errorCodeValidation = result.first;
        final SyncAccount account = result.second;

        errorCode = SyncError.fromCode(errorCodeValidation);
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, password);
        }

        accountStatus = account.getValue();

        final SyncValueResult<Boolean> groupResult = verifyAccount(syncClient);

        errorCode = groupResult.error;
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, accountStatus);
        }

        final boolean success = groupResult.value;
        // Reached with false only when checkGroup failed with (1, 10) or (1, 18), which
        // verifyAccount turns into OK.
        if (!success) {

            errorCode = SyncError.fromCode(syncClient.createSyncFolders());
            if (errorCode.isError()) {
                return new SyncResult(errorCode, null, accountStatus);
            }
        }

        // 利用機器情報ファイル作成
        final GroupEntry entry = new GroupEntry(clientInfo.deviceId,
                clientInfo.protocolVersion, clientInfo.platform,
                clientInfo.extra, clientInfo.appName);
        // The terminal file is written on every resume, not only at first login.
        errorCode = SyncError.fromCode(syncClient.writeTerminalFile(entry));
        if (errorCode.isError()) {
            return new SyncResult(errorCode, null, accountStatus);
        }
        syncClient.setTerminal(entry);
        syncClient.setGroupId(clientInfo.protocolVersion);

        return new SyncResult(errorCode, syncClient, accountStatus);
    }

    /**
     * Creates a new HttpClient and SyncClient on each call. contentVersion is 5 when
     * DeviceUtils.isPassportBuild() is true and 4 otherwise.
     */
    private SyncClient createClient() {
        final HttpClient httpClient = new HttpClient("sync-server.example", true,
                "ATOKSync_Android/2.0", 80, 30000);

        final int protocolVersion = 1;
        final int contentVersion = DeviceUtils.isPassportBuild()
                ? 5 : 4;

        return new SyncClient(httpClient, protocolVersion, contentVersion);
    }

    /**
     * Returns (OK, true) when checkGroup succeeds, (OK, false) when the error matches (1, 10) or
     * (1, 18), and (that error, false) for any other failure.
     */
    private SyncValueResult<Boolean> verifyAccount(SyncClient client) {
        boolean success = false;

        final int errorCodeCheck = client.checkGroup(1);
        SyncError errorCode = SyncError.fromCode(errorCodeCheck);

        if (errorCode.isOk()) {
            success = true;
        } else {
            if (errorCode.matches(1, 10)
                    || errorCode.matches(1, 18)) {
                // これらのエラーは無視し、フォルダ未作成として扱う
                errorCode = SyncError.OK;
            }
        }

        return new SyncValueResult<Boolean>(errorCode, success);
    }

    /**
     * The device id comes from SyncPreferences.getInnerTermId(); the other fields are fixed.
     * protocolVersion 1 is also what setGroupId receives.
     */
    private static SyncClientInfo createClientInfo() {
        final String deviceId = SyncPreferences.getInnerTermId();
        final int protocolVersion = 1;
        final String platform = "Android";
        final String extra = "";
        final String appName = "ATOK for Android 1.0";
        return new SyncClientInfo(deviceId, protocolVersion, platform, extra, appName);
    }

    /**
     * True only for (1, 12), (1, 13) and (1, 14); SyncRunner.runSync remaps its auth error to code
     * 14.
     */
    private static boolean isSessionError(SyncError errorCode) {
        assert errorCode != null;
        return errorCode.matches(1, 13)
                || errorCode.matches(1, 14)
                || errorCode.matches(1, 12);
    }
}
