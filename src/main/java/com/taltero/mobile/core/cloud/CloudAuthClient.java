/*
 * Fronts the two cloud login calls: the constructor builds one HttpClient from a CloudConfig and
 * wraps it in a CloudLoginService. Both public methods forward to that service unchanged and
 * return its code and token. Every call on one CloudAuthClient goes through the same HttpClient,
 * so credentials set by one login stay on it for the next.
 */
package com.taltero.mobile.core.cloud;

import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.Tuple;

public final class CloudAuthClient {
    private ClientHolder holder;

    public CloudAuthClient(CloudConfig config) {
        holder = new ClientHolder(config);
    }

    /**
     * 認証情報を持っていない場合のログイン処理
     * @param id AtokID
     * @param acceptPassword Atokパスワード
     * @param licenseNum シリアル番号
     * @return 整数値：0（成功）、非0（失敗）と認証トークン
     */
    public Tuple<Integer, CloudToken> loginWithSerial(String id, String acceptPassword, String licenseNum) {
        return this.holder.client.loginWithSerial(id, acceptPassword, licenseNum);
    }

    /**
     * 認証トークンを持っている場合のログイン処理
     * @param id AtokID
     * @param token 認証トークン
     * @return 整数値：0（成功）、非0（失敗）と認証トークン
     */
    public Tuple<Integer, CloudToken> loginWithToken(String id, String token) {
        return this.holder.client.loginWithToken(id, token);
    }

    private final class ClientHolder {
        private CloudLoginService client;

        private ClientHolder(CloudConfig config) {
            String host = "";
            String basePath = "";
            int port = -1;
            boolean secureCommunication = false;
            String userAgent = "";
            // A null config still yields a client, built with an empty host, base path and user
            // agent, port -1 and no secure communication.
            if (config != null) {
                host = config.host;
                basePath = config.basePath;
                port = config.port;
                secureCommunication = config.secure;
                userAgent = config.userAgent;
            }
            HttpClient httpClient = new HttpClient(host, secureCommunication, basePath, port, userAgent, "", "", "", 30000);

            client = new CloudLoginService(httpClient);
        }
    }
}
