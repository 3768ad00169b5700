/*
 * Each instance is a consumer loop on the shared work queue. For every WorkItem it blocks on a
 * property-collector filter until the vCenter task reaches success or error. It then picks the
 * affected VM, either the one given explicitly or one taken from the task result. Next it applies
 * the home-profile change and one association or dissociation per disk marker. Last, if asked, it
 * runs a rollup compliance check. When the item carries no VM, the case is treated as a candidate:
 * associations skip validation and disk removals are skipped.
 */
package com.vmware.sps;

import com.vmware.sps.profile.ComplianceManager;
import com.vmware.sps.profile.StorageProfile;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.impl.sps.VirtualDiskMarkerImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.TaskInfoImpl;
import com.vmware.vim.binding.impl.vim.storageDrs.ApplyRecommendationResultImpl;
import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskInfo.State;
import com.vmware.vim.binding.vim.storageDrs.ApplyRecommendationResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Filter;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Helper class to process a Work Item specified for a Task
 * 
 */
public class WorkItemManager implements Runnable {
	private static Logger _log = Logger
			.getLogger(WorkItemManager.class.getName());
	private final AdapterServer _adapterServer;
	private final ComplianceManager _complianceManager;
	private final LinkedBlockingQueue<WorkItem> _workQueue;
	private InventoryService _inventoryService;
	/**
	 * Placeholder with state queued, returned by checkTaskUpdate when an update carries no
	 * assigned info, so the wait loop keeps going.
	 */
	private TaskInfo _queuedTaskInfo;
	/**
	 * With 3 attempts and 10 seconds between them, a disk that never appears costs 3 lookups and
	 * 30 seconds, because a sleep follows every failed attempt, including the last.
	 */
	private static final int MAX_DISK_PROFILE_ASSOCIATION_ATTEMPTS = 3;
	private static final int SLEEP_TIME_BETWEEN_ASSOCIATION_ATTEMPTS_SECONDS = 10;

	/**
	 * Constructor
	 * 
	 * @param adapterServer
	 * @param workItemQueue
	 * @param complianceManager
	 * @param inventoryService
	 */
	public WorkItemManager(AdapterServer adapterServer,
			LinkedBlockingQueue<WorkItem> workItemQueue,
			ComplianceManager complianceManager,
			InventoryService inventoryService) {
		_adapterServer = adapterServer;
		_workQueue = workItemQueue;
		_complianceManager = complianceManager;
		_inventoryService = inventoryService;
		_queuedTaskInfo = new TaskInfoImpl();
		_queuedTaskInfo.setState(State.queued);
	}

	/**
	 * Run a WorkItem
	 */
	@Override
	public void run() {
		// The loop ends only when the thread is interrupted (VirtualDiskTaskTracker.destroy); any
		// other exception from one item is logged and the thread takes the next item.
		while (true) {
			try {
				// Blocks until an item is available; an interrupt here ends the thread.
				WorkItem workItem = _workQueue.take();
				runWorkItem(workItem);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				_log.error(
						"WorkItemManager: run: "
								+ "Exception caught while waiting for Task Completion",
						e);
			}
		}
	}

	/**
	 * Helper method for running a WorkItem
	 * 
	 * @param workItem
	 * @throws Exception 
	 */
	public void runWorkItem(WorkItem workItem) throws Exception {
		// Throws unless the task reached success, so for a failed task no profile is touched and
		// the compliance check in the finally below is never reached.
		Object result = waitForTaskCompletion(workItem);
		ManagedObjectReference affectedVMMor = determineAffectedVM(workItem,
				result);
		if (affectedVMMor == null) {
			_log.debug("RunWorkItem: No VM");
			return;
		}
		// Fills in the vCenter GUID from configuration when the reference lacks one, before it is
		// used for any association.
		if (affectedVMMor.getServerGuid() == null) {
			affectedVMMor.setServerGuid(SpsConfiguration.getVcGuid());
		}
		// The finally runs the compliance check even if an association step throws; that exception
		// still propagates to run, which logs it.
		try {
			processHomeProfileChanges(affectedVMMor, workItem);
			processDiskProfileChanges(affectedVMMor, workItem);
		} finally {
			checkPostTaskCompliance(affectedVMMor, workItem);
		}

	}

	private void checkPostTaskCompliance(
			ManagedObjectReference affectedVMMor, WorkItem workItem) {
		if (workItem.getCheckAllCompliance()) {
			try {
				_complianceManager.checkRollupComplianceForVm(
						new ManagedObjectReference[] { affectedVMMor },
						_adapterServer);
			} catch (InvalidArgument errorCreatingResult) {
				_log.error("WorkItemManager: error checking compliance",
						errorCreatingResult);
			}
		}
	}

	private ManagedObjectReference determineAffectedVM(WorkItem workItem,
			Object result) {
		ManagedObjectReference affectedVMMor = null;
		// An explicit VM in the item always wins over whatever the task returned.
		affectedVMMor = workItem.getVm();
		if (affectedVMMor != null) {
			return affectedVMMor;
		}
		if (result instanceof ManagedObjectReference) {
			_log.debug("RunWorkItem: Return value is of type "
					+ "ManagedObjectReference");
			affectedVMMor = (ManagedObjectReference) result;
			return affectedVMMor;

		} else if (result instanceof ApplyRecommendationResult) {
			_log.debug("RunWorkItem: Return value is of type "
					+ "ApplyRecommendationResult");
			// The result is cast to the Impl class to read the VM.
			affectedVMMor = ((ApplyRecommendationResultImpl) result).getVm();
			return affectedVMMor;
		}
		// Any other result type, including null, yields no VM and runWorkItem returns without
		// changes.
		return null;
	}

	private Object waitForTaskCompletion(WorkItem workItem) throws Exception {
		try {
			return waitForTask(workItem.getTask());
		} catch (Exception e) {
			_log.error("RunWorkItem: "
					+ "Exception caught while waiting for Task Completion", e);
			throw e;
		}
	}

	private void processHomeProfileChanges(
			ManagedObjectReference affectedVMMor,
			WorkItem workItem) {
		// There are three cases. A given profile is associated. With no profile but an explicit
		// VM, the current home association is removed. With neither, a candidate keeps its
		// associations.
		if (workItem.getVmHomeProfile() != null) {
			addProfileAssociationForHomeProfile(affectedVMMor, workItem);
		} else if (workItem.getVm() != null) {
			removeHomeProfileAssociation(affectedVMMor);
		}
	}

	private void addProfileAssociationForHomeProfile(
			ManagedObjectReference affectedVMMor,
			WorkItem workItem) {
		String profileId = workItem.getVmHomeProfile().getValue();
		StorageProfile sp = _inventoryService.getStorageProfile(_adapterServer,
				profileId);
		if (sp == null) {
			_log.error("WorkItemManager: "
					+ "Could not find the profile for given profileId: "
					+ profileId);
		} else {
			ManagedObjectReference[] affectedOnes = new ManagedObjectReference[] { affectedVMMor };
			// A VM that came from the task result is associated without validation, while an
			// explicitly named VM goes through associateEntities.
			if (workItem.getVm() == null) {
				sp.associateEntitiesWithoutValidation(affectedOnes);
			} else {
				sp.associateEntities(affectedOnes);
			}
		}
	}

	private void removeHomeProfileAssociation(
			ManagedObjectReference affectedVMMor) {
		StorageProfile otherSP = _inventoryService.getStorageProfileForVM(
				_adapterServer, affectedVMMor);
		if (otherSP != null) {
			otherSP.dissociateEntities(new ManagedObjectReference[] { affectedVMMor });
		}
	}

	private void processDiskProfileChanges(
			ManagedObjectReference vmId,
			WorkItem workItem) {
		VirtualDiskMarker[] diskProfile = workItem.getDisks();
		if (diskProfile == null) {
			return;
		}
		// True when the VM was derived from the task result rather than passed in.
		boolean isCandidate = workItem.getVm() == null;
		for (int ii = 0; ii < diskProfile.length; ++ii) {
			VirtualDiskMarkerImpl diskProf = (VirtualDiskMarkerImpl) diskProfile[ii];

			// If null then we are removing Disk Profile assoc.
			if (diskProf.getProfile() == null) {
				// If VM moreRef is null we are making a predict call
				if (isCandidate) {
					// Markers without a profile on a candidate VM are skipped, so nothing is
					// dissociated for it.
					continue;
				}
				removeDiskProfileAssociation(vmId, diskProf);
			} else {
				setDiskProfileAssociation(vmId, diskProf);
			}
		}
	}

	private void setDiskProfileAssociation(
			ManagedObjectReference vmId,
			VirtualDiskMarkerImpl diskProf) {
		String profileId = diskProf.getProfile().getValue();
		final StorageProfile sp = _inventoryService.getStorageProfile(
				_adapterServer, profileId);
		if (sp == null) {
			_log.error("WorkItemManager: "
					+ "Could not find the profile for given profileId: "
					+ profileId);
			return;
		}
		// Association polls for the disk key with retries, whereas removal looks it up once.
		Integer diskKey = tryToObtainDiskKey(
				vmId, diskProf,
				MAX_DISK_PROFILE_ASSOCIATION_ATTEMPTS,
				SLEEP_TIME_BETWEEN_ASSOCIATION_ATTEMPTS_SECONDS);
		if (diskKey == null) {
			_log.error("workItemManager: "
					+ "Could not find disk for: vmId" + vmId.getValue());
			return;
		}
		VirtualMachineDiskImpl vmDisk = new VirtualMachineDiskImpl();
		vmDisk.setVm(vmId);
		vmDisk.setDiskKey(diskKey);
		VirtualMachineDisk[] vmDisks = new VirtualMachineDisk[] { vmDisk };
		try {
			// get blocks until the association completes. Any failure is logged and swallowed so
			// the remaining disk markers are still processed.
			Future future = new BlockingFuture();
			sp.associateVirtualDisk(vmDisks, future);
			future.get();
		} catch (Exception taskFaultException) {
			_log.error(
					"VirtualTaskTracker:associateDisk: "
							+ "Exception while associating vmDisk with storage profile",
					taskFaultException);
		}
	}

	private Integer tryToObtainDiskKey(ManagedObjectReference vmId,
			VirtualDiskMarkerImpl diskProf, int maxNoOfAttempts,
			int timeToWaitInSecondsBetweenAttempts) {
		Integer diskKey = null;
		for (int ii = 0; ii < maxNoOfAttempts; ++ii) {
			diskKey = getDiskKey(vmId, diskProf);
			if (diskKey != null) {
				break;
			}
			try {
				// Seconds to milliseconds, e.g. 10 becomes 10000.
				int millis = timeToWaitInSecondsBetweenAttempts * 1000;
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// The interrupt is logged and the loop moves on to its next attempt.
				_log.warn("Sleep got interrupted in attemptToObtainDiskKey");
			}
		}
		if (diskKey == null) {
			_log.error("Could not get diskKey after "
					+ maxNoOfAttempts
					+ " with "
					+ timeToWaitInSecondsBetweenAttempts
					+ " seconds"
					+ " of sleep time in between, for vm "
					+ "vmId" + vmId.getValue());
		}
		return diskKey;
	}

	private void removeDiskProfileAssociation(
			ManagedObjectReference vmId,
			VirtualDiskMarkerImpl diskProf) {
		// A single lookup with no retry; a missing key only logs and skips this disk.
		Integer diskKey = getDiskKey(vmId, diskProf);
		if (diskKey == null) {
			_log.error("Could not remove profile from the disk in VM "
					+ "configuration, diskKey null, for vm: vmId: "
					+ vmId.getValue());
			return;
		}
		VirtualMachineDiskImpl vmDisk = new VirtualMachineDiskImpl();
		vmDisk.setVm(vmId);
		vmDisk.setDiskKey(diskKey);
		// The profile to dissociate is the one currently attached to this disk, not anything named
		// in the marker.
		StorageProfile sp = _inventoryService.getStorageProfileForVMDisk(
				_adapterServer, vmDisk);
		if (sp == null) {
			_log.debug("WorkItemManager:"
					+ " Could not find profile associated with disk");
			return;
		}
		VirtualMachineDisk[] vmDisks = new VirtualMachineDisk[] { vmDisk };
		try {
			Future future = new BlockingFuture();
			sp.dissociateVirtualDisk(vmDisks, future);
			future.get();
		} catch (Exception taskFaultException) {
			_log.error(
					"VirtualTaskTracker:dissociateDisk: "
							+ "Exception while dissociating vmDisk with "
							+ "other storage profile: ", taskFaultException);
		}
	}

	/**
	 * Wait for the passed in task to reach a terminal state
	 * 
	 * @param task
	 *            The task to wait for
	 * @return The result of the task
	 * @throws Exception
	 *             The task did not reach 'success', the exception thrown by the
	 *             connection
	 */
	Object waitForTask(ManagedObjectReference task) throws Exception {
		// Connect to vpxd and retrieve information used to interact with vpxd
		VpxdConnection connection = VpxdConnectionFactory.getAdminConnection(
				SpsConfiguration.getVpxdUrl(),
				SpsConfiguration.getExtensionKey(), true);
		connection.getService();
		// The property collector reference comes from the service content, and a stub is built
		// over it for the filter and update calls.
		ManagedObjectReference propertyCollectorMoRef = connection
				.getServiceContent().getPropertyCollector();
		PropertyCollector propertyCollectorStub = connection.createStub(
				PropertyCollector.class, propertyCollectorMoRef);

		ManagedObjectReference filterMoRef = createPropertyCollectorFilterForTaskInfo(
				task, propertyCollectorStub);

		TaskInfo taskInfo = null;
		TaskInfo.State taskState = null;
		// The empty version asks for the full current state first. Each later call passes the
		// version just returned, so only newer changes come back.
		String version = "";
		UpdateSet updateSet;
		do {
			try {

				updateSet = propertyCollectorStub.waitForUpdates(version);
			} catch (Exception exception) {
				_log.error("unexpected exception", exception);
				// A failed wait ends the wait with the connection's exception.
				throw exception;
			}

			version = updateSet.getVersion();
			taskInfo = checkTaskUpdate(updateSet);

			// Only success or error leave the loop; an update without task info yields the queued
			// placeholder and another wait.
			taskState = taskInfo.getState();
			if (taskState == State.success) {
				break;
			}
			if (taskState == State.error) {
				break;
			}
			// Continue
		} while (true);

		// Clean up the filter
		Filter filterStub = connection.createStub(Filter.class, filterMoRef);
		// The filter is destroyed once the loop ends, before the result is returned or the error
		// thrown.
		filterStub.destroy();

		// Get result
		if (taskState == State.success) {
			_log.info("Wait for task completed successfully: "
					+ taskInfo.getResult());
			return taskInfo.getResult();
		} else {
			_log.error("Invalid task state: " + taskState);
			// An error state becomes a message-less RuntimeException, which aborts runWorkItem and
			// is logged by run.
			throw new RuntimeException();
		}
	}

	private ManagedObjectReference createPropertyCollectorFilterForTaskInfo(
			ManagedObjectReference task,
			PropertyCollector propertyCollectorStub) throws Exception {
		// Watch the "info" property of the task
		PropertySpec propSpec = new PropertySpec();
		// The type name for "Task" is resolved through the VMODL type map rather than written out.
		propSpec.setType(VmodlTypeMap.Factory.getTypeMap()
				.getVmodlType("Task").getTypeName());
		propSpec.setPathSet(new String[] { "info" });
		// Plain copy of the task reference used as the filter object
		ManagedObjectReference taskMoRef = new ManagedObjectReference();
		taskMoRef.setValue(task.getValue());
		taskMoRef.setType(task.getType());
		taskMoRef.setServerGuid(task.getServerGuid());

		ObjectSpec objectSpec = new ObjectSpec();
		objectSpec.setObj(taskMoRef);
		// An empty select set means no traversal, so only the task object itself is watched.
		objectSpec.setSelectSet(new SelectionSpec[] {});

		FilterSpec fSpec = new FilterSpec();
		fSpec.setObjectSet(new ObjectSpec[] { objectSpec });
		fSpec.setPropSet(new PropertySpec[] { propSpec });

		ManagedObjectReference filterMoRef = null;
		try {

			// The false argument asks the property collector for full property values rather than
			// partial updates.
			filterMoRef = propertyCollectorStub.createFilter(fSpec, false);
		} catch (Exception exception) {
			_log.error("Exception when creating property collector filter.",
					exception);
			throw exception;
		}
		return filterMoRef;
	}

	private TaskInfo checkTaskUpdate(UpdateSet updateSet) {
		// Returns the first assignment of "info" found across all filters and objects; later
		// changes in the same update set are ignored.
		for (FilterUpdate filterUpdate : updateSet.getFilterSet()) {
			if (filterUpdate.getObjectSet() == null) {
				continue;
			}
			for (ObjectUpdate objectUpdate : filterUpdate.getObjectSet()) {
				if (objectUpdate.getChangeSet() == null) {
					continue;
				}
				for (Change change : objectUpdate.getChangeSet()) {
					if (change.getOp() == Change.Op.assign) {
						if (change.getName().equals("info")) {
							return (TaskInfo) change.getVal();
						}
					}
				}
			}
		}
		return _queuedTaskInfo;
	}

	private Integer getDiskKey(ManagedObjectReference vmId,
			VirtualDiskMarkerImpl diskProf) {
		// A positive key in the marker is used directly, e.g. 2000 returns 2000. A null, zero or
		// negative key falls back to the inventory lookup, which needs a controller type name, so
		// key 0 with no controller type gives null.
		if (diskProf.getDiskKey() != null && diskProf.getDiskKey() > 0) {
			return diskProf.getDiskKey();
		}
		if (diskProf.getControllerType() == null
				|| diskProf.getControllerType().getName() == null) {
			return null;
		}
		String deviceKeyStr = _inventoryService.getDiskKey(vmId, diskProf);
		if (deviceKeyStr == null) {
			return null;
		}

		try {
			// A key string that does not parse is logged and treated like a missing key.
			return Integer.parseInt(deviceKeyStr);
		} catch (NumberFormatException e) {
			_log.error("getDiskKey failed, could not parse deviceKey: "
					+ deviceKeyStr, e);
			return null;
		}
	}
}
