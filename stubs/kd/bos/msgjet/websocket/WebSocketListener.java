/*
 * Stand-in for the platform's WebSocket listener type; the start calls it on open, message and
 * close.
 */
package kd.bos.msgjet.websocket;

public interface WebSocketListener {

    void onConnect(WebSocketObject object);

    void onMessage(WebSocketObject object, String msg);

    void onClose(WebSocketObject object);
}
