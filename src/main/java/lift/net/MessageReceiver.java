package main.java.lift.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import main.java.lift.events.MessageListener;

/**
 * Listens for the messages received from the socket
 */
public class MessageReceiver implements Runnable, Closeable {
    private Set<Socket> sockets;
    private Set<MessageListener> listeners;
    /**
     * Volatile so the polling thread sees a close() made from another thread.
     */
    private volatile boolean closed;

    /**
     * Creates MessageReceiver object to listen for the messages from the sockets
     *
     * @param sockets sockets set
     */
    public MessageReceiver(Set<Socket> sockets) {
        this.sockets = sockets;
        // Copy-on-write lets listeners be added or removed while notifications iterate.
        this.listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Adds message listener to be notified when message is received
     * @param listener MessageListener implementation
     */
    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes message listener to be notified when message is received
     * @param listener MessageListener implementation
     */
    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    private void notifySocketListener(Socket socket, String message) {
        for (MessageListener item : this.listeners) {
            item.onMessangeReceived(socket, message);
        }
    }

    // Get message from the client
    private String getMessage(Socket socket) throws IOException {
        // Get input stream
        InputStream stream = socket.getInputStream();

        // Check if there is data
        String message = null;
        // available() is checked first so read() does not block on a quiet socket; null means
        // nothing is pending.
        int length = stream.available();
        if (length > 0) {
            // Get data bytes
            byte[] buffer = new byte[length];
            // read() may return fewer bytes than available() reported, so only the returned count
            // is decoded.
            length = stream.read(buffer);

            // Create string message
            message = new String(buffer, 0, length);
        }

        // return message
        return message;
    }

    @Override
    public void run() {
        // Iterates through the registered sockets and notifies attached listeners about received messages
        while (!closed && !Thread.currentThread().isInterrupted()) {
            for (Socket socket : this.sockets) {
                // Thread.interrupted() clears the flag, so it is set again before returning to
                // keep the interrupt visible.
                if (!Thread.interrupted() && !closed) {
                    try {
                        String message = getMessage(socket);
                        if (message != null) {
                            notifySocketListener(socket, message);
                        }
                    } catch (IOException ex) {
                        // remove closed socket, or one whose reads fail and would fail on every pass
                        sockets.remove(socket);
                        System.out.println("Disconnected" + socket);
                    }
                } else {
                    // end thread
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // run() stops at its next check; sockets are not closed here.
        closed = true;
        listeners.clear();
        listeners = new CopyOnWriteArraySet<>();
    }
}
