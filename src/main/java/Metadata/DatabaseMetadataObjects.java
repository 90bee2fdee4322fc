package Metadata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The metadata of all connected nodes; entry i describes connection i. It is
 * sent to clients as it is.
 */
public class DatabaseMetadataObjects extends ArrayList<DatabaseMetadataObject> implements Serializable {

    private static final long serialVersionUID = 1L;
}
