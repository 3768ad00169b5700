/*
 * Stand-in for the outside binding class ProxyService_Impl: holds the data objects behind the
 * nested ProxyService types.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.ProxyService;

public class ProxyService_Impl {

   public static class LocalServiceSpecImpl implements ProxyService.LocalServiceSpec {

      private static final long serialVersionUID = 1L;

      private String _serverNamespace;
      private String _accessMode;
      private Integer _port;

      public LocalServiceSpecImpl() {
      }

      @Override
      public String getServerNamespace() {
         return _serverNamespace;
      }

      @Override
      public void setServerNamespace(String serverNamespace) {
         _serverNamespace = serverNamespace;
      }

      @Override
      public String getAccessMode() {
         return _accessMode;
      }

      @Override
      public void setAccessMode(String accessMode) {
         _accessMode = accessMode;
      }

      @Override
      public Integer getPort() {
         return _port;
      }

      @Override
      public void setPort(Integer port) {
         _port = port;
      }
   }
}
