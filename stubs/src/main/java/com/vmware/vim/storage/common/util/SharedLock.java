/*
 * Stand-in for the outside class com.vmware.vim.storage.common.util.SharedLock: a fixed set of
 * lock objects shared by hash.
 */
package com.vmware.vim.storage.common.util;

/**
 * A fixed number of lock objects; a hash picks one, so equal hashes always get the same lock.
 */
public class SharedLock {

   private final Object[] _locks;

   /**
    * @param shards the number of lock objects, at least 1
    */
   public SharedLock(int shards) {
      if (shards < 1) {
         throw new IllegalArgumentException("shards must be at least 1: " + shards);
      }
      _locks = new Object[shards];
      for (int i = 0; i < shards; i++) {
         _locks[i] = new Object();
      }
   }

   /**
    * @param hash any int, negative ones included
    * @return the lock object for the hash
    */
   public Object getLock(int hash) {
      return _locks[Math.floorMod(hash, _locks.length)];
   }
}
