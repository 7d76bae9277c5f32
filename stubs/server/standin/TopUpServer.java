package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mobile top-up server: TCP on loopback, packets framed like the payment server's
 * (2-byte type, 2-byte total length, tag/length/value entries). 0x301 logs in (user 0x600, device
 * key 0x601, md5(device key + user + password) 0x607 for an account of stubs/users.txt) and answers
 * 0x401 with 0x317 "1" or "0"; 0x302 is a top-up request (row id 0x620, number 0x621, amount
 * 0x609); 0x303 asks the status of the pending ids 0x622 and answers 0x403 with 0x624
 * "id:status,..."; 0x304 closes the session. A top-up request of that user stays pending (status
 * 2) until the test calls approveTopUps, then is approved (1); every other id is declined (0).
 */
public class TopUpServer extends TcpServer {

    private volatile boolean approving = false;
    /** The top-up requests received, tag to value. */
    public final List<Map<Integer, String>> topUps = new CopyOnWriteArrayList<Map<Integer, String>>();
    /** The sessions closed with a valid closing command, by user. */
    public final List<String> closed = new CopyOnWriteArrayList<String>();
    /** The row ids of the top-up requests received, by user. */
    private final Map<String, Set<String>> requested = new ConcurrentHashMap<String, Set<String>>();

    @Override
    public TopUpServer start() throws IOException {
        listen(0);
        return this;
    }

    public void approveTopUps() {
        approving = true;
    }

    @Override
    void serve(Socket socket) {
        String user = null;
        String deviceKey = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Map<Integer, String> fields = Packets.read(in);
                int type = Integer.parseInt(fields.get(-1));
                if (type == 0x301) {
                    String password = Users.password(fields.get(0x600));
                    boolean valid = password != null && BillingServer.md5(fields.get(0x601) + fields.get(0x600)
                            + password).equals(fields.get(0x607));
                    user = valid ? fields.get(0x600) : null;
                    deviceKey = fields.get(0x601);
                    out.write(Packets.packet(0x401, 0x317, valid ? "1" : "0"));
                } else if (user == null) {
                    return;
                } else if (type == 0x302) {
                    topUps.add(fields);
                    requested.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(fields.get(0x620));
                } else if (type == 0x303) {
                    StringBuilder statuses = new StringBuilder();
                    Set<String> ids = requested.getOrDefault(user, Collections.<String>emptySet());
                    for (String id : fields.get(0x622).split(",")) {
                        statuses.append(statuses.length() == 0 ? "" : ",").append(id)
                                .append(!ids.contains(id) ? ":0" : approving ? ":1" : ":2");
                    }
                    out.write(Packets.packet(0x403, 0x624, statuses.toString()));
                } else if (type == 0x304) {
                    if (BillingServer.md5(user + fields.get(0x625) + deviceKey).equals(fields.get(0x623))) {
                        closed.add(user);
                    }
                    return;
                }
                out.flush();
            }
        } catch (IOException end) {
            // the client closed the session
        }
    }
}
