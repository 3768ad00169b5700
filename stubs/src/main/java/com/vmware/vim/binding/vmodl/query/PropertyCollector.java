/*
 * Stand-in for the outside binding type PropertyCollector: the inventory server's managed object
 * that reads properties of other managed objects and reports their changes through filters.
 */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public interface PropertyCollector extends ManagedObject {

   ObjectContent[] retrieveContents(FilterSpec[] specSet);

   ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates);

   /** Blocks until there is a change newer than version ("" asks for the full state). */
   UpdateSet waitForUpdates(String version);

   /** A filter made by createFilter. */
   interface Filter extends ManagedObject {

      void destroy();
   }

   class FilterSpec implements Serializable {

      private static final long serialVersionUID = 1L;

      private PropertySpec[] _propSet;
      private ObjectSpec[] _objectSet;

      public FilterSpec() {
      }

      public PropertySpec[] getPropSet() {
         return _propSet;
      }

      public void setPropSet(PropertySpec[] propSet) {
         _propSet = propSet;
      }

      public ObjectSpec[] getObjectSet() {
         return _objectSet;
      }

      public void setObjectSet(ObjectSpec[] objectSet) {
         _objectSet = objectSet;
      }
   }

   class PropertySpec implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _type;
      private Boolean _all;
      private String[] _pathSet;

      public PropertySpec() {
      }

      public String getType() {
         return _type;
      }

      public void setType(String type) {
         _type = type;
      }

      public Boolean getAll() {
         return _all;
      }

      public void setAll(Boolean all) {
         _all = all;
      }

      public String[] getPathSet() {
         return _pathSet;
      }

      public void setPathSet(String[] pathSet) {
         _pathSet = pathSet;
      }
   }

   class ObjectSpec implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * No skip flag here, unlike the vSphere API's ObjectSpec.
       */
      private ManagedObjectReference _obj;
      private SelectionSpec[] _selectSet;

      public ObjectSpec() {
      }

      public ManagedObjectReference getObj() {
         return _obj;
      }

      public void setObj(ManagedObjectReference obj) {
         _obj = obj;
      }

      public SelectionSpec[] getSelectSet() {
         return _selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         _selectSet = selectSet;
      }
   }

   /** A traversal step from an object spec; the code only passes none. */
   class SelectionSpec implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * Empty in this stub, whereas the vSphere API's SelectionSpec carries a name that other
       * selection specs can refer to.
       */
      public SelectionSpec() {
      }
   }

   class ObjectContent implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * Holds only the properties; the vSphere API's ObjectContent also gives obj and missingSet.
       */
      private DynamicProperty[] _propSet;

      public ObjectContent() {
      }

      public DynamicProperty[] getPropSet() {
         return _propSet;
      }

      public void setPropSet(DynamicProperty[] propSet) {
         _propSet = propSet;
      }
   }

   class UpdateSet implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _version;
      private FilterUpdate[] _filterSet;

      public UpdateSet() {
      }

      public String getVersion() {
         return _version;
      }

      public void setVersion(String version) {
         _version = version;
      }

      public FilterUpdate[] getFilterSet() {
         return _filterSet;
      }

      public void setFilterSet(FilterUpdate[] filterSet) {
         _filterSet = filterSet;
      }
   }

   class FilterUpdate implements Serializable {

      private static final long serialVersionUID = 1L;

      private ObjectUpdate[] _objectSet;

      public FilterUpdate() {
      }

      public ObjectUpdate[] getObjectSet() {
         return _objectSet;
      }

      public void setObjectSet(ObjectUpdate[] objectSet) {
         _objectSet = objectSet;
      }
   }

   class ObjectUpdate implements Serializable {

      private static final long serialVersionUID = 1L;

      /**
       * Holds only the changes; the vSphere API's ObjectUpdate also gives kind and obj.
       */
      private Change[] _changeSet;

      public ObjectUpdate() {
      }

      public Change[] getChangeSet() {
         return _changeSet;
      }

      public void setChangeSet(Change[] changeSet) {
         _changeSet = changeSet;
      }
   }

   class Change implements Serializable {

      private static final long serialVersionUID = 1L;

      private String _name;
      private Op _op;
      private Object _val;

      public Change() {
      }

      public String getName() {
         return _name;
      }

      public void setName(String name) {
         _name = name;
      }

      public Op getOp() {
         return _op;
      }

      public void setOp(Op op) {
         _op = op;
      }

      public Object getVal() {
         return _val;
      }

      public void setVal(Object val) {
         _val = val;
      }

      public enum Op {
         /**
          * Only assign exists in this stub; the vSphere API's change operations also include add,
          * remove and indirectRemove.
          */
         assign
      }
   }
}
