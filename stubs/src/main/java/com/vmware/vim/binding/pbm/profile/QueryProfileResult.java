/*
 * Stand-in for the outside binding type QueryProfileResult: the profiles associated with one
 * entity, or the fault met while looking them up.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;

import java.io.Serializable;

public class QueryProfileResult implements Serializable {

   private static final long serialVersionUID = 1L;

   private ServerObjectRef _object;
   private ProfileId[] _profileId;
   private Exception _fault;

   public QueryProfileResult() {
   }

   public QueryProfileResult(ServerObjectRef object, ProfileId[] profileId, Exception fault) {
      _object = object;
      _profileId = profileId;
      _fault = fault;
   }

   public ServerObjectRef getObject() {
      return _object;
   }

   public void setObject(ServerObjectRef object) {
      _object = object;
   }

   public ProfileId[] getProfileId() {
      return _profileId;
   }

   public void setProfileId(ProfileId[] profileId) {
      _profileId = profileId;
   }

   public Exception getFault() {
      return _fault;
   }

   public void setFault(Exception fault) {
      _fault = fault;
   }
}
