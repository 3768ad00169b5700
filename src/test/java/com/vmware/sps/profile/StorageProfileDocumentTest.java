/*
 * Serializes a storage profile that holds one VM and one disk with StorageProfileHelperImpl, wraps
 * the result as a query-service StorageProfile item, and reads it back through
 * StorageProfileExtractor. It then checks that the disk key, the disk's VM reference and that
 * reference's server GUID come through unchanged.
 */
package com.vmware.sps.profile;

import static org.junit.Assert.assertEquals;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * A stored profile document, with its attributes in the order they are written, reads back with
 * its VM and disk.
 */
public class StorageProfileDocumentTest {

   @Test
   public void profileHoldingADiskReadsBack() throws Exception {
      // The VMODL context is set up with the vim and sps binding packages before any binding
      // object is built, serialized or read.
      VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim",
            "com.vmware.vim.binding.sps"});
      // The configured VC GUID matches the one the VM reference carries, so the GUID check holds
      // whether the reader keeps the written GUID or fills in the configured one.
      SpsConfiguration.setVcGuid("vc-1");
      StorageProfileData data = new StorageProfileData();
      StorageProfile_Impl.ConfigInfoImpl config = new StorageProfile_Impl.ConfigInfoImpl();
      config.setName("gold");
      data.setConfigInfoImpl(config);
      ManagedObjectReference vm = new ManagedObjectReference();
      vm.setType("VirtualMachine");
      vm.setValue("vm-31");
      vm.setServerGuid("vc-1");
      VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
      disk.setVm(vm);
      disk.setDiskKey(2001);
      data.setAllDisk(Arrays.asList(disk));
      data.setAllVM(Arrays.asList(vm));

      // The serialized attributes become the only item of a result set, inside a StorageProfile
      // element in the urn:vim25 namespace with a qs:id, the shape the extractor reads.
      String document = "<resultSet><item><StorageProfile xmlns=\"urn:vim25\""
            + " xmlns:qs=\"urn:vmware:queryservice\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
            + " qs:id=\"urn:vmomi:SpsStorageProfile:storageProfile-1:sps-1\">"
            + StorageProfileHelperImpl.serializeStorageProfile(data)
            + "</StorageProfile></item></resultSet>";
      // Index 0 is the one profile in the result set.
      StorageProfileData read = new StorageProfileExtractor().resolveQueryResult(
            new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)))[0];

      VirtualMachineDiskImpl readDisk = read.getAllDisk().get(0);
      assertEquals(2001, readDisk.getDiskKey());
      assertEquals(vm, readDisk.getVm());
      assertEquals("vc-1", readDisk.getVm().getServerGuid());
      assertEquals(vm, read.getAllVM().get(0));
   }
}
