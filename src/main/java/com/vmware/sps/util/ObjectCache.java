package com.vmware.sps.util;

/**
 * A cache bounded to a number of objects.
 */
public class ObjectCache {

   private final int _capacity;

   /**
    * @param capacity the most objects the cache holds
    */
   public ObjectCache(int capacity) {
      // Kept as given; zero or a negative capacity is not rejected.
      _capacity = capacity;
   }
}
