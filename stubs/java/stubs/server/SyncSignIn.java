/*
 * Local STAND-IN for the dictionary sync's sign-in service (what SyncClient calls at
 * /authhandle/login). Not the real service: a plain sign-in that knows one configured user and
 * password and keeps its sessions in memory.
 *
 *   GET /authhandle/login?days=D          Authorization: Basic user:password
 *   GET /authhandle/login?token=S&days=D  Authorization: Basic user:S  (S a live session of user;
 *                                         days=0 only checks it, days>0 extends it)
 *     -> 301 with "X-JS-IdiskUsername: <user>", "Set-Cookie: idisk_session=<32 hex>; Path=/" and
 *        "Location: /vfs/<user>/" (the path of the user's folder in SyncFileStore)
 *     -> 401 for wrong credentials or an unknown/expired session (the client's own error path)
 * SyncFileStore accepts the sessions given out here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class SyncSignIn extends SignInStandIn {

    public static final String PATH = "/authhandle/login";

    public SyncSignIn(String user, String password) {
        super(user, password);
    }

    @Override
    void signIn(HttpExchange ex, Map<String, String> params, String[] auth) throws IOException {
        int days = intParam(params, "days", 14);
        String session;
        if (params.containsKey("token")) {
            session = params.get("token");
            Grant grant = liveGrant(auth, session);
            if (grant == null) {
                unauthorized(ex, "sync");
                return;
            }
            if (days > 0) {
                grant.extend(days);
            }
        } else {
            if (!isPassword(auth)) {
                unauthorized(ex, "sync");
                return;
            }
            session = grant(auth[0], 16, days);
        }
        ex.getResponseHeaders().set("X-JS-IdiskUsername", auth[0]);
        ex.getResponseHeaders().set("Set-Cookie", "idisk_session=" + session + "; Path=/");
        ex.getResponseHeaders().set("Location", SyncFileStore.PATH + auth[0] + "/");
        reply(ex, 301, "text/plain; charset=UTF-8",
                ("moved to " + SyncFileStore.PATH + auth[0] + "/\n").getBytes(StandardCharsets.UTF_8));
    }
}
