/*
 * Manages one feed session (email, token and session label) and runs the HTTP exchanges that
 * refresh that token and download feed content. updateSessionToken decrypts the stored token,
 * which holds a URL, and points the shared client at it. It then follows up to three redirects by
 * hand through requestSubJsUpdate, requestFeed and followRedirect, and finally restores the
 * original host. downloadFeed sends the token and label as cookies on a copy of the client. On a
 * redirect it rewrites the process URL and may refresh the label from Set-Cookie. Numeric result
 * codes from the client and HTTP statuses are translated by the map helpers.
 */
package com.taltero.mobile.core.feed.xml;

import android.util.Base64;

import com.taltero.mobile.core.cloud.CloudUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.RequestData;
import com.taltero.mobile.core.net.ResponseInfo;
import com.taltero.mobile.core.net.Tuple;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedSessionManager {
	/**
	 * When a client's user agent equals this value, tokens are kept encrypted in the session: they
	 * are decrypted before being sent and encrypted before being stored.
	 */
	private final String feedAppId = "ATOKAndroid01";

	/**
	 * Title holds the email, value holds the token and label holds the session id; resetSession
	 * and followRedirect replace the whole object, while the label setters change it in place.
	 */
	private FeedItem session;
	/**
	 * Replaced, never mutated, by rebuildHttpClient whenever the target host changes; downloadFeed
	 * hands each process its own copy.
	 */
	private HttpClient httpClient;
	private boolean acceptGzip = false;

	public FeedSessionManager(HttpClient httpClient, boolean acceptGzip) {
		this.httpClient = httpClient;
		this.session = new FeedItem();
		this.acceptGzip = acceptGzip;
	}

	public Tuple<Integer, FeedItem> getSessionPair() {

		// The code is always 0, so callers only need the second element.
		return new Tuple<Integer, FeedItem>(0, session);
	}

	public int resetSession(String email, String token) {
		// The label starts empty; it is set later through appendSessionId or from a Set-Cookie
		// header in downloadFeed.
		session = new FeedItem(email, token, "");

		return 0;
	}

	/**
	 * セッションのラベルを取得する
	 */
	public String getSessionId() {
		return session.getLabel();
	}

	/**
	 * セッションのラベルに値を渡す
	 */
	public void appendSessionId(String value) {
		session.setLabel(value);
	}

	/**
	 * Returns 0 on success, 2 when the email is empty or does not match the session, 5 when the
	 * token is empty, undecodable or not a usable URL, 9 after too many redirects, and otherwise
	 * the value of mapStatusCode.
	 */
	public int updateSessionToken(String email) {

		int result = 0;

		// * email文字列長さチェック
		if (0 == email.length()) {
			LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "invalid email");
			return 2;
		}

		Tuple<Integer, FeedItem> sessionInfo = this.getSessionPair();
		String encryptedToken = sessionInfo.second.getValue();

		// * emailとセッションのemailの一致チェック
		if (!email.equals(sessionInfo.second.getTitle())) {
			LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "invalid email");
			return 2;
		}

		// * トークン長さチェック
		if (0 == encryptedToken.length()) {
			LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "token empty");
			return 5;
		}

		// * トークンを復号する
		String encryptedTokenDecodeB64 = decryptToken(encryptedToken);

		// * 復号の結果が空文字列ですか？
		if (0 == encryptedTokenDecodeB64.length()) {
			LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "decode token invalid");
			return 5;
		}

		// トークンのURLにアクセスする前に、
		// 元のホスト情報をバックアップする

		String backupHost = this.httpClient.getHost();
		int backupPort = this.httpClient.getPort();
		int backupSecure = this.httpClient.isSecure() ? 1 : 0;

		// このトークンをURLとして使う

		FeedUrlParts urlParts = parseFeedUrl(encryptedTokenDecodeB64);
		String host = urlParts.host;
		String path = urlParts.account;
		int port = urlParts.port;
		int secure = urlParts.secure;

		// * ホストが空か、URLのパースに失敗していないか？
		if (0 == host.length() || secure == -1) {
			LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "invalid token url");
			return 5;
		}

		// トークンのURLに向けてHTTPクライアントを作り直す
		rebuildHttpClient(host, port, secure);

		// トークン更新リクエスト
		ArrayList<String> requestHeaders = new ArrayList<String>();
		requestHeaders.add("Content-Type: application/json");

		// Redirects are turned off so each 3xx comes back to requestSubJsUpdate; rebuildHttpClient
		// copies this flag, so the restored client keeps it off too.
		this.httpClient.setFollowRedirects(false);
		Tuple<Integer, String> resultPtr = requestSubJsUpdate(requestHeaders, path, email);

		int redirectCount = 0;
		String lastLocation = resultPtr.second;

		// A result of 2 means the Location pointed elsewhere and the client was already rebuilt
		// for it. Three such hops are followed; if a fourth response still redirects,
		// redirectCount reaches 4 and the method returns 9.
		while (2 == resultPtr.first) {
			// リダイレクトの回数の上限は3
			++redirectCount;

			if (redirectCount > 3) {
				LogGuard.checkObjectWarn("ATOK FEED", "updateFeedSessionToken : " + "redirect count over");
				this.rebuildHttpClient(backupHost, backupPort, backupSecure);
				return 9;
			}

			resultPtr = requestSubJsUpdate(requestHeaders, lastLocation, email);
			lastLocation = resultPtr.second;
		}

		// 元のサーバー設定に戻す
		this.rebuildHttpClient(backupHost, backupPort, backupSecure);

		int error = resultPtr.first;

		// A result of 1 comes from a 201 whose Location was stored as the new session token; any
		// other code, such as 18 for an invalid serial, is translated (18 becomes 15).
		if (1 == error) {
			result = 0;
		} else {
			result = mapStatusCode(error);
		}

		return result;
	}

	/**
	 * 本文とセッショントークンを取得する
	 */
	public int downloadFeed(FeedDownloadProcess process) {

		// Either value may be empty; each non-empty one becomes part of a single Cookie header.
		String token = this.session.getValue();
		String label = this.session.getLabel();

		String toPath = process.getPath();

		// ファイルのダウンロードなら
		boolean fileProcessing = toPath.length() > 0;

		// リクエストヘッダ	
		ArrayList<String> requestHeaders = new ArrayList<String>();

		// GZIP有効なら
		if (acceptGzip) {
			requestHeaders.add("Accept-Encoding: gzip");
		}

		String cookieLine = "";
		// Read before process.httpClient is replaced below, so it reflects the client the caller
		// supplied, which must not be null.
		String userAgent = process.httpClient.getUserAgent();

		if (0 < token.length()) {
			if (feedAppId.equals(userAgent)) {
				token = decryptToken(token);
				// An encrypted token that cannot be decrypted is reported as 6, the same code as
				// an HTTP 401.
				if (token.length() == 0) {
					return 6;
				}
			}
			cookieLine = "Cookie: token=\"" + token + "\"";
		}

		// With token abc and label xyz the header becomes Cookie: token="abc";session="xyz"; with
		// only the label it is Cookie: session="xyz".
		if (0 < label.length()) {
			if (0 < token.length()) {
				cookieLine += ";";
			}

			if (0 == cookieLine.length()) {
				cookieLine = "Cookie: ";
			}

			cookieLine += "session=\"" + label + "\"";
		}

		if (0 < cookieLine.length()) {
			requestHeaders.add(cookieLine);
		}

		// The process works on its own copy, so a redirect below can rebuild this.httpClient
		// without touching the client the process already holds.
		HttpClient httpClient = new HttpClient(this.httpClient);

		// プロセスに複製したHTTPクライアントを設定する
		process.httpClient = httpClient;

		int result;
		String errorMessage = "downloadCallback : ";
		ArrayList<String> typelessHeaders = new ArrayList<String>();
		String downloadFilePath = "";
		int cacheLevel = 1;

		// A non-empty target path makes the client write the body to that file, using cache level
		// 3 instead of 1.
		if (fileProcessing) {
			downloadFilePath = toPath;
			cacheLevel = 3;
		}

		// クライアントコアのリクエスト処理を行う
		RequestData data = new RequestData(1, process.getUrl(), requestHeaders, "", 0, typelessHeaders, downloadFilePath);

		Tuple<Integer, RequestData> requestPair = httpClient.execute(data, cacheLevel);
		int requestResult = requestPair.first;

		// Transport result 1 means a response arrived; 2 is a cancel, and every other value is
		// translated by mapClientError.
		switch (requestResult) {

		case 1:
			break;

		case 2:

			LogGuard.checkObjectWarn("ATOK FEED", "downloadCallback : " + "download cancel ");
			return 1;

		default:
			if (process.waiting) {
				LogGuard.checkObjectWarn("ATOK FEED", "downloadCallback : " + "redirect\n");
			}

			return mapClientError(requestResult, errorMessage);
		}

		data = requestPair.second;

		if (null == data) {
			LogGuard.checkObjectWarn("ATOK FEED", "downloadCallback : " + "download data null ");
			return 14;
		}

		// データのステータスを取得
		int dataStatus = data.getHttpCode();

		// データのヘッダーを取得
		requestHeaders = new ArrayList<String>();
		requestHeaders = data.getResponseHeaders();

		// メモリ取得なら
		if (!fileProcessing) {
			// メモリ取得したデータを取得
			String responseBodyBuf = "";
			String[] responseBody = data.getResponseBody();
			for (String s : responseBody) {
				responseBodyBuf += s;
			}

			process.setLocalPath(responseBodyBuf);
		}

		// 下位クラスHttpClientが受信したデータ量
		process.bytesSent = httpClient.getBytesSent();
		process.bytesReceived = httpClient.getBytesReceived();

		switch (dataStatus) {

		case 200: {
			// A file download counts as success (1) only when the file is non-empty and the client
			// reports a non-zero bytesSent; otherwise 3 is returned.
			if (fileProcessing) {
				File targetFile = new File(toPath);

				if (0 != targetFile.length() && 0 != process.bytesSent) {
					result = 1;
				} else {
					result = 3;
				}

			} else {
				if (0 == process.getLocalPath().length()) {
					result = 3;
				} else {
					result = 1;
				}
			}

			return result;
		}

		// These statuses leave the switch and continue with the redirect handling below, while all
		// other statuses return from it.
		case 301:
		case 302:
		case 307:
			break;

		case 400:
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += ("downloadCallback : ");
			}

			errorMessage += ("illegal temp url : status 400");
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
			return 9;

		case 401:
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += ("downloadCallback : ");
			}

			errorMessage += ("auth error : status 401");
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
			return 6;

		case 404:
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += ("downloadCallback : ");
			}

			errorMessage += ("not fond : status 404");
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
			return 16;

		case 410:
			errorMessage += ("temp url timeout : status 410");
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
			return 12;

		default:
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += "downloadCallback : ";
			}

			return mapServerError(dataStatus, errorMessage);
		}

		// Only a 302 refreshes the label, and only when a Set-Cookie line matches
		// parseSessionCookie.
		if (dataStatus == 302) {
			// Set-Cookie のセッションIDでラベルを更新する

			Tuple<Boolean, String> cookiePair = parseSessionCookie(requestHeaders);

			if (cookiePair.first) {
				session.setLabel(cookiePair.second);
			}
		}

		String location = "";

		// Location:に指定されているリダイレクト先へHTTPクライアントのホスト設定を書き換える
		Tuple<Integer, String> redirectPair = followRedirect(requestHeaders, location, userAgent);
		result = redirectPair.first;

		if (result == 2) {
			// Result 2 tells the caller to run the process again; that next call copies the
			// rebuilt client.
			process.setUrl(redirectPair.second);
		} else if (result == 14) {
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += "downloadCallback : ";
			}

			errorMessage += "redirect url corrupt";
		} else if (result == 4) {
			if (process.waiting) {
				errorMessage += "redirect\n";
				errorMessage += "downloadCallback : ";
			}

			errorMessage += "parse session token error";
		}

		if (result >= 4) {
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
		}

		return result;
	}

	/**
	 * 現在のHttpClientへの参照を返す
	 */
	public final HttpClient getHttpClient() {
		return httpClient;
	}

	// URLをホスト、パス（クエリ付き）、ポート、セキュアかどうかに分解する
	public static FeedUrlParts parseFeedUrl(String token) {

		String scheme;
		String host = "";
		String path = "";

		// パースに失敗したとき用に
		int port = -1;
		int secure = -1;

		// 空ですか？
		if (0 == token.length()) {
			return new FeedUrlParts(host, path, port, secure);
		}

		try {
			URL url = new URL(token);

			scheme = url.getProtocol();
			// The client builds URLs from the host alone, so an explicit port stays with it.
			host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
			path = url.getPath();
			port = url.getPort();

			String query = url.getQuery();

			if (null != query) {
				path += ("?" + query);
			}

			// セキュア判定
			secure = 0;

			if (scheme.equals("https")) {
				secure = 1;
			}
		} catch (MalformedURLException e) {
			return new FeedUrlParts(host, path, port, secure);
		}

		return new FeedUrlParts(host, path, port, secure);
	}

	/**
	 * Reverses encryptToken: the Base64 text is decoded, its first 16 bytes are taken as the key
	 * and the rest is XORed with that key. Input shorter than 16 characters or an empty decode
	 * yields an empty string, which callers treat as failure.
	 */
	private static String decryptToken(String encryptedTokenBase64) {

		// トークンの文字列が空か、16文字未満ですか？
		if (0 == encryptedTokenBase64.length() || encryptedTokenBase64.length() < 16) {
			return "";
		}

		// * トークンをbase64decodeする
		String encryptedTokenDecodeB64 = CloudUtils.decodeBase64(encryptedTokenBase64.getBytes());

		// * base64デコードの結果が空文字列ですか？
		if (0 == encryptedTokenDecodeB64.length()) {
			return "";
		}

		byte[] tokenDecrypt = encryptedTokenDecodeB64.getBytes();

		// 先頭16バイトはXORの鍵
		byte[] pseudoRandomNumber = new byte[16];

		System.arraycopy(tokenDecrypt, 0, pseudoRandomNumber, 0, pseudoRandomNumber.length);

		// 残りの部分を鍵でXORして復号する
		byte[] keyBlock = new byte[tokenDecrypt.length - 16];

		System.arraycopy(tokenDecrypt, 16, keyBlock, 0, keyBlock.length);

		byte[] decrypt = xorBytes(new String(keyBlock), pseudoRandomNumber);

		return new String(decrypt);
	}

	/**
	 * Produces Base64 (no line wrapping) of a fresh 16-byte random key followed by the token XORed
	 * with that key, so the same token encrypts differently on each call.
	 */
	public static String encryptToken(String decryptedToken) {
		// * トークンの文字列が空ですか？
		if ((0 == decryptedToken.length())) {
			return "";
		}

		byte[] pseudoRandomNumber = randomKey();

		byte[] encrypt = xorBytes(decryptedToken, pseudoRandomNumber);

		byte[] another = new byte[pseudoRandomNumber.length + encrypt.length];

		System.arraycopy(pseudoRandomNumber, 0, another, 0, pseudoRandomNumber.length);
		System.arraycopy(encrypt, 0, another, pseudoRandomNumber.length, encrypt.length);

		// base64encodeする
		String result = Base64.encodeToString(new String(another).getBytes(), Base64.NO_WRAP);

		// * base64エンコードの結果が空文字列ですか？
		if (0 == result.length()) {
			result = "";
		}

		return result;
	}

	/**
	 * フィードサービスにアクセスする
	 */
	private Tuple<Integer, String> requestSubJsUpdate(ArrayList<String> requestHeaders, String path, String email) {

		// Each failure path appends to this prefix, and the text is logged only when the final
		// result is 4 or more.
		String errorMessage = "subJsUpdateToken : ";

		int result = 10;

		String requestContent = "{}";
		// Sends an empty JSON object with request method 2 to the given path.
		Tuple<Integer, ResponseInfo> resultPair = requestFeed(requestHeaders, requestContent, path, 2);

		int requestResult = resultPair.first;

		switch (requestResult) {
		case 1:
			break;

		case 4:
			requestResult = 11;
			// fall through
		default:
			requestResult = mapClientError(requestResult, errorMessage);
			return new Tuple<Integer, String>(requestResult, path);
		}

		ArrayList<String> responseHeaders = resultPair.second.getHeaders();
		String baseMessage = resultPair.second.getBody();

		// ネットワークステータスを取得
		int dataStatus = resultPair.second.getHttpCode();

		// 201 and the redirect statuses go on to Location handling; 403 and 404 keep the result
		// worked out from the error body; any other status returns through mapServerError.
		switch (dataStatus) {

		case 201:
		case 301:
		case 302:
		case 307:
			break;

		case 403: {
			errorMessage += ("client internal : status 403");

			if (baseMessage.length() > 0) {

				// The body is parsed twice with different kinds; both parses must succeed before
				// their values are compared. A value of 1 from either gives 18, a value of 4 gives
				// 6, and anything else gives 10.
				Tuple<Boolean, Integer> tokenResultPair = ErrorResponseParser.parseErrorResponse(baseMessage, 1);

				Tuple<Boolean, Integer> loginResultPair = ErrorResponseParser.parseErrorResponse(baseMessage, 4);

				if (!tokenResultPair.first || !loginResultPair.first) {
					errorMessage += "\nsubJsUpdateToken : parse error response error";
					result = 10;
				} else {
					int result2 = tokenResultPair.second;
					int result3 = loginResultPair.second;

					if (result2 == 1 || result3 == 1) {
						errorMessage += ("\nsubJsUpdateToken : invalid serial");
						result = 18;
					} else if (result2 == 4 || result3 == 4) {
						errorMessage += ("\nsubJsUpdateToken : invalid principal");
						result = 6;
					} else {
						result = 10;
					}
				}
			}
		}
			break;

		case 404: {
			errorMessage += ("client internal : status 404");

			if (baseMessage.length() > 0) {
				// Only a successful parse that yields 3 changes the result, to 11; otherwise it
				// stays 10.
				Tuple<Boolean, Integer> notFoundResultPair = ErrorResponseParser.parseErrorResponse(baseMessage, 3);
				if (notFoundResultPair.first) {

					if (notFoundResultPair.second == 3) {
						errorMessage += ("\nsubJsUpdateToken : invalid serial");
						result = 11;
					}
				} else {
					errorMessage += "\nsubJsUpdateToken : parse error response error";
				}
			}
		}
			break;

		default: {
			result = mapServerError(dataStatus, errorMessage);
			return new Tuple<Integer, String>(result, path);
		}

		}// end switch

		// With empty user data, followRedirect returns 2 and the new path, which
		// updateSessionToken feeds back into this method.
		if (dataStatus == 302) {
			Tuple<Integer, String> redirectResultPair = followRedirect(responseHeaders, "", feedAppId);

			result = redirectResultPair.first;
			path = redirectResultPair.second;

			if (result == 14) {
				errorMessage += ("location url corrupt");
			} else if (result == 4) {
				errorMessage += ("redirect location error : status " + dataStatus);
			}
		} else if (dataStatus == 201) {
			// Passing the email makes followRedirect store the Location value, encrypted, as the
			// new session token and return 1, which ends the loop in updateSessionToken.
			Tuple<Integer, String> redirectResultPair = followRedirect(responseHeaders, email, feedAppId);

			result = redirectResultPair.first;
			path = redirectResultPair.second;

			if (result == 14) {
				errorMessage += ("location url corrupt");
			} else if (result == 4) {
				errorMessage += ("parse session token error");
			} else {
				errorMessage = "subJsUpdateToken : ";
			}
		} else if (dataStatus == 301 || dataStatus == 307) {
			Tuple<Integer, String> redirectResultPair = followRedirect(responseHeaders, "", feedAppId);

			result = redirectResultPair.first;
			path = redirectResultPair.second;

			if (result == 14) {
				errorMessage += ("location url corrupt");
			} else if (result == 4) {
				errorMessage += ("redirect location error : status " + dataStatus);
			}
		}

		if (result >= 4) {
			LogGuard.checkObjectWarn("ATOK FEED", errorMessage);
		}

		return new Tuple<Integer, String>(result, path);
	}

	/**
	 * HTTPクライアントを再生成する
	 */
	private void rebuildHttpClient(String newServerAddress, int newServerPort, int secure) {

		// Each setting starts from the current client; an empty host, secure -1 or port -1 keeps
		// the current value, so only the parts that were given change.
		String host = this.httpClient.getHost();
		String userAgent = this.httpClient.getUserAgent();

		boolean useSslForReconnect = this.httpClient.isSecure();
		int port = this.httpClient.getPort();

		String sTag = this.httpClient.getTag();
		String sAlwaysSend = "";
		String sAlwaysAlreadyContinue = "";
		String sAlwaysReqecute = "";

		int nTimeout = 30000;

		if (newServerAddress.length() > 0) {
			host = newServerAddress;
		}
		// セキュアの判定
		if (secure != -1) {
			useSslForReconnect = secure == 1;
		}

		// ポートを切り替える
		if (newServerPort != -1) {
			port = newServerPort;
		}

		boolean bFollowRedirects = this.httpClient.isFollowRedirects();
		int nNowTimeout = this.httpClient.getTimeout();

		// 認証情報もそのまま引き継ぐ
		boolean basicRequired = this.httpClient.hasCredentials();

		String basicId = "";
		String basicPw = "";

		if (basicRequired) {
			basicId = this.httpClient.getUsername();
			basicPw = this.httpClient.getPassword();
		}

		HttpClient newClient;

		// The fixed 30000 timeout is replaced by the current client's timeout on the next lines,
		// along with the redirect flag and any credentials.
		newClient = new HttpClient(host, useSslForReconnect, userAgent, port, sTag, sAlwaysSend, sAlwaysAlreadyContinue, sAlwaysReqecute, nTimeout);

		newClient.setFollowRedirects(bFollowRedirects);
		newClient.setTimeout(nNowTimeout);

		if (basicRequired) {
			newClient.setCredentials(basicId, basicPw);
		}

		// The field receives a copy made from newClient.
		this.httpClient = new HttpClient(newClient);
	}

	/**
	 * Executes one request and returns the transport code with a ResponseInfo holding the headers,
	 * the joined body and the HTTP status. The info is null unless the code is 1; a code of 1 with
	 * no response data becomes 9.
	 */
	private Tuple<Integer, ResponseInfo> requestFeed(ArrayList<String> requestHeaders, String content, String path, int method) {
		ArrayList<String> outHeaders = new ArrayList<String>();

		int requestResult;

		RequestData data = new RequestData(method, path, requestHeaders, content, 0, outHeaders, "");

		Tuple<Integer, RequestData> requestPair = httpClient.execute(data, 1);

		requestResult = requestPair.first;

		data = requestPair.second;

		ResponseInfo info = null;

		if (requestResult == 1) {
			if (data != null) {

				int dataStatus = data.getHttpCode();

				outHeaders = data.getResponseHeaders();

				String baseMessage = "";
				String[] body = data.getResponseBody();

				if (body != null) {
					for (String line : body) {
						baseMessage += line;
					}
				}

				info = new ResponseInfo(outHeaders, baseMessage, dataStatus);
			} else {
				requestResult = 9;
			}
		}
		return new Tuple<Integer, ResponseInfo>(requestResult, info);
	}

	/**
	 * Parses the first Location header and rebuilds this.httpClient for its host. The result is 4
	 * without a Location header, 14 when that URL has no host or does not parse, 1 after storing
	 * the Location as the new token when userData is non-empty, and 2 otherwise.
	 */
	private Tuple<Integer, String> followRedirect(ArrayList<String> responseHeaders, String userData, String userAgent) {

		String path;
		int result;

		Tuple<Boolean, String> locationResult = parseLocationHeader(responseHeaders);

		if (locationResult.first) {
			FeedUrlParts parts = parseFeedUrl(locationResult.second);

			String host = parts.host;
			path = parts.account;
			int port = parts.port;
			int secure = parts.secure;

			if (host.length() == 0 || secure == -1) {
				result = 14;
				path = "";
			} else {
				// 受け取ったURLがセキュアURLかも見ている
				rebuildHttpClient(host, port, secure);

				if (userData.length() != 0) {

					if (feedAppId.equals(userAgent)) {
						// The session label is reset to empty here, since a new FeedItem replaces
						// the old one.
						session = new FeedItem(userData, encryptToken(locationResult.second), "");
					} else {
						session = new FeedItem(userData, locationResult.second, "");
					}
					result = 1;
				} else {
					result = 2;
				}
			}
		} else {
			result = 4;
			path = "";
		}

		return new Tuple<Integer, String>(result, path);
	}

	// 最初に一致したヘッダ行から、パターンのグループ1を取得する
	private static Tuple<Boolean, String> matchHeader(ArrayList<String> httpHeaderLines, Pattern pattern) {

		// Returns false with an empty string when no line matches the whole pattern; only the
		// first matching line is used.
		boolean headerMatched = false;
		String result = "";

		StringBuilder builder = new StringBuilder();

		for (String line : httpHeaderLines) {
			Matcher matcher = pattern.matcher(line);
			if (!matcher.matches()) {
				continue;
			}

			builder.append(matcher.group(1));
			headerMatched = true;
			break;
		}

		result = builder.toString();

		return new Tuple<Boolean, String>(headerMatched, result);
	}

	/**
	 * Each of the 16 key bytes is in the range 0 to 127.
	 */
	private static byte[] randomKey() {
		byte[] key = new byte[16];
		Random random = new Random();
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) random.nextInt(128);
		}
		return key;
	}

	/**
	 * The key repeats every key.length bytes: with a 16-byte key, byte 17 is XORed with key[1].
	 * XORing again with the same key restores the input, which decryptToken relies on.
	 */
	private static byte[] xorBytes(String data, byte[] key) {
		byte[] bytes = data.getBytes();
		int size = key.length;

		for (int i = 0, l = data.length(); i < l; i++) {
			bytes[i] = (byte) (bytes[i] ^ key[i % size]);
		}

		return bytes;
	}

	// HTTPヘッダからリダイレクト先（Location:）を取得する
	private static Tuple<Boolean, String> parseLocationHeader(ArrayList<String> httpHeaderLines) {
		// Case-insensitive, and the value is everything after the colon and any following spaces.
		Tuple<Boolean, String> resultPair = matchHeader(httpHeaderLines, Pattern.compile("^Location:\\s*(.*)$", Pattern.CASE_INSENSITIVE));

		boolean ret = resultPair.first;
		String path = "";

		if (ret) {
			path = resultPair.second;
		}

		return new Tuple<Boolean, String>(ret, path);
	}

	// セッショントークン(Set-Cookie: session=[session-id];)のみを取得する

	private static Tuple<Boolean, String> parseSessionCookie(ArrayList<String> httpHeaderLines) {
		// * 正規表現で session= の値を取得
		Tuple<Boolean, String> resultPair = matchHeader(httpHeaderLines, Pattern.compile("^Set-Cookie:\\s*.*\\s*session=(.*);\\s.*$", Pattern.CASE_INSENSITIVE));

		String sessionToken = "";

		// The pattern needs "; " plus more text after the value, so Set-Cookie: session=abc;
		// Path=/ yields abc, while a line ending right after the value does not match.
		boolean ret = resultPair.first;

		if (ret) {
			sessionToken = resultPair.second;
		}

		return new Tuple<Boolean, String>(ret, sessionToken);
	}

	/**
	 * Translates the codes built inside this class into the codes updateSessionToken returns; for
	 * example, 11 becomes 6, 19 becomes 14, and any unlisted value, including 17, becomes 16.
	 */
	private static int mapStatusCode(int src) {
		int dest;
		switch (src) {
		case 4:
		case 15:
			dest = 3;
			break;

		case 5:
			dest = 4;
			break;

		case 6:
			dest = 5;
			break;

		case 7:
			dest = 7;
			break;

		case 8:
			dest = 9;
			break;

		case 9:
			dest = 17;
			break;

		case 10:
			dest = 10;
			break;

		case 11:
			dest = 6;
			break;

		case 12:
			dest = 8;
			break;

		case 13:
			dest = 11;
			break;

		case 14:
			dest = 12;
			break;

		case 16:
			dest = 13;
			break;

		case 18:
			dest = 15;
			break;

		case 19:
			dest = 14;
			break;

		default:
			dest = 16;
			break;
		}

		return dest;
	}

	/**
	 * Logs any code other than 1, then translates it; for example, 3 becomes 4, 8 becomes 14, and
	 * 1 or any unlisted value becomes 10.
	 */
	private static int mapClientError(int requestResult, String message) {
		int result;

		if (requestResult != 1) {
			LogGuard.checkObjectWarn("ATOK FEED", message + "http client error " + requestResult);
		}

		switch (requestResult) {
		case 3:
			result = 4;
			break;

		case 4:
			result = 6;
			break;

		case 5:
			result = 7;
			break;

		case 6:
			result = 12;
			break;

		case 7:
			result = 5;
			break;

		case 8:
			result = 14;
			break;

		default:
			result = 10;
			break;
		}

		return result;
	}

	/**
	 * 503 gives 19, other 5xx statuses give 8, other 4xx statuses give 10, and anything outside
	 * 400 to 599 gives 4; the matching text is always logged.
	 */
	private static int mapServerError(int dataStatus, String message) {
		int result = 10;

		if (dataStatus >= 400 && dataStatus <= 499) {
			message += "client internal : status " + dataStatus;
		} else if (dataStatus == 503) {
			result = 19;
			message += "server maintenance : status 503";
		} else if (dataStatus >= 500 && dataStatus <= 599) {
			result = 8;
			message += "server internal : status " + dataStatus;
		} else {
			result = 4;
			message += "network error : status " + dataStatus;
		}

		LogGuard.checkObjectWarn("ATOK FEED", message);

		return result;
	}

}
