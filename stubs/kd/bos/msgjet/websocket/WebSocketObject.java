/*
 * Stand-in for the platform's WebSocket connection record: the global session and the socket's id.
 */
package kd.bos.msgjet.websocket;

public class WebSocketObject {

    private final String sessionId;
    private final String identifyType;

    public WebSocketObject(String sessionId, String identifyType) {
        this.sessionId = sessionId;
        this.identifyType = identifyType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIdentifyType() {
        return identifyType;
    }
}
