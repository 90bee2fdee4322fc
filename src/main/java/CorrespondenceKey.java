import SQLParser.FieldToken;

/**
 * This class stores the information necessary to be able to look up all
 * attributes that correspond to it on a given node.
 * If this class is again modified, please remember to override its equals()
 * method, otherwise capital sensitivity may cause equality to fail.
 */

public class CorrespondenceKey
{
   /**
    * The attribute for which the user wishes to know other possible
    * attributes.
    * */
   FieldToken attribute;

   /**
    * The node with which the key attribute is being resolved against.
    * */
   String correspondingNode;

   public CorrespondenceKey(FieldToken attribute, String correspondingNode)
   {
      this.attribute = attribute;
      this.correspondingNode = correspondingNode;
   }

   @Override
   public int hashCode()
   {
      /* Upper-case everything so that keys match no matter what their case,
       * consistent with equals(). */
      return (attribute.getTableName().toUpperCase()
            + attribute.getFieldName().toUpperCase() + correspondingNode
            .toUpperCase()).hashCode();
   }


   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;

      CorrespondenceKey other = (CorrespondenceKey) obj;
      /* Must all be true. */
      return this.attribute.getTableName()
            .equalsIgnoreCase(other.attribute.getTableName())
            && this.attribute.getFieldName()
                  .equalsIgnoreCase(other.attribute.getFieldName())
            && this.correspondingNode
                  .equalsIgnoreCase(other.correspondingNode);
   }

   @Override
   public String toString()
   {

      return "key=" + this.attribute.toString() + this.correspondingNode;
   }

}
