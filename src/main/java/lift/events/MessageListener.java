package main.java.lift.events;

import java.net.Socket;

/**
 * Interface of message receiver notifications
 */
public interface MessageListener {
    /**
     * Notifies about received message
     * @param sender sender socket of the message
     * @param message received message string
     */
    void onMessangeReceived(Socket sender, String message);
}
