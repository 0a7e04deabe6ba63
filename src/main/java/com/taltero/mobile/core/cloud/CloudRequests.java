/*
 * Sends one cloud REST request through HttpClient and turns the outcome into a single cloud result
 * code, 0 meaning success. The client's own result code is mapped first, and the HTTP status is
 * mapped only when that gives 0, so a client failure takes precedence over the status. The
 * caller's action kind changes only how an authentication failure is coded.
 */
package com.taltero.mobile.core.cloud;

import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.RequestData;
import com.taltero.mobile.core.net.ResponseInfo;
import com.taltero.mobile.core.net.Tuple;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class CloudRequests {
    /**
     * AtokクラウドのRest APIを呼び出す
     * @param client HttpClient
     * @param requestLines リクエストヘッダ
     * @param requestHeader リクエストヘッダ
     * @param requestPath リクエストパス
     * @param updateKind リクエスト種別
     * @param actionKind API種別
     * @return Tupleに結果情報を格納して返す
     */
    public static Tuple<Integer, ResponseInfo> sendRequest(HttpClient client, ArrayList<String> requestLines, String requestHeader, String requestPath, int updateKind, int actionKind) {
        Tuple<Integer, RequestData> requestResultTuple = client.execute(new RequestData(updateKind, requestPath, requestLines, requestHeader, 0, new ArrayList<>(), ""), 1);
        ResponseInfo responseInfo = new ResponseInfo();
        int resultCode = requestResultTuple.first;

        RequestData requestResult = requestResultTuple.second;
        // With no request data there is no status or response to read, so the caller gets the
        // mapped client code, whatever it is, with an empty ResponseInfo.
        if (requestResult == null) {
            int error = mapResultCode(resultCode, actionKind);
            return new Tuple<Integer, ResponseInfo>(error, responseInfo);
        }

        // The value from getHttpCode() is what mapHttpStatus checks as the HTTP status.
        int httpResultCode = requestResult.getHttpCode();
        // Headers and body are copied only for client code 1; for any other code the ResponseInfo
        // stays empty but is still returned with the error.
        if (resultCode == 1) { // 結果コードが1の場合のみ応答データを取得
            ArrayList<String> responseHeaders = requestResult.getResponseHeaders();
            String responseBody = "";
            String[] requestResultBody = requestResult.getResponseBody();
            if(requestResultBody != null) {
                for (String line : requestResultBody) {
                    // Body lines are joined with no separator, so a JSON body split over several
                    // lines still parses as one string.
                    responseBody += line;
                }
            }
            responseInfo = new ResponseInfo(responseHeaders, responseBody, httpResultCode);
        }

        int error = mapResultCode(resultCode, actionKind);
        if (error != 0) {
            return new Tuple<Integer, ResponseInfo>(error, responseInfo);
        }

        int httpError = mapHttpStatus(httpResultCode, actionKind);
        if (httpError != 0) {
            return new Tuple<Integer, ResponseInfo>(httpError, responseInfo);
        }
        return new Tuple<Integer, ResponseInfo>(0, responseInfo);
    }

    /**
     * HttpClient.execute()の結果（第１戻り値）から、クラウド間のReturn Codeに変換
     * @param resultCode HttpClientの結果コード
     * @param actionKind 処理種別
     * @return Cloudの結果コード
     */
    private static int mapResultCode(int resultCode, int actionKind) {
    	int errorCode;

        switch (resultCode) {
            case 2:
            case 9:
                errorCode = 6;
                break;
            case 3:
                errorCode = 1;
                break;
            case 4:
                // Kinds 2, 3 and 6 get 13 here, as in mapHttpStatus.
                if(actionKind == 2 || actionKind == 3 || actionKind == 6) {
                	errorCode = 13;
                }else {
                	errorCode = 11;
                }
                break;
            case 5:
                errorCode = 2;
                break;
            case 6:
                errorCode = 7;
                break;
            case 7:
                errorCode = 3;
                break;
            // Unlisted codes, 1 included, count as no client error, so sendRequest goes on to
            // check the HTTP status.
            default:
                errorCode = 0;
                break;
        }

        return errorCode;
    }

    /**
     * HTTPレスポンスコード→エラーコード変換
     * @param httpResultCode HTTPのリザルトコード
     * @param actionKind 処理種別
     * @return Cloudのレスポンスコード、0：エラー無し
     */
    private static int mapHttpStatus(int httpResultCode, int actionKind) {
    	int errorStatus;

        // Only 200 and 201 succeed. Both 400 and 404 give 6, and any status not listed, such as
        // 204 or 500, gives 4.
        switch (httpResultCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                errorStatus = 0;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errorStatus = 6;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // For example, a 401 gives 13 from loginWithToken (action kind 2) and 11 from
                // loginWithSerial (kind 1).
                if(actionKind == 2 || actionKind == 3 || actionKind == 6) {
                    errorStatus = 13;
                }
                else {
                    errorStatus = 11;
                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errorStatus = 6;
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                errorStatus = 5;
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED:
                errorStatus = 12;
                break;
            default:
                errorStatus = 4;
                break;
        }
    	return errorStatus;
    }
}
