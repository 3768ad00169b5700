/*
 * Stand-in for the outside binding type PropertyMetadata: the schema of one capability property
 * (id, description, type, default and allowed values).
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;

import java.io.Serializable;

public class PropertyMetadata implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _id;
   private ExtendedElementDescription _summary;
   private boolean _mandatory;
   private TypeInfo _type;
   private Object _defaultValue;
   private Object _allowedValue;
   private Object _requirementsTypeHint;

   public PropertyMetadata() {
   }

   public PropertyMetadata(String id, ExtendedElementDescription summary, boolean mandatory,
         TypeInfo type, Object defaultValue, Object allowedValue, Object requirementsTypeHint) {
      _id = id;
      _summary = summary;
      _mandatory = mandatory;
      _type = type;
      _defaultValue = defaultValue;
      _allowedValue = allowedValue;
      _requirementsTypeHint = requirementsTypeHint;
   }

   public String getId() {
      return _id;
   }

   public void setId(String id) {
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

   public TypeInfo getType() {
      return _type;
   }

   public void setType(TypeInfo type) {
      _type = type;
   }

   public Object getDefaultValue() {
      return _defaultValue;
   }

   public void setDefaultValue(Object defaultValue) {
      _defaultValue = defaultValue;
   }

   public Object getAllowedValue() {
      return _allowedValue;
   }

   public void setAllowedValue(Object allowedValue) {
      _allowedValue = allowedValue;
   }

   public Object getRequirementsTypeHint() {
      return _requirementsTypeHint;
   }

   public void setRequirementsTypeHint(Object requirementsTypeHint) {
      _requirementsTypeHint = requirementsTypeHint;
   }
}
