package SQLParser;

/**
 * A table of a FROM clause, with its alias ("" when it has none).
 */
public class TableToken {

    private String name = "";
    private String alias = "";

    public TableToken() {
    }

    public TableToken(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    /**
     * The bare name, followed by the alias when there is one.
     */
    @Override
    public String toString() {
        return alias.isEmpty() ? name : name + " " + alias;
    }
}
