/*
 * Tests the receiver over real loopback connections: each test accepts clients on a server socket,
 * puts the server-side sockets into the set the receiver polls, runs the receiver on its own
 * thread, and reads deliveries from a blocking queue. Each delivery records the listener's name,
 * the sender's port and the message, so a test can check who got what, from which socket, and in
 * what order.
 */
package test.java.lift.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.java.lift.events.MessageListener;
import main.java.lift.net.MessageReceiver;

public class MessageReceiverTest {
    /**
     * Shared with the receiver, which drops dead sockets from it while the test adds and inspects
     * sockets; CopyOnWriteArraySet allows this across threads.
     */
    private final Set<Socket> sockets = new CopyOnWriteArraySet<>();
    private final MessageReceiver receiver = new MessageReceiver(sockets);
    private final Thread thread = new Thread(receiver);
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks any free port, and 50 is the backlog of pending connections.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        receiver.close();
        server.close();
    }

    // Connects a client and puts its server-side socket, whose port is the client's, in the set
    private Socket connect() throws IOException {
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        sockets.add(server.accept());
        return client;
    }

    private MessageListener listener(String name) {
        // The sender is a server-side socket, so its remote port equals the client's local port,
        // which is what sendAndExpect compares against.
        return (sender, message) -> received.add(name + " " + sender.getPort() + " " + message);
    }

    // Sends a message and checks that the named listeners get it next, in the order they were added
    private void sendAndExpect(Socket client, String message, String... listeners) throws Exception {
        client.getOutputStream().write(message.getBytes());
        for (String name : listeners) {
            // A five-second poll returns null when nothing arrives, so a missing delivery fails
            // the assertion instead of hanging; a single write is assumed to arrive as one
            // message.
            assertEquals(name + " " + client.getLocalPort() + " " + message, received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void deliversEachMessageToEveryListenerWithItsSocket() throws Exception {
        Socket first = connect();
        Socket second = connect();
        receiver.addListener(listener("a"));
        receiver.addListener(listener("b"));
        thread.start();
        sendAndExpect(first, "one", "a", "b");
        sendAndExpect(second, "two", "a", "b");
    }

    @Test
    public void removedListenerGetsNothingMore() throws Exception {
        Socket client = connect();
        MessageListener removed = listener("a");
        receiver.addListener(removed);
        receiver.addListener(listener("b"));
        thread.start();
        sendAndExpect(client, "one", "a", "b");
        receiver.removeListener(removed);
        sendAndExpect(client, "two", "b");
    }

    @Test
    public void closeEndsRun() throws Exception {
        thread.start();
        receiver.close();
        thread.join(5000);
        // A thread still alive after the five-second join means the run did not end.
        assertFalse(thread.isAlive());
    }

    @Test
    public void interruptEndsRunWithNoSockets() throws Exception {
        thread.start();
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void runDropsClosedOrFailingSocketsAndEndsOnInterrupt() throws Exception {
        connect();
        connect();
        Socket client = connect();
        // CopyOnWriteArraySet iterates in insertion order, so these are the first and second
        // connected sockets, not the client's.
        Iterator<Socket> polled = sockets.iterator();
        Socket closed = polled.next();
        Socket shut = polled.next();
        receiver.addListener(listener("a"));
        thread.start();
        closed.close();
        // A socket still open here whose reads fail is dropped too.
        shut.shutdownInput();
        // Two deliveries after these mean a whole pass has polled both sockets.
        sendAndExpect(client, "one", "a");
        sendAndExpect(client, "two", "a");
        // By now a full pass has run, so both dead sockets must have left the set.
        assertFalse(sockets.contains(closed));
        assertFalse(sockets.contains(shut));

        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
