/*
 * Stand-in for the outside binding type Profile: a managed object holding a named configuration
 * that entities are associated with and checked against. Each operation comes in the synchronous
 * form and in the form completing a trailing Future.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.util.Calendar;

public interface Profile extends ManagedObject {

   ConfigInfo getConfig();

   void getConfig(Future<ConfigInfo> result);

   Description getDescription();

   void getDescription(Future<Description> result);

   Description retrieveDescription();

   void retrieveDescription(Future<Description> result);

   String getName();

   void getName(Future<String> result);

   ManagedObjectReference[] getEntity();

   void getEntity(Future<ManagedObjectReference[]> result);

   String getComplianceStatus();

   void getComplianceStatus(Future<String> result);

   Calendar getCreatedTime();

   void getCreatedTime(Future<Calendar> result);

   Calendar getModifiedTime();

   void getModifiedTime(Future<Calendar> result);

   void destroy();

   void destroy(Future<Void> result);

   void associateEntities(ManagedObjectReference[] entity);

   void associateEntities(ManagedObjectReference[] entity, Future<Void> result);

   void dissociateEntities(ManagedObjectReference[] entity);

   void dissociateEntities(ManagedObjectReference[] entity, Future<Void> result);

   ManagedObjectReference checkCompliance(ManagedObjectReference[] entity);

   void checkCompliance(ManagedObjectReference[] entity, Future<ManagedObjectReference> result);

   String exportProfile();

   void exportProfile(Future<String> result);

   /** The specification a profile is created from. */
   interface CreateSpec extends Serializable {

      String getName();

      void setName(String name);

      String getAnnotation();

      void setAnnotation(String annotation);
   }

   /** The configuration of a profile. */
   interface ConfigInfo extends Serializable {

      String getName();

      void setName(String name);

      String getAnnotation();

      void setAnnotation(String annotation);

      boolean isEnabled();

      void setEnabled(boolean enabled);
   }

   /** The description of a profile. */
   interface Description extends Serializable {
   }
}
