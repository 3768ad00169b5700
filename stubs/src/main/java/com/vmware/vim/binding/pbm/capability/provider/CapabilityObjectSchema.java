/*
 * Stand-in for the outside binding type CapabilityObjectSchema: the capability schema of one vendor
 * namespace (vendor, namespace and version, metadata per category). The nested types describe a
 * vendor, a namespace, and the vendor namespaces known for a resource type.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;

import java.io.Serializable;

public class CapabilityObjectSchema implements Serializable {

   private static final long serialVersionUID = 1L;

   private VendorInfo _vendorInfo;
   private NamespaceInfo _namespaceInfo;
   private CapabilityObjectMetadataPerCategory[] _capabilityMetadataPerCategory;

   public CapabilityObjectSchema() {
   }

   public CapabilityObjectSchema(VendorInfo vendorInfo, NamespaceInfo namespaceInfo,
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      _vendorInfo = vendorInfo;
      _namespaceInfo = namespaceInfo;
      _capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }

   public VendorInfo getVendorInfo() {
      return _vendorInfo;
   }

   public void setVendorInfo(VendorInfo vendorInfo) {
      _vendorInfo = vendorInfo;
   }

   public NamespaceInfo getNamespaceInfo() {
      return _namespaceInfo;
   }

   public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
      _namespaceInfo = namespaceInfo;
   }

   public CapabilityObjectMetadataPerCategory[] getCapabilityMetadataPerCategory() {
      return _capabilityMetadataPerCategory;
   }

   public void setCapabilityMetadataPerCategory(
         CapabilityObjectMetadataPerCategory[] capabilityMetadataPerCategory) {
      _capabilityMetadataPerCategory = capabilityMetadataPerCategory;
   }

   public static class VendorInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _vendorUuid;
      private ExtendedElementDescription _info;

      public VendorInfo() {
      }

      public VendorInfo(String vendorUuid, ExtendedElementDescription info) {
         _vendorUuid = vendorUuid;
         _info = info;
      }

      public String getVendorUuid() {
         return _vendorUuid;
      }

      public void setVendorUuid(String vendorUuid) {
         _vendorUuid = vendorUuid;
      }

      public ExtendedElementDescription getInfo() {
         return _info;
      }

      public void setInfo(ExtendedElementDescription info) {
         _info = info;
      }
   }

   public static class NamespaceInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _version;
      private String _namespace;

      public NamespaceInfo() {
      }

      public NamespaceInfo(String version, String namespace) {
         _version = version;
         _namespace = namespace;
      }

      public String getVersion() {
         return _version;
      }

      public void setVersion(String version) {
         _version = version;
      }

      public String getNamespace() {
         return _namespace;
      }

      public void setNamespace(String namespace) {
         _namespace = namespace;
      }
   }

   public static class VendorNamespaceInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      private VendorInfo _vendorInfo;
      private NamespaceInfo _namespaceInfo;

      public VendorNamespaceInfo() {
      }

      public VendorNamespaceInfo(VendorInfo vendorInfo, NamespaceInfo namespaceInfo) {
         _vendorInfo = vendorInfo;
         _namespaceInfo = namespaceInfo;
      }

      public VendorInfo getVendorInfo() {
         return _vendorInfo;
      }

      public void setVendorInfo(VendorInfo vendorInfo) {
         _vendorInfo = vendorInfo;
      }

      public NamespaceInfo getNamespaceInfo() {
         return _namespaceInfo;
      }

      public void setNamespaceInfo(NamespaceInfo namespaceInfo) {
         _namespaceInfo = namespaceInfo;
      }
   }

   public static class VendorResourceTypeInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _resourceType;
      private VendorNamespaceInfo[] _vendorNamespaceInfo;

      public VendorResourceTypeInfo() {
      }

      public VendorResourceTypeInfo(String resourceType,
            VendorNamespaceInfo[] vendorNamespaceInfo) {
         _resourceType = resourceType;
         _vendorNamespaceInfo = vendorNamespaceInfo;
      }

      public String getResourceType() {
         return _resourceType;
      }

      public void setResourceType(String resourceType) {
         _resourceType = resourceType;
      }

      public VendorNamespaceInfo[] getVendorNamespaceInfo() {
         return _vendorNamespaceInfo;
      }

      public void setVendorNamespaceInfo(VendorNamespaceInfo[] vendorNamespaceInfo) {
         _vendorNamespaceInfo = vendorNamespaceInfo;
      }
   }
}
