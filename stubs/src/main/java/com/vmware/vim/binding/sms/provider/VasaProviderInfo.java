/*
 * Stand-in for the outside binding type VasaProviderInfo: a storage provider known to the storage
 * monitoring service, with its uid and namespace.
 */
package com.vmware.vim.binding.sms.provider;

import java.io.Serializable;

public class VasaProviderInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _uid;
   private String _namespace;

   public VasaProviderInfo() {
   }

   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }

   public String getNamespace() {
      return _namespace;
   }

   public void setNamespace(String namespace) {
      _namespace = namespace;
   }
}
