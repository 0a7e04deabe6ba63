/*
 * Local STAND-IN for the feed's token sign-in service (what CloudLoginService calls at
 * /token/login). Not the real service: a plain sign-in that knows one configured user and password
 * and hands out session tokens that it keeps in memory.
 *
 *   GET /token/login?serial=S&days=D   Authorization: Basic user:password
 *   GET /token/login?token=T&days=D    Authorization: Basic user:T   (T a live token of user)
 *     -> 200, "X-Server-MicroSec: t=<server time in microseconds>", {"token":"<new token>"}
 *     -> 401 for wrong credentials or an unknown/expired token (the client's own error path)
 *     -> 400 without serial or token
 * FeedContentServer accepts the tokens given out here as the feed cookie.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class TokenSignIn extends SignInStandIn {

    public static final String PATH = "/token/login";

    public TokenSignIn(String user, String password) {
        super(user, password);
    }

    @Override
    void signIn(HttpExchange ex, Map<String, String> params, String[] auth) throws IOException {
        boolean known;
        if (params.containsKey("token")) {
            known = liveGrant(auth, params.get("token")) != null;
        } else if (params.containsKey("serial")) {
            known = isPassword(auth);
        } else {
            replyText(ex, 400, "serial or token required");
            return;
        }
        if (!known) {
            unauthorized(ex, "token");
            return;
        }
        String token = grant(auth[0], 20, intParam(params, "days", 28));

        ex.getResponseHeaders().set("X-Server-MicroSec", "t=" + System.currentTimeMillis() * 1000L);
        reply(ex, 200, "application/json",
                ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
