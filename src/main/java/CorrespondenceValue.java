/*
 * Holds one candidate correspondence: a node, a relation, an attribute and a match percentage.
 * Equality and hashing use only the node and the attribute. So two values that differ only in
 * relation or matchPct count as the same entry in a hash-based set.
 */
import SQLParser.FieldToken;
import SQLParser.TableToken;

import java.math.BigDecimal;

public class CorrespondenceValue
{
   String node;
   
   TableToken relation;
   
   FieldToken attribute;
   
   BigDecimal matchPct;
   
   public CorrespondenceValue(String node, TableToken relation, FieldToken attribute,
                              BigDecimal matchPct)
   {
      super();
      this.node = node;
      this.relation = relation;
      this.attribute = attribute;
      this.matchPct = matchPct;
   }
   @Override
   public int hashCode()
   {
      // Built from the same two fields that equals compares, keeping hashCode and equals
      // consistent.
      return (node+attribute.toString()).hashCode();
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
      CorrespondenceValue other = (CorrespondenceValue) obj;
      return this.node.equals(other.node) && this.attribute.equals(other.attribute);
   }
   public String getNode()
   {
      return node;
   }
   public TableToken getRelation()
   {
      return relation;
   }
   public FieldToken getAttribute()
   {
      return attribute;
   }
   public BigDecimal getMatchPct()
   {
      return matchPct;
   }
   
   /**
    * node and attribute feed hashCode. Changing them while the value sits in a hash-based
    * collection leaves it stored under its old hash.
    */
   public void setNode(String node)
   {
      this.node = node;
   }
   public void setRelation(TableToken relation)
   {
      this.relation = relation;
   }
   public void setAttribute(FieldToken attribute)
   {
      this.attribute = attribute;
   }
   public void setMatchPct(BigDecimal matchPct)
   {
      this.matchPct = matchPct;
   }
   
}
