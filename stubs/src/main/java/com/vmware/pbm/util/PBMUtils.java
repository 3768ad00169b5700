/*
 * Stand-in for the outside profile-based management container's PBMUtils: helpers on its data
 * objects, and the identity of the container (its server GUID and the provider id under which it
 * publishes capability based profiles).
 */
package com.vmware.pbm.util;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PBMUtils {

   private PBMUtils() {
   }

   /**
    * @return whether both name the same object: same type, key and server uuid (two nulls are
    *         equal)
    */
   public static boolean areServerObjectRefsEqual(ServerObjectRef ref1, ServerObjectRef ref2) {
      if (ref1 == null || ref2 == null) {
         return ref1 == ref2;
      }
      return Objects.equals(ref1.getObjectType(), ref2.getObjectType())
            && Objects.equals(ref1.getKey(), ref2.getKey())
            && Objects.equals(ref1.getServerUuid(), ref2.getServerUuid());
   }

   /**
    * @return the hubs of the results that carry no error, in order; empty for null
    */
   public static PlacementHub[] getMatchingHubs(CompatibilityResult[] results) {
      List<PlacementHub> hubs = new ArrayList<PlacementHub>();
      if (results != null) {
         for (CompatibilityResult result : results) {
            if (result != null && (result.getError() == null || result.getError().length == 0)) {
               hubs.add(result.getHub());
            }
         }
      }
      return hubs.toArray(new PlacementHub[0]);
   }

   /**
    * @return the server GUID of the container, from its settings
    */
   public static String getServerGuid() {
      return PbmLocalService.getInstance().getServerGuid();
   }

   /**
    * @return the provider id under which the container publishes capability based profiles
    */
   public static String getCapabilityBasedProviderid() {
      return PbmLocalService.getInstance().getCapabilityBasedProviderId();
   }

   /**
    * Copies a serializable object graph, so that callers can change the copy freely.
    */
   @SuppressWarnings("unchecked")
   public static <T> T deepCopy(T value) {
      if (value == null) {
         return null;
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
         }
         try (ObjectInputStream in =
               new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
         }
      } catch (IOException | ClassNotFoundException e) {
         throw new IllegalArgumentException("Cannot copy " + value.getClass().getName(), e);
      }
   }
}
