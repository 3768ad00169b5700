/*
 * Registers one managed object and starts five consumer threads that share a single unbounded
 * queue of WorkItem objects. trackTask validates the VM, home-profile and disk arguments, wraps
 * them with the task reference into a WorkItem, and enqueues it. Each WorkItemManager thread takes
 * the next item and does the real work later, after the call has returned. spsInit must run after
 * the three required setters and before trackTask or destroy, because it creates the logger,
 * queue, threads and validator that those methods use.
 */
package com.vmware.sps;

import com.vmware.sps.compliance.TrackTaskValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.profile.ComplianceManager;
import com.vmware.vim.binding.sps.VirtualDiskMarker;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Adapter exposing utility function for storing information required to
 * associate an entity (VM or VM disk) to a new or existing storage profile.
 * 
 **/
public class VirtualDiskTaskTracker implements
      com.vmware.vim.binding.sps.VirtualDiskTaskTracker {
   /**
    * Built in spsInit with type and value both set to the simple class name, and handed out
    * unchanged by _getRef.
    */
   private ManagedObjectReference _moRef;

   private AdapterServer _adapterServer;
   private ComplianceManager _complianceManager;
   private InventoryService _inventoryService;

   /**
    * trackTask is the only producer; every WorkItemManager in the pool takes from this same
    * instance, so each queued item is handled by exactly one thread.
    */
   private LinkedBlockingQueue<WorkItem> _workQueue;
   private Validator<Object[]> _validator;

   // Thread Pool for consumers
   private final int THREADPOOL_SIZE = 5;
   /**
    * Parallel to _workItemManagers: thread ii runs manager ii.
    */
   private Thread[] _fixedPool;
   private WorkItemManager[] _workItemManagers;

   private Log _logger;

   @Required
   public void setAdapterServer(AdapterServer adapterServer) {
      this._adapterServer = adapterServer;
   }

   @Required
   public void setComplianceManager(ComplianceManager complianceManager) {
      this._complianceManager = complianceManager;
   }

   @Required
   public void setInventoryService(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }

   /**
    * Some initialization code
    * 
    * @throws Exception
    */
   public void spsInit() throws Exception {
      // The reference is filled in before registration, so the object is never registered while
      // _getRef would still return null.
      _moRef = new ManagedObjectReference();
      _moRef.setType(getClass().getSimpleName());
      _moRef.setValue(getClass().getSimpleName());
      _adapterServer.registerManagedObject(this);
      // The logger is first assigned here, so trackTask needs spsInit to have run.
      _logger = LogFactory.getLog(getClass());
      // Create an unbounded blocking queue
      _workQueue = new LinkedBlockingQueue<WorkItem>();

      // Create a threadpool for consumers
      _fixedPool = new Thread[THREADPOOL_SIZE];
      _workItemManagers = new WorkItemManager[THREADPOOL_SIZE];
      for (int ii = 0; ii < THREADPOOL_SIZE; ++ii) {
         // Each manager gets the same queue and services, so the threads differ only in which item
         // they happen to take.
         _workItemManagers[ii] = new WorkItemManager(_adapterServer, _workQueue,
               _complianceManager, _inventoryService);
         _fixedPool[ii] = new Thread(_workItemManagers[ii]);
         _fixedPool[ii].start();
      }
      _validator = new TrackTaskValidator(_inventoryService, _adapterServer);
   }

   public void destroy() {
      for (Thread worker : _fixedPool) {
         // Only signals each worker; destroy does not wait for the threads to finish, and items
         // still queued are not processed.
         worker.interrupt();
      }
   }

   /**
    * {@inheritDoc}
    */
   public void trackTask(ManagedObjectReference task, ManagedObjectReference vm,
         ManagedObjectReference vmHomeProfile, VirtualDiskMarker[] diskProfile,
         Boolean checkAllCompliance, Future future) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("BEGIN trackTask: " + "task = " + task + ", vm = " + vm
               + ", vmHomeProfile = " + vmHomeProfile + ", diskProfile = "
               + diskProfile + ", checkAllCompliance + " + checkAllCompliance);
      }
      // The task reference is not part of the validated array. On rejection this method neither
      // queues nor completes the future itself; the validator is given the future.
      if (_validator.isValidParam(new Object[] { vm, vmHomeProfile,
            diskProfile }, future)) {
         boolean checkCompliance;
         // A null flag from the caller is treated as false, so no rollup compliance check runs
         // after the task.
         if (checkAllCompliance == null) {
            checkCompliance = false;
         } else {
            checkCompliance = checkAllCompliance;
         }
         WorkItem wi = new WorkItem(task, vm, vmHomeProfile, diskProfile,
               checkCompliance);
         try {
            // The queue is unbounded, so put only blocks if interrupted; on interrupt the item is
            // dropped and the future gets the exception.
            _workQueue.put(wi);
         } catch (InterruptedException e) {
            _logger.error("Task couldn't be added", e);
            // Restores the interrupt flag that the InterruptedException cleared, so code further
            // up can still see it.
            Thread.currentThread().interrupt();
            future.setException(e);
            return;
         }
         // Success here only means the item was queued; the task may still be running and no
         // profile has been associated yet.
         future.set();
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("DONE trackTask");
      }
   }

   /**
    * Returns the MORef of this task tracker
    * 
    * @return ManagedObjectReference MORef
    */
   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }
}
