package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in data: the users' recharges, those of stubs/recharges.txt and those that the payment
 * stand-in approved.
 */
public class Recharges {

    public static class Recharge {
        public final String user;
        public final long time;
        public final double amount;
        public final String gatewayType;
        public final String description;

        public Recharge(String user, long time, double amount, String gatewayType, String description) {
            this.user = user;
            this.time = time;
            this.amount = amount;
            this.gatewayType = gatewayType;
            this.description = description;
        }
    }

    private static final List<Recharge> approved = new CopyOnWriteArrayList<Recharge>();
    /** The payments that a running payment stand-in approved, which raise the users' balances. */
    private static final List<Recharge> payments = new CopyOnWriteArrayList<Recharge>();

    static {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/recharges.txt"))) {
                String[] fields = line.split("\\|");
                if (fields.length == 5 && !line.startsWith("#")) {
                    add(new Recharge(fields[0], Long.parseLong(fields[1]), Double.parseDouble(fields[2]), fields[3],
                            fields[4]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void add(Recharge recharge) {
        approved.add(recharge);
    }

    /** A payment that the payment stand-in approved: a recharge that raises the user's balance. */
    static void pay(Recharge recharge) {
        add(recharge);
        payments.add(recharge);
    }

    /** Takes back the payments when the payment stand-in that approved them stops. */
    static void takeBack(List<Recharge> recharges) {
        approved.removeAll(recharges);
        payments.removeAll(recharges);
    }

    /** The user's balance: that of stubs/users.txt raised by the user's approved payments. */
    public static String balance(String user) {
        BigDecimal balance = new BigDecimal(Users.balance(user));
        for (Recharge payment : payments) {
            if (payment.user.equals(user)) {
                balance = balance.add(BigDecimal.valueOf(payment.amount));
            }
        }
        return balance.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The user's recharges from the time from up to the time to. */
    public static List<Recharge> of(String user, long from, long to) {
        List<Recharge> found = new ArrayList<Recharge>();
        for (Recharge recharge : approved) {
            if (recharge.user.equals(user) && recharge.time >= from && recharge.time <= to) {
                found.add(recharge);
            }
        }
        return found;
    }
}
