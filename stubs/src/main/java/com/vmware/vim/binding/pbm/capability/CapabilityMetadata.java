/*
 * Stand-in for the outside binding type CapabilityMetadata: the schema of one capability (its id
 * in a namespace, description, hint flag and properties). The nested UniqueId names a capability
 * by namespace and id.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;

import java.io.Serializable;

public class CapabilityMetadata implements Serializable {

   private static final long serialVersionUID = 1L;

   private UniqueId _id;
   private ExtendedElementDescription _summary;
   private boolean _mandatory;
   private Boolean _hint;
   private String _keyId;
   private boolean _allowMultipleConstraints;
   private PropertyMetadata[] _propertyMetadata;

   public CapabilityMetadata() {
   }

   public CapabilityMetadata(UniqueId id, ExtendedElementDescription summary, boolean mandatory,
         Boolean hint, String keyId, boolean allowMultipleConstraints,
         PropertyMetadata[] propertyMetadata) {
      _id = id;
      _summary = summary;
      _mandatory = mandatory;
      _hint = hint;
      _keyId = keyId;
      _allowMultipleConstraints = allowMultipleConstraints;
      _propertyMetadata = propertyMetadata;
   }

   public UniqueId getId() {
      return _id;
   }

   public void setId(UniqueId id) {
      _id = id;
   }

   public ExtendedElementDescription getSummary() {
      return _summary;
   }

   public void setSummary(ExtendedElementDescription summary) {
      _summary = summary;
   }

   public boolean isMandatory() {
      return _mandatory;
   }

   public void setMandatory(boolean mandatory) {
      _mandatory = mandatory;
   }

   public Boolean getHint() {
      return _hint;
   }

   public void setHint(Boolean hint) {
      _hint = hint;
   }

   public String getKeyId() {
      return _keyId;
   }

   public void setKeyId(String keyId) {
      _keyId = keyId;
   }

   public boolean isAllowMultipleConstraints() {
      return _allowMultipleConstraints;
   }

   public void setAllowMultipleConstraints(boolean allowMultipleConstraints) {
      _allowMultipleConstraints = allowMultipleConstraints;
   }

   public PropertyMetadata[] getPropertyMetadata() {
      return _propertyMetadata;
   }

   public void setPropertyMetadata(PropertyMetadata[] propertyMetadata) {
      _propertyMetadata = propertyMetadata;
   }

   public static class UniqueId implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _namespace;
      private String _id;

      public UniqueId() {
      }

      public UniqueId(String namespace, String id) {
         _namespace = namespace;
         _id = id;
      }

      public String getNamespace() {
         return _namespace;
      }

      public void setNamespace(String namespace) {
         _namespace = namespace;
      }

      public String getId() {
         return _id;
      }

      public void setId(String id) {
         _id = id;
      }

      @Override
      public String toString() {
         return _namespace + ":" + _id;
      }
   }
}
