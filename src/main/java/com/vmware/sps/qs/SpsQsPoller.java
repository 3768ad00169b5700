/*
 * Runs a fixed list of notifiers periodically on one scheduler thread. After the setters inject
 * services, spsInit builds the list. It holds a VASA provider notifier and a VC provider notifier
 * that feeds datastore and VM change notifiers, tagged with the vCenter instance uuid read over an
 * admin vpxd connection. start then calls run every 10 seconds after a 10 second delay, and each
 * run calls update on every notifier in list order. stop shuts the scheduler down for good,
 * because the executor is never recreated.
 */
package com.vmware.sps.qs;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityServiceImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.qs.notify.AtomFeedEntryNotifier;
import com.vmware.sps.qs.notify.DatastoreChangeNotifier;
import com.vmware.sps.qs.notify.QsInfoNotifier;
import com.vmware.sps.qs.notify.VasaProviderInfoNotifier;
import com.vmware.sps.qs.notify.VcProviderNotifier;
import com.vmware.sps.qs.notify.VmChangeNotifier;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.sps.datastore.StorageCapabilityService;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SPS is poller to pull updates from VC substrate.
 * 1. Notify VASA provider registration change
 */
public class SpsQsPoller implements Runnable {

   /**
    * A single thread, so runs never overlap; at a fixed rate, a run that overruns the period
    * delays the next one rather than running beside it.
    */
   private ScheduledExecutorService scheduler =
      Executors.newScheduledThreadPool(1);
   private long               _pollingPeriod = 0;
   private long               _initialDelay = 0;

   private AdapterServer      _adapterServer;
   private InventoryService   _inventoryService;
   private StorageCapabilityServiceImpl _storageCapabilityService;
   private ProfileManager     _storageProfileManager;
   private PBMMetadataFactory _pbmMetadataFactory;
   private PBMProfileFactory  _pbmProfileFactory;

   private static Log         _logger =
         LogFactory.getLog(SpsQsPoller.class);

   /**
    * Both values are seconds, because start schedules with TimeUnit.SECONDS.
    */
   private static final long DEFAULT_INITIAL_DELAY_SEC = 10; // 10sec
   private static final long DEFAULT_POLLING_PERIOD_SEC = 10; // 10sec

   private List<QsInfoNotifier> _notifierList = new ArrayList<QsInfoNotifier>();

   public SpsQsPoller() {
      _pollingPeriod = DEFAULT_POLLING_PERIOD_SEC;
      _initialDelay = DEFAULT_INITIAL_DELAY_SEC;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }
   /**
    * Casts to StorageCapabilityServiceImpl, so any other implementation fails here with
    * ClassCastException.
    */
   public void setStorageCapabilityService(StorageCapabilityService service) {
      _storageCapabilityService = (StorageCapabilityServiceImpl)service;
   }
   public void setStorageProfileManager(ProfileManager storageProfileManager) {
      _storageProfileManager = storageProfileManager;
   }
   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }
   public void setPbmMetadataFactory(PBMMetadataFactory pbmMetadataFactory) {
      _pbmMetadataFactory = pbmMetadataFactory;
   }
   public void setPbmProfileFactory(PBMProfileFactory pbmProfileFactory) {
      _pbmProfileFactory = pbmProfileFactory;
   }

   // Init method adding the atom feed notifiers
   public void spsInit() throws QsQueryException{
      // The setters must run first, since each notifier receives the injected services when it is
      // built. spsInit should also finish before start, so the scheduler thread iterates a
      // complete list; each call appends another set of notifiers.
      _notifierList.add(new VasaProviderInfoNotifier(
            _inventoryService, _storageCapabilityService,
            _pbmMetadataFactory, _pbmProfileFactory));
      _notifierList.add(new VcProviderNotifier(_inventoryService, Arrays.<AtomFeedEntryNotifier>asList(
            new DatastoreChangeNotifier(_adapterServer, _inventoryService, _storageCapabilityService),
            new VmChangeNotifier(_adapterServer, _storageProfileManager, _inventoryService)),
            getVcServerGuid()));
   }

   /**
    * Opens an admin vpxd connection and reads the vCenter instance uuid; if this throws, spsInit
    * fails after the VASA provider notifier has already been added.
    */
   private String getVcServerGuid() {
      VpxdConnection connection = VpxdConnectionFactory
            .getAdminConnection(SpsConfiguration.getVpxdUrl(),
                  SpsConfiguration.getExtensionKey(), false);
      return connection.getServiceContent().getAbout().getInstanceUuid();
   }

   public void start () {
      scheduler.scheduleAtFixedRate(this, _initialDelay, _pollingPeriod, TimeUnit.SECONDS);
   }

   public void stop () {
      // Stops future runs while a run already in progress finishes; start afterwards is rejected
      // by the executor.
      scheduler.shutdown();
   }

   @Override
   public void run() {
       for (QsInfoNotifier notifier : _notifierList) {
          try {
             // Each notifier is guarded separately: a failure is logged and the remaining ones
             // still run. Because no exception leaves run, the fixed-rate schedule is not
             // cancelled.
             notifier.update();
          } catch (Exception e) {
             _logger.error("Poll AtomFeed task error.", e);
          }
       }
   }
}
