/*
 * Tokenizes SQL text once, in the constructor, into a list that always ends with a single END
 * token, then serves it through the cursor pos that peek, next, accept and expect move along.
 * Because END is last and never consumed, peek and next stay in range at the end of the text. Each
 * token keeps its start and end offsets, which text and rest use to cut the original SQL, spacing
 * and quotes included. Failures are SelectClauseFormatExceptions that name the token where parsing
 * stopped.
 */
package SQLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits SQL text into tokens and walks over them for the statement parsers. Each token keeps its
 * place in the text, so that an expression can be kept exactly as it was written.
 */
class Lexer {

    /** Token kinds. */
    static final int WORD = 0, NUMBER = 1, STRING = 2, SYMBOL = 3, QUOTED = 4, END = 5;

    /** Words that are never taken as column names. */
    static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "SELECT", "DISTINCT", "ALL", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT",
            "UNION", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "ON", "AS", "AND",
            "OR", "NOT", "IN", "LIKE", "IS", "NULL", "ASC", "DESC", "INSERT", "INTO", "VALUES",
            "UPDATE", "SET", "DELETE", "DROP", "TABLE", "CASE", "WHEN", "THEN", "ELSE", "END",
            "BETWEEN", "EXISTS", "TRUE", "FALSE", "OFFSET"));

    /** One token: its kind, its text and where it stands in the SQL text. */
    static class Token {
        final int kind;
        final String text;
        /**
         * Offsets into sql; end is exclusive.
         */
        final int start;
        final int end;

        Token(int kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        /**
         * Strings, numbers and quoted identifiers never match, so a literal 'FROM' is not taken
         * for the keyword.
         */
        boolean is(String word) {
            return (kind == WORD || kind == SYMBOL) && text.equalsIgnoreCase(word);
        }
    }

    final String sql;
    final List<Token> tokens = new ArrayList<>();
    /**
     * Index of the current token; callers may set it directly, but it must stay within 0 to
     * tokens.size() - 1, the END token.
     */
    int pos = 0;

    Lexer(String sql) throws SelectClauseFormatException {
        if (sql == null) {
            throw new SelectClauseFormatException("No statement");
        }
        this.sql = sql;
        // All tokens are made here, so malformed text fails at construction, before any parsing.
        tokenize();
    }

    private void tokenize() throws SelectClauseFormatException {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '\'') {
                // The token text is the string without its quotes, and a doubled quote becomes
                // one, so 'it''s' yields it's, while start and end still cover the quoted form.
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new SelectClauseFormatException("Unterminated string at " + start);
                    }
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    value.append(sql.charAt(i++));
                }
                tokens.add(new Token(STRING, value.toString(), start, i));
            } else if (c == '"' || c == '`' || c == '[') {
                // Quoted identifiers keep their quote characters in the text and have no escape,
                // so the first closing character ends them.
                char close = c == '[' ? ']' : c;
                int e = sql.indexOf(close, i + 1);
                if (e < 0) {
                    throw new SelectClauseFormatException("Unterminated identifier at " + start);
                }
                i = e + 1;
                tokens.add(new Token(QUOTED, sql.substring(start, i), start, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                // Digits and dots are taken together, so 1.2.3 is one NUMBER token; no sign or
                // exponent is read.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(NUMBER, sql.substring(start, i), start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@' || c == '#') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$@#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(WORD, sql.substring(start, i), start, i));
            } else {
                // Two-character operators are tried first, so <= is not split into < and =.
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("||")) {
                    i += 2;
                } else if ("(),.;=<>+-*/%".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new SelectClauseFormatException("Unexpected character '" + c + "' at " + i);
                }
                tokens.add(new Token(SYMBOL, sql.substring(start, i), start, i));
            }
        }
        // a trailing semicolon ends the statement
        if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).is(";")) {
            tokens.remove(tokens.size() - 1);
        }
        // The END token has empty text and sits at the text length.
        tokens.add(new Token(END, "", n, n));
    }

    Token peek() {
        return tokens.get(pos);
    }

    Token peek(int ahead) {
        // Looking past the end yields the END token instead of failing.
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    Token next() {
        Token t = tokens.get(pos);
        // At END the cursor stays put, so repeated calls keep returning END.
        if (t.kind != END) {
            pos++;
        }
        return t;
    }

    boolean atEnd() {
        return peek().kind == END;
    }

    /** Takes the next token when it is the given word or symbol. */
    boolean accept(String word) {
        // END is neither word nor symbol, so accept never consumes it.
        if (peek().is(word)) {
            pos++;
            return true;
        }
        return false;
    }

    void expect(String word) throws SelectClauseFormatException {
        if (!accept(word)) {
            throw error("Expected " + word);
        }
    }

    SelectClauseFormatException error(String message) {
        Token t = peek();
        // For example, expect("FROM") on "DELETE t" gives "Expected FROM near 't'".
        return new SelectClauseFormatException(message + (t.kind == END ? " at end of statement" : " near '" + t.text + "'"));
    }

    /** A name: a word that is not a keyword, or a quoted identifier. */
    boolean atName() {
        Token t = peek();
        // Keywords are compared upper-cased, so select is not a name, while a quoted "select" is.
        return t.kind == QUOTED || (t.kind == WORD && !KEYWORDS.contains(t.text.toUpperCase()));
    }

    String name() throws SelectClauseFormatException {
        if (!atName()) {
            throw error("Expected a name");
        }
        return next().text;
    }

    /** A possibly qualified name such as schema.table. */
    String qualifiedName() throws SelectClauseFormatException {
        String name = name();
        // A dot joins the next part only when a word or quoted identifier follows, so t.* stops
        // before the dot, and later parts may be keywords.
        while (peek().is(".") && (peek(1).kind == WORD || peek(1).kind == QUOTED)) {
            next();
            // Parts are joined with a bare dot, whatever spacing the text had.
            name += "." + next().text;
        }
        return name;
    }

    /** The text of the tokens from index from (inclusive) to index to (exclusive), as written. */
    String text(int from, int to) {
        // An empty range gives "" instead of looking up a token that may not exist.
        if (to <= from) {
            return "";
        }
        // Cutting the original text keeps spacing, inner comments and string quotes exactly as
        // written.
        return sql.substring(tokens.get(from).start, tokens.get(to - 1).end);
    }

    /** The text from token index from up to the end of the statement. */
    String rest(int from) {
        // The END token is left out, so at END this returns "".
        return text(from, tokens.size() - 1);
    }

    /**
     * Splits "table.field", "field", "*" or "table.*" into table and field; null when the text is
     * not such a column reference.
     */
    static String[] splitColumn(String text) {
        if (text == null) {
            return null;
        }
        try {
            Lexer lx = new Lexer(text);
            List<String> parts = new ArrayList<>();
            while (true) {
                // The star is allowed only as the last part, so a.* is split, while *.a and a*b
                // return null.
                if (lx.atName() || (lx.peek().is("*") && lx.peek(1).kind == END)) {
                    parts.add(lx.next().text);
                } else {
                    return null;
                }
                if (lx.atEnd()) {
                    break;
                }
                if (!lx.accept(".")) {
                    return null;
                }
            }
            // For example, s.t.f gives the table s.t and the field f; a lone field has an empty
            // table part.
            String field = parts.remove(parts.size() - 1);
            return new String[]{String.join(".", parts), field};
        } catch (SelectClauseFormatException e) {
            // A tokenizing failure, such as an unterminated string, means the text is no column
            // reference.
            return null;
        }
    }
}
