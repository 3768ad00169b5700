/*
 * Checks a profile create or update spec and reports the first problem as a fault. The throwing
 * overload does the checks, and the Future overload turns a thrown DuplicateName or
 * InvalidArgument into an exception set on the future plus a false result. A spec must be a
 * StorageProfile.LabelConfigSpec whose name is 1 to 512 characters long, and that name must not
 * belong to another storage profile in the inventory.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.sps.profile.StorageProfile;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates the CreateSpec used as parameter to create/update storage profile
 * API
 * 
 */
public class ConfigSpecValidator implements Validator<Profile.CreateSpec> {
   private InventoryService _inventoryService;
   /**
    * Name the spec may keep without counting as a duplicate, such as a profile's own name during
    * an update; setSpecName lets the same instance check against another name.
    */
   private String _createSpecName;
   private static final int MAX_NAME_SIZE = 512; // TODO : check on this size
   private static final Log _logger = LogFactory.getLog(ConfigSpecValidator.class);

   public ConfigSpecValidator(String specName, InventoryService inventoryService) {
      this._createSpecName = specName;
      this._inventoryService = inventoryService;
   }

   public void setSpecName(String specName) {
      this._createSpecName = specName;
   }

   @Override
   public boolean isValidParam(Profile.CreateSpec spec, Future future) {
      try {
         // Both fault types get the same handling, so the caller only needs the false result and
         // the exception on the future.
         return isValidParam(spec);
      } catch (DuplicateName exception) {
         _logger.error(exception);
         future.setException(exception);
         return false;
      } catch (InvalidArgument exception) {
         _logger.error(exception);
         future.setException(exception);
         return false;
      }
   }

   /**
    * InvalidArgument is thrown without being declared, so it is unchecked in Java. A null spec
    * fails the instanceof test and is reported as "spec".
    */
   public boolean isValidParam(Profile.CreateSpec spec) throws DuplicateName {
      if (!(spec instanceof StorageProfile.LabelConfigSpec)) {
         _logger.error("invalid CreateSpec: " + spec);
         throw new InvalidArgument("spec");
      }
      // Length is counted in chars, so a name made only of spaces passes.
      if (spec.getName() == null || spec.getName().length() > MAX_NAME_SIZE
            || spec.getName().length() == 0) {
         _logger.error("invalid spec.name: " + spec.getName());
         throw new InvalidArgument("spec.name");
      }
      // With _createSpecName "gold", a spec named "gold" skips the inventory lookup, while a spec
      // named "silver" fails if a profile named silver already exists.
      if (!spec.getName().equals(_createSpecName) && _inventoryService.isValidStorageProfile(spec.getName())) {
         ManagedObjectReference storageProfileRef = new ManagedObjectReference();
         storageProfileRef.setType("SpsStorageProfile");
         storageProfileRef.setValue("StorageProfile");
         storageProfileRef.setServerGuid(SpsConfiguration.getServerGuid());
         _logger.error("storage profile already exists: " + spec.getName());
         throw new DuplicateName(spec.getName(), storageProfileRef);
      }
      return true;
   }
}
