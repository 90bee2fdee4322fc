/**
 * A single correspondence entry. Simple structure to
 * store data.
 */
public class CorrespondenceEntry
{

   /**
    * Every field starts empty or zero, but the constructor overwrites each one.
    */
   private String table1 = "";

   private String attribute1 = "";

   private String node2 = "";

   private String table2 = "";

   private String attribute2 = "";
   /**
    * Holds the value passed to the constructor as match, which is returned by getMpt.
    */
   private float mpt = 0;

   public CorrespondenceEntry(String table1, String attribute1, String node2,
         String table2, String attribute2, float match)
   {
      this.table1 = table1;
      this.attribute1 = attribute1;
      this.node2 = node2;
      this.table2 = table2;
      this.attribute2 = attribute2;
      this.mpt = match;
   }

   public String getTable1()
   {
      return table1;
   }

   public String getAttribute1()
   {
      return attribute1;
   }

   public String getNode2()
   {
      return node2;
   }

   public String getTable2()
   {
      return table2;
   }

   public String getAttribute2()
   {
      return attribute2;
   }

   public float getMpt()
   {
      return mpt;
   }

}
