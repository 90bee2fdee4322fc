import org.mindrot.jbcrypt.BCrypt;
import Login.Encryption;
import Login.LoginInfo;

import SQLParser.VariableValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ConfigFileStructure
{
   /*
    * BlueJay Configuration Defaults
    ********************************/
   public static final int DEFAULT_PORT = 12738; // The default port number
   public static final String DEFAULT_CONF_FILE_NAME = "./BlueJay.conf"; // The default name of the BlueJay config file
   public static final int DEFAULT_BATCH_RECORDS = 10; // The default number of records to send from one node to another
   public static final String DEFAULT_DISTRIBUTION_METHOD = "even"; // The name of the default data distribution method used if none is specified in the configuration file
   public static final short DEFAULT_POWER_FACTOR = 10;
   public static final short DEFAULT_DISK_CAPACITY = 10;

   
   private File configFile; // The actual BlueJay config file
  
   private ArrayList<VariableValuePair> general = new ArrayList<VariableValuePair>(); // All of the general information stored in the BlueJay config file

   private ArrayList<DriverInfo> nodes = new ArrayList<DriverInfo>(); // All of the node information stored in the BlueJay config file

   private ArrayList<LoginInfo> administrators = new ArrayList<LoginInfo>(); // All of the administrator login information stored in the BlueJay config file
   private ArrayList<LoginInfo> users = new ArrayList<LoginInfo>(); // All of the regular user login information stored in the BlueJay config file
   
   private ArrayList<TunnelInfo> tunnels = new ArrayList<TunnelInfo>(); // All of the ssh tunnel settings stored in the BlueJay config file
   
   private Encryption encryption; // Used to encrypt and decrypt the stored passwords
   
   public ConfigFileStructure() 
   {
   }
   
   /**
    * Constructor, requires the config file to read
    */
   public ConfigFileStructure(File configFile) throws 
		   NoSuchAlgorithmException, 
		   NoSuchPaddingException, 
		   InvalidKeyException, 
		   UnsupportedEncodingException,
		   FileNotFoundException
   {
      this.configFile = configFile;
      encryption = new Encryption("12345678abcdefgh", "abcdefgh12345678");
      
      populateAllLists();
   }

   /**
    * Adds a node to the nodes list
    * @param ddi
    */
   public void addNode(DriverInfo ddi)
   {
      this.nodes.add(ddi);
   }
   
   /**
    * Adds a node to the nodes list at the specified index
    * @param index
    * @param ddi
    */
   public void addNode(int index, DriverInfo ddi)
   {
      this.nodes.add(index, ddi);
   }
   
   /**
    * Adds a tunnel to the tunnels list
    * @param ti
    */
   public void addTunnel(TunnelInfo ti)
   {
      this.tunnels.add(ti);
   }
   
   /**
    * Inserts a node to the nodes list before the index position
    * @param ddi
    */
   public void insertNodeAt(DriverInfo ddi, int index)
   {
      this.nodes.add(index, ddi);
   }
   
   /**
    * Removes a node from the nodes list
    * @param index
    */
   public void removeNode(int index)
   {
      this.nodes.remove(index);
   }
   
   /**
    * Removes a tunnel from the tunnels list
    * @param index
    */
   public void removeTunnel(int index)
   {
      this.tunnels.remove(index);
   }
   
   /**
    * Returns the config file
    * @return File
    */
   public File getConfigFile()
   {
      return this.configFile;
   }
   
   /**
    * Returns the designated port number
    * @return
    */
   public int getPort()
   {
      int returnValue = DEFAULT_PORT; //default port
      for(int i = 0; i < general.size(); ++i)
      {
         try
         {
            VariableValuePair vvp = new VariableValuePair(general.get(i).toString());
            if(vvp.getVariable().equalsIgnoreCase("port"))
            {
                  returnValue = Integer.valueOf(vvp.getValue());
                  break;
            }
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
         }
      }

      return returnValue;
   }
   
   /**
    * Returns the general section information as a list
    * @return
    */
   public ArrayList getGeneralSection()
   {
      return general;
   }
   
   /**
    * Returns the node section information as a list
    */
   public ArrayList<DriverInfo> getNodesSection()
   {
      return nodes;
   }
   
   /**
    * Returns the login section for administrators as a list
    * @return
    */
   public ArrayList<LoginInfo> getAdministratorsSection()
   {
      return administrators;
   }
   
   /**
    * Returns the login section for regular users as a list
    * @return
    */
   public ArrayList<LoginInfo> getUsersSection()
   {
      return users;
   }
   
   /**
    * Returns the tunnel settings as a list
    * @return
    */
   public ArrayList<TunnelInfo> getTunnelsSection()
   {
      return tunnels;
   }
   
   /**
    * Returns the designated distribution method
    * The default method is returned if no value is designated
    * @return
    */
   public String getDistributionMethod()
   {
      String returnValue = DEFAULT_DISTRIBUTION_METHOD;
      for(int i = 0; i < general.size(); ++i)
      {
         try
         {
            VariableValuePair vvp = new VariableValuePair(general.get(i).toString());
            if(vvp.getVariable().equalsIgnoreCase("distributionMethod"))
            {
               returnValue = vvp.getValue();
               break;
            }
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
         }
      }
      return returnValue;
   }
   
   /**
    * Returns whether or not the designated query should be performed locally
    * @return
    */
   public boolean isLocalQuery()
   {
      boolean returnValue = false;
      for(int i = 0; i < general.size(); ++i)
      {
         try
         {
            VariableValuePair vvp = new VariableValuePair(general.get(i).toString());
            if(vvp.getVariable().equalsIgnoreCase("localQueries"))
            {
                  if(vvp.getValue().equalsIgnoreCase("true"))
                  {
                     returnValue = true;
                  }
                  break;
            }
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
         }
      }
      return returnValue;
   }
  
   /**
    * Returns the value for the number of records to send from one node to another
    * @return
    */
   public int getRecordsPerBatch()
   {
      int returnValue = DEFAULT_BATCH_RECORDS;
      for(int i = 0; i < general.size(); ++i)
      {
         try
         {
            VariableValuePair vvp = new VariableValuePair(general.get(i).toString());
            if(vvp.getVariable().equalsIgnoreCase("recordsPerBatch"))
            {
                  returnValue = Integer.valueOf(vvp.getValue());
                  break;
            }
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
         }
      }
      return returnValue;
   }
   
   /**
    * Sets the config file the object should use
    */
   public void setConfigFile(File configFile) throws FileNotFoundException
   {
      this.configFile = configFile;
      populateAllLists();
   }
   
   /**
    * Set the designated port number
    * @param port - the port number to use
    */
   public void setPort(int port)
   {
      //look for the port entry so we can set its value
      try
      {
         VariableValuePair vvp;
         boolean found = false;
         for( int i = 0; i < this.general.size(); ++i)
         {
            vvp = general.get(i);
            if( vvp.getVariable().equalsIgnoreCase("port"))
            {
               vvp.setValue( Integer.toString(port));
               this.general.set(i,vvp);
               found = true;
               break;
            }
         }
         
         //if the section isn't found, then add it now
         if( !found )
         {
            this.general.add( new VariableValuePair("port=" + port));
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
   }

   /**
    * Returns the average Power Factor of all nodes
    * @return
    */
   public int getAveragePowerFactor()
   {
      int average = 0;
      for( int i = 0; i < this.nodes.size(); ++i)
      {
         DriverInfo di = this.nodes.get(i);
         average += di.getPowerFactor();
      }//end for( int i = 0; i < this.nodes.size(); ++i)

      return nodes.isEmpty() ? 0 : average / nodes.size();
   }

   /**
    * Returns the average Disk Capacity of all the nodes
    * @return
    */
   public int getAverageDiskCapacity()
   {
      int average = 0;
      for( int i = 0; i < this.nodes.size(); ++i)
      {
         DriverInfo di = this.nodes.get(i);
         average += di.getDiskCapacity();
      }//end for( int i = 0; i < this.nodes.size(); ++i)

      return nodes.isEmpty() ? 0 : average / nodes.size();
   }
   
   /**
    * Adds a new administrator to the ArrayList
    * @param newAdmin
    */
   public void addAdministrator(LoginInfo newAdmin)
   {
      this.administrators.add(newAdmin);
   }

   /**
    * Updates an existing administrator with the proper new password
    * Returns true if successful and false if not.
    * @param adminUser
    */
   public boolean updateAdministrator(LoginInfo adminUser)
   {
      boolean userModified = false;
      
      //loop through all administrators, looking for one that has a matching username
      //break out of loop if found.
      for( int i = 0; i < this.administrators.size(); ++i)
      {
         LoginInfo li = administrators.get(i);
         //Check to see if this is the right one.
         if( li.getUsernameString().equalsIgnoreCase(adminUser.getUsernameString()))
         {
            li.setPassword(adminUser.getPassword());
            administrators.set(i, li);
            userModified = true;
            break;
         }//end if( li.getUsernameString().equalsIgnoreCase(adminUser.getUsernameString()))
      }//end for( int i = 0; i < this.administrators.size(); ++i)
      
      return userModified;
   }

   /**
    * Deletes an administrator user
    * If user exists, returns true. If not, returns false
    * @param adminUser
    * @return
    */
   public boolean deleteAdministrator(LoginInfo adminUser)
   {
      boolean userDeleted = false;
      
      //loop through all administrators, looking for one that has a matching username
      //break out of loop if found.
      for( int i = 0; i < this.administrators.size(); ++i)
      {
         LoginInfo li = administrators.get(i);
         //Check to see if this is the right one.
         if( li.getUsernameString().equalsIgnoreCase(adminUser.getUsernameString()))
         {
            administrators.remove(i);
            userDeleted = true;
            break;
         }//end if( li.getUsernameString().equalsIgnoreCase(adminUser.getUsernameString()))
      }//end for( int i = 0; i < this.administrators.size(); ++i)
      
      return userDeleted;
   }
   
   /**
    * Adds a new user to the ArrayList
    * @param newUser
    */
   public void addUser(LoginInfo newUser)
   {
      this.users.add(newUser);
   }

   /**
    * Updates an existing user with the proper new password
    * Returns true if successful and false if not.
    * @param user
    */
   public boolean updateUser(LoginInfo user)
   {
      boolean userUpdated = false;
      
      //loop through all users, looking for one that has a matching username
      //break out of loop if found.
      for( int i = 0; i < this.users.size(); ++i)
      {
         LoginInfo li = users.get(i);
         //Check to see if this is the right one.
         if( li.getUsernameString().equalsIgnoreCase(user.getUsernameString()))
         {
            li.setPassword(user.getPassword());
            users.set(i, li);
            userUpdated = true;
            break;
         }//end if( li.getUsernameString().equalsIgnoreCase(user.getUsernameString()))
      }//end for( int i = 0; i < this.users.size(); ++i)
      
      return userUpdated;
   }
   
   /**
    * Deletes the user at the specified row
    * @param i
    */
   public void deleteUser(int i)
   {
      //the root row, the two group rows and no selection are not users
      if( i < 2 || i == 2 + administrators.size())
      {
         return;
      }
      //if this index is still part of the administrators list,
      //then remove it from there
      //otherwise, remove it from the users list
      if( i-2 < administrators.size())
      {
         administrators.remove(i-2);
      }
      else
      {
         users.remove(i-3-administrators.size());
      } 
   }
   
   /**
    * Sets the designated distribution method
    * @param distributionMethod - the name of the distribution method to use
    */
   public void setDistributionMethod(String distributionMethod)
   {
      try
      {
         VariableValuePair vvp;
         boolean found = false;
         for( int i = 0; i < this.general.size(); ++i)
         {
            vvp = general.get(i);
            if( vvp.getVariable().equalsIgnoreCase("distributionMethod"))
            {
               vvp.setValue(distributionMethod);
               this.general.set(i,vvp);
               found = true;
               break;
            }
         }
         
         //if the section isn't found, then add it now
         if( !found )
         {
            this.general.add( new VariableValuePair("distributionMethod=" + distributionMethod));
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
   }
   
   /**
    * Sets whether or not the designated query should be performed locally
    * @param enabled - true or false for whether or not the designated query should be performed locally
    */
   public void setLocalQueries(String enabled)
   {
      //look for the local queries entry so we can set its value
      try
      {
         VariableValuePair vvp;
         boolean found = false;
         for( int i = 0; i < this.general.size(); ++i)
         {
            vvp = general.get(i);
            if( vvp.getVariable().equalsIgnoreCase("localQueries"))
            {
               vvp.setValue(enabled);
               this.general.set(i,vvp);
               found = true;
               break;
            }
         }
         
         //if the section isn't found, then add it now
         if( !found )
         {
            this.general.add( new VariableValuePair("localQueries=" + enabled));
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
   }

   /**
    * Sets whether or not a quality score will be provided on every query
    * @param quality - yes,no,true, or false
    */
   public void setProvideQualityScore(String quality)
   {
      //look for the provide quality score section so we can get its actual value
      try
      {
         VariableValuePair vvp;
         boolean found = false;
         for( int i = 0; i < this.general.size(); ++i)
         {
            vvp = general.get(i);
            if( vvp.getVariable().equalsIgnoreCase("provideQualityScore"))
            {
               vvp.setValue(quality);
               this.general.set(i,vvp);
               found = true;
               break;
            }
         }
         
         //if the section isn't found, then add it now
         if( !found )
         {
            this.general.add( new VariableValuePair("provideQualityScore=" + quality));
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
   }

   /**
    * Sets the number of records to transfer from one node to another
    * @param recordsPerBatch - the number of records per batch
    */
   public void setRecordsPerBatch(String recordsPerBatch)
   {
      //look for the records per batch entry so we can set its value
      try
      {
         VariableValuePair vvp;
         boolean found = false;
         for( int i = 0; i < this.general.size(); ++i)
         {
            vvp = general.get(i);
            if( vvp.getVariable().equalsIgnoreCase("recordsPerBatch"))
            {
               vvp.setValue(recordsPerBatch);
               this.general.set(i,vvp);
               found = true;
               break;
            }
         }
         
         //if the section isn't found, then add it now
         if( !found )
         {
            this.general.add( new VariableValuePair("recordsPerBatch=" + recordsPerBatch));
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
   }
   

   /**
    * Populates all info from the config file into the lists
    */
   private void populateAllLists() throws FileNotFoundException
   {
      if(!configFile.canRead()) 
      {
      }
      FileReader fr = null;
      try
      {
         fr = new FileReader(configFile);           
      }
      catch(FileNotFoundException e)
      {
         System.err.println(e.toString());
         throw e;
      }
      try (BufferedReader bfr = new BufferedReader(fr))
      {
     	 
         String[] sections = { "[general]", "[node]", "[administrator]", "[user]", "[tunnel]"};
         int currentSection = 0;
         
         //find the general section
         general.clear();
         String s = bfr.readLine();
         while ( s != null && !s.trim().equals( sections[currentSection]))
         { 
         	s = bfr.readLine(); 
         }
         try
		 {
         	general.add(new VariableValuePair(bfr.readLine()));
         	general.add(new VariableValuePair(bfr.readLine()));
         	general.add(new VariableValuePair(bfr.readLine()));
         	general.add(new VariableValuePair(bfr.readLine()));
         	general.add(new VariableValuePair(bfr.readLine()));
         	general.add(new VariableValuePair(bfr.readLine()));
         	 currentSection++;
		 }
         catch(Exception e)
	     {
         	//ignore this the configuration file may be corrupt
         	// resetting it to the defaults
         	general.clear();
         	general.add(new VariableValuePair("port",""+ DEFAULT_PORT));
         	general.add(new VariableValuePair("distributionMethod", "multi"));
         	general.add(new VariableValuePair("recordsPerBatch", ""+DEFAULT_BATCH_RECORDS));
         	general.add(new VariableValuePair("disableDDLStatements", "true"));
         	general.add(new VariableValuePair("provideQualityScore", "true"));
         	general.add(new VariableValuePair("localQueries", "false"));
         	currentSection++;
	     }
         
         //find the node section
         nodes.clear();
         while ( s != null && !s.trim().equals( sections[currentSection]) 
                                && !s.trim().equals( sections[currentSection+1]))
         { 
         	s = bfr.readLine(); 
         }
         while ( s != null && !s.trim().equals( sections[currentSection+1]) 
                                && !s.trim().equals( sections[currentSection+2]))
         { 
             VariableValuePair driverType = new VariableValuePair(bfr.readLine());
             VariableValuePair host = new VariableValuePair(bfr.readLine());
             VariableValuePair port = new VariableValuePair(bfr.readLine());
             VariableValuePair database = new VariableValuePair(bfr.readLine());
             VariableValuePair username = new VariableValuePair(bfr.readLine());
             String pw = encryption.decryptString(bfr.readLine().substring(9));
             VariableValuePair password = new VariableValuePair("password="+pw);
             VariableValuePair powerFactor = new VariableValuePair(bfr.readLine());
             VariableValuePair diskCapacity = new VariableValuePair(bfr.readLine());
             
             DriverInfo ddi = new DriverInfo(Short.parseShort(driverType.getValue()), 
             		                 host.getValue(), 
             		                 Integer.parseInt(port.getValue()), 
             		                 database.getValue(), 
             		                 username.getValue(), 
             		                 password.getValue(),
             		                 Short.parseShort(powerFactor.getValue()), 
             		                 Short.parseShort(diskCapacity.getValue()));
             
             s = bfr.readLine();
             
             //add the DDI to the list
             nodes.add(ddi);
             
             //now keep reading until we find either another node, or the next section
             while ( s != null && !s.trim().equals( sections[currentSection]) 
             	                  && !s.trim().equals( sections[currentSection+1])
                                   && !s.trim().equals( sections[currentSection+2]))
             { 
             	 s = bfr.readLine(); 
             }
         }
         currentSection++;
         //at this point, the currentSection is the administrator section

         //find the administrator section
         administrators.clear();
         while ( s != null && !s.trim().equals( sections[currentSection]) 
                                && !s.trim().equals( sections[currentSection+1]))
         { 
         	s = bfr.readLine();
         }
         while ( s != null && !s.trim().equals( sections[currentSection+1]) && !s.trim().equals( sections[currentSection+2]) )
         { 
             VariableValuePair User = new VariableValuePair(bfr.readLine());
             VariableValuePair Pwd = new VariableValuePair(bfr.readLine());
             LoginInfo adminLI = new LoginInfo(User.getValue(), Pwd.getValue());
             s = bfr.readLine();
             
             //add the LI to the Administrators list
             administrators.add(adminLI);
             
             //now keep reading until we find either the next Administrator, or the next section
             while ( s != null && !s.trim().equals( sections[currentSection]) 
                                && !s.trim().equals( sections[currentSection+1]) && !s.trim().equals( sections[currentSection+2]))
             { 
         	   s = bfr.readLine(); 
             }
         }
         //if there wasn't one, then we add the default sa one
         if( administrators.isEmpty())
         {
         	LoginInfo adminLI = new LoginInfo("sa", BCrypt.hashpw("root", BCrypt.gensalt()));
         	administrators.add(adminLI);
         }
         currentSection++;
         //at this point, the currentSection is the user section

         //find the user section
         users.clear();
         while ( s != null && !s.trim().equals( sections[currentSection]) && !s.trim().equals( sections[currentSection+1])) 
         { 
         	s = bfr.readLine();
         }
         while ( s != null && !s.trim().equals( sections[currentSection+1]) )
         { 
             VariableValuePair User = new VariableValuePair(bfr.readLine());
             VariableValuePair Pwd = new VariableValuePair(bfr.readLine());
             VariableValuePair DDL = new VariableValuePair(bfr.readLine());
             boolean ddl = false;
             if(DDL.getValue().equals("true")) ddl = true;
             LoginInfo userLI = new LoginInfo(User.getValue(), Pwd.getValue(), ddl);
             users.add(userLI);
             
             //now keep reading until we find either another user, or the next section
             s = bfr.readLine();
             while ( s != null && !s.trim().equals( sections[currentSection]) 
             		              && !s.trim().equals( sections[currentSection+1]))
             { 
         	    s = bfr.readLine(); 
             }
         }
         currentSection++;

         //at this point, currentSection is the tunnel section

         tunnels.clear();
         while ( s != null) 
         { 
             VariableValuePair Host = new VariableValuePair(bfr.readLine());
             VariableValuePair RemotePort = new VariableValuePair(bfr.readLine());
             VariableValuePair LocalPort = new VariableValuePair(bfr.readLine());
             VariableValuePair User = new VariableValuePair(bfr.readLine());
             String pw = encryption.decryptString(bfr. readLine().substring(9));
             
             TunnelInfo ti = new TunnelInfo(Host.getValue(),RemotePort.getValue(),LocalPort.getValue(),User.getValue(),pw);
             tunnels.add(ti);

             //now keep reading until we find another tunnel
             s = bfr.readLine();
             while ( s != null && !s.trim().equals( sections[currentSection]) )
             { 
         	    s = bfr.readLine(); 
             }
         }
      }
      catch(IOException e)
      {
         System.err.println(e.toString());
      }
      catch(Exception e)
      {
          System.err.println(e.toString());
      }
   }

   @Override
   public String toString()
   {
      String returnString = "";
      returnString = returnString + "\n#This file is created automatically by the administration program.";
      returnString = returnString + "\n#Therefore it should not be modified manually.";
      returnString = returnString + "\n#Instead, use the BlueJay Administration tool.";
      returnString = returnString + "\n#Its purpose is to store the settings for the BlueJay Server";
      returnString = returnString + "\n";
      returnString = returnString + "\n#These are General Information values";
      returnString = returnString + "\n[general]";
      for(int i = 0; i < general.size(); ++i)
      {
         returnString = returnString + "\n" + general.get(i).toString();
      }
      returnString = returnString + "\n";
      returnString = returnString + "\n";
      returnString = returnString + "\n#These are the settings for the BlueJay Server Connection to the Nodes";
      for(int i = 0; i < nodes.size(); ++i)
      {
         returnString = returnString + "\n[node]";
         DriverInfo ddi = nodes.get(i);
         returnString = returnString + "\ndriver=" + ddi.getDriverType();
         returnString = returnString + "\nhost=" + ddi.getHost();
         returnString = returnString + "\nport=" + ddi.getPort();
         returnString = returnString + "\ndatabase=" + ddi.getDb();
         returnString = returnString + "\nusername=" + ddi.getUser();
         try 
         {
            String encryptedpw = encryption.encryptString(ddi.getPwd());
            returnString = returnString + "\npassword=" + encryptedpw;
         } catch (UnsupportedEncodingException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException ex) {
            Logger.getLogger(ConfigFileStructure.class.getName()).log(Level.SEVERE, null, ex);
         }
         returnString = returnString + "\npower_factor=" + ddi.getPowerFactor();
         returnString = returnString + "\ndisk_capacity=" + ddi.getDiskCapacity();
         returnString = returnString + "\n";
      }
      returnString = returnString + "\n#These are the logins for administrator users";
      for(int i = 0; i < administrators.size(); ++i)
      {
    	 returnString = returnString + "\n";
         returnString = returnString + "\n[administrator]";
         LoginInfo li = administrators.get(i);
         returnString = returnString + "\nusername=" + li.getUsernameString();
         returnString = returnString + "\npassword=" + li.getPasswordString();
      }
      returnString = returnString + "\n";
      returnString = returnString + "\n#These are the logins for regular users";
      for(int i = 0; i < users.size(); ++i)
      {
    	 returnString = returnString + "\n";
         returnString = returnString + "\n[user]";
         LoginInfo li = users.get(i);
         returnString = returnString + "\nusername=" + li.getUsernameString();
         returnString = returnString + "\npassword=" + li.getPasswordString();
         returnString = returnString + "\nddl=" + li.isDDLEnabled();
      }
      returnString = returnString + "\n";
      returnString = returnString + "\n#This is the info for the ssh tunnels";
      for(int i = 0; i < tunnels.size(); ++i)
      {
    	 returnString = returnString + "\n";
         returnString = returnString + "\n[tunnel]";
         TunnelInfo ti = tunnels.get(i);
         returnString = returnString + "\nhost=" + ti.getHost();
         returnString = returnString + "\nremoteport=" + ti.getRemotePort();
         returnString = returnString + "\nlocalport=" + ti.getLocalPort();
         returnString = returnString + "\nuser=" + ti.getUser();
         try 
         {
            String encryptedpw = encryption.encryptString(ti.getPassword());
            returnString = returnString + "\npassword=" + encryptedpw;
         } catch (UnsupportedEncodingException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException ex) {
            Logger.getLogger(ConfigFileStructure.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      returnString = returnString + "\n";
      
      return returnString; 
   }
}
