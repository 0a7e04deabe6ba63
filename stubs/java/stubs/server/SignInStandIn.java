/*
 * Part of the local STAND-INS for the outside servers the program talks to (see StandInServers).
 * Not any real service and not its code: the base of the two plain sign-in stand-ins (TokenSignIn,
 * SyncSignIn). Each knows one configured user and password, answers GET only, and keeps the tokens
 * or sessions it gives out in memory.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SignInStandIn extends StandIn {

    private final String user;
    private final String password;
    private final Map<String, Grant> grants = new ConcurrentHashMap<String, Grant>();

    SignInStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    final void serve(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            replyText(ex, 405, "method not allowed");
            return;
        }
        signIn(ex, query(ex), basicAuth(ex));
    }

    /** Answers a sign-in request: its query parameters and its Basic credentials (or null). */
    abstract void signIn(HttpExchange ex, Map<String, String> params, String[] auth) throws IOException;

    /** Whether the credentials are the configured user and password. */
    final boolean isPassword(String[] auth) {
        return auth != null && user.equals(auth[0]) && password.equals(auth[1]);
    }

    /** The live grant of the token, when the credentials are its user and the token itself; else null. */
    final Grant liveGrant(String[] auth, String token) {
        Grant grant = token == null ? null : grants.get(token);
        return auth != null && auth[1].equals(token) && grant != null && grant.isLive()
                && grant.user.equals(auth[0]) ? grant : null;
    }

    /** Gives the user a new token of randomBytes random bytes (in hex), valid for days. */
    final String grant(String user, int randomBytes, int days) {
        String token = randomHex(randomBytes);
        grants.put(token, new Grant(user, days));
        return token;
    }

    /** The user a live token or session was given to, or null for an unknown or expired one. */
    public final String userOf(String token) {
        Grant grant = token == null ? null : grants.get(token);
        return grant != null && grant.isLive() ? grant.user : null;
    }
}
