/*
 * Keeps storage profiles in step with virtual machine lifecycle events that arrive as atom feed
 * entries. A caller stores an entry with setAtomFeedEntry and then calls update. update splits the
 * entry's object id, ignores any object that is not a VirtualMachine, and handles create, edit and
 * delete events. It records the VM's disk list in a per-VM cache, compares that list on edits, and
 * dissociates removed disks or a deleted VM from their profiles. reset instead compares each
 * profile's recorded VMs and disks with the current inventory, dissociates whatever no longer
 * exists and empties the cache.
 */
package com.vmware.sps.qs.notify;

import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.profile.StorageProfile;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>VmChangeNotifier</code> dissociates vmdisks and vms
 * from storage profiles based on the returned atom feed entry. 
 */
public class VmChangeNotifier implements AtomFeedEntryNotifier {   
	private AdapterServer _adapterServer;
	private ProfileManager _profileManager;
	/**
	 * Holds the last entry handed to setAtomFeedEntry; update reads it and does nothing while it
	 * is null.
	 */
	private AtomFeedEntry _entry;
	private InventoryService _inventoryService;
	//<vm, diskList>
	private Map<ManagedObjectReference, List<VirtualMachineDiskImpl>> _vmToVirtualDiskCache;
	private static Log _logger = LogFactory.getLog(VmChangeNotifier.class);
	
	/**
	 * 
	 * @param adapterServer adapterServer used to get specific storage profile
	 * @param profileManager profileManager used to all the storage profile
	 * 
	 */
	public VmChangeNotifier(AdapterServer adapterServer, 
			ProfileManager profileManager,
			InventoryService inventoryService){
		_adapterServer = adapterServer;
		_profileManager = profileManager;
		_inventoryService = inventoryService;
		// The cache map must exist before any event is handled, because every change type and
		// reset use it without a null check.
		initCache();
	}
	
	private void initCache(){
		_vmToVirtualDiskCache = new HashMap<ManagedObjectReference, List<VirtualMachineDiskImpl>>();
	}
	
	/**
	 * The id has already been split by ID_SEPARATOR: part 2 gives the type, part 3 the value and
	 * part 4 the server GUID, so the id needs at least five parts. A new reference is built for
	 * each event, so cache lookups depend on reference equality, not identity.
	 */
	private ManagedObjectReference createVm(String[] objIdStrings){
		ManagedObjectReference vm = new ManagedObjectReference();
		vm.setValue(objIdStrings[3]);
		vm.setType(objIdStrings[2]);
		vm.setServerGuid(objIdStrings[4]);
		
		return vm;
	} 
	
	public void setAtomFeedEntry(AtomFeedEntry entry) {
		 _entry = entry;
	}

    /**
     * Updates storage profile data based on the atomEntry.
     */
	public void update() throws QsQueryException{
		// With no entry set, update is a no-op rather than a failure.
		if (_entry == null) return;
		updateForVmChange(_entry);
	}   
	
	private void updateForVmChange(AtomFeedEntry atomEntry){
		String[] objIdStrings = atomEntry.getObjectId().toString().split(ID_SEPARATOR);
		// Events for any other object type return here without touching the cache or any profile.
		if (!"VirtualMachine".equals(objIdStrings[2])) return;
		if (atomEntry.getChangeType() == AtomFeedEntry.ChangeType.DELETE){
			//update cache
			_logger.debug("Virutal machine"+objIdStrings[3]+" is deleted, so updating cache");
			ManagedObjectReference vm = createVm(objIdStrings);
			
			// The disk list is read before the entry is removed so it can still be dissociated. A
			// VM that was never cached gives null, and its disks are skipped.
			List<VirtualMachineDiskImpl> vmdisks = _vmToVirtualDiskCache.get(vm);
			_vmToVirtualDiskCache.remove(vm);
			
			_logger.debug("start to disassociate storage policy from virtual disk");
			// The VM's profile is looked up here; when it is null, the VM step further down does
			// nothing.
			StorageProfile sp = _inventoryService.getStorageProfileForVM(_adapterServer, vm);
			if (vmdisks!=null)
				disAssociateDiskFromProfile(vmdisks);
			
			_logger.debug("start to disassociate storage policy from vm");
			disAssociateVmFromProfile(sp, vm);
			
			_logger.info("Successfully update SPS related info for removing VirtualMachine "+objIdStrings[3]);
		}else if (atomEntry.getChangeType() == AtomFeedEntry.ChangeType.CREATE){
			//update cache
			_logger.debug("Virtual machine"+objIdStrings[3]+" is created, so updating cache");
			ManagedObjectReference vm = createVm(objIdStrings);
			
			// A created VM only has its current disks queried and cached; no profile is changed.
			List<VirtualMachineDiskImpl> vmdisks = _inventoryService.queryVmDisk(new ManagedObjectReference[]{vm});
			_vmToVirtualDiskCache.put(vm, vmdisks);
			_logger.info("Successfully update SPS related info for creating VirtualMachine "+objIdStrings[3]);
		}else if (atomEntry.getChangeType() == AtomFeedEntry.ChangeType.EDIT){
			_logger.debug("Virtual machine"+objIdStrings[3]+" is edited, so updating cache");
			ManagedObjectReference vm = createVm(objIdStrings);

			List<VirtualMachineDiskImpl> oldVmdisks = _vmToVirtualDiskCache.get(vm);
			// The cached list is the VM's disks before the edit and the queried list is its disks
			// now; disks present only in the old list count as removed.
			List<VirtualMachineDiskImpl> newVmdisks = _inventoryService.queryVmDisk(new ManagedObjectReference[]{vm});
			
			// a vm missing from the cache has no known disks to compare against
			List<VirtualMachineDiskImpl> deletedVmdisks = (oldVmdisks == null)
					? new ArrayList<VirtualMachineDiskImpl>()
					: getDeletedVmdisk(newVmdisks,oldVmdisks);
			
			// The cache takes the new list before dissociation runs. For example, old disk keys
			// 2000 and 2001 and a new key of 2000 cache [2000] and then dissociate 2001.
			_vmToVirtualDiskCache.put(vm, newVmdisks);
			
			disAssociateDiskFromProfile(deletedVmdisks);
			_logger.info("Successfully update SPS related info for editing VirtualMachine "+objIdStrings[3]);
		}
	}
	
	/**
	 * An exception for one disk is logged rather than thrown, and the loop goes on with the next
	 * disk.
	 */
	private void disAssociateDiskFromProfile(List<VirtualMachineDiskImpl> disks){
		for (VirtualMachineDiskImpl disk:disks){
			try {
				// Each disk's profile is resolved on its own, and a disk with no profile is
				// skipped.
				StorageProfile sp = _inventoryService.getStorageProfileForVMDisk(_adapterServer, disk);
				if (sp!=null) sp.dissociateVirtualDisk(
					new VirtualMachineDiskImpl[]{disk}, false, true);
			} catch (Exception e) {
				_logger.error("AssociateVirtualDisk: Exception while dissociating vmDisk with other storage profile", e);
			}
		}
		_logger.debug("disassociate storage policy from virtual disk done........");
	}
	
	private void disAssociateVmFromProfile(StorageProfile sp, ManagedObjectReference vm){
		// A null profile means no profile is found for the VM, so nothing is dissociated.
		if (sp!=null) {
			sp.dissociateEntities(new ManagedObjectReference[]{vm},false);
			if (_logger.isDebugEnabled())
				_logger.debug("disassociate storage policy from this vm succeed........");
		}
	}
	
    /**
     * Resets associations of virtual disks with storage profiles.
     */
	public void reset() throws QsQueryException{
		// reset works profile by profile, and a null profile list leaves the cache as it is.
		ManagedObjectReference[] profileArray = _profileManager.getProfile();
		if (profileArray == null) return;
		ManagedObjectReference[] vms = null;
		for (ManagedObjectReference profileInstance: profileArray){
			// Each profile reference is resolved through the adapter server by its value and cast
			// to StorageProfile; a null lookup skips that profile.
			StorageProfile sp = (StorageProfile)_adapterServer.lookupManagedObject(profileInstance.getValue());
			if (sp != null) {
				// The inventory is queried again for each profile, while that profile's lock is
				// held, so reading its data and dissociating happen under the same monitor.
				synchronized (sp) {
					vms = _inventoryService.getAllVM();
					List<VirtualMachineDiskImpl> vmDisks  = _inventoryService.queryVmDisk(vms);
					resetForVmDisk(vmDisks, sp);
					resetForVm(vms, sp);
				}
			}
		}
		// The cache is emptied only after all profiles are processed; later CREATE and EDIT events
		// fill it again.
		_vmToVirtualDiskCache.clear();
	}
	
	
	/**
	 * Dissociates every VM the profile records that is absent from the inventory, comparing with
	 * equals in a nested loop. For example, a profile holding vm-1 and vm-2 against an inventory
	 * of [vm-1] dissociates vm-2. dissociateEntities is called even when the list is empty.
	 */
	private void resetForVm (ManagedObjectReference[] existingVm, StorageProfile sp){
		//dissociate vm		
		List<ManagedObjectReference> vmToRemove;		
		List<ManagedObjectReference> vmNotRemoved = sp.getProfileData().getAllVM();		

		if (vmNotRemoved != null) {	
			vmToRemove = new ArrayList<ManagedObjectReference>();		
			for (ManagedObjectReference m: vmNotRemoved){		
				boolean exists = false;				
				for (ManagedObjectReference mm:existingVm){		
					if (mm.equals(m)) {		
						exists = true;		
						break;		
					}		
							
				}		
				if (!exists) vmToRemove.add(m);		
			}		
			sp.dissociateEntities(vmToRemove.toArray(new ManagedObjectReference[vmToRemove.size()]),false);		
		}		
	}
	
	/**
	 * The inventory disks act as the new list and the profile's disks as the old list, so profile
	 * disks with no inventory match are dissociated.
	 */
	private void resetForVmDisk(List<VirtualMachineDiskImpl>existingDisks, StorageProfile sp){
		List<VirtualMachineDiskImpl> diskNotRemoved = sp.getProfileData().getAllDisk();			
		if (diskNotRemoved != null){			
			List<VirtualMachineDiskImpl> diskToRemove = 			
				getDeletedVmdisk(existingDisks, diskNotRemoved);		
			sp.dissociateVirtualDisk(			
				diskToRemove.toArray(new VirtualMachineDiskImpl[diskToRemove.size()]),			
				false, true);		
		}	
	}
	
	/**
	 * Returns, in old-list order, each old disk with no new disk of the same VM value string and
	 * disk key; the VM's server GUID is not compared. An empty new list returns every old disk,
	 * and an empty old list returns an empty list.
	 */
	private List<VirtualMachineDiskImpl> getDeletedVmdisk(List<VirtualMachineDiskImpl> newVmdisks,
			List<VirtualMachineDiskImpl> oldVmdisks){
		List<VirtualMachineDiskImpl> deletedVmdisks = new ArrayList<VirtualMachineDiskImpl>();
		
		for (VirtualMachineDiskImpl oldVmdisk:oldVmdisks){
			boolean delDisk = true;
			for (VirtualMachineDiskImpl newVmdisk:newVmdisks){ 
				if (oldVmdisk.getVm().getValue().equals(newVmdisk.getVm().getValue())
						&& oldVmdisk.getDiskKey()==newVmdisk.getDiskKey()){
					delDisk = false;
					break;
				}
			}
			if (delDisk) {
				_logger.debug("Virtual Disk"+oldVmdisk.getDiskKey()+" is removed...");
				deletedVmdisks.add(oldVmdisk);
			}
		}
		
		return deletedVmdisks;
	}
	
	/**
	 * The live map is returned, so callers see and can change the notifier's cache directly.
	 */
	protected Map<ManagedObjectReference, List<VirtualMachineDiskImpl>> getCache(){
		return _vmToVirtualDiskCache;
	}

}
