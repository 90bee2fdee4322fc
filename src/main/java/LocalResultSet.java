/*
 * Holds one query result together with the sub-query and local query it belongs to, a confidence
 * score that starts at zero, and a type code. The result is either a JDBC ResultSet or a MongoDB
 * FindIterable; the code is 1 by default and becomes 6 only when the FindIterable setter is used.
 */
import SQLParser.SQLQuery;

import com.mongodb.client.FindIterable;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.bson.Document;

public class LocalResultSet {
    
    private SQLQuery subQuery;
    private SQLQuery localQuery;
    private ResultSet jdbcResultSet;
    FindIterable<Document> mongoResultSet;
    private BigDecimal confidenceScore;
    private short type;
    
    public LocalResultSet(){
        type = 1;
        this.confidenceScore = new BigDecimal(0);
    }
    
    public SQLQuery getSubQuery(){
        return this.subQuery;
    }
    
    public short getType(){
        return this.type;
    }
    
    public SQLQuery getLocalQuery(){
        return this.localQuery;
    }
    
    public ResultSet getJdbcResultSet(){
        return this.jdbcResultSet;
    }
    
    public FindIterable<Document> getMongoResultSet(){
        return this.mongoResultSet;
    }
    
    public BigDecimal getConfidenceScore(){
        return this.confidenceScore;
    }
    
    public void setSubQuery(SQLQuery sq){
       this.subQuery = sq;
    }
    
    public void setLocalQuery(SQLQuery lq){
        this.localQuery = lq;
    }
    
    public void setResultSet(ResultSet rs){
        this.jdbcResultSet = rs;
    }
    
    public void setResultSet(FindIterable<Document> rs){
        this.mongoResultSet = rs;
        // Only this overload changes the type, so getType tells which getter holds the result.
        type = 6;
    }
    
    public void setConfidenceScore(BigDecimal score){
        this.confidenceScore = score;
    }
    
    @Override
    public String toString() {
        // Throws NullPointerException if no local query was set.
        return localQuery.toString();
    }
}
