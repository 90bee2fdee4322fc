/*
 * Wraps one open database handle: either a MongoDB client with its database, or a JDBC Connection,
 * chosen by the DriverInfo's driver type. The stored driverType then decides whether close and
 * getMetaData act on the Mongo client or the JDBC connection. Each constructor fills only one
 * side, so the getter for the other side returns null.
 */
import Metadata.DBDriverTypes;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

/* This class acts as a wrapper around a Connection and a MongoDatabase
 */
public class Conn
{
   private Connection jdbcConnection;
   private MongoClient mongoClient;
   private MongoDatabase mongoConnection;
   private short driverType;

   public Conn(DriverInfo ddi) throws SQLException
   {
      // MongoDB has its own client, all others use JDBC
      if (ddi.getDriverType() == DBDriverTypes.MONGODB)
      {
         mongoClient = new MongoClient(ddi.getHost(), ddi.getPort());
         mongoConnection = mongoClient.getDatabase(ddi.getDb());
      }
      else
      {
         // For type 2, the user and password are appended to the URL as semicolon-separated
         // properties. Type 12 connects with the URL alone. Every other type passes the
         // credentials as separate arguments.
         if (ddi.getDriverType() == 2)
         {
            jdbcConnection = DriverManager.getConnection(ddi.getUrl() + ";user=" + ddi.getUser() + ";password=" + ddi.getPwd());
         }
         else if (ddi.getDriverType() == 12)
         {
            jdbcConnection = DriverManager.getConnection(ddi.getUrl());
         }
         else
         {
            jdbcConnection = DriverManager.getConnection(ddi.getUrl(), ddi.getUser(), ddi.getPwd());
         }
      }
      driverType = ddi.getDriverType();
   }
   
   /**
    * Wraps a Connection that is already open, and marks it as driver type 7.
    */
   public Conn(Connection connection)
   {
      jdbcConnection = connection;
      driverType = 7;
   }

   public void close() throws SQLException
   {
      if (driverType != DBDriverTypes.MONGODB)
      {
         jdbcConnection.close();
      }
      else
      {
         mongoClient.close();
      }
   }
   
   public DatabaseMetaData getMetaData() throws SQLException
   {
      if (driverType != DBDriverTypes.MONGODB)
      {
         return jdbcConnection.getMetaData();
      }
      else
      {
         // MongoDB has no JDBC metadata, so callers must check for null.
         return null;
      }
   }
   
   public short getDriverType()
   {
      return driverType;
   }
   

   public MongoDatabase getMongoConnection()
   {
      return mongoConnection;
   }

   public Connection getConnection()
   {
      return jdbcConnection;
   }

}
