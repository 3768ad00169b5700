/*
 * Holds one named query: its description, product namespace and query text.
 */
package com.vmware.sps.qs;

public class QueryUnit {
   private String _description;
   private String _productNamespace;
   private String _queryStr;

   public QueryUnit(String description, String productNamespace, String queryStr) {
      _description = description;
      _productNamespace = productNamespace;
      _queryStr = queryStr;
      
      // A blank namespace is stored as null, so callers only need one null check.
      if (_productNamespace == null || _productNamespace.equals("")) {
         _productNamespace = null;
      }
   }

   public String getDescription() {
      return _description;
   }

   public String getProductNamespace() {
      return _productNamespace;
   }

   public String getQueryStr() {
      return _queryStr;
   }
}
