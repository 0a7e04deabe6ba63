/*
 * Turns an error response body into a pair (parsed, status). An empty body gives (true, 0). An
 * "errors" value matching one of three known texts gives status 1, 3 or 4. Any other value keeps
 * 100 and logs a warning. Malformed JSON or a missing "errors" key gives (false, 100).
 */
package com.taltero.mobile.core.feed.xml;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.Tuple;

/**
 * エラーレスポンスの {@code JSON(文字列)} を解析するクラス
 */
public final class ErrorResponseParser {

  public static Tuple<Boolean, Integer> parseErrorResponse(final String body,final int statusCode) {
    
    // ステータスコード
    int status = 100;
    boolean parsed = true;
    if (body.length() != 0) {
      JSONObject json = null;
      try {
        json = new JSONObject(body);
        String error = json.getString("errors");
        // The comparison is exact text equality, so extra spaces or additional entries fall
        // through to the unknown-error branch.
        if (error.equals("[\"SerialNumberMismatch\"]")) {
          status = 1;
        } else if (error.equals("[\"InvalidCapability\"]")) {
          status = 3;
        } else if (error.equals("[\"InvalidPrincipal\"]")) {
          status = 4;
        } else {
          // サーバー側の予想外のエラー
          LogGuard.checkObjectWarn("ATOK FEED","parseErrorResponseStr : runtime unknown error : " + error);
        }
      } catch (JSONException e) {
        LogGuard.checkObjectInfo("ATOK FEED","parseErrorResponseStr : JSONException \n" + e.getMessage());
        parsed = false;
      }
    } else {
      status = 0;
    }
    return new Tuple<Boolean,Integer>(parsed,status);
  }
}
