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
import java.util.concurrent.ConcurrentHashMap;

public final class SyncSignIn extends StandIn {

    public static final String PATH = "/authhandle/login";

    private final String user;
    private final String password;
    private final Map<String, Grant> sessions = new ConcurrentHashMap<String, Grant>();

    public SyncSignIn(String user, String password) {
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
        int days = intParam(params, "days", 14);
        String session;
        if (params.containsKey("token")) {
            session = params.get("token");
            Grant grant = sessions.get(session);
            if (auth == null || !auth[1].equals(session) || grant == null || !grant.isLive()
                    || !grant.user.equals(auth[0])) {
                unauthorized(ex, "sync");
                return;
            }
            if (days > 0) {
                grant.extend(days);
            }
        } else {
            if (auth == null || !user.equals(auth[0]) || !password.equals(auth[1])) {
                unauthorized(ex, "sync");
                return;
            }
            session = randomHex(16);
            sessions.put(session, new Grant(auth[0], days));
        }
        ex.getResponseHeaders().set("X-JS-IdiskUsername", auth[0]);
        ex.getResponseHeaders().set("Set-Cookie", "idisk_session=" + session + "; Path=/");
        ex.getResponseHeaders().set("Location", SyncFileStore.PATH + auth[0] + "/");
        reply(ex, 301, "text/plain; charset=UTF-8",
                ("moved to " + SyncFileStore.PATH + auth[0] + "/\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The user a live session was given to, or null for an unknown or expired session. */
    public String userOf(String session) {
        Grant grant = session == null ? null : sessions.get(session);
        return grant != null && grant.isLive() ? grant.user : null;
    }
}
