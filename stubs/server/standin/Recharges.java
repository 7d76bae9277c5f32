package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in data: the users' recharges, which the payment stand-in adds to when it approves a
 * payment.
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

    public static void add(Recharge recharge) {
        approved.add(recharge);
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
