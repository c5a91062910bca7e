/*
 * Stand-in for the platform's session manager: the one in-memory session store of this module.
 * The start's sign-in creates a session with its attributes and a CSRF token; sign-out ends it.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    private static final String CSRF_TOKEN = "kdCsrfToken";

    public static String createSession(Map<String, String> attributes) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> session = new ConcurrentHashMap<>(attributes);
        session.put(CSRF_TOKEN, UUID.randomUUID().toString());
        SESSIONS.put(sessionId, session);
        return sessionId;
    }

    public static void removeSession(String sessionId) {
        SESSIONS.remove(sessionId);
    }

    public static String getCSRFTokenValue(String sessionId) {
        Map<String, String> session = sessionId == null ? null : SESSIONS.get(sessionId);
        return session == null ? null : session.get(CSRF_TOKEN);
    }
}
