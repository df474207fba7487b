// Host stand-in helper: starts the stand-in outside servers in this process (once), resets their state for each
// run, and replaces "${server.NAME}" in loaded data with the address of the server NAME (esign, contract, charge).
package host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalServers {
    private static final Map<String, StandInServer> SERVERS = new LinkedHashMap<>();

    static {
        SERVERS.put("esign", new ESignProviderServer());
        SERVERS.put("contract", new ContractServer());
        SERVERS.put("charge", new ChargeServer());
    }

    private LocalServers() {
    }

    /** Starts the servers that are not yet running and clears the state of all. */
    public static synchronized void start() {
        for (StandInServer server : SERVERS.values()) {
            server.start();
            server.reset();
        }
    }

    public static synchronized String address(String name) {
        StandInServer server = SERVERS.get(name);
        server.start();
        return server.address();
    }

    /** The data text with each "${server.NAME}" replaced by that server's address. */
    public static String fill(String text) {
        String result = text;
        for (String name : SERVERS.keySet()) {
            String token = "${server." + name + "}";
            if (result.contains(token)) {
                result = result.replace(token, address(name));
            }
        }
        return result;
    }

    public static <T extends StandInServer> T server(String name, Class<T> type) {
        return type.cast(SERVERS.get(name));
    }
}
