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
import java.util.concurrent.ConcurrentHashMap;

public final class TokenSignIn extends StandIn {

    public static final String PATH = "/token/login";

    private final String user;
    private final String password;
    private final Map<String, Grant> tokens = new ConcurrentHashMap<String, Grant>();

    public TokenSignIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    void serve(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            replyText(ex, 405, "method not allowed");
            return;
        }
        Map<String, String> params = query(ex);
        String[] auth = basicAuth(ex);
        boolean known;
        if (params.containsKey("token")) {
            String token = params.get("token");
            known = auth != null && auth[1].equals(token) && auth[0].equals(userOf(token));
        } else if (params.containsKey("serial")) {
            known = auth != null && user.equals(auth[0]) && password.equals(auth[1]);
        } else {
            replyText(ex, 400, "serial or token required");
            return;
        }
        if (!known) {
            unauthorized(ex, "token");
            return;
        }
        String token = randomHex(20);
        tokens.put(token, new Grant(auth[0], intParam(params, "days", 28)));

        ex.getResponseHeaders().set("X-Server-MicroSec", "t=" + System.currentTimeMillis() * 1000L);
        reply(ex, 200, "application/json",
                ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The user a live token was given to, or null for an unknown or expired token. */
    public String userOf(String token) {
        Grant grant = token == null ? null : tokens.get(token);
        return grant != null && grant.isLive() ? grant.user : null;
    }
}
