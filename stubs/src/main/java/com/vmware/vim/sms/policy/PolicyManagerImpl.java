/*
 * Stand-in for the outside storage monitoring container's PolicyManagerImpl. Its answers come from
 * the storage-provider documents the query service holds.
 */
package com.vmware.vim.sms.policy;

import com.vmware.pbm.compliance.ComplianceSubject;
import com.vmware.pbm.qs.QsConnection;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sms.provider.vasa.doc.DocumentHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compliance (queryComplianceResult), kept plain: the container is the StorageContainer document
 * whose uniqueId is the given container uuid (or its part after the first ':', e.g. "VSAN:52ab"
 * names "52ab"); its provider is the last part of the document's qs:id. For each object the
 * provider reports capability values: those of the provider's StorageObject document of the object
 * (uniqueId = object uuid, containerId = the container; each capability element shaped as in a
 * profile document: id/namespace, id/id, constraint/propertyInstance/id and value), else those of
 * the resource profiles (CapabilityProfile documents) the provider associates with the container
 * (ProfileAssociation, resourceId = the container). An object complies when one sub-profile of
 * the profile is met. A sub-profile is met when each of its capabilities is; a capability is met
 * when one of its constraint instances has every property met by a reported value of the same
 * namespace, capability id and property id: a DiscreteSet by any reported value in it, a Range by
 * a reported number within it, any other value by an equal reported value (numbers compared as
 * numbers). The violated policies of a non-compliant object are the capabilities not met in the
 * sub-profile with the fewest of them (the first of equals), each with the capability the profile
 * expects.
 * <p>
 * Content (fetchContent): the profile, reduced to one namespace, as the provider of that namespace
 * takes it: a document naming the provider and the namespace, with the sub-profiles, capabilities
 * and property values; each capability must be declared by the namespace's CapabilitySchema.
 * <p>
 * Resources (queryCapabilityProfileForResource): for each resource id, the profile ids the
 * ProfileAssociation documents give for it.
 */
public class PolicyManagerImpl implements PolicyManager {

   private static final String CONTAINER_PROVIDER_QUERY =
         "<resultSet>{\n"
         + "   for $container in collection()/StorageContainer"
         + "[uniqueId = ($containerId, substring-after($containerId, \":\"))]\n"
         + "   return <item><uniqueId>{string($container/uniqueId)}</uniqueId>"
         + "<provider>{tokenize($container/@qs:id, \":\")[last()]}</provider></item>\n"
         + "}</resultSet>";

   private static final String OBJECT_CAPABILITIES_QUERY =
         "let $object := collection()/StorageObject[tokenize(@qs:id, \":\")[last()] = $provider]"
         + "[uniqueId = $objectUuid][containerId = $containerId]\n"
         + "let $profileIds := collection()/ProfileAssociation"
         + "[tokenize(@qs:id, \":\")[last()] = $provider][resourceId = $containerId]/profileId\n"
         + "let $profiles := collection()/CapabilityProfile"
         + "[tokenize(@qs:id, \":\")[last()] = $provider]/*[profileId/uniqueId = $profileIds]\n"
         + "let $capabilities := if ($object) then $object/capability"
         + " else $profiles/constraints/subProfiles/capability\n"
         + "return <resultSet>{\n"
         + "   for $capability in $capabilities,\n"
         + "       $property in $capability/constraint/propertyInstance\n"
         + "   return <item><namespace>{string($capability/id/namespace)}</namespace>"
         + "<capability>{string($capability/id/id)}</capability>"
         + "<property>{string($property/id)}</property>{\n"
         + "      for $value in (if ($property/value/values) then $property/value/values"
         + " else $property/value)\n"
         + "      return <value>{string($value)}</value>\n"
         + "   }</item>\n"
         + "}</resultSet>";

   private static final String NAMESPACE_PROVIDERS_QUERY =
         "<resultSet>{\n"
         + "   for $provider in collection()/VasaProviderInfo[namespace = $namespace]\n"
         + "   return <item>{string($provider/uid)}</item>\n"
         + "}</resultSet>";

   private static final String SCHEMA_CAPABILITIES_QUERY =
         "<resultSet>{\n"
         + "   for $id in collection()/CapabilitySchema/*[namespaceInfo/namespace = $namespace]"
         + "/capabilityMetadataPerCategory/capabilityMetadata/id[namespace = $namespace]/id\n"
         + "   return <item>{string($id)}</item>\n"
         + "}</resultSet>";

   private static final String RESOURCE_PROFILES_QUERY =
         "<resultSet>{\n"
         + "   for $profileId in collection()/ProfileAssociation[resourceId = $resourceId]"
         + "/profileId\n"
         + "   return <item>{string($profileId)}</item>\n"
         + "}</resultSet>";

   private static final String CONTENT_ROOT = "StorageProfileContent";

   private static Log _logger = LogFactory.getLog(PolicyManagerImpl.class);

   private final QsConnection _qs;

   /**
    * @param qs the container's client of the query service
    */
   public PolicyManagerImpl(QsConnection qs) {
      _qs = qs;
   }

   @Override
   public ComplianceResult[] queryComplianceResult(String containerUuid,
         ComplianceSubject[] subjects, CapabilityBasedProfile profile) throws PBMFault {
      if (subjects == null || profile == null) {
         throw fault("No subjects or no profile given", null);
      }
      SubProfile[] subProfiles = subProfiles(profile);
      try {
         List<Element> containers = _qs.query(CONTAINER_PROVIDER_QUERY,
               "containerId", containerUuid);
         if (containers.isEmpty()) {
            throw fault("No storage provider reports container " + containerUuid, null);
         }
         String containerId = QsConnection.childText(containers.get(0), "uniqueId");
         String provider = QsConnection.childText(containers.get(0), "provider");
         List<ComplianceResult> results = new ArrayList<ComplianceResult>();
         for (ComplianceSubject subject : subjects) {
            Map<String, List<String>> reported = reportedValues(_qs.query(
                  OBJECT_CAPABILITIES_QUERY, "provider", provider, "containerId", containerId,
                  "objectUuid", subject.getObjectUuid()));
            List<CapabilityInstance> violated = null;
            for (SubProfile subProfile : subProfiles) {
               List<CapabilityInstance> unmet = new ArrayList<CapabilityInstance>();
               for (CapabilityInstance capability : capabilities(subProfile)) {
                  if (!isMet(capability, reported)) {
                     unmet.add(capability);
                  }
               }
               if (violated == null || unmet.size() < violated.size()) {
                  violated = unmet;
               }
            }
            boolean compliant = violated.isEmpty();
            ComplianceResult result = ComplianceResultFactory.createComplianceResult(
                  subject.getEntity(), profile.getProfileId(), compliant
                        ? ComplianceResult.ComplianceStatus.compliant
                        : ComplianceResult.ComplianceStatus.nonCompliant);
            if (!compliant) {
               List<PolicyStatus> policies = new ArrayList<PolicyStatus>();
               for (CapabilityInstance capability : violated) {
                  PolicyStatus policy = new PolicyStatus();
                  policy.setExpectedValue(capability);
                  policies.add(policy);
               }
               result.setViolatedPolicies(policies.toArray(new PolicyStatus[0]));
            }
            _logger.info("Object " + subject.getObjectUuid() + " in container " + containerId
                  + " is " + result.getComplianceStatus() + " with profile "
                  + profile.getProfileId().getUniqueId());
            results.add(result);
         }
         return results.toArray(new ComplianceResult[0]);
      } catch (ClientException e) {
         throw fault("Cannot read the provider documents of container " + containerUuid, e);
      }
   }

   @Override
   public String fetchContent(CapabilityBasedProfile profile) throws PBMFault {
      if (profile == null) {
         throw fault("No profile given", null);
      }
      SubProfile[] subProfiles = subProfiles(profile);
      Set<String> namespaces = new LinkedHashSet<String>();
      for (SubProfile subProfile : subProfiles) {
         for (CapabilityInstance capability : capabilities(subProfile)) {
            namespaces.add(capability.getId().getNamespace());
         }
      }
      if (namespaces.size() != 1) {
         throw fault("The profile must name the capabilities of exactly one namespace, not "
               + namespaces, null);
      }
      String namespace = namespaces.iterator().next();
      try {
         List<Element> providers = _qs.query(NAMESPACE_PROVIDERS_QUERY, "namespace", namespace);
         if (providers.isEmpty()) {
            throw fault("No storage provider has namespace " + namespace, null);
         }
         Set<String> declared = new LinkedHashSet<String>();
         for (Element item : _qs.query(SCHEMA_CAPABILITIES_QUERY, "namespace", namespace)) {
            declared.add(item.getTextContent());
         }
         Document document =
               QsConnection.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
         Element root = document.createElement(CONTENT_ROOT);
         root.setAttribute("providerUid", providers.get(0).getTextContent());
         root.setAttribute("namespace", namespace);
         root.setAttribute("profileId", profile.getProfileId().getUniqueId());
         document.appendChild(root);
         for (SubProfile subProfile : subProfiles) {
            Element subProfileElement = append(root, "subProfile");
            subProfileElement.setAttribute("name", subProfile.getName());
            for (CapabilityInstance capability : capabilities(subProfile)) {
               if (!declared.contains(capability.getId().getId())) {
                  throw fault("Capability " + capability.getId().getId() + " is not declared in"
                        + " the schema of namespace " + namespace, null);
               }
               Element capabilityElement = append(subProfileElement, "capability");
               capabilityElement.setAttribute("id", capability.getId().getId());
               appendConstraints(capabilityElement, capability);
            }
         }
         return DocumentHandler.getXML(document);
      } catch (ClientException e) {
         throw fault("Cannot read the provider documents of namespace " + namespace, e);
      } catch (PBMFault e) {
         throw e;
      } catch (Exception e) {
         throw fault("Cannot write the content of profile "
               + profile.getProfileId().getUniqueId(), e);
      }
   }

   @Override
   public ResourceAssociation[] queryCapabilityProfileForResource(String[] capabilityMetadataUids)
         throws PBMFault {
      if (capabilityMetadataUids == null) {
         throw fault("No resource ids given", null);
      }
      List<ResourceAssociation> associations = new ArrayList<ResourceAssociation>();
      try {
         for (String resourceId : capabilityMetadataUids) {
            List<ProfileId> profileIds = new ArrayList<ProfileId>();
            for (Element item : _qs.query(RESOURCE_PROFILES_QUERY, "resourceId", resourceId)) {
               profileIds.add(new ProfileId(item.getTextContent()));
            }
            ResourceAssociation association = new ResourceAssociation();
            association.setResourceId(resourceId);
            association.setProfileId(profileIds.toArray(new ProfileId[0]));
            associations.add(association);
         }
      } catch (ClientException e) {
         throw fault("Cannot read the profile associations", e);
      }
      return associations.toArray(new ResourceAssociation[0]);
   }

   /** @return reported values by "namespace/capability/property" */
   private static Map<String, List<String>> reportedValues(List<Element> items) {
      Map<String, List<String>> reported = new HashMap<String, List<String>>();
      for (Element item : items) {
         String key = QsConnection.childText(item, "namespace") + "/"
               + QsConnection.childText(item, "capability") + "/"
               + QsConnection.childText(item, "property");
         List<String> values = reported.get(key);
         if (values == null) {
            values = new ArrayList<String>();
            reported.put(key, values);
         }
         for (Node value = item.getFirstChild(); value != null; value = value.getNextSibling()) {
            if (value instanceof Element && "value".equals(value.getLocalName())) {
               values.add(value.getTextContent());
            }
         }
      }
      return reported;
   }

   private static boolean isMet(CapabilityInstance capability, Map<String, List<String>> reported) {
      if (capability.getConstraint() == null) {
         return true;
      }
      String prefix = capability.getId().getNamespace() + "/" + capability.getId().getId() + "/";
      for (ConstraintInstance constraint : capability.getConstraint()) {
         boolean met = true;
         if (constraint.getPropertyInstance() != null) {
            for (PropertyInstance property : constraint.getPropertyInstance()) {
               List<String> values = reported.get(prefix + property.getId());
               if (values == null || !isMet(property.getValue(), values)) {
                  met = false;
                  break;
               }
            }
         }
         if (met) {
            return true;
         }
      }
      return false;
   }

   private static boolean isMet(Object required, List<String> values) {
      for (String value : values) {
         if (required instanceof DiscreteSet) {
            Object[] allowed = ((DiscreteSet) required).getValues();
            if (allowed != null) {
               for (Object one : allowed) {
                  if (isEqual(one, value)) {
                     return true;
                  }
               }
            }
         } else if (required instanceof Range) {
            BigDecimal number = number(value);
            BigDecimal min = number(((Range) required).getMin());
            BigDecimal max = number(((Range) required).getMax());
            if (number != null && (min == null || min.compareTo(number) <= 0)
                  && (max == null || max.compareTo(number) >= 0)) {
               return true;
            }
         } else if (isEqual(required, value)) {
            return true;
         }
      }
      return false;
   }

   private static boolean isEqual(Object required, String value) {
      if (required == null) {
         return false;
      }
      BigDecimal requiredNumber = number(required);
      BigDecimal number = number(value);
      if (requiredNumber != null && number != null) {
         return requiredNumber.compareTo(number) == 0;
      }
      return String.valueOf(required).equals(value);
   }

   private static BigDecimal number(Object value) {
      if (value == null) {
         return null;
      }
      try {
         return new BigDecimal(String.valueOf(value).trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }

   private static void appendConstraints(Element capabilityElement, CapabilityInstance capability) {
      if (capability.getConstraint() == null) {
         return;
      }
      for (ConstraintInstance constraint : capability.getConstraint()) {
         Element constraintElement = append(capabilityElement, "constraint");
         if (constraint.getPropertyInstance() == null) {
            continue;
         }
         for (PropertyInstance property : constraint.getPropertyInstance()) {
            Element propertyElement = append(constraintElement, "property");
            propertyElement.setAttribute("id", property.getId());
            Object value = property.getValue();
            if (value instanceof DiscreteSet) {
               Object[] values = ((DiscreteSet) value).getValues();
               for (Object one : values == null ? new Object[0] : values) {
                  append(propertyElement, "value").setTextContent(String.valueOf(one));
               }
            } else if (value instanceof Range) {
               append(propertyElement, "min").setTextContent(
                     String.valueOf(((Range) value).getMin()));
               append(propertyElement, "max").setTextContent(
                     String.valueOf(((Range) value).getMax()));
            } else {
               append(propertyElement, "value").setTextContent(String.valueOf(value));
            }
         }
      }
   }

   private static Element append(Element parent, String name) {
      Element child = parent.getOwnerDocument().createElement(name);
      parent.appendChild(child);
      return child;
   }

   private static SubProfile[] subProfiles(CapabilityBasedProfile profile) throws PBMFault {
      if (!(profile.getConstraints() instanceof SubProfileCapabilityConstraints)) {
         throw fault("Profile " + profile.getProfileId().getUniqueId()
               + " has no sub-profile constraints", null);
      }
      SubProfile[] subProfiles =
            ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0) {
         throw fault("Profile " + profile.getProfileId().getUniqueId() + " has no sub-profile",
               null);
      }
      return subProfiles;
   }

   private static CapabilityInstance[] capabilities(SubProfile subProfile) {
      return subProfile.getCapability() == null ? new CapabilityInstance[0]
            : subProfile.getCapability();
   }

   private static PBMFault fault(String message, Exception cause) {
      _logger.error(message + (cause == null ? "" : ": " + cause));
      PBMFault fault = new PBMFault();
      fault.setMessage(message);
      if (cause != null) {
         fault.setFaultCause(cause);
      }
      return fault;
   }
}
