/*
 * Stand-in for the outside binding type PlacementHub: a place to put storage (a datastore or a
 * storage pod), named by type and id.
 */
package com.vmware.vim.binding.pbm.placement;

import java.io.Serializable;

public class PlacementHub implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _hubType;
   private String _hubId;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      _hubType = hubType;
      _hubId = hubId;
   }

   public String getHubType() {
      return _hubType;
   }

   public void setHubType(String hubType) {
      _hubType = hubType;
   }

   public String getHubId() {
      return _hubId;
   }

   public void setHubId(String hubId) {
      _hubId = hubId;
   }
}
