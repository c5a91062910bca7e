/*
 * Stand-in for the platform's session reader over the in-memory session store.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {

    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Only the attributes the session holds; empty for an unknown session. */
    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> session = SessionManager.SESSIONS.get(sessionId);
        if (session != null) {
            for (String name : names) {
                if (session.containsKey(name)) {
                    result.put(name, session.get(name));
                }
            }
        }
        return result;
    }
}
