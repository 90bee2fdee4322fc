package SQLParser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One metadata row: its values in the JDBC column order.
 */
public class Record extends ArrayList<Object> implements Serializable {

    private static final long serialVersionUID = 1L;
}
