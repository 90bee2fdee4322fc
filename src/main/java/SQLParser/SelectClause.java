package SQLParser;

import java.util.ArrayList;

/**
 * The select list, in column order, and whether it is DISTINCT.
 */
public class SelectClause extends ArrayList<SelectToken> {

    private static final long serialVersionUID = 1L;

    private boolean distinct = false;

    public SelectClause() {
    }

    /**
     * Parses "[SELECT] [DISTINCT] item, ...".
     */
    public SelectClause(String text) throws Exception {
        Lexer lx = new Lexer(text);
        lx.accept("SELECT");
        Parser.selectList(lx, this);
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text in select list");
        }
    }

    public boolean containsDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * Adds the item unless one for the same column (or the same expression) is there already.
     */
    public void addUnique(SelectToken token) {
        for (SelectToken st : this) {
            if (st.getType() == token.getType() && (token.getType() == 1
                    ? st.getFieldToken().equals(token.getFieldToken())
                    : st.getFieldName().equalsIgnoreCase(token.getFieldName()))) {
                return;
            }
        }
        add(token);
    }

    public void addUnique(FieldToken field) {
        addUnique(new SelectToken(field));
    }

    /**
     * The bare field names of the items.
     */
    public ArrayList<String> getFieldVector() {
        ArrayList<String> fields = new ArrayList<>();
        for (SelectToken st : this) {
            fields.add(st.getFieldName());
        }
        return fields;
    }

    /**
     * The items as SQL, after SELECT [DISTINCT] and the given text (TOP n for some dialects).
     */
    String toString(String afterSelect) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(distinct ? "DISTINCT " : "").append(afterSelect);
        for (int i = 0; i < size(); i++) {
            sb.append(i > 0 ? ", " : "").append(get(i));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }
}
