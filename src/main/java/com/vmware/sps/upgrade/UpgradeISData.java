package com.vmware.sps.upgrade;

import com.vmware.pbm.profile.ProfileService;
import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.UpgradeException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.impl.TagServiceImpl;
import com.vmware.sps.profile.StorageProfileData;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata.UniqueId;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.provider.vasa.doc.DocumentHandler;
import com.vmware.vim.sms.qs.QueryMapper;
import com.vmware.vim.sms.qs.provider.QsProviderManager;
import com.vmware.vim.sms.qs.provider.QsProviderManagerImpl;
import com.vmware.vim.storage.common.util.XmlParser;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class performs upgrade for the Inventory Service. This is done by
 * performing a check of VASA documents and Storage Profile data.
 * We perform the following steps as part of this upgrade:
 * Storage Profile related data upgrades:
 *     IS Storage Profiles are converted to PBM Capability Based Profiles.
 *     User defined capabilities are associated with datastores via Tags
 *         in vCenter.
 *     Legacy capabilities are converted to the standard Capabilities
 *         exposed by VASA Providers.
 *     Query Service data needs to be modified, to reflect the changes in
 *         the Capability objects. Any provider content that we have needs
 *         to be updated.
 */
public class UpgradeISData {
   private static final Log _logger = LogFactory.getLog(UpgradeISData.class);

   // Storage Profile related constants
   private static final String _profileCreatedBy = "Upgrade from 5.x";
   private static final String _lastUpdateBy = "Upgrade from 5.x";
   private static final String _tagCategory = "Legacy user label";
   private static final String _tagDescription =
                            "Category for legacy user defined capabilities";

   private static final String CAPABILITY_PROFILE_ROOT_NODE_NAME =
                                   "PBMCapabilityBasedProfile";
   private static final String CAPABILITY_PROFILE_CREATOR =
                                   "PBMCapabilityBasedProfileCreator";

   private static Map<String, List> _providerToCapabilitiesMap = null;

   // VASA related constants
   private static final String VASA_API_NAMESPACE_PREFIX =
                                        "http://com.vmware.vim.vasa/";
   private static final String VASA_API_15_NAMESPACE =
                                        "http://com.vmware.vim.vasa/1.5/xsd";

   private static final String PROPERTYINSTANCE_ID =
           "com.vmware.storage.tag." + _tagCategory + ".property";
   private static final long IS_INIT_WAIT_TIME          = 5 * 60 * 1000;
   private static final long IS_INIT_POLL_INTERVAL      = 30 * 1000;

   private final InventoryService _inventoryService;
   private final ProfileManager _profileManager;
   private PBMMetadataFactory _pbmMetadataFactory;

   public UpgradeISData(final InventoryService inventoryService,
                        final ProfileManager profileManager,
                        final PBMMetadataFactory pbmMetadataFactory){
      this._inventoryService = inventoryService;
      this._profileManager = profileManager;
      this._pbmMetadataFactory = pbmMetadataFactory;
   }

   /*
    * Performs the IS upgrade.
    */
   public boolean upgrade(){
      try {
         // The steps run in order and share one try block. The first exception skips every later
         // step and upgrade() returns false.
         waitForVCProviderInit();
         // Step 1: Upgrade VASA documents
         upgradeSMSData();

         // Step 2:Fetch all custom capabilities currently supported.
         final StorageCapabilityInfo[] storageCapability = _inventoryService.queryCustomCapability();

         // Step 3: Create Tags for all custom capabilities
         // found. The step also associates the capabilities with the
         // respective Datastores by applying the corresponding tags.
         createTagsAndAssociateWithDatastores(storageCapability);

         // Step 4: Upgrade Storage Profiles. Convert IS Storage Profiles to
         // PBM based Capability Profiles
         final StorageProfileData[] storageProfileData = _inventoryService.getAllStorageProfile();
         // This rethrows if any single profile failed, after all profiles have been tried, so
         // upgrade() then reports false.
         upgradeStorageProfiles(storageProfileData);

         return true;
      } catch (Exception e) {
         _logger.error("There was an error in upgrading IS data.", e);
         return false;
      }
   }

   /*
    * Checks if vc provider has started and IS initialization is complete
    * before starting with the IS or SMS upgrade.
    */
   private void waitForVCProviderInit()
      throws Exception {
      _logger.info("Waiting for VC Provider to initialize before starting upgrade");
      final long startTime = System.currentTimeMillis();
      String vcRootFolderName = null;
      // Polls until the root folder name is non-null or IS_INIT_WAIT_TIME (5 * 60 * 1000 = 300000
      // ms) has passed. Failed calls are retried at once with no sleep, so repeated exceptions
      // turn into a busy loop until the deadline.
      while (vcRootFolderName == null){
         if ((System.currentTimeMillis() - startTime) < IS_INIT_WAIT_TIME) {
            _logger.info("Checking if IS initialization is complete...");
            try {
               vcRootFolderName = _inventoryService.getVCRootFolderName();
               try {
                  if (vcRootFolderName == null){
                     // Waits 30000 ms between successful null replies, which allows about ten
                     // checks inside the five-minute window.
                     Thread.sleep(IS_INIT_POLL_INTERVAL);
                  }
               } catch (final InterruptedException e) {
                  // Keep the interrupt and stop waiting; the upgrade then fails below.
                  Thread.currentThread().interrupt();
                  break;
               }
            }catch (final Exception e){
               _logger.debug("Failed to get VC Root Folder name, Will retry...", e);
            }
         }else {
            break;
         }
      }
      // Throwing here stops upgrade() before any data is touched, so a later restart can run the
      // whole sequence again from the start.
      if (vcRootFolderName == null){
         final String message = "IS Failed to initialize after " + IS_INIT_WAIT_TIME
            + " mSec. Cannot go ahead with upgrade at this time. Service will try"
            + " upgrade the next time it is restarted.";
         _logger.error(message);
         throw new Exception(message);
      }else{
         _logger.info("IS initialization seems complete. Will continue with upgrade.");
      }
   }

   /*
    * Upgrades the documents stored in the QS for the vendor providers.
    */
   private void upgradeSMSData()
      throws Exception{
      final QueryMapper queryMapper= QueryMapper.getInstance();
      final Object[] vasaProviderInfo = queryMapper.retrieveVendorProviderInfo();
      if (vasaProviderInfo == null || vasaProviderInfo.length <= 0) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("No vendor providers found for VASA document upgrade.");
         }
         return;
      }
      final QsProviderManager qsProviderManager = new QsProviderManagerImpl();
      for (final Object providerInfo : vasaProviderInfo) {
         VasaProviderInfo vasaProvider = (VasaProviderInfo) providerInfo;
         final List<URI> qsIds = queryMapper.retrieveAllDocuments(vasaProvider.getUid(),
                                vasaProvider.getNamespace(), false);
         // A failure on one document is logged, and the remaining documents and providers are
         // still processed.
         for (final URI qsId:qsIds){
            try {
               Document document = queryMapper.retrieveVasaDocumentByQsId(qsId, vasaProvider.getNamespace());
               if (_logger.isDebugEnabled()) {
                  String documentXML = DocumentHandler.getXML(document);
                  _logger.debug("Attempting to upgrade document with uri " + qsId.toString() + " and content \n"
                        + documentXML);
               }
               Document transformedDocument = getTransformedDocument(document);
               if (transformedDocument == null){
                  _logger.warn("Not upgrading document with uri " + qsId.toString());
                  continue;
               }
               if (_logger.isDebugEnabled()) {
                  String transformedDocumentXML = DocumentHandler.getXML(transformedDocument);
                  _logger.debug("Upgrading document with uri " + qsId.toString() + "to \n"
                        + transformedDocumentXML);
               }
               // Rewrites the content under the same qsId, replacing the old document in place.
               qsProviderManager.addContent(transformedDocument, qsId, vasaProvider.getUid());
            } catch (final Exception e){
               _logger.error("There was an exception while upgrading document with uri " + qsId.toString(), e);
               // Ignore the exception and continue upgrading other documents
            }
         }
      }
   }

   /*
    * Upgrades old Vasa documents to VASA 1.5. Documents are upgraded by
    * converting them to the new format. The upgraded documents are not
    * added to QS by this method.
    */
   @SuppressWarnings("javadoc")
   Document getTransformedDocument(final Document oldDocument)
      throws Exception{
      final XmlParser parser = new XmlParser();
      parser.loadDocument(oldDocument);

      // From the old document, get the top level entity associated with the
      // rootElement
      final Node rootElementNode = parser.getNode("resultSet", null);
      if (rootElementNode == null){
         _logger.error("Invalid document. Document does not contain resultSet node");
         return null;
      }

      // Only the first child of resultSet is examined; any further entities in the same document
      // are not copied into the new document.
      final Node entityNode = rootElementNode.getChildNodes().item(0);
      if (entityNode == null){
         _logger.error("Invalid document. Document does not contain a valid VASA entity");
         return null;
      }
      final NamedNodeMap entityAttributes = ((Element)entityNode).getAttributes();
      if (entityAttributes == null){
         _logger.error("Failed to get attributes of VASA entity node." + entityNode.getNodeName());
         return null;
      }
      String qsId = null;
      for (int i=0; i<entityAttributes.getLength(); i++){
         // Takes the first attribute whose name ends in "id", so any attribute with that suffix
         // that comes earlier wins.
         if (entityAttributes.item(i).getNodeName().endsWith("id")){
            qsId = entityAttributes.item(i).getNodeValue();
            break;
         }
      }
      if (qsId == null){
         _logger.error("No qsId found for entity " + entityNode.getNodeName());
         return null;
      }
      // The entity id is split on ':' with index 1 as provider namespace and index 2 as resource
      // type; an id with fewer than three parts throws ArrayIndexOutOfBoundsException, which the
      // caller catches per document and skips.
      final String storageResourceType = qsId.split(":")[2];
      final String providerNamespace = qsId.split(":")[1];

      final Document newDocument = DocumentHandler.getRootNode(storageResourceType,
                                                               qsId,
                                                               providerNamespace,
                                                               null);
      if (newDocument == null){
         _logger.error("There was a problem creating the root node for document  of type "
                           + storageResourceType
                           + " and namespace "
                           + providerNamespace);
         return null;
      }
      /* Find the entity node return value from the old document. This
         contains properties and other attributes.
      */
      final Node returnNode = entityNode.getChildNodes().item(0);
      if (returnNode == null ||
          !returnNode.getNodeName().endsWith("return")){
         _logger.debug("Entity node does not contain a valid return node");
         return null;
      }
      final NamedNodeMap returnNodeAttributes = returnNode.getAttributes();
      if (returnNodeAttributes == null){
         _logger.error("Failed to get attributes of the return node." + returnNode.getNodeName());
         return null;
      }
      String returnNodeNS = null;
      final Map<String, String> returnNodeAttributesMap = new HashMap<String, String>();
      for (int i=0; i<returnNodeAttributes.getLength(); i++){
         // Find the vasa return namespace. This can be found as the namespace
         // set for the return. Other node attributes are saved for later
         // processing.
         if (returnNodeAttributes.item(i).getNodeValue().startsWith(VASA_API_NAMESPACE_PREFIX)){
            returnNodeNS = returnNodeAttributes.item(i).getNodeName().split(":")[1];
            continue;
         }
         returnNodeAttributesMap.put(returnNodeAttributes.item(i).getNodeName(),
                             returnNodeAttributes.item(i).getNodeValue());
      }
      if (returnNodeNS == null){
         _logger.debug("Invalid document. Could not find namespace for return node");
         return null;
      }
       // The new return element keeps the old prefix but is bound to the 1.5 namespace; the old
       // prefix declaration is left out of the copied attributes so that it does not point back to
       // the old namespace.
       final Element newReturnNode = newDocument.createElementNS(VASA_API_15_NAMESPACE, returnNodeNS + ":return");

      for (final Map.Entry<String, String> attr:returnNodeAttributesMap.entrySet()){
         newReturnNode.setAttribute(attr.getKey(), attr.getValue());
      }
      // now copy the properties over to the new return node
      final NodeList properties = returnNode.getChildNodes();
      if (properties == null){
         if (_logger.isDebugEnabled()){
            _logger.debug("No child nodes found for original return node" + returnNode.getNodeName());
         }
      }else {
         for (int j=0; j<properties.getLength(); j++){
             newReturnNode.appendChild(newDocument.importNode(properties.item(j), true));
         }
      }
      // newReturnNode is already owned by newDocument, so this import makes a deep copy that is
      // then appended. The copy is what ends up in the tree.
      final Node importedReturnNode = newDocument.importNode(newReturnNode, true);
      newDocument.getDocumentElement().appendChild(importedReturnNode);
      return newDocument;
   }

   /**
    * Creates and attaches Tags in the vCenter for Capabilities stored in the
    * Inventory Service and set on the Datastore objects.
    */
   @SuppressWarnings("javadoc")
   public void createTagsAndAssociateWithDatastores(final StorageCapabilityInfo[] storageCapability){
      if (storageCapability == null ||
          storageCapability.length < 1){
         if (_logger.isDebugEnabled()){
            _logger.debug("No user labels found for upgrade.");
         }
         return;
      }

      // The category is created once and reused for every tag. AlreadyExistsFault means an earlier
      // run got this far, so the existing category is looked up, which lets the step be repeated.
      final CategoryInfo categoryInfo = TagServiceImpl.createCategoryInfoObj(
                                              _tagCategory,_tagDescription);
      ManagedObjectReference categoryMor = null;
      try {
         // create the new category
         categoryMor = TagServiceImpl.createCategory(categoryInfo);
      }
      catch (final AlreadyExistsFault e) {
         _logger.warn("Error creating category. Category " + _tagCategory + " already exists.");
         categoryMor = TagServiceImpl.findMorForCategory(categoryInfo);
         if (categoryMor == null) {
            final String msg = "Unable to create or find existing Tag " +
                                "catagory" + _tagCategory;
            _logger.error(msg);
            throw new UpgradeException(msg);
         }
      }

      for (final StorageCapabilityInfo capInfo : storageCapability) {
         ManagedObjectReference tagMor = null;
         try {
            // now create the new tag in the legacy category
            tagMor = TagServiceImpl.createTag(categoryMor,
                       capInfo.getLabel(),
                       capInfo.getDescription());
         }
         catch (final AlreadyExistsFault e) {
            _logger.warn("Tag with label "+ capInfo.getLabel() +" already "
               + "exists in category " + _tagCategory);

            // Look up the existing tag in the category
            final TagInfoImpl tagInfo = new TagInfoImpl(capInfo.getLabel(),
                                     capInfo.getDescription());
            tagMor = TagServiceImpl.findMorForTag(categoryMor, tagInfo);
            if (tagMor == null) {
               final String msg = "Unable to create or find existing Tag "
                                  + capInfo.getLabel();
               _logger.error(msg);
               continue;
            }
         }

         // Now get the associated datastores & attach the new tag to each one
         final ManagedObjectReference [] dsMors = capInfo.getDatastore();
         if (dsMors == null){
            continue;
         }
         for (final ManagedObjectReference dsMor : dsMors){
            try {
               // Each datastore is tagged on its own, so one failure does not stop the others.
               TagServiceImpl.attachTagsToDatastore(dsMor,
                  new ManagedObjectReference[] {tagMor});
            }catch (final Exception e){
               _logger.error("Error adding tag " + capInfo.getLabel()
                  + " to datastore " + QsQueryTemplate.getQsIdFromMoRef(dsMor), e);
               // Continue with adding tags to other datastores
            }
         }
      }
   }

   /*
    * Converts IS Storage Profiles to PBM Capability Based Profiles.
    */
   @SuppressWarnings("javadoc")
   public void upgradeStorageProfiles(final StorageProfileData[] storageProfilesData)
      throws Exception{
      UpgradeException savedException = null;
      if (storageProfilesData == null ||
          storageProfilesData.length < 1){
         if (_logger.isDebugEnabled()){
            _logger.debug("[upgradeStorageProfiles] No Storage Profiles"
               + " found for upgrade.");
         }
         return;
      }
      // Create a PBM metadata based on the legacy capability providers for proper
      // resolution of subprofile constraint
      if (_logger.isDebugEnabled()){
         _logger.debug("[upgradeStorageProfiles] Creating legacy metadata.");
      }
      // Must run before any sub-profile is built so that namespace-qualified system-label
      // constraints can be resolved. Its failures are swallowed and never stop the upgrade.
      createLegacyMetadata();

      // Assumes the injected ProfileManager is also a ProfileService; any other implementation
      // throws ClassCastException here, before the loop.
      ProfileService profileService = (ProfileService)(_profileManager);

      for (final StorageProfileData profileData: storageProfilesData){
         try {
            _logger.info("Upgrading profile '" + profileData.getConfigInfoImpl().getName() + "'");
            final List<SubProfile> subprofileList = new ArrayList<SubProfile>();

            final String[] systemLabels = profileData.getSystemLabel();
            if (systemLabels != null && systemLabels.length > 0) {
               for (final String systemLabel : systemLabels) {
                  // createSystemLabelBasedSubProfile is called twice per label, once to check and
                  // once to add. Both calls return equal objects, and the namespace lookup is
                  // served from the cached map.
                  if (createSystemLabelBasedSubProfile(systemLabel) == null) {
                     _logger.error("Unable to create sub profile for system" +
                           " label '" + systemLabel + "' as part of profile '" +
                                profileData.getConfigInfoImpl().getName() +"'");
                     continue;
                  }
                  subprofileList.add(createSystemLabelBasedSubProfile(systemLabel));
               }
            }

            final String[] userLabels = profileData.getCustomLabel();
            if (userLabels != null && userLabels.length > 0) {
               for (final String userLabel : userLabels) {
                  subprofileList.add(createCustomLabelBasedSubProfile(userLabel, _tagCategory));
               }
            }

            // A profile with no resolvable labels is skipped without being recorded as a failure.
            if (subprofileList.size() < 1) {
               _logger.error("Storage Profile '" + profileData.getConfigInfoImpl().getName()
                     + "' did not contain System or" +
                     " Custom capabilities. Upgrade will skip this Storage Profile");
               continue;
            }

            final SubProfile[] subProfileArray = new SubProfile[subprofileList.size()];
            subprofileList.toArray(subProfileArray);
            final SubProfileCapabilityConstraints constraintsSet = new SubProfileCapabilityConstraints(subProfileArray);
            // create the profile
            final ResourceType resourceType = new ResourceType(ResourceTypeEnum.STORAGE.toString());
            final CapabilityBasedProfileCreateSpec createSpec = new CapabilityBasedProfileCreateSpec(
                                  profileData.getConfigInfoImpl().getName(),
                                  profileData.getConfigInfoImpl().getAnnotation(),
                                  resourceType,
                                  constraintsSet);
            final ProfileId profileId = profileService.createProfileForUpgrade(createSpec);

            final List<ServerObjectRef> serverVmRefs = new ArrayList<ServerObjectRef>();
            final List<ServerObjectRef> vmRefs = createServerObjectRefFromVMMor(profileData.getAllVM());
            if (vmRefs != null){
               serverVmRefs.addAll(vmRefs);
               if (_logger.isDebugEnabled()){
                  _logger.debug("Associating VMs with CapabilityBasedProfile by the name "
                     + profileData.getConfigInfoImpl().getName());
               }
            }
            final List<ServerObjectRef> diskRefs = createServerObjectRefForDisks(profileData.getAllDiskAsArray());
            if (diskRefs != null){
               serverVmRefs.addAll(diskRefs);
               if (_logger.isDebugEnabled()){
                  _logger.debug("Associating VM disks with CapabilityBasedProfile by"
                     + "the name " + profileData.getConfigInfoImpl().getName());
               }
            }

            // associate the VMs and disks of the SP with
            // the newly created CapabilityBasedProfile
            associateProfileWithServerObjectRefs(profileId, serverVmRefs);
            if (_logger.isDebugEnabled()){
               _logger.debug("Associated " + serverVmRefs.size()
                  + "VM/Disks with CapabilityBasedProfile by the name: '"
                  + profileData.getConfigInfoImpl().getName() + "'");
            }

         } catch (final Exception e){
            // Only the first failure is kept as the cause; the rest are only logged.
            if (savedException == null) {
               savedException = new UpgradeException(
                  "Upgrade failed while creating storage profile", e);
            }
            _logger.error("Failed to upgrade profile with name:"
               + profileData.getConfigInfoImpl().getName(), e);
            // Continue with upgrading other Profiles
         }
      }
      if (savedException != null) {
         // Throw a exception if even one of the profile upgrade failed.
         throw savedException;
      }
   }

   /**
    * Creates PBM provider metadata for legacy capability providers
    * to be used when creating capability profiles.
    */
   private void createLegacyMetadata(){
      try {
         final String[] providerIds = _inventoryService.getAllVasaProvider();
         if (providerIds == null){
            if (_logger.isDebugEnabled()) {
               _logger.debug("[createLegacyMetadata] No vasa providers exists");
            }
            return;
         }

         // Map from namespace to set of provider ids.
         final Map<String, Set<String>> namespaceToProvidersMap = new HashMap<String, Set<String>>();
         for (final String providerId: providerIds){
            final String[] namespaces = _inventoryService.getVasaProviderNamespace(providerId);
            if (namespaces == null) {
               // Ignore provider who doesn't have a namespace and continue!
               if (_logger.isDebugEnabled()) {
                  _logger.debug("[createLegacyMetadata] Namespace doesn't exist"+
                        " for provider: " + providerId);
               }
               continue;
            }
            for (final String namespace : namespaces) {
               // Groups providers by namespace so the factory is called once per namespace with
               // every provider that exposes it.
               Set<String> providers = namespaceToProvidersMap.get(namespace);
               if (providers == null) {
                  providers = new HashSet<String>();
               }
               providers.add(providerId);
               namespaceToProvidersMap.put(namespace, providers);
            }
         }
         for (final Map.Entry<String, Set<String>> namespaceToProvidersPair
               : namespaceToProvidersMap.entrySet()) {
            _pbmMetadataFactory.addLegacyMetadataForUpgrade(namespaceToProvidersPair.getKey(),
                                                            namespaceToProvidersPair.getValue());
         }
      } catch (final Throwable e) {
         // Swallow the exception as metadata creation shouldn't block upgrade
         // from happening.
         _logger.info("[createLegacyMetadata] Exception occurred while creating"
               + " legacy metadata", e);
      }
   }

   /*
    * Associates VMs with the corresponding PBM Capability Profile.
    */
   /**
    *
    * @param profileId : id of the profile to which the VMs must be
    * associated
    * @param serverObjectRefs : list of VMs that must be associated with the
    * profile
    */
   @SuppressWarnings("javadoc")
   public void associateProfileWithServerObjectRefs (
      final ProfileId profileId,
      final List<ServerObjectRef> serverObjectRefs){
      try {
         final ChangeAssociationOp [] changeAssociationOps
               = createChangeAssociations(profileId, serverObjectRefs);
         if (changeAssociationOps != null && changeAssociationOps.length > 0) {
            // future.get() blocks until the reconfiguration finishes, so associations are complete
            // before the next profile is handled.
            final Future<Object> future = new ClientFutureImpl<Object>();
            _profileManager.reconfigVmAssociations(changeAssociationOps,
               future);
            future.get();
         }
         return;
      } catch (final Exception e){
         // Caught & logged because we do not want to fail the upgrade even if
         // this part of the upgrade fails.
         _logger.error("Failed to associate objects with profile " + profileId.getUniqueId(), e);

      }
   }

   /**
    * Creates a list of Associate operations, one for each object
    * in the serverObjectRefs parameter.
    * @param profileId the profile to associate the objects with
    * @param serverObjectRefs the objects to associate
    * @return the associate operations
    */
   private ChangeAssociationOp[] createChangeAssociations(
         final ProfileId profileId,
         final List<ServerObjectRef> serverObjectRefs){
      // An empty list yields an empty array, which the caller checks so that no call is made.
      final AssociateOp ops[] = new AssociateOp[serverObjectRefs.size()];
      for (int i = 0; i < serverObjectRefs.size(); i++) {
         ops[i] = new AssociateOp();
         ops[i].entity = serverObjectRefs.get(i);
         ops[i].profile = profileId;
      }
      return ops;
   }


   /**
    * Helper Method to Convert from ManagedObjectRef to ServerObjectRef.
    *
    * @param vmMors the VM references, may be null
    * @return the ServerObjectRefs, or null if vmMors is null
    */
   @SuppressWarnings("javadoc")
   public static List<ServerObjectRef> createServerObjectRefFromVMMor (
      final List<ManagedObjectReference> vmMors)
   {
      if (vmMors != null) {
         final List<ServerObjectRef> vmRefs = new ArrayList<ServerObjectRef>();
         for (final ManagedObjectReference vmMor : vmMors) {
            // The server-guid of the managed object reference is set as
            // the ServerObjectRef.serverUuid.
            vmRefs.add(new ServerObjectRef(
               ServerObjectRef.ObjectType.virtualMachine.toString(),
               vmMor.getValue(),
               vmMor.getServerGuid()));
         }
         return vmRefs;
      }
      return null;
   }

   /**
    * Helper method to iterate over an array of VirtualMachineDisks
    * to create ServerObjectRefs for the disks.
    * @param disks the disks, may be null
    * @return the ServerObjectRefs, or null if disks is null
    */
  public static List<ServerObjectRef> createServerObjectRefForDisks(
      final VirtualMachineDiskImpl [] disks)
   {
      if (disks != null) {
         final List<ServerObjectRef> diskRefs = new ArrayList<ServerObjectRef>();
         for (final VirtualMachineDiskImpl disk : disks) {
            final ServerObjectRef diskRef =  new ServerObjectRef();
            diskRef.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
            // The key is used to identify the disk object and it is a string
            // in VM Mor value followed by a colon followed by the disk key.
            diskRef.setKey(disk.getVm().getValue() + ":" +disk.getDiskKey());
            diskRef.setServerUuid(disk.getVm().getServerGuid());
            diskRefs.add(diskRef);
         }
         return diskRefs;
      }
      return null;
   }

   /**
    * This method gets the namespace of the provider that provides the
    * passed systemLabel.
    * In VASA 1.0, system capabilities were provider namespace qualified, i.e.
    * each provider namespace exposes a set of capabilities which would be
    * unique only per provider. Two providers can expose a capability
    * with identical name.
    * So here, the capabilities are derived by querying all registered providers
    * to know the set of capabilities each provider exports, if the capability
    * name matches the passed systemLabel param, we return
    * the corresponding provider's namespace, which is then used to qualify
    * the capability.
    * The provider capabilities are queried once and cached.
    * @return - the namespace of the provider that exposes the capability,
    * or null if none is found
    */
   public static String getProviderNamespaceForSystemlabel(final String systemLabel){
      // The map is cached in a static field with no synchronization and is never refreshed, so
      // providers added after the first call are not seen. A failed query leaves the field null,
      // so the next call tries again.
      if (_providerToCapabilitiesMap == null ){
         // Retrieve all provider namespaces and their capabilities
         try {
            final QueryMapper queryMapper= QueryMapper.getInstance();
            _providerToCapabilitiesMap = queryMapper.queryProviderCapabilities(
                  queryMapper.retrieveProviderNamespaces());
         } catch (final Exception e){
            final String message = "Error getting system capabilities for providers"
               + "from Inventory Service";
            _logger.error(message, e);
            throw new UpgradeException(message, e);
         }
      }
      for (final Map.Entry<String, List> providerToCapabilities : _providerToCapabilitiesMap.entrySet()){
         final List<HashMap> capabilityList = providerToCapabilities.getValue();
         for (@SuppressWarnings("rawtypes") final HashMap capability : capabilityList){
            final String capabilityName = (String) capability.get("name");
            // Matching ignores case, and the first provider found in map iteration order wins when
            // more than one exposes the same name. A capability entry with no "name" throws
            // NullPointerException.
            if (capabilityName.equalsIgnoreCase(systemLabel)){
               _logger.debug("Found provider namespace " + providerToCapabilities.getKey() + " for system label : " + systemLabel);
               return providerToCapabilities.getKey();
            }
         }
      }
      _logger.error("Unable to find provider namespace for system label : " + systemLabel);
      return null;
   }

   /**
    * Creates a sub profile for a system label, qualified by the namespace
    * of the provider exposing it.
    * @param systemLabel the system label
    * @return the sub profile, or null if no provider namespace is found
    */
   public static SubProfileCapabilityConstraints.SubProfile createSystemLabelBasedSubProfile(
                                                                final String systemLabel) {

      final String namespace = getProviderNamespaceForSystemlabel(systemLabel);
      if (namespace == null){
         _logger.warn("Could not find provider namespace for system label " + systemLabel);
         return null;
      }
      final UniqueId uniqueId = new UniqueId(namespace, "SystemLabel");
      final PropertyInstance propertyInstance = new PropertyInstance("SystemLabel",systemLabel);
      return createSubProfile(uniqueId, propertyInstance);
   }

   /**
    * Creates a tag based sub profile for a user label.
    * @param userLabel the user label
    * @param category  - the tag category
    * @return the sub profile
    */
   public static SubProfile createCustomLabelBasedSubProfile(
                                                   final String userLabel, final String category) {
      final UniqueId uniqueId
         = new UniqueId("http://www.vmware.com/storage/tag", category);
      // The tag name is wrapped in a one-element DiscreteSet, because tag constraints compare set
      // membership.
      final DiscreteSet labelSet = new DiscreteSet(new Object[]{userLabel});
      final PropertyInstance propertyInstance = new PropertyInstance(PROPERTYINSTANCE_ID,labelSet);
      return createSubProfile(uniqueId, propertyInstance);
   }

   /**
    *
    * @param uniqueId - id of the capability
    * @param propertyInstance - the property to attach to SubProfile
    * @return the sub profile
    */
   public static SubProfile createSubProfile(final UniqueId uniqueId,
                                             final PropertyInstance propertyInstance) {
      final List<CapabilityInstance> capabilityList = new ArrayList<CapabilityInstance>();
      final ConstraintInstance constraintInstance
         = new ConstraintInstance(new PropertyInstance[]{propertyInstance});
      capabilityList.add(new CapabilityInstance(uniqueId,
         new ConstraintInstance[]{constraintInstance}));
      // Every sub-profile is given the same name "subprofile" and the flag false.
      return new SubProfileCapabilityConstraints.SubProfile("subprofile",
               capabilityList.toArray(new CapabilityInstance[0]), Boolean.valueOf(false));

   }
}
