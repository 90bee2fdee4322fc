package SQLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT ... UNION [ALL] SELECT ... [ORDER BY ...], as a chain: a select, the operator that joins
 * it to the next one, and the rest of the union. A trailing ORDER BY belongs to the whole union.
 */
public class UnionQuery extends SQLQuery {

    private SelectQuery left;
    private String operator;
    private UnionQuery right;
    private String orderByClause;

    /**
     * Parses a union of selects.
     */
    public UnionQuery(String sql) throws Exception {
        Lexer lx = new Lexer(sql);
        List<String> branches = new ArrayList<>();
        List<String> operators = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < lx.tokens.size(); i++) {
            Lexer.Token t = lx.tokens.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is("UNION")) {
                branches.add(lx.text(start, i));
                boolean all = lx.tokens.get(i + 1).is("ALL");
                operators.add(all ? "UNION ALL" : "UNION");
                start = all ? i + 2 : i + 1;
            } else if (depth == 0 && t.is("ORDER") && !branches.isEmpty() && orderByClause == null) {
                branches.add(lx.text(start, i));
                orderByClause = lx.rest(i);
                start = -1;
                break;
            }
        }
        if (start >= 0) {
            branches.add(lx.rest(start));
        }
        if (branches.size() < 2) {
            throw new SelectClauseFormatException("Not a union: " + sql);
        }
        build(branches, operators, 0);
        setQueryType(101);
    }

    private UnionQuery(List<String> branches, List<String> operators, int index) throws Exception {
        build(branches, operators, index);
        setQueryType(101);
    }

    private void build(List<String> branches, List<String> operators, int index) throws Exception {
        left = new SelectQuery(branches.get(index));
        if (index + 1 < branches.size()) {
            operator = operators.get(index);
            right = new UnionQuery(branches, operators, index + 1);
        }
    }

    /**
     * The ORDER BY of the whole union, keyword included, or null.
     */
    public Object getOrderByClause() {
        return orderByClause;
    }

    public boolean hasNext() {
        return right != null;
    }

    /**
     * "UNION" or "UNION ALL" between this select and the next; null on the last.
     */
    public Object getOperator() {
        return operator;
    }

    public SelectQuery getLeft() {
        return left;
    }

    public UnionQuery getRight() {
        return right;
    }

    @Override
    public String toString() {
        String s = left + (right != null ? " " + operator + " " + right : "");
        return orderByClause != null ? s + " " + orderByClause : s;
    }
}
