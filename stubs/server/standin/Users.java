package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in data: the accounts of stubs/users.txt (user, password, balance), which every stand-in
 * server checks logins and signatures against.
 */
public class Users {

    private static Map<String, String[]> accounts;

    public static synchronized Map<String, String[]> all() {
        if (accounts == null) {
            accounts = new HashMap<String, String[]>();
            try {
                for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 3 && !line.startsWith("#")) {
                        accounts.put(parts[0], new String[]{parts[1], parts[2]});
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return accounts;
    }

    public static String password(String user) {
        String[] account = all().get(user);
        return account == null ? null : account[0];
    }

    public static String balance(String user) {
        return all().get(user)[1];
    }
}
