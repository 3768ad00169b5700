/*
 * Stand-in for the outside binding type ProviderConfiguration: how a data provider is registered
 * with the query service (product, kind, uuid and the feed it can be read from).
 */
package com.vmware.vim.binding.dataservice.provider;

import java.io.Serializable;
import java.net.URI;

public interface ProviderConfiguration extends Serializable {

   String getProduct();

   void setProduct(String product);

   String getProviderKind();

   void setProviderKind(String providerKind);

   String getProviderUuid();

   void setProviderUuid(String providerUuid);

   URI getProviderFeed();

   void setProviderFeed(URI providerFeed);
}
