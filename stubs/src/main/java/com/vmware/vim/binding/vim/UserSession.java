/*
 * Stand-in for the outside binding type UserSession: a logged-in session of the inventory server.
 */
package com.vmware.vim.binding.vim;

import java.io.Serializable;

public class UserSession implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _key;
   private String _userName;

   public UserSession() {
   }

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      _key = key;
   }

   public String getUserName() {
      return _userName;
   }

   public void setUserName(String userName) {
      _userName = userName;
   }
}
