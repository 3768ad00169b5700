package com.vmware.sps;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.SharedLock;

/**
 * This class implements a lock holder for VM objects using the
 * {@link SharedLock}
 * 
 */
public class VmLocks {
   
   /**
    * Distinct VMs whose hash codes map to the same shard share one lock, so unrelated VMs may
    * serialize on each other.
    */
   private static final int NUM_SHARDS = 64;

   private static final SharedLock _lock = new SharedLock(NUM_SHARDS);

   /**
    * returns a lock object. Two calls with same MoRef will return the same lock
    * object
    * 
    * @param vmMor
    * @return
    */
   public static Object getLock(ManagedObjectReference vmMor) {
      // Equal references give equal hash codes and therefore the same lock; vmMor must not be
      // null.
      return _lock.getLock(vmMor.hashCode());
   }

}
