/*
 * Stand-in for the outside binding type ConstraintInstance: one set of property values of a
 * capability instance.
 */
package com.vmware.vim.binding.pbm.capability;

import java.io.Serializable;

public class ConstraintInstance implements Serializable {

   private static final long serialVersionUID = 1L;

   private PropertyInstance[] _propertyInstance;

   public ConstraintInstance() {
   }

   public ConstraintInstance(PropertyInstance[] propertyInstance) {
      _propertyInstance = propertyInstance;
   }

   public PropertyInstance[] getPropertyInstance() {
      return _propertyInstance;
   }

   public void setPropertyInstance(PropertyInstance[] propertyInstance) {
      _propertyInstance = propertyInstance;
   }
}
