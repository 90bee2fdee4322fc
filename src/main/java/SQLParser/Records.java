package SQLParser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of metadata rows, such as the rows of DatabaseMetaData.getTables.
 */
public class Records extends ArrayList<Record> implements Serializable {

    private static final long serialVersionUID = 1L;
}
