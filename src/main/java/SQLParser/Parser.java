/*
 * Static recursive-descent helpers that read a Lexer's token list and move its shared pos cursor
 * past whatever they recognize. The expression helpers only skip tokens, and callers take the text
 * back with lx.text(start, lx.pos). Select items fill a SelectClause, FROM items fill a
 * FromClause, and conditions become LogicalClause chains of ConditionToken. A parenthesized select
 * is handed whole to a new SelectQuery, so nested queries recurse through that constructor and
 * then through these helpers again.
 */
package SQLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parsing rules that several statements share: expressions, select items, FROM items and
 * condition chains.
 */
class Parser {

    /**
     * Only SYMBOL tokens are checked against this list, so a word token with the same text does
     * not continue an expression.
     */
    private static final List<String> ARITHMETIC = Arrays.asList("+", "-", "*", "/", "%", "||");
    /**
     * condition tests this list only when no NOT was read, so "a NOT = b" falls through to the
     * final error.
     */
    private static final List<String> COMPARISONS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

    private Parser() {
    }

    /** Whether the word stands in the statement outside any parentheses. */
    static boolean hasTopLevel(Lexer lx, String word) {
        // depth counts the open parentheses, so a match inside "(SELECT b UNION SELECT c)" does
        // not count. The scan covers every token from the start, whatever pos is.
        int depth = 0;
        for (Lexer.Token t : lx.tokens) {
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is(word)) {
                return true;
            }
        }
        return false;
    }

    /** The index of the token that closes the parenthesis at index open. */
    static int closing(Lexer lx, int open) throws SelectClauseFormatException {
        // The token at open is expected to be "(". For the tokens ( a ( b ) ) at indexes 0 to 5,
        // depth runs 1, 1, 2, 2, 1, 0, and 5 is returned.
        int depth = 0;
        for (int i = open; i < lx.tokens.size(); i++) {
            Lexer.Token t = lx.tokens.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        // The tokens ran out before depth came back to zero.
        throw new SelectClauseFormatException("Unbalanced parentheses");
    }

    /** Skips a parenthesized part, the current token being its "(". */
    static void skipParentheses(Lexer lx) throws SelectClauseFormatException {
        // pos lands on the token just after the matching ")".
        lx.pos = closing(lx, lx.pos) + 1;
    }

    /** Whether the current token opens a parenthesized select. */
    static boolean atSubquery(Lexer lx) {
        return lx.peek().is("(") && lx.peek(1).is("SELECT");
    }

    /** Parses the parenthesized select at the current token. */
    static SelectQuery subquery(Lexer lx) throws Exception {
        int close = closing(lx, lx.pos);
        // The text between the outer parentheses, without them, is parsed as a full select of its
        // own.
        SelectQuery sq = new SelectQuery(lx.text(lx.pos + 1, close));
        lx.pos = close + 1;
        return sq;
    }

    /** Skips one expression: operands joined by arithmetic or concatenation operators. */
    static void expression(Lexer lx) throws SelectClauseFormatException {
        // Nothing is built here. Callers slice the text between the positions before and after.
        operand(lx);
        while (lx.peek().kind == Lexer.SYMBOL && ARITHMETIC.contains(lx.peek().text)) {
            lx.next();
            operand(lx);
        }
    }

    private static void operand(Lexer lx) throws SelectClauseFormatException {
        Lexer.Token t = lx.peek();
        // A unary sign or NOT recurses, so "- - x" and "NOT NOT x" are each one operand.
        if (t.is("-") || t.is("+") || t.is("NOT")) {
            lx.next();
            operand(lx);
        } else if (t.is("(")) {
            skipParentheses(lx);
        } else if (t.is("CASE")) {
            // Nested CASE blocks are counted. In "CASE WHEN a THEN CASE b END END", depth goes 1,
            // 2, 1, 0 and the loop stops after the outer END.
            int depth = 0;
            do {
                Lexer.Token c = lx.next();
                depth += c.is("CASE") ? 1 : c.is("END") ? -1 : 0;
                // END kind means the statement ended before the CASE was closed.
                if (c.kind == Lexer.END) {
                    throw lx.error("CASE without END");
                }
            } while (depth > 0);
        } else if (t.kind == Lexer.NUMBER || t.kind == Lexer.STRING || t.is("*")
                || t.is("NULL") || t.is("TRUE") || t.is("FALSE")) {
            lx.next();
        } else if (lx.atName()) {
            lx.next();
            // Each round consumes a dot and the part after it, so "s.t.c" and "t.*" are read as
            // one name.
            while (lx.peek().is(".") && (lx.peek(1).kind == Lexer.WORD || lx.peek(1).kind == Lexer.QUOTED || lx.peek(1).is("*"))) {
                lx.next();
                lx.next();
            }
            // A name followed by "(" is a function call, and its arguments are skipped whole.
            if (lx.peek().is("(")) {
                skipParentheses(lx);
            }
        } else {
            throw lx.error("Expected an expression");
        }
    }

    /** A column reference as a FieldToken, any other expression as a token of its text. */
    static FieldToken field(String text) throws SelectClauseFormatException {
        return Lexer.splitColumn(text) != null ? new FieldToken(text) : FieldToken.expression(text, "");
    }

    /** One select item with its alias. */
    static SelectToken selectItem(Lexer lx) throws SelectClauseFormatException {
        int start = lx.pos;
        expression(lx);
        int end = lx.pos;
        String text = lx.text(start, end);
        String alias = "";
        // The alias is taken either after AS or as a name that directly follows the expression.
        if (lx.accept("AS") || lx.atName()) {
            alias = lx.name();
        }
        if (Lexer.splitColumn(text) != null) {
            FieldToken ft = new FieldToken(text);
            // An item with no alias uses its field name as the alias, so SelectToken.toString
            // prints no AS.
            ft.setAlias(alias.isEmpty() ? ft.getFieldName() : alias);
            return new SelectToken(ft);
        }
        // the columns the expression reads, and * for an argument such as COUNT(*)
        ArrayList<String> parameters = new ArrayList<>();
        // For "SUM(t.price * 2)" this gives ["t.price"]. SUM is followed by "(" and is skipped,
        // "t" joins "price" through the dot loop, and the number is skipped.
        for (int i = start; i < end; i++) {
            Lexer.Token t = lx.tokens.get(i);
            if (t.is("*") && lx.tokens.get(i - 1).is("(") && lx.tokens.get(i + 1).is(")")) {
                parameters.add("*");
            } else if ((t.kind == Lexer.WORD || t.kind == Lexer.QUOTED) && !Lexer.KEYWORDS.contains(t.text.toUpperCase())
                    && !lx.tokens.get(i + 1).is("(") && (i == start || !lx.tokens.get(i - 1).is("."))) {
                String column = t.text;
                // The i + 2 < end check stops the join from reaching past the item's last token.
                while (lx.tokens.get(i + 1).is(".") && i + 2 < end) {
                    column += "." + lx.tokens.get(i + 2).text;
                    i += 2;
                }
                parameters.add(column);
            }
        }
        return new SelectToken(2, FieldToken.expression(text, alias), parameters);
    }

    /** "[DISTINCT | ALL] item, ..." into the given clause. */
    static void selectList(Lexer lx, SelectClause sc) throws SelectClauseFormatException {
        if (lx.accept("DISTINCT")) {
            sc.setDistinct(true);
        } else {
            // ALL is accepted and dropped, since it is the default.
            lx.accept("ALL");
        }
        do {
            sc.add(selectItem(lx));
        } while (lx.accept(","));
    }

    /** One FROM item: a table or a parenthesized select, each with an optional alias. */
    static Object fromItem(Lexer lx) throws Exception {
        if (atSubquery(lx)) {
            SubQuery sq = new SubQuery(subquery(lx));
            if (lx.accept("AS") || lx.atName()) {
                sq.setAlias(lx.name());
            }
            return sq;
        }
        TableToken tt = new TableToken(lx.qualifiedName());
        if (lx.accept("AS") || lx.atName()) {
            tt.setAlias(lx.name());
        }
        return tt;
    }

    /** The FROM items, joined by commas or JOINs, into the given clause. */
    static void fromClause(Lexer lx, FromClause fc) throws Exception {
        // The first item gets the "," join type and no ON list.
        fc.add(fromItem(lx), ",", null);
        while (true) {
            if (lx.accept(",")) {
                fc.add(fromItem(lx), ",", null);
                continue;
            }
            String type = null;
            if (lx.accept("JOIN")) {
                type = "JOIN";
            } else if (lx.peek().is("INNER") || lx.peek().is("CROSS")) {
                type = lx.next().text.toUpperCase() + " JOIN";
                lx.expect("JOIN");
            } else if (lx.peek().is("LEFT") || lx.peek().is("RIGHT") || lx.peek().is("FULL")) {
                // Types are rebuilt in upper case, so "left outer join" is stored as "LEFT OUTER
                // JOIN".
                type = lx.next().text.toUpperCase() + (lx.accept("OUTER") ? " OUTER" : "") + " JOIN";
                lx.expect("JOIN");
            }
            if (type == null) {
                // With no comma or join keyword, the FROM ends here and the next keyword, such as
                // WHERE, is left for the caller.
                return;
            }
            fc.containsJoinClause = true;
            Object item = fromItem(lx);
            // The ON part is a flat list that alternates condition, LogicalToken, condition. It
            // stays null when there is no ON, as in a CROSS JOIN.
            List<Object> on = null;
            if (lx.accept("ON")) {
                on = new ArrayList<>();
                on.add(condition(lx));
                while (lx.peek().is("AND") || lx.peek().is("OR")) {
                    on.add(new LogicalToken(lx.next().text));
                    on.add(condition(lx));
                }
            }
            fc.add(item, type, on);
        }
    }

    /** Conditions joined by AND and OR, as a chain. */
    static LogicalClause conditions(Lexer lx) throws Exception {
        // The first link has no operator. "a = 1 OR b = 2 AND c = 3" becomes three links in
        // written order, with no grouping by precedence.
        LogicalClause first = new LogicalClause(condition(lx), null);
        LogicalClause last = first;
        while (lx.peek().is("AND") || lx.peek().is("OR")) {
            LogicalToken op = new LogicalToken(lx.next().text);
            LogicalClause next = new LogicalClause(condition(lx), op);
            last.setRight(next);
            last = next;
        }
        return first;
    }

    /** One condition. A parenthesized group, NOT and EXISTS are kept as written. */
    static ConditionToken condition(Lexer lx) throws Exception {
        int start = lx.pos;
        if (lx.peek().is("NOT") || lx.peek().is("EXISTS")) {
            lx.accept("NOT");
            if (lx.accept("EXISTS")) {
                skipParentheses(lx);
            } else {
                // "NOT a = 1" parses the inner condition only to find where it ends. The whole
                // text is kept, with an empty operator.
                condition(lx);
            }
            return new ConditionToken(lx.text(start, lx.pos), "", null, false);
        }
        // A leading "(" may open a group or an expression. "(a = 1 OR b = 2)" followed by AND,
        // ")", a clause keyword or the end is kept as text. "(a + b) > 3" is not, so pos goes back
        // to start and the parse goes on as an expression.
        if (lx.peek().is("(") && !atSubquery(lx)) {
            skipParentheses(lx);
            if (lx.peek().is("AND") || lx.peek().is("OR") || lx.peek().is(")") || lx.atEnd()
                    || lx.peek().is("GROUP") || lx.peek().is("ORDER") || lx.peek().is("LIMIT")
                    || lx.peek().is("HAVING") || lx.peek().is("UNION") || lx.peek().is("WHERE")) {
                return new ConditionToken(lx.text(start, lx.pos), "", null, false);
            }
            lx.pos = start;
        }
        expression(lx);
        String leftText = lx.text(start, lx.pos);
        Object left = Lexer.splitColumn(leftText) != null ? new FieldToken(leftText) : leftText;
        // t is peeked before NOT is consumed, so a comparison symbol counts only when not is
        // empty.
        Lexer.Token t = lx.peek();
        String not = lx.accept("NOT") ? "NOT " : "";
        if (not.isEmpty() && t.kind == Lexer.SYMBOL && COMPARISONS.contains(t.text)) {
            lx.next();
            return compared(lx, left, t.text);
        }
        if (lx.accept("LIKE")) {
            return compared(lx, left, not + "LIKE");
        }
        if (lx.accept("IN")) {
            if (atSubquery(lx)) {
                return new ConditionToken(left, not + "IN", new SubQuery(subquery(lx)), false);
            }
            // An IN list is kept as raw text, parentheses included, such as "(1, 2, 3)".
            int open = lx.pos;
            if (!lx.peek().is("(")) {
                throw lx.error("Expected a list after IN");
            }
            skipParentheses(lx);
            return new ConditionToken(left, not + "IN", lx.text(open, lx.pos), false);
        }
        if (lx.accept("BETWEEN")) {
            // The range is kept as text such as "1 AND 5". Its AND is consumed here, so conditions
            // does not take it as a connective.
            int from = lx.pos;
            expression(lx);
            lx.expect("AND");
            expression(lx);
            return new ConditionToken(left, not + "BETWEEN", lx.text(from, lx.pos), false);
        }
        // IS is tried only without a NOT before it. The NOT of IS NOT NULL is read after IS.
        if (not.isEmpty() && lx.accept("IS")) {
            String op = lx.accept("NOT") ? "IS NOT NULL" : "IS NULL";
            lx.expect("NULL");
            return new ConditionToken(left, op, null, false);
        }
        throw lx.error("Expected a comparison");
    }

    /** A comparison of the left operand with the value that follows. */
    private static ConditionToken compared(Lexer lx, Object left, String op) throws Exception {
        Object[] v = value(lx);
        // v[1] is the quoted flag that value computes.
        return new ConditionToken(left, op, v[0], (Boolean) v[1]);
    }

    /**
     * A value: a parenthesized select as a SubQuery, a string literal bare (marked quoted), a
     * column as a FieldToken, anything else as written.
     */
    static Object[] value(Lexer lx) throws Exception {
        if (atSubquery(lx)) {
            return new Object[]{new SubQuery(subquery(lx)), false};
        }
        int start = lx.pos;
        expression(lx);
        // Only a lone string token counts as a literal and is marked quoted. "'a' || 'b'" spans
        // three tokens, so it is kept as written and unquoted.
        if (lx.pos == start + 1 && lx.tokens.get(start).kind == Lexer.STRING) {
            return new Object[]{lx.tokens.get(start).text, true};
        }
        String text = lx.text(start, lx.pos);
        // A column reference becomes a FieldToken. Any other expression stays as its text.
        return new Object[]{Lexer.splitColumn(text) != null ? new FieldToken(text) : text, false};
    }
}
