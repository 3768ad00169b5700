/*
 * Stand-in for the outside binding type ManagedObjectReference: the reference to a managed object
 * (type, value and the GUID of the server that holds it). Equal type and value give equal
 * references.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public class ManagedObjectReference implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _type;
   private String _value;
   private String _serverGuid;

   public ManagedObjectReference() {
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) obj;
      return equal(_type, other._type) && equal(_value, other._value);
   }

   @Override
   public int hashCode() {
      return 31 * (_type == null ? 0 : _type.hashCode())
            + (_value == null ? 0 : _value.hashCode());
   }

   @Override
   public String toString() {
      return _type + ":" + _value + (_serverGuid == null ? "" : ":" + _serverGuid);
   }

   private static boolean equal(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }
}
