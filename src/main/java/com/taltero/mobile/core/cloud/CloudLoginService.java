/*
 * Performs the two token logins against the cloud REST API: by ID, password and serial, or by ID
 * and an existing token. Both set credentials on the shared HttpClient and send a Basic
 * Authorization header through CloudRequests.sendRequest. The reply must then carry a server-time
 * header and a "token" JSON field. The result pairs a code, 0 on success, with a CloudToken that
 * is null on any failure. A transport or HTTP error keeps the code CloudRequests mapped, while a
 * missing header or field gives 4.
 */
package com.taltero.mobile.core.cloud;

import android.util.Base64;

import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.ResponseInfo;
import com.taltero.mobile.core.net.Tuple;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class CloudLoginService {
    private HttpClient client;

    public CloudLoginService(HttpClient httpClient) {
        client = httpClient;
    }

    public Tuple<Integer, CloudToken> loginWithSerial(String id, String acceptPassword, String licenseNum) {
        Tuple<Integer, CloudToken> result;

        // This check runs before any network use: an empty or non-ASCII ID or password returns 11,
        // the same code CloudRequests gives an HTTP 401 for action kind 1.
        if (!CloudUtils.isAsciiNonEmpty(id) || !CloudUtils.isAsciiNonEmpty(acceptPassword)) {
            result = new Tuple<Integer, CloudToken>(11, null);
            return result;
        }
        // credentials
        client.setCredentials(id, acceptPassword);

        // キャンセルフラグリセット
        client.setFollowRedirects(false);

        // 認証ヘッダ作成
        ArrayList<String> requestLines = new ArrayList<String>();
        final String authHeader = buildAuthHeader(id, acceptPassword);
        requestLines.add(authHeader);

        String requestPath = "/token/login?serial="+licenseNum+"&days=28";
        // Action kind 1 makes a 401 reply map to 11, whereas loginWithToken passes 2 and gets 13.
        Tuple<Integer, ResponseInfo> tuple = CloudRequests.sendRequest(client, requestLines,"", requestPath, 1, 1);
        if (tuple.first != 0) {
            result = new Tuple<Integer, CloudToken>(tuple.first, null);
            return result;
        }

        long serverTime = parseServerTime(tuple.second.getHeaders());
        // Zero covers both a missing X-Server-MicroSec header and a value of six digits or fewer,
        // which parseTimestamp cuts to 0.
        if (serverTime == 0) {
            result = new Tuple<Integer, CloudToken>(4, null);
            return result;
        }

        Tuple<Boolean, String> bodyTuple = CloudUtils.jsonGetString(tuple.second.getBody(), "token");
        if (!bodyTuple.first) {
            result = new Tuple<Integer, CloudToken>(4, null);
            return result;
        }

        // The lifetime is fixed rather than read from the reply: 172799 seconds is one second
        // short of 48 hours (2 × 86400 = 172800).
        long validSeconds = 172799;
        CloudToken cloudToken = new CloudToken(bodyTuple.second, id, serverTime, validSeconds, false);
        result = new Tuple<Integer, CloudToken>(0, cloudToken);
        return result;
    }

    /**
     * 認証トークンで新しい認証トークンを取得する
     * @param id AtokID
     * @param token 認証トークン
     * @return 認証トークン
     */
    public Tuple<Integer, CloudToken> loginWithToken(String id, String token) {
        // credentials
        client.setCredentials(id, token);

        // キャンセルフラグリセット
        client.setFollowRedirects(false);

        // 認証ヘッダ作成
        ArrayList<String> requestLines = new ArrayList<String>();
        final String authHeader = buildAuthHeader(id, token);
        requestLines.add(authHeader);

        String requestPath = "/token/login?token="+token+"&days=28";
        Tuple<Integer, ResponseInfo> tuple = CloudRequests.sendRequest(client, requestLines,"", requestPath, 1, 2);
        Tuple<Integer, CloudToken> result;

        if (tuple.first != 0) {
            result = new Tuple<Integer, CloudToken>(tuple.first, null);
            return result;
        }

        long serverTime = parseServerTime(tuple.second.getHeaders());
        if (serverTime == 0) {
            result = new Tuple<Integer, CloudToken>(4, null);
            return result;
        }

        Tuple<Boolean, String> bodyTuple = CloudUtils.jsonGetString(tuple.second.getBody(), "token");
        if (!bodyTuple.first) {
            result = new Tuple<Integer, CloudToken>(4, null);
            return result;
        }

        long validSeconds = 172799;
        CloudToken cloudToken = new CloudToken(bodyTuple.second, id, serverTime, validSeconds, false);
        result = new Tuple<Integer, CloudToken>(0, cloudToken);
        return result;
    }

    /*
     * AtokIDとパスワードを所定の形式に変換する
     */
    private String buildAuthHeader(String id, String acceptPassword) {
        final String idPassword = id + ":" + acceptPassword;
        // NO_WRAP keeps the Base64 text on one line so the header holds no line break; for
        // example, "a:b" encodes to "YTpi". getBytes() uses the platform default charset.
        final String enc = Base64.encodeToString(idPassword.getBytes(), Base64.NO_WRAP);
        final String authHeader = "Authorization: Basic " + enc;
        return authHeader;
    }

    /**
     * クラウドサーバ時刻取得
     *
     * @param responseLines HTTPレスポンスヘッダ行
     * @return サーバ時刻[秒]
     */
    private long parseServerTime(ArrayList<String> responseLines) {
        // findMatch uses matches(), so the whole header line must fit, case-insensitively; group 1
        // is the digit run, which may be empty.
        final String line = "^X-Server-MicroSec: t=(\\d*)$";
        Pattern regex = Pattern.compile(
            line,
            Pattern.CASE_INSENSITIVE);
        Tuple<Boolean, String> tuple = CloudUtils.findMatch(responseLines, regex);
        if (!tuple.first) {
            return 0;
        }
        return CloudUtils.parseTimestamp(tuple.second);
    }
}
