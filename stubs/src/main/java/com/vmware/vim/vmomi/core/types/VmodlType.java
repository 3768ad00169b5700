/*
 * Stand-in for the outside remote-call runtime's VmodlType: a binding type by its wsdl name.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * The type name and the wsdl name are the same here (e.g. {@code SpsStorageProfile}).
 */
public class VmodlType {

   private final String _name;
   private final Class<?> _typeClass;

   public VmodlType(String name, Class<?> typeClass) {
      _name = name;
      _typeClass = typeClass;
   }

   public String getTypeName() {
      return _name;
   }

   public String getWsdlName() {
      return _name;
   }

   /** @return the binding class of the type, or null when no local binding class has the name */
   public Class<?> getTypeClass() {
      return _typeClass;
   }

   @Override
   public String toString() {
      return _name;
   }
}
