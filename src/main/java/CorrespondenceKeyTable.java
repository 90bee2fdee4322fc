/**
 * The key of a table correspondence: a global table name and the URL of the
 * node it is resolved on. Keys are equal without regard to case, like
 * CorrespondenceKey, since names typed by the administrator, written in
 * queries and read from metadata differ in case. Either part may be null.
 */
public class CorrespondenceKeyTable {

    // The global table name
    private final String table;

    // The URL of the node
    private final String nodeUrl;

    /**
     * Creates a key.
     *
     * @param table the global table name, or null
     * @param nodeUrl the URL of the node, or null
     */
    public CorrespondenceKeyTable(String table, String nodeUrl) {
        this.table = table;
        this.nodeUrl = nodeUrl;
    }

    @Override
    public int hashCode() {
        return 31 * fold(table).hashCode() + fold(nodeUrl).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CorrespondenceKeyTable other = (CorrespondenceKeyTable) obj;
        return sameIgnoringCase(table, other.table) && sameIgnoringCase(nodeUrl, other.nodeUrl);
    }

    @Override
    public String toString() {
        return "key=" + table + nodeUrl;
    }

    /**
     * Compares two texts without regard to case; null equals only null.
     */
    private static boolean sameIgnoringCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    /**
     * Folds the case of a text the way equalsIgnoreCase compares characters,
     * so that texts equal without regard to case have the same hash code.
     */
    private static String fold(String s) {
        if (s == null) {
            return "\u0000null";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append(Character.toLowerCase(Character.toUpperCase(s.charAt(i))));
        }
        return sb.toString();
    }
}
