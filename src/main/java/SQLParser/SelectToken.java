package SQLParser;

import java.util.ArrayList;

/**
 * One item of a select list. Type 1 is a plain column (the star included); type 2 is any other
 * expression, such as a function or an aggregate. Its FieldToken carries the alias, which is the
 * field name (or the expression text) when the item has none.
 */
public class SelectToken {

    private final int type;
    private final FieldToken fieldToken;
    private final ArrayList<String> parameters;

    public SelectToken(FieldToken fieldToken) {
        this.type = 1;
        this.fieldToken = fieldToken;
        this.parameters = new ArrayList<>();
    }

    /**
     * Parses one select item: "t.f", "f", an expression, each with an optional alias.
     */
    public SelectToken(String item) throws Exception {
        Lexer lx = new Lexer(item);
        SelectToken st = Parser.selectItem(lx);
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text in select item");
        }
        this.type = st.type;
        this.fieldToken = st.fieldToken;
        this.parameters = st.parameters;
    }

    /**
     * A column ("t.f" or "f") known by the given alias.
     */
    public SelectToken(String field, String alias) throws Exception {
        this(new FieldToken(field));
        fieldToken.setAlias(alias == null || alias.isEmpty() ? fieldToken.getFieldName() : alias);
    }

    SelectToken(int type, FieldToken fieldToken, ArrayList<String> parameters) {
        this.type = type;
        this.fieldToken = fieldToken;
        this.parameters = parameters;
    }

    public int getType() {
        return type;
    }

    public FieldToken getFieldToken() {
        return fieldToken;
    }

    public String getFieldName() {
        return fieldToken.getFieldName();
    }

    public String getAlias() {
        return fieldToken.getAlias();
    }

    /**
     * The columns an expression reads, and "*" for an argument such as COUNT(*).
     */
    public ArrayList<String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        String alias = fieldToken.getAlias();
        boolean aliased = !alias.isEmpty() && !alias.equals(fieldToken.getFieldName());
        return fieldToken + (aliased ? " AS " + alias : "");
    }
}
