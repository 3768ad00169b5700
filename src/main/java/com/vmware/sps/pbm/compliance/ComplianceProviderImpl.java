/*
 * Computes policy compliance for virtual machines and virtual disks and delivers the outcome
 * through the caller's future, never by return value. Entities are first filtered to those
 * associated with a profile and present in inventory, then split by whether their home or disk
 * sits on object-based storage. Tag compliance runs first, non-object-backed then object-backed.
 * Object-backed entities left unresolved then get per-container VASA checks. Tasks run on a shared
 * fixed thread pool and publish results and faults into a ComplianceCheckContext, which the
 * post-processing steps read to build the result list.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the PBM compliance provider interface.
 */
public class ComplianceProviderImpl implements ComplianceProvider {

	public static final String ENTITY_TYPE = "ServerObjectRef";
	private static Log _logger = LogFactory
			.getLog(ComplianceProviderImpl.class);

	protected InventoryService _inventoryService;
	protected AdapterServer _adapterServer;
	protected StorageService _storageService;
	/**
	 * Must be injected before checkCompliance, like the other service fields; it validates
	 * profiles, checks associations and is handed to every task.
	 */
	protected ComplianceProcessor _complianceProcessor;
	private PBMService _pbmService;
	private TagService _tagService;

	public void setInventoryService(InventoryService inventoryService) {
		_inventoryService = inventoryService;
	}

	public void setAdapterServer(AdapterServer adapterServer) {
		_adapterServer = adapterServer;
	}

	public void setStorageService(StorageService storageService) {
		_storageService = storageService;
	}

	public void setComplianceProcessor(
			ComplianceProcessor complianceProcessor) {
		_complianceProcessor = complianceProcessor;
	}

	public void setPbmService(PBMService pbmService) {
		_pbmService = pbmService;
	}

	public void setTagService(TagService tagService) {
		_tagService = tagService;
	}

	public void spsInit() {

	}

	/**
	 * Returns a fixed reference built fresh on each call, so every caller sees the same type and
	 * value identifying this provider.
	 */
	@Override
	public ManagedObjectReference _getRef() {
		ManagedObjectReference moRef = new ManagedObjectReference();
		moRef.setValue("SPBM ComplianceProvider");
		moRef.setType("ComplianceProvider");
		return moRef;
	}

	/**
	 * Created once per instance with the configured size and shared by all concurrent
	 * checkCompliance calls, so heavy callers compete for the same worker threads.
	 */
	private ExecutorService _executor = Executors
			.newFixedThreadPool(SpsConfiguration
					.getComplianceExecutorThreadPoolSize());

	/**
	 * Status strings, compared against the string-typed statuses returned by sub-profile and VASA
	 * results.
	 */
	private static final String COMPLIANT = ComplianceStatus.compliant
			.toString();
	private static final String NON_COMPLIANT = ComplianceStatus.nonCompliant
			.toString();

	@Override
	public void checkCompliance(ServerObjectRef[] entities,
			ProfileId profileId,
			Future<ComplianceResult[]> checkComplianceFuture) {

		// Validation runs only when a non-blank unique id is given; a null or blank profile id
		// means check against whatever profiles the entities carry. A rejected profile fails the
		// future before any task is spawned.
		try {
			if (profileId != null) {
				String uniqueId = profileId.getUniqueId();
				if (uniqueId != null && uniqueId.trim().length() > 0) {
					_complianceProcessor.validateProfile(profileId);
				}
			}
		} catch (Exception e) {
			_logger.error("[checkCompliance] Invalid profile", e);
			checkComplianceFuture.setException(e);
			return;
		}

		ArrayList<ComplianceResult> results = new ArrayList<ComplianceResult>();

		try {
			// The copy-on-write list lets the filter remove entries while iterating over it, since
			// its iterator walks a snapshot and never throws ConcurrentModificationException.
			List<ServerObjectRef> entityList = removeObjectsNotInXdbAndNoAssociation(new CopyOnWriteArrayList<ServerObjectRef>(
					Arrays.asList(entities)));

			// Every entity was filtered out, so an empty array is delivered rather than an error.
			if (entityList.isEmpty()) {
				checkComplianceFuture.set(results
						.toArray(new ComplianceResult[0]));
				return;
			}

			// Copy-on-write lists again, because the post-processing steps remove entities from
			// them while iterating.
			CopyOnWriteArrayList<ServerObjectRef> objectBacked = new CopyOnWriteArrayList<ServerObjectRef>();
			CopyOnWriteArrayList<ServerObjectRef> nonObjectBacked = new CopyOnWriteArrayList<ServerObjectRef>();
			getEntityByStorageType(entityList, objectBacked, nonObjectBacked);

			// The same blank-id test as validation, so an unset profile id later makes each result
			// carry the sub-profile's own id instead.
			CapabilityBasedProfile profile = new CapabilityBasedProfile();
			if (profileId != null && profileId.getUniqueId() != null
					&& profileId.getUniqueId().trim().length() > 0) {
				profile.setProfileId(profileId);
			}

			ComplianceCheckContext ctx = new ComplianceCheckContext(profile,
					_pbmService, entityList);

			// spawn tasks to do compliance check with VASA provider and tag
			// compliance check
			ArrayList<BaseComplianceTask> taskToWait = new ArrayList<BaseComplianceTask>();
			// taskToWait is reused across phases; waitForTaskComplete empties it on success, so
			// each wait covers only the tasks of its own phase.
			if(!nonObjectBacked.isEmpty()) {
				processTagCompliance(nonObjectBacked, ctx, taskToWait, false);
				waitForTaskComplete(taskToWait);
				postProcessNonObjectTagCompliance(nonObjectBacked, results, ctx);
			}

			// Tag compliance may resolve some object-backed entities and remove them from
			// objectBacked, which is why the VASA phase re-checks emptiness below.
			if(!objectBacked.isEmpty()) {
				processTagCompliance(objectBacked, ctx, taskToWait, true);
				waitForTaskComplete(taskToWait);
				postProcessSubProfileTagComplaince(objectBacked, ctx, profile, results);
			}

			if (!objectBacked.isEmpty()) {
				processObjectStorageVasaCompliance(ctx, objectBacked,
						taskToWait);
				waitForTaskComplete(taskToWait);
				postProcessObjectStorageCompliance(objectBacked, ctx, profile, results);
			}

		} catch (PBMFault e) {
			_logger.error("[CheckCompliance] task failed", e);
			checkComplianceFuture.setException(e);
			return;
		} catch (Exception e) {
			_logger.error("Check compliance task failed", e);
			checkComplianceFuture.setException(e);
			return;
		}

		checkComplianceFuture.set(results.toArray(new ComplianceResult[0]));
	}

	/**
	 * Submits at most one task covering all given objects; a null or empty list adds nothing, so
	 * the following wait returns at once.
	 */
	private void processTagCompliance(List<ServerObjectRef> objects,
			ComplianceCheckContext ctx, List<BaseComplianceTask> taskToWait,
			boolean objectBackedFlag) throws Exception {

		// Go through the list of objects and do tag compliance check
		if (objects != null && objects.size() > 0) {
			TagComplianceTask tagTask = new TagComplianceTask(ctx,
					_inventoryService, _complianceProcessor, objects,
					objectBackedFlag, _tagService);
			tagTask.submit(_executor);
			taskToWait.add(tagTask);
		}

	}

	/**
	 * Any fault recorded under an entity key aborts the whole post-processing; otherwise the
	 * context's tag result is copied in input order.
	 */
	private void postProcessNonObjectTagCompliance(List<ServerObjectRef> objects,
			ArrayList<ComplianceResult> results, ComplianceCheckContext ctx)
			throws PBMFault {

		for (ServerObjectRef entity : objects) {
			// get fault from fault map if has any
			PBMFault fault = ctx.getFaultMap().get(entity.getKey());
			if (fault != null) {
				throw fault;
			}
			results.add(ctx.getNonObjectComplianceResult(entity));
		}
	}

	/**
	 * Walks backwards by index so removing the current entity does not shift entries not yet
	 * visited. An entity whose non-provisioned sub-profile is compliant gets a compliant result
	 * here and is dropped from the list, so it skips the VASA phase.
	 */
	private void postProcessSubProfileTagComplaince(
			List<ServerObjectRef> entityList, ComplianceCheckContext ctx,
			CapabilityBasedProfile profile, List<ComplianceResult> results)
			throws PBMFault {

		// go through every entity to see if any sub profile is compliant
		for (int index = entityList.size() - 1; index >= 0; index--) {
			ServerObjectRef entity = entityList.get(index);
			List<SubProfileComplianceResult> subProfileResults = ctx
					.getSubProfileComplianceResult(entity);

			if (subProfileResults != null) {
				// check if has compliant sub profile
				for (SubProfileComplianceResult subProfileResult : subProfileResults) {
					// Prefer the requested profile id; fall back to the sub-profile's when the
					// check was not restricted to one profile.
					ProfileId resultProfileId = profile.profileId != null ? profile.profileId
							: subProfileResult.profile;
					if (subProfileResult != null
							&& !subProfileResult.isProvsioned()
							&& subProfileResult.getComplianceStatus().equals(
									COMPLIANT)) {
						// create compliance result
						ComplianceResult result = ComplianceResultFactory
								.createComplianceResult(entity, resultProfileId,
										ComplianceStatus.compliant);
						results.add(result);
						entityList.remove(index);
						// Only the first compliant non-provisioned sub-profile produces a result,
						// so no entity is reported twice.
						break;
					}
				}
			}
		}
	}

	/**
	 * Per entity: no sub-profile results means the VASA result is used as is; otherwise the first
	 * provisioned sub-profile is combined with the VASA result, and if none is provisioned the
	 * last non-provisioned one is reported. Each handled entity is removed from the list.
	 */
	private void postProcessObjectStorageCompliance(
			List<ServerObjectRef> entityList, ComplianceCheckContext ctx,
			CapabilityBasedProfile profile, List<ComplianceResult> results)
			throws PBMFault {

		for (ServerObjectRef entity : entityList) {

			List<SubProfileComplianceResult> subProfileResults = ctx
					.getSubProfileComplianceResult(entity);
			boolean foundProvisionedResult = false;
			SubProfileComplianceResult nonProvisionedResult = null;
			PolicyStatus[] nonProvisionedViolatedPolicyStatus = null;
			// go through every sub-profile result to see if any one is
			// provisioned
			if (subProfileResults == null || subProfileResults.isEmpty()) {
				// Removing from the copy-on-write list while iterating is allowed; the loop
				// continues over its snapshot.
				results.add(getComplianceResult(ctx, entity));
				entityList.remove(entity);
				continue;
			}
			for (SubProfileComplianceResult subProfileResult : subProfileResults) {
				if (subProfileResult == null) {
					continue;
				}
				// Non-provisioned entries overwrite earlier ones, so the last one seen wins if no
				// provisioned entry follows.
				if (!subProfileResult.isProvsioned()) {
					nonProvisionedResult = subProfileResult;
					nonProvisionedViolatedPolicyStatus = subProfileResult.getViolatedPolicies();
				} else {
					foundProvisionedResult = true;
					ComplianceResult vasaResult = getComplianceResult(ctx,
							entity);
					// Overall compliance needs both the provisioned sub-profile and the VASA
					// result compliant; either one non-compliant marks the VASA result
					// non-compliant.
					if (subProfileResult.getComplianceStatus().equals(COMPLIANT)
							&& vasaResult.getComplianceStatus().equals(
									COMPLIANT)) {
						// overall compliant
						results.add(vasaResult);
						subProfileResults.remove(subProfileResult);
						entityList.remove(entity);
					} else {
						vasaResult
								.setComplianceStatus(ComplianceStatus.nonCompliant
										.toString());

						// add violated policies
						if (subProfileResult.getViolatedPolicies() != null
								&& subProfileResult.getViolatedPolicies().length > 0) {
							// Merge order is VASA violations first, then sub-profile ones; with
							// VASA [A] and sub-profile [B, C] the result holds [A, B, C]. Merging
							// happens only when the sub-profile has violations, otherwise VASA's
							// own list stays.
							List<PolicyStatus> allViolatedPolicies = new ArrayList<PolicyStatus>();
							if (vasaResult.getViolatedPolicies() != null
									&& vasaResult.getViolatedPolicies().length > 0) {
								allViolatedPolicies.addAll(Arrays
										.asList(vasaResult
												.getViolatedPolicies()));
							}
							if (subProfileResult.getViolatedPolicies() != null && subProfileResult
									.getViolatedPolicies().length > 0) {
								allViolatedPolicies.addAll(Arrays
										.asList(subProfileResult
												.getViolatedPolicies()));
							}
							vasaResult
									.setViolatedPolicies(allViolatedPolicies
											.toArray(new PolicyStatus[0]));
						}

						results.add(vasaResult);
						// Removing from subProfileResults is followed by break, so the for-each
						// over it never advances after the change.
						subProfileResults.remove(subProfileResult);
						entityList.remove(entity);
					}
					break;
				}
			}
			// no provisioned compliance result found, use the last
			// non-provisioned result
			if (!foundProvisionedResult) {
				ProfileId resultProfileId = profile.profileId != null ? profile.profileId
						: nonProvisionedResult.profile;

				ComplianceResult result = ComplianceResultFactory
						.createComplianceResult(
								entity,
								resultProfileId,
								ComplianceStatus.valueOf(nonProvisionedResult
										.getComplianceStatus()));
				if (nonProvisionedViolatedPolicyStatus != null
						&& nonProvisionedViolatedPolicyStatus.length > 0) {
					result.setViolatedPolicies(nonProvisionedViolatedPolicyStatus);
				}

				results.add(result);
				entityList.remove(entity);
			}
		}

	}

	/**
	 * Maps the entity to its virtual object id through the context, throws any fault stored under
	 * that id, and otherwise returns the VASA result stored there by the object storage tasks.
	 */
	private ComplianceResult getComplianceResult(ComplianceCheckContext ctx,
			ServerObjectRef entity) throws PBMFault {
		String vobjectId = ctx.getObjectUuidFromDiskMap(entity);
		// get fault from fault map if has any
		PBMFault fault = ctx.getFaultMap().get(vobjectId);
		if (fault != null) {
			throw fault;
		}
		return ctx.getVasaComplianceResult().get(vobjectId);
	}

	/**
	 * One task per storage container, all submitted before any wait, so containers are checked
	 * concurrently on the shared pool.
	 */
	private void processObjectStorageVasaCompliance(
			ComplianceCheckContext context, List<ServerObjectRef> objects,
			List<BaseComplianceTask> taskToWait) throws Exception {
		Map<String, ArrayList<ServerObjectRef>> groupedEntities = groupEntityByContainer(context, objects);
		for (Map.Entry<String, ArrayList<ServerObjectRef>> entities : groupedEntities
				.entrySet()) {
			String containerUuid = entities.getKey();
			List<ServerObjectRef> entityList = entities.getValue();
			ObjectStorageComplianceTask vasaTask = new ObjectStorageComplianceTask(
					_complianceProcessor, _storageService, _inventoryService,
					context, containerUuid, entityList, _pbmService);
			vasaTask.submit(_executor);
			taskToWait.add(vasaTask);
		}

	}

	private Map<String, ArrayList<ServerObjectRef>> groupEntityByContainer(
			ComplianceCheckContext ctx, List<ServerObjectRef> entityList) {
		Map<String, ArrayList<ServerObjectRef>> groupedEntities = new HashMap<String, ArrayList<ServerObjectRef>>();
		// An entity whose container query throws QsQueryException is left out of every group, and
		// a fault is recorded under its own key, where its VASA result is looked up. Entities of
		// other types are skipped.
		for (ServerObjectRef entity : entityList) {
			try {
				ManagedObjectReference entityRef;

				// A virtual machine is looked up by its own key; a virtual disk key is split into
				// VM id and disk id, and the container of that disk is queried through its owning
				// VM.
				if (entity.getObjectType().equals(
						ServerObjectRef.ObjectType.virtualMachine.toString())) {
					entityRef = new ManagedObjectReference();
					entityRef.setType(entity.getObjectType());
					entityRef.setValue(entity.getKey());
					String containerId = _inventoryService.queryContainerId(
							entityRef, null);
					addEntity(groupedEntities, containerId, entity);
				} else if (entity.getObjectType().equals(
						ServerObjectRef.ObjectType.virtualDiskId.toString())) {
					KeyValue keyValue = PBMUtil.parseVirtualDiskKey(entity
							.getKey());
					String vmId = keyValue.getKey();
					String diskId = keyValue.getValue();
					entityRef = new ManagedObjectReference();
					entityRef
							.setType(ServerObjectRef.ObjectType.virtualMachine
									.toString());
					entityRef.setValue(vmId);
					String containerId = _inventoryService.queryContainerId(
							entityRef, diskId);
					addEntity(groupedEntities, containerId, entity);
				}
			} catch (QsQueryException e) {
				_logger.error("Exception occuded while processing", e);
				PBMFault fault = new PBMFault();
				fault.setMessage("Container query failed for entity " + entity.getKey());
				fault.setFaultCause(e);
				ctx.setObjectKey(entity.getKey(), entity);
				ctx.setFaultMap(entity.getKey(), fault);
			}
		}
		return groupedEntities;
	}

	/**
	 * Gets or creates the list for the container; the put is needed only for a new list. HashMap
	 * accepts a null key, so entities whose container id comes back null share one group.
	 */
	private void addEntity(
			Map<String, ArrayList<ServerObjectRef>> groupedEntities,
			String containerId, ServerObjectRef entity) {
		ArrayList<ServerObjectRef> entities = null;
		if (groupedEntities.containsKey(containerId)) {
			entities = groupedEntities.get(containerId);
		} else {
			entities = new ArrayList<ServerObjectRef>();
		}
		entities.add(entity);
		groupedEntities.put(containerId, entities);
	}

	/**
	 * Mutates and returns the same list, which must tolerate removal during iteration. Entities of
	 * types other than virtual machine and virtual disk are kept if associated with a profile.
	 */
	private List<ServerObjectRef> removeObjectsNotInXdbAndNoAssociation(
			List<ServerObjectRef> objects) {

		for (ServerObjectRef obj : objects) {

			String objType = obj.getObjectType();
			String key = obj.getKey();
			// check if any profile is associated with the entity
			if (!_complianceProcessor.isEntityAssociatedWithProfile(obj)) {
				_logger.error("Remove object not assoicated with profile from list");
				objects.remove(obj);
				continue;
			}

			if (objType.equals(ObjectType.virtualMachine.toString())) {
				ManagedObjectReference virtualMachine = new ManagedObjectReference();
				virtualMachine.setValue(key);
				if (!_inventoryService
						.isValidVirtualMachineWithRetry(virtualMachine)) {
					_logger.error("Remove invalid virtual machine: " + key);
					objects.remove(obj);
				}
			} else if (objType.equals(ObjectType.virtualDiskId.toString())) {
				// A disk key must hold a colon; it is split at the first one, so "vm-1:2000" gives
				// VM "vm-1" and disk "2000".
				int pos = key.indexOf(":");
				if (pos == -1) {
					_logger.error("Remove invalid virtual machine disk: " + key);
					objects.remove(obj);
					continue;
				}
				String virtualMachine = key.substring(0, pos);
				String diskId = key.substring(pos + 1, key.length());
				if (!_inventoryService.isValidVirtualMachineDiskWithRetry(
						virtualMachine, diskId)) {
					_logger.error("Remove invalid virtual machine disk: "
							+ key);
					objects.remove(obj);
				}
			}
		}
		return objects;
	}

	/**
	 * Fills the two output lists from objects. Entities with a null type, another type, or a
	 * failing storage query land in neither list and so get no result at all.
	 */
	private void getEntityByStorageType(List<ServerObjectRef> objects,
			List<ServerObjectRef> objectBacked,
			List<ServerObjectRef> nonObjectBacked) {

		for (ServerObjectRef obj : objects) {

			if (obj.getObjectType() == null) {
				continue;
			}
			try {
				String objType = obj.getObjectType();
				if (objType.equals(ObjectType.virtualMachine.toString())) {
					ManagedObjectReference virtualMachine = new ManagedObjectReference();
					virtualMachine.setValue(obj.getKey());
					if (_inventoryService
							.isVMHomeOnObjectBasedStorageWithRetry(virtualMachine)) {
						// The guard avoids building the message string when debug logging is off.
						if (_logger.isDebugEnabled()) {
							_logger.debug("Virtual Machine " + virtualMachine
							+ " is placed on object storage.");
						}
						objectBacked.add(obj);
					} else {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Virtual Machine " + virtualMachine
							+ " is placed on non object storage.");
						}
						nonObjectBacked.add(obj);
					}
				} else if (objType.equals(ObjectType.virtualDiskId.toString())) {
					KeyValue keyValue = PBMUtil.parseVirtualDiskKey(obj.getKey());
					String diskUuid = keyValue.getValue();
					ManagedObjectReference virtualMachine = new ManagedObjectReference();
					virtualMachine.setValue(keyValue.getKey());

					if (_inventoryService.isVirtualDiskOnObjectBasedStorage(
							virtualMachine, diskUuid)) {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Virtual Machine Disk "
							+ obj.getKey() + " is placed on object storage.");
						}
						objectBacked.add(obj);
					} else {
						if (_logger.isDebugEnabled()) {
							_logger.debug("Virtual Machine Disk "
							+ obj.getKey() + " is placed on non object storage.");
						}
						nonObjectBacked.add(obj);
					}
				}
			} catch (QsQueryException e) {
				_logger.error(
						"While executing query for the given entity  "
								+ obj.getKey() + " of type "
								+ obj.getObjectType()
								+ " query service throws exception ", e);
			}
		}
	}

	/**
	 * Each checked wait, interrupt or timeout becomes a PBMFault with the original as cause; an
	 * ExecutionException carries the task's own exception.
	 */
	private void waitForTaskComplete(
			ArrayList<BaseComplianceTask> taskToWait) throws PBMFault {
		try {
			// Entries are removed once their wait succeeds, so the finally block cancels every task
			// not completed, the timed-out one included. Each task gets its own full timeout, so the
			// total wait can reach the task count times the configured seconds.
			while (taskToWait.size() > 0) {
				for (int index = taskToWait.size() - 1; index >= 0; index--) {
					BaseComplianceTask task = taskToWait.get(index);
					task.getFuture().get(
							SpsConfiguration.getComplianceTaskWaitTimeInSec(),
							TimeUnit.SECONDS);
					taskToWait.remove(index);
				}
			}
		} catch (InterruptedException e) {
			_logger.error("waitForTaskComplete interrupted ", e);
			PBMFault fault = new PBMFault();
			fault.setMessage("InterruptedExeption occurred");
			fault.setFaultCause(e);
			throw fault;
		} catch (ExecutionException e) {
			_logger.error("waitForTaskComplete execution exception ", e);
			PBMFault fault = new PBMFault();
			fault.setMessage("ExecutionException occurred");
			fault.setFaultCause(e);
			throw fault;
		} catch (TimeoutException e) {
			_logger.error("waitForTaskComplete timeout exception ", e);
			PBMFault fault = new PBMFault();
			fault.setMessage("TimeoutException occurred");
			fault.setFaultCause(e);
			throw fault;
		} finally {
			// cancel all un-completed tasks
			for (int index = taskToWait.size() - 1; index >= 0; index--) {
				BaseComplianceTask task = taskToWait.get(index);
				if (task.getFuture() != null) {
					task.getFuture().cancel(true);
				}
			}
		}
	}
}
