package t3.utils.connman;

/**
 * The address of one database server: host and port.
 */
public class DBServerDescription {

    public static final int DEFAULT_PORT = 27017;

    private String host;
    private int port = DEFAULT_PORT;

    public DBServerDescription() {
    }

    public DBServerDescription(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parse "host", "host:port", "[ipv6]" or "[ipv6]:port"; without a port the default port is
     * used.
     *
     * @param address
     * @return a new server description
     * @throws NumberFormatException if the port is not a number
     */
    public static DBServerDescription fromString(String address) {
        return new DBServerDescription(extractHost(address), extractPort(address));
    }

    public static String extractHost(String address) {
        String trimmed = address.trim();
        if (trimmed.startsWith("[")) {
            int end = trimmed.indexOf(']');
            // Without a closing bracket, everything after "[" is the host.
            return end < 0 ? trimmed.substring(1) : trimmed.substring(1, end);
        }
        // Splits at the last colon, so an IPv6 host keeps its colons only inside brackets.
        int colon = trimmed.lastIndexOf(':');
        return colon < 0 ? trimmed : trimmed.substring(0, colon);
    }

    public static int extractPort(String address) {
        String trimmed = address.trim();
        int colon = trimmed.lastIndexOf(':');
        // A colon before the last "]" is part of a bracketed IPv6 host, so "[::1]" gets the
        // default port and "[::1]:27018" gets 27018.
        if (colon < 0 || colon < trimmed.lastIndexOf(']')) {
            return DEFAULT_PORT;
        }
        return Integer.parseInt(trimmed.substring(colon + 1));
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return "host:port", with an IPv6 host in brackets
     */
    @Override
    public String toString() {
        // The brackets let fromString read an IPv6 host back.
        return (host != null && host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
