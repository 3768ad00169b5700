/*
 * Stand-in for the outside binding class ProviderConfigurationImpl: the data object behind
 * ProviderConfiguration.
 */
package com.vmware.vim.binding.impl.dataservice.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;

import java.net.URI;

public class ProviderConfigurationImpl implements ProviderConfiguration {

   private static final long serialVersionUID = 1L;

   private String _product;
   private String _providerKind;
   private String _providerUuid;
   private URI _providerFeed;

   public ProviderConfigurationImpl() {
   }

   @Override
   public String getProduct() {
      return _product;
   }

   @Override
   public void setProduct(String product) {
      _product = product;
   }

   @Override
   public String getProviderKind() {
      return _providerKind;
   }

   @Override
   public void setProviderKind(String providerKind) {
      _providerKind = providerKind;
   }

   @Override
   public String getProviderUuid() {
      return _providerUuid;
   }

   @Override
   public void setProviderUuid(String providerUuid) {
      _providerUuid = providerUuid;
   }

   @Override
   public URI getProviderFeed() {
      return _providerFeed;
   }

   @Override
   public void setProviderFeed(URI providerFeed) {
      _providerFeed = providerFeed;
   }
}
