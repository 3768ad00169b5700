/*
 * Serves one label-style storage capability as a managed object, holding a label, a description
 * and a list of datastore references. Get and query calls answer through the Future passed in,
 * while associate and dissociate change the list. After each associate call with a Future, and
 * after any dissociation that removes a match, getInformation builds a fresh snapshot that is
 * pushed to the inventory service under _objType. Before a datastore is associated, it is detached
 * from any custom capability the parent already reports for it. destroy hands the removal to the
 * parent service.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.sps.compliance.DatastoreValidator;
import com.vmware.sps.compliance.Validator;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.datastore.StorageLabelCapability_Impl;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageLabelCapabilityImpl extends ManagedObjectBase implements
      StorageLabelCapability
{

   protected String _label;
   protected String _description;
   protected String _moId;
   /**
    * Type tag sent to the inventory service on every document update; it stays null until
    * setObjType is called.
    */
   protected String _objType;
   /**
    * Datastore references attached to this capability. They are matched by value only, so the same
    * value is never kept twice.
    */
   protected List<ManagedObjectReference> _allDatastore;
   /**
    * Owning service, asked for a datastore's current capability during association and told to
    * remove this object on destroy.
    */
   protected StorageCapabilityService _parent;

   protected static final Log _logger = LogFactory
         .getLog(StorageLabelCapabilityImpl.class);
   
   /**
    * Checks the arrays given to associate and dissociate; it receives the caller's Future, and
    * those methods return without touching the list when it rejects the input.
    */
   private Validator<ManagedObjectReference[]> datastoreValidator;
   private InventoryService inventoryService;

   public StorageLabelCapabilityImpl(StorageCapabilityService parent,
         InventoryService inventoryService, StorageCapabilityInfo info)
   {
      // The managed object id comes from info and the server guid from configuration; _objType is
      // not set here.
      super(info.getMoId(), SpsConfiguration.getServerGuid());
      this._label = info.getLabel();
      this._description = info.getDescription();
      this._moId = info.getMoId();
      this._allDatastore = new ArrayList<ManagedObjectReference>();
      this._parent = parent;
      this.inventoryService = inventoryService;
      
      datastoreValidator = new DatastoreValidator(inventoryService);
   }
   
   public void setObjType(String objType) {
      this._objType = objType;
   }

   @Override
   public void getDescription(Future<String> result)
   {
      result.set(this._description);
   }

   @Override
   public void getLabel(Future<String> result)
   {
      result.set(this._label);
   }
   
   /**
    * Plain accessor for in-process callers, unlike the Future-based getLabel.
    */
   public String getLabel() {
      return this._label;
   }

   @Override
   public void queryDescription(Future<String> result)
   {
      // Gives the same value as getDescription; both accessor styles read the same field.
      result.set(this._description);
   }

   @Override
   public void queryLabel(Future<String> result)
   {
      result.set(this._label);
   }

   @Override
   public void associateDatastore(ManagedObjectReference[] datastores, Future result)
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug("BEGIN associateDatastore: " + datastores);
      }
      
      // Invalid input ends the call before any state changes; result goes to the validator and is
      // not set here, and no document update is made.
      if(!datastoreValidator.isValidParam(datastores, result)) {
         _logger.error("associateDatastore invalid datastore: " + datastores);
         return;
      }

      // New references are gathered here and appended to _allDatastore only after the loop, so
      // checkDatastoreExist must search both lists to catch a value repeated within one call.
      // Example: input [ds-1, ds-1] with ds-1 not yet held adds ds-1 once and logs a warning for
      // the second.
      ArrayList<ManagedObjectReference> newDatastore = new ArrayList<ManagedObjectReference>();
      for (int i = 0; i < datastores.length; i++)
      {
         _logger.debug("adding datastore: " + datastores[i]);
         if (checkDatastoreExist(newDatastore, datastores[i]))
         {
            _logger
                  .warn("AssociateDatastore: datastore specified already there : "
                        + datastores[i].getValue());
            continue;
         }

         // If the parent reports a capability for this datastore, that capability is told to
         // dissociate it, and future.get() blocks until it finishes.
         CustomLabelCapability existingCap = _parent
               .queryDatastoreCustomCapability(datastores[i]);
                        
         if (existingCap != null)
         {
            ManagedObjectReference[] toDissociate = new ManagedObjectReference[1];
            toDissociate[0] = datastores[i];
            try {
               BlockingFuture future = new BlockingFuture();
               existingCap.dissociateDatastore(toDissociate, future);
               future.get();
            } catch (Exception e) {
               _logger
               .error("AssociateDatastore: Exception while dissociating datastore with other capability", e);
               // A failed dissociation skips only this datastore; the others still go on, and
               // result is still set when the call ends.
               continue;
            }
         }

         // A fresh reference is stored instead of the caller's object, with the caller's value and
         // type but the guid from SpsConfiguration.getVcGuid() in place of the caller's server
         // guid.
         ManagedObjectReference newref = new ManagedObjectReference();
         newref.setValue(datastores[i].getValue());
         newref.setType(datastores[i].getType());
         newref.setServerGuid(SpsConfiguration.getVcGuid());
         newDatastore.add(newref);
      }

      _allDatastore.addAll(newDatastore);

      // The document is rewritten once per call, even when every entry was skipped, and result is
      // completed only after that.
      updateStorageCapabilityDocument();
      
      result.set();
      
      if (_logger.isDebugEnabled())
         _logger.debug("DONE associateDatastore");
   }
   
   /**
    * Unvalidated load path: it keeps the caller's server guid, skips values already held and does
    * not update the inventory document. A null array does nothing.
    */
   public void associateDatastore(ManagedObjectReference[] datastores) {
      if(datastores == null)
         return;
         
      for (int i = 0; i < datastores.length; i++)
      {
         // Passing null searches only the held list; repeats inside one input array are still
         // caught, because each reference is added to _allDatastore right away.
         if (checkDatastoreExist(null, datastores[i])) continue;
         ManagedObjectReference newref = new ManagedObjectReference();
         newref.setValue(datastores[i].getValue());
         newref.setType(datastores[i].getType());
         newref.setServerGuid(datastores[i].getServerGuid());
         _allDatastore.add(newref);
      }

   }
   
   @Override
   public void dissociateDatastore(ManagedObjectReference[] ds, Future result)
   {
      if(_logger.isDebugEnabled()) {
         _logger.debug("BEGIN dissociateDatastore: ds = " + ds);
      }
      
      // On invalid input nothing is removed and result is not set here.
      if(!datastoreValidator.isValidParam(ds, result)) {
         return;
      }
      
      dissociateDatastoreInt(ds);
      result.set();
      
      if(_logger.isDebugEnabled()) {
         _logger.debug("DONE dissociateDatastore");
      }
   }
   
   /**
    * Removes held references whose value matches an entry of ds, ignoring type and guid; ds and
    * its entries must be non-null. The inventory document is rewritten only if something was
    * removed, so dissociating an unknown datastore causes no update.
    */
   public void dissociateDatastoreInt(ManagedObjectReference[] ds)
   {
      boolean touched = false;
      for (int i = 0; i < ds.length; i++)
      {
         for (Iterator<ManagedObjectReference> iter = _allDatastore.iterator(); iter
               .hasNext();)
         {
            ManagedObjectReference md = iter.next();
            if (md.getValue().equals(ds[i].getValue()))
            {
               touched = true;
               _logger.debug("Found matching datastore");
               iter.remove();
               // Only the first match is removed, which is enough when values are held once, as
               // both associate paths keep them.
               break;
            }
         }
      }
      if(touched)
         updateStorageCapabilityDocument();
      
      
   }
   
   @Override
   public void destroy(Future result)
   {
      if (_logger.isDebugEnabled()){
         _logger.debug("BEGIN destroy");
      }
         
      // The parent performs the removal; the datastore list held here is not cleared.
      _parent.removeCapability(this._getRef());
      result.set();
      
      if (_logger.isDebugEnabled()){
         _logger.debug("DONE destroy");
      }
   }

   @Override
   public void getDatastore(Future<ManagedObjectReference[]> result)
   {
      // The caller gets a new array, so it can't resize _allDatastore through it, though the
      // reference objects inside are shared.
      ManagedObjectReference[] datastoreArray = new ManagedObjectReference[this._allDatastore
            .size()];
      _allDatastore.toArray(datastoreArray);
      result.set(datastoreArray);
   }

   @Override
   public void queryDatastore(Future<ManagedObjectReference[]> result)
   {
      if (_logger.isDebugEnabled())
         _logger.debug("BEGIN queryDatastore");
      getDatastore(result);
      if (_logger.isDebugEnabled())
         _logger.debug("DONE queryDatastore");
   }

   public StorageLabelCapability_Impl.InformationImpl getInformation()
   {
      // Builds the snapshot used both by queryInformation and by every inventory update, with the
      // datastores copied into a new array.
      StorageLabelCapability_Impl.InformationImpl info = new StorageLabelCapability_Impl.InformationImpl();
      info.setCapability(this._getRef());
      info.setLabel(this._label);
      info.setDescription(this._description);
      ManagedObjectReference[] snapshotArray = new ManagedObjectReference[this._allDatastore
            .size()];
      _allDatastore.toArray(snapshotArray);
      info.setDatastore(snapshotArray);
      return info;
   }

   @Override
   public void queryInformation(
         Future<StorageLabelCapability.Information> result)
   {
      result.set(getInformation());
   }

   public void updateStorageCapabilityDocument()
   {
      // _objType is passed as it stands, so it is null if setObjType was never called.
      inventoryService.updateStorageCapability(getInformation(), this._getRef(), _objType);
   }

   /**
    * True when ref's value is already held or already queued in newDatastore; a null or empty
    * newDatastore means only the held list is searched. Only getValue is compared, so two
    * references with the same value and different types count as one.
    */
   private boolean checkDatastoreExist(ArrayList<ManagedObjectReference> newDatastore,
         ManagedObjectReference ref)
   {

      for (ManagedObjectReference m : _allDatastore)
      {
         if (m.getValue().equals(ref.getValue()))
            return true;
      }

      if(newDatastore == null || newDatastore.size() == 0)
         return false;
      
      for (ManagedObjectReference m : newDatastore)
      {
         if (m.getValue().equals(ref.getValue()))
            return true;
      }

      return false;
   }
 
   /* Static method to generate datastore QId that constructs an
      entity reference (ER) given the vc server guid and Datastore MoRef. */
   public static String getDatastoreQsId(ManagedObjectReference dsMoRef) {
      String qsId = "xlink:href=\"urn:vmomi:Datastore:";
      // Example: value datastore-12 yields xlink:href="urn:vmomi:Datastore:datastore-12:G"
      // followed by nothing, where G is SpsConfiguration.getVcGuid().
      String dsQid = String.format("%s:%s\"", dsMoRef.getValue(),
            SpsConfiguration.getVcGuid());

      qsId += dsQid;
      return qsId;
   }
}
