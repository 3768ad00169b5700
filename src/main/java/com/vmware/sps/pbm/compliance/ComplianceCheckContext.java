/*
 * Holds the shared state of one compliance check against a single capability profile. The
 * constructor resolves each entity's associated profile id once, through a blocking query to the
 * PBM profile manager. Workers then fill concurrent maps with disk-to-profile associations,
 * per-container compliance subjects, uuid-to-object references, vendor results, faults,
 * sub-profile results and non-object results, and the combined result array is set and read as a
 * whole. The entity map is a plain HashMap that is only read after construction. The getters hand
 * out the maps themselves, so every holder sees the same shared state.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.PBMService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplianceCheckContext {
   /**
    * Combined results, replaced as a whole by setComplianceResult; null until that is called.
    */
   private ComplianceResult _result[];
   private final CapabilityBasedProfile _currentProfile;
   //Map of disk uuid to associated profile uuid
   private Map<String, String> _diskProfileMap;
   //Map of container id to its compliance subjects
   private Map<String, ArrayList<ComplianceSubject>> _containerToSubjectMap;
   //Map of uuid to ServerObjectRef
   private Map<String, ServerObjectRef> _objectMap;
   //Map of uuid to VASA vendor compliance result
   private Map<String, ComplianceResult> _vasaComplianceResult;
   //Map of uuid to fault
   private Map<String, PBMFault> _faultMap;
   //Map of ServerObjectRef to list of SubProfileComplianceResult for that object
   private Map<ServerObjectRef, List<SubProfileComplianceResult>> _subProfileComplianceResult;
   //Map of ServerObjectRef to compliance result of non-object based capabilities for that object
   private Map<ServerObjectRef, ComplianceResult> _nonObjectComplianceResult;
   //Map of entity ServerObjectRef to its associated profile id
   private Map<ServerObjectRef, String> _entityMap;


   private static Log _logger = LogFactory.getLog(ComplianceCheckContext.class);

   /**
    * Throws whatever the profile query throws. The service and the entity list are used only for
    * that query and are not kept.
    */
   public ComplianceCheckContext(CapabilityBasedProfile profile, PBMService pbmService, List<ServerObjectRef> entityRefs) throws Exception {
      _currentProfile = profile;
      _objectMap = new ConcurrentHashMap<String,  ServerObjectRef>();
      _diskProfileMap = new ConcurrentHashMap<String, String>();
      _containerToSubjectMap = new ConcurrentHashMap<String, ArrayList<ComplianceSubject>>();
      _vasaComplianceResult = new ConcurrentHashMap<String, ComplianceResult>();
      _nonObjectComplianceResult = new ConcurrentHashMap<ServerObjectRef, ComplianceResult>();
      _subProfileComplianceResult = new ConcurrentHashMap<ServerObjectRef, List<SubProfileComplianceResult>>();
      _faultMap = new ConcurrentHashMap<String, PBMFault>();
      _entityMap = getAssociatedProfile(pbmService, entityRefs);
   }

   /**
    * Returns the profile id associated with the given entity.
    */
   public String getAssociatedProfileId(ServerObjectRef objectRef) {
      // Returns null for an entity that was not in the constructor's list or had no associated
      // profile.
      return _entityMap.get(objectRef);
   }

   /**
    * Returns the map of entities to their associated profile ids.
    */
   public Map<ServerObjectRef, String> getEntityProfileMap() {
      return _entityMap;
   }

   public CapabilityBasedProfile getCurrentProfile() {
      return _currentProfile;
   }

   public void setComplianceResult(
         ComplianceResult[] result) {
      _result = result;
   }

   public ComplianceResult[] getAllComplianceResult(){
      return _result;
   }  

   /**
    * ConcurrentHashMap rejects null keys and values, so uuid and obj must be non-null; a repeated
    * uuid replaces the earlier reference.
    */
   public void setObjectKey(String uuid, ServerObjectRef obj) {
      _objectMap.put(uuid, obj);
   }

   public ServerObjectRef getObjectKey(String uuid) {
      return _objectMap.get(uuid);
   }

   /**
    * Reverse lookup by a linear scan over all entries using equals. If several uuids map to the
    * reference, whichever the map iterates first wins; null is returned when none does.
    */
   public String getObjectUuidFromDiskMap(ServerObjectRef ref) {
      for (Map.Entry<String, ServerObjectRef> entry :_objectMap.entrySet()) {
         if (entry.getValue().equals(ref)) {
            return entry.getKey();
         }
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("Disk backing uuid not found for " + ref.getKey());
      }
      return null;
   }

   public void setDiskProfileAssociation(String uuid, String profileId) {
      _diskProfileMap.put(uuid, profileId);
   }

   public Map<String, String> getDiskProfileAssociationMap() {
      return _diskProfileMap;
   }

   /**
    * The list values are plain ArrayLists that addComplianceSubject changes while holding this
    * object's lock, which readers of this map do not take.
    */
   public Map<String, ArrayList<ComplianceSubject>> getComplianceSubject() {
      return _containerToSubjectMap;
   }

   /**
    * Synchronized, so concurrent adds for the same container neither lose a subject nor mutate
    * the same plain ArrayList at once.
    */
   public synchronized void addComplianceSubject(ComplianceSubject complianceSubject, String containerId) {
      ArrayList<ComplianceSubject> subjects = null;
      // Example: two adds for container "c1" leave one list of size two; on the second add the put
      // stores the same list again.
      if (_containerToSubjectMap.containsKey(containerId)) {
         subjects = _containerToSubjectMap.get(containerId);
      } else { subjects = new ArrayList<ComplianceSubject>(); }
      subjects.add(complianceSubject);
      _containerToSubjectMap.put(containerId, subjects);
   }

   public void setVasaComplianceResult(String key, ComplianceResult result) {
      _vasaComplianceResult.put(key, result);
   }

   public Map<String, ComplianceResult> getVasaComplianceResult() {
      return _vasaComplianceResult;
   }

   /**
    * Returns null for an object with no stored list.
    */
   public List<SubProfileComplianceResult> getSubProfileComplianceResult(ServerObjectRef obj) {
      return _subProfileComplianceResult.get(obj);
   }

   public void setSubProfileComplianceResult(ServerObjectRef obj, List<SubProfileComplianceResult> subProfileComplianceResult) {
      _subProfileComplianceResult.put(obj, subProfileComplianceResult);
   }

   public ComplianceResult getNonObjectComplianceResult(ServerObjectRef obj) {
      return _nonObjectComplianceResult.get(obj);
   }

   public void setNonObjectComplianceResult(ServerObjectRef obj, ComplianceResult result) {
      _nonObjectComplianceResult.put(obj, result);
   }

   public Map<String, PBMFault> getFaultMap() {
      return _faultMap;
   }

   /**
    * Adds or replaces the fault stored under one key.
    */
   public void setFaultMap(String key, PBMFault fault) {
      _faultMap.put(key, fault);
   }

   /**
    * Sends all entities in one query and waits on a BlockingFuture for the reply, then pairs each
    * entity with a result using PBMUtils.areServerObjectRefsEqual, comparing every entity with
    * results until one matches.
    */
   private Map<ServerObjectRef, String> getAssociatedProfile(PBMService pbmService, List<ServerObjectRef> entityList) throws Exception {
      try {
         Future<QueryProfileResult[]> future = new BlockingFuture<QueryProfileResult[]>();
         pbmService.getProfileManager().queryAssociatedProfiles(entityList.toArray(new ServerObjectRef[] {}), future);
         QueryProfileResult[] queryAssociatedProfileResult = future.get();
         Map<ServerObjectRef, String> entityProfileMap = new HashMap<ServerObjectRef, String>();
         // An empty entity list still sends the query and yields an empty map.
         for (ServerObjectRef entity : entityList) {
            for (QueryProfileResult result : queryAssociatedProfileResult) {
               if (PBMUtils.areServerObjectRefsEqual(entity, result.getObject())) {
                  // Takes only the first profile id; an entity whose id array is null or empty
                  // has no profile and is left out of the map.
                  if (result.getProfileId() != null && result.getProfileId().length > 0) {
                     entityProfileMap.put(entity, result.getProfileId()[0].getUniqueId());
                  }
                  // Stops at the first matching result, so a later result for the same entity is
                  // ignored.
                  break;
               }
            }
         }
         return entityProfileMap;
      } catch(ExecutionException e) {
         _logger.error("Execution exception occurred while querying for associated profiles", e);
         // Unwraps the asynchronous failure so callers see the original exception; a cause that is
         // not an Exception, such as an Error, is attached to a new PBMFault instead.
         if (e.getCause() instanceof Exception) {
            throw (Exception)e.getCause();
         } else {
            PBMFault fault = new PBMFault();
            fault.initCause(e.getCause());
            throw fault;
         }
      } catch (Exception e) {
         // Only failures from the try body reach here, since exceptions thrown by the branch above
         // are not caught by this one; they are logged and rethrown unchanged.
         _logger.error("Exception occurred while querying for associated profiles", e);
         throw (e);
      }
   }
}
