package standin;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in helper: a TCP server on loopback that serves each connection on a thread of its own. As
 * a JUnit rule it stops when the test ends.
 */
abstract class TcpServer extends ExternalResource {

    private ServerSocket server;

    /** Listens on the port (0 for any free one). */
    void listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), getClass().getSimpleName()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName() + "-accept");
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens, on the server's own port. */
    public abstract TcpServer start() throws IOException;

    abstract void serve(Socket socket);

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        close();
    }
}
