/*
 * Stand-in for the outside binding type CategoryInfo: the name, description and cardinality of a
 * tag category.
 */
package com.vmware.vim.binding.dataservice.tagging;

import java.io.Serializable;

public interface CategoryInfo extends Serializable {

   /** How many tags of the category one object may carry. */
   enum Cardinality {
      multiple
   }

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);

   Cardinality getCardinality();

   void setCardinality(Cardinality cardinality);
}
