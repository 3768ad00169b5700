/*
 * Stand-in for the outside binding enum BuiltinTypesEnum: the built-in type names of capability
 * properties.
 */
package com.vmware.vim.binding.pbm.capability.types;

public enum BuiltinTypesEnum {
   /**
    * Only XSD_STRING here; the binding enum also lists other built-in XSD types.
    */
   XSD_STRING
}
