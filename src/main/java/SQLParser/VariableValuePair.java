package SQLParser;

/**
 * One "name=value" line of the configuration file.
 */
public class VariableValuePair {

    private String variable;
    private String value;

    /**
     * Splits the line at its first '='; the value may be empty.
     *
     * @throws Exception when the line is null (end of file) or has no '='
     */
    public VariableValuePair(String line) throws Exception {
        if (line == null || line.indexOf('=') < 0) {
            throw new Exception("Not a name=value line: " + line);
        }
        int i = line.indexOf('=');
        variable = line.substring(0, i).trim();
        value = line.substring(i + 1);
    }

    public VariableValuePair(String variable, String value) {
        this.variable = variable;
        this.value = value;
    }

    public String getVariable() {
        return variable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return variable + "=" + value;
    }
}
