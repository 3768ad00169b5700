/*
 * Stand-in for the outside binding type TagInfo: the name and description of a tag.
 */
package com.vmware.vim.binding.dataservice.tagging;

import java.io.Serializable;

public interface TagInfo extends Serializable {

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);
}
