/*
 * Keeps distributed-cache records so that WebSocket connections can be cleaned up on close or on
 * session timeout. It links a global session to its open socket ids and an account's user to that
 * user's sessions, and it maps each socket id and session back to its session and user. onConnect
 * and onClose feed addWebSocket and removeWebSocket, while removeWebSockets and
 * removeWebSocketWithUserId clear everything held for one session. The account and user come from
 * the session store, and every key except the per-session socket set carries today's date.
 */
package kd.bos.web;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 维护连接中的对应关系
 */
public class WebSocketIdRecorder implements WebSocketListener {

    private final static String WEBSOCKET_TARGET = "websocetRecord";
    private final static Log log = LogFactory.getLog(WebSocketIdRecorder.class);
    private final static String ACCOUNT_ID = "accountId";

    private static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
            new DistributeCacheHAPolicy(true, false));
    /**
     * Starts from the JVM system property and is replaced whenever the configuration value
     * changes; when false, opens, closes and timeouts are not logged.
     */
    private static boolean logDetail = Boolean.getBoolean("websocket.logdetail.enable");
    static {
        ConfigurationUtil.observeChange("websocket.logdetail.enable",
                new ConfigurationChangeListener() {
                    @Override
                    public void onChange(Object key, Object newValue) {
                        logDetail = Boolean.parseBoolean(String.valueOf(newValue));
                    }
                });
    }

    /**缓存过期时间，默认8个小时，单位是s*/
    private static final int CACHE_TIMEOUT_S = Integer.parseInt(System.getProperty("websocket.keytimeout", "8")) * 60 * 60;

    /**
     * Day stamp for the dated keys; with this pattern, records written on different days fall
     * under different keys.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Adds the socket id to the session's socket set with a timeout of CACHE_TIMEOUT_S seconds,
     * which is 8 × 60 × 60 = 28800 by default. The accountId argument is used only in the log
     * line; the keys take the account from the session store.
     */
    public static void addWebSocket(String accountId, String globalSessionId, String webSocketSessionId) {
        if(logDetail) {
            log.info(String.format("websocket session open, accountId=%s,socketId=%s", accountId, webSocketSessionId));
        }
        cache.addToSet(buildKey(globalSessionId), new String[] {webSocketSessionId}, CACHE_TIMEOUT_S);

        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);

        // If the session is gone or lacks userId or accountId, only the socket set above is
        // recorded and no user links are written.
        if(isLegalSession(sessionInfo)) {
        //保留用户+session之间的映射关系
        cache.addToSet(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
            new String[] {globalSessionId}, CACHE_TIMEOUT_S);

        //用于记录全局session和webSocketSession的关系，当session过期并且连接从未关闭时，可以根据全局sessionId来清理webSocketSession
        cache.put(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), webSocketSessionId, globalSessionId);
        //当session过期时，存在webSocket连接一直存在无法关闭，从而一直保留着userId和sessionId的关系，通过全局sessionId保留的用户信息，可以判断是否需要清理这条关系
        cache.put(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId, sessionInfo.get("userId"));
        }
    }

    /**
     * 校验session是不是合法的
     */
    private static boolean isLegalSession(Map<String, String> sessionInfo) {
        // Rejects a null or empty attribute map and one missing either attribute, so callers can
        // read both without further checks.
        if(sessionInfo == null || sessionInfo.size() == 0) {
            return false;
        }
        if(StringUtils.isBlank(sessionInfo.get("userId"))) {
            return false;
        }

        if(StringUtils.isBlank(sessionInfo.get(ACCOUNT_ID))) {
            return false;
        }

        return true;
    }

    /**
     * Dated key of the session-id set for one user: account a1 and user u9 give websocetRecord,
     * then the yyyyMMdd day, then "_user_a1.u9".
     */
    private static String buildUserIdKey(String accountId, String userId) {
        return WEBSOCKET_TARGET + getToday() + "_user_" + accountId + "." + userId;
    }

    /**
     * Removes one socket id from its session's set. If the session is still legal, it then drops
     * that socket's socket-to-session entry. The user's session-set entry and the session-to-user
     * entry are removed only when this was the last socket. If the session is no longer legal,
     * only the set removal happens.
     */
    public static void removeWebSocket(String accountId, String globalSessionId, String webSocketSessionId) {
        if(logDetail) {
            log.info(String.format("websocket session close, accountId=%s,socketId=%s", accountId, webSocketSessionId));
        }
        cache.removeSetValues(buildKey(globalSessionId), new String[] {webSocketSessionId});

        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);

        if(isLegalSession(sessionInfo)) {
            // Read after the removal above, so 0 means the closing socket was the session's last.
            // With two open sockets, closing one leaves length 1 and the user links stay.
            int length = cache.getSetLength(buildKey(globalSessionId));
            if(length == 0) {
                //移除userId和session的对应关系
                cache.removeSetValues(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
                    new String[] {globalSessionId});

                //移除session和userId的对应关系
                cache.remove(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId);
            }
            //移除全局sessionId和webSocketSessionId的对应关系
            cache.remove(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), webSocketSessionId);
        }

    }

    /**
     * Clears everything recorded for one session at once. With a legal session, the account and
     * user come from the session store. Otherwise, the caller's accountId and the user id stored
     * in the session-to-user map at add time are used.
     */
    public static void removeWebSockets(String accountId, String globalSessionId) {
        if(logDetail) {
            log.info(String.format("websocket session timeout, accountId=%s", accountId));
        }
        Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);

        if(isLegalSession(sessionInfo)) {
            //移除userId和session的对应关系
            cache.removeSetValues(buildUserIdKey(sessionInfo.get(ACCOUNT_ID), sessionInfo.get("userId")),
                new String[] {globalSessionId});

            //移除session和userId的对应关系
            cache.remove(buildSessionUserIdKey(sessionInfo.get(ACCOUNT_ID)), globalSessionId);

            // The socket ids must be read before the set key is deleted, since they are needed to
            // remove the matching socket-to-session entries.
            String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
            //先移除key
            cache.remove(buildKey(globalSessionId));
            if(socketIds != null && socketIds.length > 0) {
                cache.remove(buildSocketSessionKey(sessionInfo.get(ACCOUNT_ID)), socketIds);
            }
        } else {
            // A null globalSessionId never reaches this point, because the session lookup above
            // already threw. This check therefore catches blank ids and blank account ids, for
            // which only the socket set is dropped.
            if(StringUtils.isBlank(accountId) || StringUtils.isBlank(globalSessionId)) {
                cache.remove(buildKey(globalSessionId));   //移除对应的webSocketId,不可能找到对应的session信息
            } else {
                //session信息已失效时，通过缓存中记录的userId清理对应关系
                try {
                    String userId = (String) cache.get(buildSessionUserIdKey(accountId), globalSessionId);
                    // No stored user id means no user links exist for this session under today's
                    // key, so there is nothing more to clear.
                    if(StringUtils.isBlank(userId)) {
                        return;
                    }

                    //移除userId和session的对应关系
                    cache.removeSetValues(buildUserIdKey(accountId, userId), new String[] {globalSessionId});

                    //移除session和userId的对应关系
                    cache.remove(buildSessionUserIdKey(accountId), globalSessionId);

                    String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
                    //先移除key
                    cache.remove(buildKey(globalSessionId));
                    if(socketIds != null && socketIds.length > 0) {
                        cache.remove(buildSocketSessionKey(accountId), socketIds);
                    }
                } catch (Exception e) {
                    // Failures in this fallback are logged with their message only and are not
                    // rethrown to the caller.
                    log.error("removeWebSockets error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * 使用userId进行移除webSocket连接
     */
    public static void removeWebSocketWithUserId(String accountId, String userId, String globalSessionId) {
        // A blank userId falls back to removeWebSockets. Otherwise the given userId is used,
        // unless the live session names its own user, which wins. The dated keys always use the
        // caller's accountId, not the session's.
        if(StringUtils.isBlank(userId)) {
            removeWebSockets(accountId, globalSessionId);
        } else {

            String realUserId = userId;
            Map<String, String> sessionInfo = getSessionInfoBySessionId(globalSessionId);

            if(isLegalSession(sessionInfo)) {
                //全局sessionId对应的用户信息是准确的，就使用它
                realUserId = sessionInfo.get("userId");
            }

            //移除userId和session的对应关系
            cache.removeSetValues(buildUserIdKey(accountId, realUserId), new String[] {globalSessionId});

            //移除session和userId的对应关系
            cache.remove(buildSessionUserIdKey(accountId), globalSessionId);

            // Same read-then-delete order as in removeWebSockets, for the same reason.
            String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
            //先移除key
            cache.remove(buildKey(globalSessionId));
            if(socketIds != null && socketIds.length > 0) {
                cache.remove(buildSocketSessionKey(accountId), socketIds);
            }
        }

    }

    /**
     * Throws NullPointerException with a localized message for a null id; otherwise returns the
     * userId and accountId attributes that the session DAO reads for that id.
     */
    private static Map<String, String> getSessionInfoBySessionId(String sessionId){
        Objects.requireNonNull(sessionId, ResManager.loadKDString("sessionId 不能为空", "WebSocketIdRecorder_0",
            "bos-webactions", new Object[0]));
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        return sessionDAO.getAttributesAsMap(new String[]{"userId", ACCOUNT_ID});
    }

    /**
     * Fetches several session attributes but returns only accountId. It returns null when the
     * session has no attributes or no accountId.
     */
    public static String getAccountIdBySessionId(String sessionId) {
        String accountId = null;
        SessionDAO sessionDAO = null;
        Map<String, String> sessionInfo = null;
        Objects.requireNonNull(sessionId, ResManager.loadKDString("sessionId 不能为空", "WebSocketIdRecorder_0",
            "bos-webactions", new Object[0]));

        sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        sessionInfo =
            sessionDAO.getAttributesAsMap(new String[] {"tenantId", "userId", "userName", "userOpenId", "orgId",
                ACCOUNT_ID});

        if(sessionInfo != null && sessionInfo.size() > 0) {
            accountId = sessionInfo.get(ACCOUNT_ID);
        }
        return accountId;
    }

    /**
     * Per-session socket set key; unlike the other keys it carries no date, so it is found on any
     * day.
     */
    private static String buildKey(String sessionId) {
        return WEBSOCKET_TARGET + ":" + sessionId;
    }

    /**
     * Per-account map from global session id to user id, read by removeWebSockets when the session
     * itself has expired.
     */
    private static String buildSessionUserIdKey(String account) {
        return WEBSOCKET_TARGET + getToday() + ":" + account + "_session_user";
    }

    /**
     * Per-account map from socket id to global session id, whose entries are removed in bulk when
     * a whole session is cleared.
     */
    private static String buildSocketSessionKey(String account) {
        return WEBSOCKET_TARGET + getToday() + ":" + account + "_socket_session";
    }

    @Override
    public void onConnect(WebSocketObject object) {
        // The identify type is what gets recorded as the socket id, and no account id is passed,
        // which affects only the log line.
        String identifyType = object.getIdentifyType();
        String sessionId = object.getSessionId();
        addWebSocket(null, sessionId, identifyType);
    }

    @Override
    public void onMessage(WebSocketObject object, String msg) {

    }

    @Override
    public void onClose(WebSocketObject object) {
        // Must use the same identify type as onConnect so that the same set member and map entry
        // are found and removed.
        String identifyType = object.getIdentifyType();
        String sessionId = object.getSessionId();
        removeWebSocket(null, sessionId, identifyType);
    }

    /**
     * On any error the day stamp becomes empty, so the dated keys are then built without a date
     * part.
     */
    private static String getToday() {
        try {
            LocalDateTime date = LocalDateTime.now();
            return dateFormatter.format(date);
        } catch (Exception e) {
            log.error(e);
            return "";
        }
    }

}
