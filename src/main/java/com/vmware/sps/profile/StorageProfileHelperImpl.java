/*
 * Converts StorageProfileData to and from the XML fragment stored in QS, and builds the
 * identifiers and non-compliant results used in compliance handling. serializeStorageProfile
 * writes the serialized config info, then systemLabel, customLabel, VirtualMachineDisk and VM
 * elements, and finally a ProfileEnd marker. deserializeStorageProfile reads the config info back
 * and collects those elements until it reaches ProfileEnd. VM references are written as xlink
 * hrefs built from the VM value and the configured VC GUID, and are parsed back by splitting that
 * href. The remaining helpers fill ComplianceResultImpl objects with a nonCompliant status and a
 * one-entry failure array.
 */
package com.vmware.sps.profile;

import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.ComplianceResultForVmDiskImpl;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl.ComplianceFailureImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  SPBM Helper provides utility functions.
 */
public class StorageProfileHelperImpl {

   private static final String STORAGE_PROFILE         = "storageProfile";
   private static final Log    _logger                 =
                                  LogFactory
                                     .getLog(StorageProfileHelperImpl.class);
   /**
    * Status string that fillNonCompliantResult writes into every result.
    */
   private static final String NONCOMPLIANT            =
                                  ComplianceResult.Status.nonCompliant
                                     .toString();

   /**
    * generate the storage profile mo id
    */
   public static String generateMoId(String qsId) {
      // For example, qsId "42" gives "storageProfile-42".
      return STORAGE_PROFILE + "-" + qsId;
   }

   /**
    *  Serialize StorageProfile.
    */
   public static String serializeStorageProfile(StorageProfileData sp)
      throws Exception {
      String spContent = null;
      String element   = null;
      try {
         // The config info comes first because deserializeStorageProfile reads it before scanning
         // for labels, disks and VMs, so this order must be kept.
         spContent =
            QsQueryTemplate.serializeStorageContent(sp.getConfigInfoImpl());

         element = null;
         // Null label arrays write no elements, and so do empty ones; in both cases
         // deserializeStorageProfile gives back null.
         if (sp.getSystemLabel() != null) {
            for (String systemLabel : sp.getSystemLabel()) {
               element =
                  String.format("<systemLabel name=\"%1$s\"/>",
                                escapeXmlAttribute(systemLabel));
               spContent += element;
            }
         }

         if (sp.getCustomLabel() != null) {
            for (String customLabel : sp.getCustomLabel()) {
               element =
                  String.format("<customLabel name=\"%1$s\"/>",
                                escapeXmlAttribute(customLabel));
               spContent += element;
            }
         }

         // The parser reads the disk key and the VM href by name, so the attribute order is free.
         for (VirtualMachineDiskImpl vmDiskImpl : sp.getAllDiskAsArray()) {
            // Example: a disk with VM value "vm-7" and key 2000 becomes <VirtualMachineDisk
            // id="vm-7:G:2000" xlink:href="urn:vmomi:VirtualMachine:vm-7:G" diskKey="2000" />.
            // Here G is the configured VC GUID, not the server GUID of the disk's own VM
            // reference. deserializeStorageProfile never reads the id attribute back.
            element =
               String.format("<VirtualMachineDisk id=\"%s\" %s diskKey=\"%s\" />",
                             serializeVirtualDiskId(vmDiskImpl),
                             serializeVirtualMachine(vmDiskImpl.getVm()),
                             Integer.toString(vmDiskImpl.getDiskKey()));
            spContent += element;
         }

         for (ManagedObjectReference vm : sp.getAllVMAsArray()) {
            // The href is the element's only attribute, which is why deserializeStorageProfile can
            // read it as attribute 0.
            element = String.format("<VM %s />", serializeVirtualMachine(vm));
            spContent += element;
         }

         // ProfileEnd is the terminator for deserializeStorageProfile; without it the reader would
         // keep collecting labels, VMs and disks from whatever follows.
         element = String.format("<ProfileEnd name=\"%1$s\" />",
                                escapeXmlAttribute(sp.getConfigInfoImpl().getName()));
         spContent += element;

         return spContent;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    *  Encode a value for use inside a double-quoted XML attribute.
    */
   private static String escapeXmlAttribute(String value) {
      // Null passes straight through, and String.format then writes it as the text "null".
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (char c : value.toCharArray()) {
         // All five XML special characters become entities, for example a<b & "c" turns into
         // a&lt;b &amp; &quot;c&quot;.
         switch (c) {
            case '&':  sb.append("&amp;");  break;
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default:   sb.append(c);        break;
         }
      }
      return sb.toString();
   }

   /**
    *  Deserialize StorageProfile.
    */
   public static StorageProfileData deserializeStorageProfile(
      XMLStreamReader reader) throws Exception {
      StorageProfileData                sp         = new StorageProfileData();
      StorageProfile_Impl.ConfigInfoImpl configInfo;
      boolean                           done       = false;
      List<String>                      systemLabelList =
                                                      new ArrayList<String>();
      List<String>                      customLabelList =
                                                      new ArrayList<String>();
      List<ManagedObjectReference>      vmRefList   =
                                                      new ArrayList<ManagedObjectReference>();
      List<VirtualMachineDiskImpl>      diskList    =
                                                      new ArrayList<VirtualMachineDiskImpl>();
      try {
         // Reads the serialized config info at the reader's current position; the cast throws
         // ClassCastException if the item holds something other than a StorageProfile config info.
         configInfo =
            (StorageProfile_Impl.ConfigInfoImpl) QsQueryTemplate
               .deserializeQueryResult(reader);
         sp.setConfigInfoImpl(configInfo);
         
         String localName,attrValue;
         // Elements are handled in document order until ProfileEnd, and unknown elements are
         // skipped. For example, <systemLabel name="gold"/><VM xlink:href="..."/><ProfileEnd
         // name="P"/> yields one system label, one VM reference and no disks.
         while (reader.hasNext() && !done) {
            if (reader.isStartElement()) {
               localName = reader.getLocalName();
               if (localName.equals("ProfileEnd")) {
                  // end of the storage profile
                  done = true;
                  // Breaking here leaves the reader on the ProfileEnd start element, and the
                  // caller's own next() call moves past it.
                  break;
               } else if (localName.equals("systemLabel")) {
                  // Labels are read as the first attribute, which matches the single name
                  // attribute that serializeStorageProfile writes.
                  attrValue = reader.getAttributeValue(0);
                  systemLabelList.add(attrValue);
               } else if (localName.equals("customLabel")) {
                  attrValue = reader.getAttributeValue(0);
                  customLabelList.add(attrValue);
               } else if (localName.equals("VM")) {
                  attrValue = reader.getAttributeValue(0);
                  // The VM href is the first attribute, and QsQueryTemplate.getMoRefFromQsId turns
                  // it into a managed object reference.
                  vmRefList.add(QsQueryTemplate.getMoRefFromQsId(attrValue));
               } else if (localName.equals("VirtualMachineDisk")) {
                  VirtualMachineDiskImpl vmDisk = null;
                  ManagedObjectReference vmRef = null;
                  // Throws NumberFormatException if the key is not an integer, which aborts the
                  // whole profile.
                  int diskKey = Integer.parseInt(reader.getAttributeValue(null, "diskKey"));
                  attrValue = reader.getAttributeValue("http://www.w3.org/1999/xlink", "href");
                  // The href is split counting from the end: the VM id is second to last and the
                  // server GUID last, matching the "urn:vmomi:VirtualMachine:<id>:<guid>" layout
                  // written by serializeVirtualMachine.
                  String vmQsId = SpsQsProvider.parseQSId(attrValue, 2);
                  String serverGuid = SpsQsProvider.parseQSId(attrValue, 1);
                  vmRef = new ManagedObjectReference();
                  // The rebuilt reference always has type VirtualMachine and takes its server GUID
                  // from the href, so each disk keeps the GUID it was serialized with.
                  vmRef.setType("VirtualMachine");
                  vmRef.setValue(vmQsId);
                  vmRef.setServerGuid(serverGuid);
                  vmDisk = new VirtualMachineDiskImpl();
                  vmDisk.setVm(vmRef);
                  vmDisk.setDiskKey(diskKey);
                  diskList.add(vmDisk);
               }
            }
            if (!done) {
               reader.next();
            }
         }

         // Empty label lists are stored as null rather than as zero-length arrays. The VM and disk
         // lists below are always set, possibly empty.
         if (systemLabelList.size() > 0) {
            String[] systemLabel = new String[systemLabelList.size()];
            systemLabelList.toArray(systemLabel);
            sp.setSystemLabel(systemLabel);
         } else {
            sp.setSystemLabel(null);
         }

         if (customLabelList.size() > 0) {
            String[] customLabel = new String[customLabelList.size()];
            customLabelList.toArray(customLabel);
            sp.setCustomLabel(customLabel);
         } else {
            sp.setCustomLabel(null);
         }

         // setAllVM and setAllDisk wrap these lists as synchronized lists, which the array
         // accessors on the result need.
         sp.setAllVM(vmRefList);
         sp.setAllDisk(diskList);
         return sp;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    *  Get VirtualMachine Id and serialize it.
    */
   public static String serializeVirtualMachine(ManagedObjectReference vmRef)
      throws Exception {
      String virtualMachine = "";
      // The closing quote is part of the format, so the return value is a complete attribute. For
      // example, value "vm-7" gives xlink:href="urn:vmomi:VirtualMachine:vm-7:G", where G is the
      // configured VC GUID.
      String xlinkString    =
                               String.format("%s:%s\"",
                                             vmRef.getValue(),
                                             SpsConfiguration.getVcGuid());
      virtualMachine += "xlink:href=\"urn:vmomi:VirtualMachine:";
      virtualMachine += xlinkString;
      return virtualMachine;
   }

   /**
    *  Get VirtualMachine Id and serialize it without xlink.
    */
   public static String getVirtualMachineQsIdWithoutXlink(ManagedObjectReference vmRef) {   
      // This is the same URN that serializeVirtualMachine writes inside the href, without the
      // attribute name and quotes.
      return String.format("urn:vmomi:VirtualMachine:%s:%s",
                           vmRef.getValue(), SpsConfiguration.getVcGuid());
   }

   /**
    *  Serialize VirtualDisk identifier.
    */
   public static String serializeVirtualDiskId(
      VirtualMachineDiskImpl virtualDisk) throws Exception {
      // Example: VM value "vm-7", disk key 2000 and VC GUID G give "vm-7:G:2000".
      return String
         .format("%s:%s:%s", virtualDisk.getVm().getValue(),
                 SpsConfiguration.getVcGuid(),
                 Integer.toString(virtualDisk.getDiskKey()));
   }

   /**
    * get vDisks associated with the VM
    */
   public static List<VirtualMachineDiskImpl> getDiskAssociatedWithVm(
      ManagedObjectReference vmRef, StorageProfileData spData) {
      List<VirtualMachineDiskImpl> vmDisks =
         new ArrayList<VirtualMachineDiskImpl>();
      // add vmdisk to list
      synchronized (spData.getAllDisk()) {
         // The loop runs inside the list's own lock because iterating a synchronized list is not
         // atomic; without the lock, a concurrent change could throw
         // ConcurrentModificationException. Disks are matched on VM value only, not on server
         // GUID, and disks without a VM are skipped.
         for (VirtualMachineDiskImpl vmDisk : spData.getAllDisk()) {
            // if the vmdisk has valid vm
            if (vmDisk.getVm() != null) {
               // if this disk belongs to this vm
               if (vmRef.getValue().equals(vmDisk.getVm().getValue())) {
                  vmDisks.add(vmDisk);
               }
            }
         }
      }
      return vmDisks;
   }

   /**
    * create compliance failure if spbm is disabled.
    */
   public static ComplianceFailureImpl[] createSPBMDisabledFailure() {
      ComplianceFailureImpl[] failures = null;
      LocalizableMessageImpl message = new LocalizableMessageImpl();
      message.setKey("com.vmware.vim.sps.error.spbmDisabled");
      // Always a one-element array whose message carries only a localization key and no arguments.
      failures = new ComplianceFailureImpl[1];
      failures[0] = new ComplianceFailureImpl();
      failures[0].setFailureType("SPBM.Disabled");
      failures[0].setMessage(message);
      return failures;
   }

   /**
    * create compliance failure for capability mismatch.
    */
   public static ComplianceFailureImpl[] createCapabilityMismatchFailure() {
      ComplianceFailureImpl[] failures = null;
      LocalizableMessageImpl message = new LocalizableMessageImpl();
      message.setKey("com.vmware.vim.sps.error.capabilityMismatch");
      // Same shape as the SPBM-disabled failure; only the failure type and message key differ.
      failures = new ComplianceFailureImpl[1];
      failures[0] = new ComplianceFailureImpl();
      failures[0].setFailureType("SPBM.CapabilityMismatch");
      failures[0].setMessage(message);
      return failures;
   }

   /**
    * fill in the nonCompliant ComplianceResult
    */
   public static void fillNonCompliantResult(ManagedObjectReference profileMoRef,
                                             ManagedObjectReference entityMoRef,
                                             ComplianceFailureImpl[] failures,
                                             ComplianceResultImpl result) {
      // The check time is read from the clock at the moment this method runs.
      result.setCheckTime(Calendar.getInstance());
      result.setProfile(profileMoRef);
      result.setEntity(entityMoRef);
      result.setComplianceStatus(NONCOMPLIANT);
      result.setFailure(failures);
   }

   /**
    * create a nonCompliant ComplianceResultImpl for VM
    */
   public static ComplianceResultImpl createNonCompliantResultForVm(ManagedObjectReference profileMoRef,
                                                                    ManagedObjectReference entityMoRef,
                                                                    ComplianceFailureImpl[] failures) {
      ComplianceResultImpl result = new ComplianceResultImpl();
      // fillNonCompliantResult fills the result object in place; the disk variant uses the same
      // method.
      fillNonCompliantResult(profileMoRef, entityMoRef, failures, result);
      return result;
   }

   /**
    * create a nonCompliance ComplianceResultForVmDiskImpl for VMDisk
    */
   public static ComplianceResultForVmDiskImpl createNonCompliantResultForDisk(ManagedObjectReference profileMoRef,
                                                                               VirtualMachineDisk complianceEntity,
                                                                               ComplianceFailureImpl[] failures){

      ComplianceResultForVmDiskImpl diskResult = new ComplianceResultForVmDiskImpl();
      // The disk result's entity is the disk's VM. The cast requires the passed disk to be a
      // VirtualMachineDiskImpl and otherwise throws ClassCastException.
      fillNonCompliantResult(profileMoRef, complianceEntity.getVm(), failures, diskResult);
      diskResult.setVmDisk((VirtualMachineDiskImpl) complianceEntity);
      return diskResult;
   }

}
