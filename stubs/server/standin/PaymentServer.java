package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the payment server: TCP on 127.0.0.1:240. Packets are a 2-byte type, a 2-byte total
 * length and entries of a 2-byte tag, a 2-byte length and the value. 0xC0A asks a nonce (0xC0B
 * 0x608); a payment, 0x10A with a card or 0x10D with a saved profile, signed md5(nonce + user +
 * password) for an account of stubs/users.txt, answers 0x20A with the transaction id 0x321; 0x10B
 * asks its status: 0x20B with 0x317 ("1" approved, "0" declined), 0x61C and 0x61D. Every payment is
 * declined unless the test calls approvePayments; an approved one becomes a recharge of the user,
 * which raises the balance that the switch answers, until this server stops.
 */
public class PaymentServer extends TcpServer {

    private volatile boolean approving = false;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> transactions = new ConcurrentHashMap<String, String>();
    /** The payment packets received, tag to value. */
    public final List<Map<Integer, String>> payments = new CopyOnWriteArrayList<Map<Integer, String>>();
    /** The recharges of the payments approved here, taken back when the server stops. */
    private final List<Recharges.Recharge> recharges = new CopyOnWriteArrayList<Recharges.Recharge>();

    @Override
    public PaymentServer start() throws IOException {
        listen(240);
        return this;
    }

    @Override
    public void close() {
        super.close();
        Recharges.takeBack(recharges);
    }

    public void approvePayments() {
        approving = true;
    }

    @Override
    void serve(Socket socket) {
        String nonce = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Map<Integer, String> fields = Packets.read(in);
                int type = Integer.parseInt(fields.get(-1));
                String user = fields.get(0x600);
                String password = Users.password(user);
                if (type == 0xC0A) {
                    nonce = new BigInteger(64, random).toString(16);
                    out.write(Packets.packet(0xC0B, 0x608, nonce));
                } else if (type == 0x10A || type == 0x10D) {
                    payments.add(fields);
                    boolean signed = password != null && nonce != null && nonce.equals(fields.get(0x608))
                            && BillingServer.md5(nonce + user + password).equals(fields.get(0x607));
                    String id = new BigInteger(48, random).toString(16);
                    boolean approved = signed && approving;
                    transactions.put(id, approved ? "1" : "0");
                    if (approved) {
                        Recharges.Recharge recharge = new Recharges.Recharge(user, System.currentTimeMillis(),
                                Double.parseDouble(fields.get(0x609)), type == 0x10A ? "Credit Card" : "Saved Card",
                                "Recharge " + fields.get(0x609) + " " + fields.get(0x610));
                        recharges.add(recharge);
                        Recharges.pay(recharge);
                    }
                    out.write(Packets.packet(0x20A, 0x321, id));
                } else if (type == 0x10B) {
                    String status = transactions.getOrDefault(fields.get(0x321), "0");
                    out.write(Packets.packet(0x20B, 0x317, status, 0x61C, "1".equals(status) ? "Approved" : "Declined",
                            0x61D, "1".equals(status) ? "This transaction has been approved."
                                    : "This transaction has been declined."));
                }
                out.flush();
            }
        } catch (IOException end) {
            // the client closed the connection
        }
    }
}
