import Metadata.DBDriverTypes;
import Metadata.DatabaseMetadataObject;

import SQLParser.FieldToken;
import SQLParser.Records;
import SQLParser.SelectClauseFormatException;
import SQLParser.TableToken;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class GlobalSchema extends ArrayList<DatabaseMetadataObject> implements Serializable {
    
    //translation map
    private HashMap correspondenceTable;
    private HashMap typeEquivalencyTable;
    private HashMap tableList;
    
    /**
     * Constructor: initializes all HashMaps
     */
    public GlobalSchema(){
        correspondenceTable = new HashMap();
        typeEquivalencyTable = new HashMap();
        tableList = new HashMap();
    }
    
    /**
     * Constructor: initializes all HashMaps, then adds all DatabaseMetadataObjects
     * @param dbms The DMBs' metadata
     */
    public GlobalSchema(ArrayList<DatabaseMetadataObject> dbms){
        correspondenceTable = new HashMap();
        typeEquivalencyTable = new HashMap();
        tableList = new HashMap();
        for(DatabaseMetadataObject dbm:dbms){
            this.add(dbm);
        }
    }
    
    /**
     * Get all fields names
     * @param table The table
     * @return Array list of FieldToken
     */
    public ArrayList<FieldToken> getAllFields(TableToken table) {
        ArrayList<FieldToken> allFields = new ArrayList<>();
        FieldToken ft;
        Records allFieldsRecords;
        for (DatabaseMetadataObject schema:this) {
            allFieldsRecords = schema.getColumnsRecords(null, null, table.getName(), null);
                for (SQLParser.Record oneField : allFieldsRecords) {
                    try {
                        int positionOfFieldName = 3;
                        String fieldName = oneField.get(positionOfFieldName).toString();
                        ft = new FieldToken(table.getName(), fieldName, fieldName);
                        allFields.add(ft);
                    } catch (SelectClauseFormatException e) {
                    }
                }
        }
        return allFields;
    }
    
    /**
     * Set the correspondence table
     * @param correspondenceTable Correspondence table
     */
    public void setCorrespondenceTable(HashMap correspondenceTable){
        this.correspondenceTable = correspondenceTable;
    }
    
    /**
     * Get the correspondence table
     * @return correspondence table
     * @throws SQLException
     */
    public HashMap getCorrespondenceTable()throws SQLException{
        return this.correspondenceTable;
    }
    
    /**
     * Set the type equivalency table
     * @param typeEquivalencyTable Type equivalency table
     */
    public void setTypeEquivalencyTable(HashMap typeEquivalencyTable) {
        this.typeEquivalencyTable = typeEquivalencyTable;
    }
    
    /**
     * Get the type equivalency table
     * @return typeEquivalencyTable
     */
    public HashMap getTypeEquivalencyTable() {
        return this.typeEquivalencyTable;
    }
    
    /**
     * Get the table list
     * @return tableList
     */
    public HashMap getTableList(){
        return this.tableList;
    }
    
    /**
    * Initializes the correspondence table.
    * @param conn Connection
    * @throws SQLException
    * @throws SelectClauseFormatException
    * @throws Exception
    */
    public void initCorrespondenceTable(Conn conn) throws SQLException, SelectClauseFormatException, Exception{
        if (conn.getDriverType()!= DBDriverTypes.MONGODB){
            FieldToken keyFT;
            FieldToken valueFT;
            TableToken table2TT;
            CorrespondenceKey key;
            CorrespondenceKeyTable keytable;
            CorrespondenceValue value;

            Connection c = conn.getConnection();
            Statement statement = c.createStatement();
            String sql = "SELECT TABLE1,ATTRIBUTE1,NODE2,TABLE2,ATTRIBUTE2,MATCH_PCT FROM CORRESPONDENCE";
            ResultSet results = statement.executeQuery(sql);

        //Construct the correspondence table from the result set
        while(results.next()){
            String table1 = results.getString(1);
            String attribute1 = results.getString(2);
            keyFT = new FieldToken(table1, attribute1, attribute1);

            String node2 = results.getString(3);

            String table2 = results.getString(4);
            String attribute2 = results.getString(5);
            BigDecimal match_pct = results.getBigDecimal(6);
    
            //creates the value table
            table2TT = new TableToken(table2);
            valueFT = new FieldToken(table2, attribute2, attribute2);
            
            //creates the object correspondence key
            key = new CorrespondenceKey(keyFT, node2);
            keytable = new CorrespondenceKeyTable(table1, node2);

            //creates the object correspondence value
            value = new CorrespondenceValue(node2,table2TT, valueFT, match_pct);
            
            //add it to the correspondence table
            correspondenceTable.put(key,value);
            
            if(!tableList.containsKey(keytable)){
                tableList.put(keytable, table2);
            }
        }
            statement.close();
        }

    }
    
    /**
     * Initializes the Type equivalency table.
     */
    public void initTypeEquivalencyTable(){
        //to be implemented
    }
    
}
