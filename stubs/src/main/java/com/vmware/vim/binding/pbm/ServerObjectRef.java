/*
 * Stand-in for the outside binding type ServerObjectRef: names an inventory object (a virtual
 * machine, a virtual disk or a datastore) by type, key and the uuid of the server that holds it.
 */
package com.vmware.vim.binding.pbm;

import java.io.Serializable;

public class ServerObjectRef implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _objectType;
   private String _key;
   private String _serverUuid;

   public ServerObjectRef() {
   }

   public ServerObjectRef(String objectType, String key, String serverUuid) {
      _objectType = objectType;
      _key = key;
      _serverUuid = serverUuid;
   }

   public String getObjectType() {
      return _objectType;
   }

   public void setObjectType(String objectType) {
      _objectType = objectType;
   }

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      _key = key;
   }

   public String getServerUuid() {
      return _serverUuid;
   }

   public void setServerUuid(String serverUuid) {
      _serverUuid = serverUuid;
   }

   /**
    * Only three values here; the PBM API also has unknown.
    */
   public enum ObjectType {
      datastore, virtualMachine, virtualDiskId
   }

   public enum VvolType {
      Config, Data, Swap
   }
}
