package example.java.lift;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import main.java.lift.net.MessageReceiver;

/**
 * Accepts every connection on the TCP port given as the first argument and prints each message
 * received, with the socket it came from. Runs until it is stopped.
 */
public class ReceiverExample {
    public static void main(String[] args) throws IOException {
        Set<Socket> sockets = new CopyOnWriteArraySet<>();
        MessageReceiver receiver = new MessageReceiver(sockets);
        receiver.addListener((sender, message) -> System.out.println(sender + ": " + message.stripTrailing()));
        new Thread(receiver).start();

        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Listening on port " + server.getLocalPort());
            while (true) {
                sockets.add(server.accept());
            }
        }
    }
}
