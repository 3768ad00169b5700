/*
 * Stand-in for the outside binding type ProviderInfo: the registration record of a provider (its
 * unique id, summary, description and the reference of the provider object). Each kind of
 * provider has its own subclass.
 */
package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class ProviderInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _uniqueId;
   private String _summary;
   private String _description;
   private ManagedObjectReference _provider;

   public ProviderInfo() {
   }

   public ProviderInfo(String uniqueId, String summary, String description,
         ManagedObjectReference provider) {
      _uniqueId = uniqueId;
      _summary = summary;
      _description = description;
      _provider = provider;
   }

   public String getUniqueId() {
      return _uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      _uniqueId = uniqueId;
   }

   public String getSummary() {
      return _summary;
   }

   public void setSummary(String summary) {
      _summary = summary;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public ManagedObjectReference getProvider() {
      return _provider;
   }

   public void setProvider(ManagedObjectReference provider) {
      _provider = provider;
   }
}
