package com.vmware.sps.util;

/**
 * Managed object type names of the inventory server.
 */
public class CommonVpxType {
   public static final String DATASTORE_TYPE = "Datastore";
   public static final String STORAGEPOD_TYPE = "StoragePod";

   /**
    * Holds constants only; no instance is ever made.
    */
   private CommonVpxType() {
   }
}
