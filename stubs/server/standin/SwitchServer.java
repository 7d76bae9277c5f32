package standin;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dialer's switch, on loopback UDP: registration against stubs/users.txt (its
 * balance raised by the approved payments of Recharges), file offers forwarded to registered users,
 * their answers, and a relay port per session that passes each datagram from one end to the
 * other. Each leg of a session has its own call id. As a JUnit rule it stops when the test ends.
 */
public class SwitchServer extends ExternalResource {

    private final DatagramSocket socket;
    private final Map<String, SocketAddress> registrations = new ConcurrentHashMap<String, SocketAddress>();
    /** Call id of one leg to the call id and address of the other leg. */
    private final Map<String, Object[]> legs = new ConcurrentHashMap<String, Object[]>();
    private final Map<String, Relay> relays = new ConcurrentHashMap<String, Relay>();
    private int nextLeg = 1;

    public SwitchServer() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public SwitchServer start() {
        Thread thread = new Thread(this::serve, "switch");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
        for (Relay relay : relays.values()) {
            relay.socket.close();
        }
    }

    @Override
    protected void before() {
        start();
    }

    @Override
    protected void after() {
        close();
    }

    private void serve() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)),
                        packet.getSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(LinkedHashMap<String, String> message, SocketAddress from) throws IOException {
        if (message.containsKey("REGFR")) {
            String user = message.get("REGFR");
            String password = Users.password(user);
            if (password != null && password.equals(message.get("P"))) {
                registrations.put(user, from);
                send("REG=200\nBAL=" + Recharges.balance(user) + "\n", from);
            } else {
                send("REG=403\n", from);
            }
        } else if (message.containsKey("INVFR")) {
            String callId = message.get("CI");
            String password = Users.password(message.get("INVFR"));
            SocketAddress callee = registrations.get(message.get("TO"));
            if (password == null || !password.equals(message.get("P"))) {
                send("ANS=" + callId + "\nST=403\nRS=Forbidden\n", from);
            } else if (callee == null) {
                send("ANS=" + callId + "\nST=404\nRS=User not registered\n", from);
            } else {
                String calleeLeg = "leg" + (nextLeg++) + "-" + callId;
                legs.put(callId, new Object[]{calleeLeg, callee});
                legs.put(calleeLeg, new Object[]{callId, from});
                Relay relay = new Relay();
                relays.put(callId, relay);
                relays.put(calleeLeg, relay);
                message.put("CI", calleeLeg);
                message.remove("P");
                message.put("RA", relay.address());
                send(format(message), callee);
            }
        } else if (message.containsKey("ANS")) {
            Object[] other = legs.get(message.get("ANS"));
            Relay relay = relays.get(message.get("ANS"));
            if (other != null) {
                message.put("ANS", (String) other[0]);
                if ("200".equals(message.get("ST")) && relay != null) {
                    message.put("RA", relay.address());
                }
                send(format(message), (SocketAddress) other[1]);
            }
        } else if (message.containsKey("BYE")) {
            Relay relay = relays.remove(message.get("BYE"));
            Object[] other = legs.remove(message.get("BYE"));
            if (other != null) {
                relays.remove((String) other[0]);
                legs.remove((String) other[0]);
            }
            if (relay != null) {
                relay.socket.close();
            }
        }
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static LinkedHashMap<String, String> parse(String text) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return fields;
    }

    private static String format(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        return text.toString();
    }

    /** Passes datagrams between the first two addresses that send to it. */
    private static class Relay {
        final DatagramSocket socket;
        private SocketAddress first;
        private SocketAddress second;

        Relay() throws IOException {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::pass, "relay");
            thread.setDaemon(true);
            thread.start();
        }

        String address() {
            return "127.0.0.1:" + socket.getLocalPort();
        }

        private void pass() {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    SocketAddress from = packet.getSocketAddress();
                    if (first == null) {
                        first = from;
                    } else if (second == null && !from.equals(first)) {
                        second = from;
                    }
                    SocketAddress to = from.equals(first) ? second : from.equals(second) ? first : null;
                    if (to != null) {
                        socket.send(new DatagramPacket(packet.getData(), packet.getLength(), to));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }
}
