package com.vmware.sps.util;

/**
 * Datastore types as the query service reports them.
 */
public enum DatastoreType {
   /**
    * Lower case, unlike the constant name; compare with getValue, not name().
    */
   VSAN("vsan");

   private final String _value;

   private DatastoreType(String value) {
      _value = value;
   }

   /**
    * @return the type name the query service gives for such a datastore
    */
   public String getValue() {
      return _value;
   }
}
