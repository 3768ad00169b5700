/*
 * Stand-in program part (the inventory server and query service can't be had): the stand-in
 * inventory server's PropertyCollector, reading properties and reporting their changes.
 */
package com.vmware.vim.stubserver;

import com.vmware.vim.binding.impl.vim.TaskInfoImpl;
import com.vmware.vim.binding.impl.vim.storageDrs.ApplyRecommendationResultImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers these properties: ProxyService.endpointList, AuthorizationManager.roleList,
 * ManagedEntity.effectiveRole (of the root folder or an object of the inventory documents: the
 * role ids of the calling session's user) and Task.info (from the Task documents of the inventory
 * server: {@code <state>} queued, success or error, and {@code <result type="T">moid</result>}, a
 * reference of type T, or for type ApplyRecommendationResult one naming the virtual machine).
 * <p>
 * Filters belong to the session that made them. Versions count changes: a filter's creation and
 * each change of an object (a task document, the endpoint list). waitForUpdates("") gives the
 * full state of the session's filters; waitForUpdates(v) blocks until some object of the
 * session's filters changed after v, or a filter was made after v, and gives the current values
 * of those objects. The returned version is the latest.
 */
final class VcPropertyCollector extends ManagedObjectBase implements PropertyCollector {

   static final String MOID = "propertyCollector";

   private static final String TASK_TYPE = "Task";
   private static final String VM_TYPE = "VirtualMachine";
   private static final String APPLY_RECOMMENDATION_RESULT = "ApplyRecommendationResult";
   private static final String VMOMI_ID_PREFIX = "urn:vmomi:";
   private static final QName TYPE_ATTRIBUTE = new QName("type");

   private static Log _logger = LogFactory.getLog(VcPropertyCollector.class);

   /** The kinds of object whose properties are answered. */
   private enum Kind {
      PROXY_SERVICE("ProxyService"),
      AUTHORIZATION_MANAGER("AuthorizationManager"),
      MANAGED_ENTITY("ManagedEntity"),
      TASK(TASK_TYPE);

      private final String _typeName;

      Kind(String typeName) {
         _typeName = typeName;
      }
   }

   private final Settings _settings;
   private final Sessions _sessions;
   private final VcProxyService _proxyService;
   private final ManagedObjectReference _authorizationManager;
   private final ManagedObjectReference _rootFolder;
   private final DocumentStore _store;
   private final AdapterServer _adapterServer;

   /** Guards the fields below; notified on every change. */
   private final Object _lock = new Object();
   private final Map<String, TaskInfo> _tasks = new HashMap<String, TaskInfo>();
   private final Map<ManagedObjectReference, Long> _lastChange =
         new HashMap<ManagedObjectReference, Long>();
   private final Map<String, List<VcPropertyFilter>> _filters =
         new HashMap<String, List<VcPropertyFilter>>();
   private long _version = 0;
   private int _filterCount = 0;

   VcPropertyCollector(Settings settings, Sessions sessions, VcProxyService proxyService,
         ManagedObjectReference authorizationManager, ManagedObjectReference rootFolder,
         DocumentStore store, AdapterServer adapterServer) {
      super(MOID, settings.getInstanceUuid());
      _settings = settings;
      _sessions = sessions;
      _proxyService = proxyService;
      _authorizationManager = authorizationManager;
      _rootFolder = rootFolder;
      _store = store;
      _adapterServer = adapterServer;
   }

   @Override
   public ObjectContent[] retrieveContents(FilterSpec[] specSet) {
      Sessions.Session session = _sessions.requireCurrent(_getRef());
      if (specSet == null) {
         throw new InvalidArgument("specSet");
      }
      List<ObjectContent> contents = new ArrayList<ObjectContent>();
      synchronized (_lock) {
         for (FilterSpec spec : specSet) {
            checkSpec(spec);
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
               ManagedObjectReference obj = objectSpec.getObj();
               Kind kind = kindOf(obj);
               List<DynamicProperty> props = new ArrayList<DynamicProperty>();
               for (PropertySpec propSpec : spec.getPropSet()) {
                  if (applies(propSpec, kind, obj)) {
                     for (String path : propSpec.getPathSet()) {
                        // Unlike the vSphere PropertyCollector, which names each DynamicProperty
                        // and sets each ObjectContent's obj, this stub leaves both unset. It also
                        // ignores selectSet traversal, skip and PropertySpec.all, reading only the
                        // listed objects and paths.
                        DynamicProperty prop = new DynamicProperty();
                        prop.setVal(read(obj, kind, path, session));
                        props.add(prop);
                     }
                  }
               }
               ObjectContent content = new ObjectContent();
               content.setPropSet(props.toArray(new DynamicProperty[0]));
               contents.add(content);
            }
         }
      }
      return contents.toArray(new ObjectContent[0]);
   }

   @Override
   public ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) {
      Sessions.Session session = _sessions.requireCurrent(_getRef());
      VcPropertyFilter filter;
      synchronized (_lock) {
         checkSpec(spec);
         for (ObjectSpec objectSpec : spec.getObjectSet()) {
            ManagedObjectReference obj = objectSpec.getObj();
            Kind kind = kindOf(obj);
            for (PropertySpec propSpec : spec.getPropSet()) {
               if (applies(propSpec, kind, obj)) {
                  for (String path : propSpec.getPathSet()) {
                     read(obj, kind, path, session);
                  }
               }
            }
         }
         _version++;
         filter = new VcPropertyFilter("filter-" + (++_filterCount), _settings.getInstanceUuid(),
               this, session.getKey(), spec, _version);
         List<VcPropertyFilter> filters = _filters.get(session.getKey());
         if (filters == null) {
            filters = new ArrayList<VcPropertyFilter>();
            _filters.put(session.getKey(), filters);
         }
         filters.add(filter);
         _adapterServer.registerManagedObject(filter);
         _lock.notifyAll();
      }
      return filter._getRef();
   }

   @Override
   public UpdateSet waitForUpdates(String version) {
      _sessions.requireCurrent(_getRef());
      long since = version == null || version.isEmpty() ? -1 : parseVersion(version);
      synchronized (_lock) {
         if (since > _version) {
            throw new InvalidArgument("version");
         }
         while (true) {
            Sessions.Session session = _sessions.requireCurrent(_getRef());
            List<FilterUpdate> updates = collectUpdates(session, since);
            if (since < 0 || !updates.isEmpty()) {
               UpdateSet updateSet = new UpdateSet();
               updateSet.setVersion(String.valueOf(_version));
               updateSet.setFilterSet(updates.toArray(new FilterUpdate[0]));
               return updateSet;
            }
            try {
               _lock.wait();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new SystemError("Interrupted while waiting for updates");
            }
         }
      }
   }

   /** @return the version, a number this collector gave out */
   private static long parseVersion(String version) {
      try {
         long since = Long.parseLong(version);
         if (since >= 0) {
            return since;
         }
      } catch (NumberFormatException e) {
         // refused below
      }
      throw new InvalidArgument("version");
   }

   /** Ends a filter; only its session may. */
   void destroyFilter(VcPropertyFilter filter) {
      Sessions.Session session = _sessions.requireCurrent(filter._getRef());
      synchronized (_lock) {
         List<VcPropertyFilter> filters = _filters.get(filter.getSessionKey());
         if (!session.getKey().equals(filter.getSessionKey()) || filters == null
               || !filters.remove(filter)) {
            throw new ManagedObjectNotFound(filter._getRef());
         }
         if (filters.isEmpty()) {
            _filters.remove(filter.getSessionKey());
         }
      }
      _adapterServer.unregisterManagedObject(filter);
   }

   /** Drops the filters of an ended session and wakes its waiting calls. */
   void sessionClosed(Sessions.Session session) {
      List<VcPropertyFilter> filters;
      synchronized (_lock) {
         filters = _filters.remove(session.getKey());
         _lock.notifyAll();
      }
      if (filters != null) {
         for (VcPropertyFilter filter : filters) {
            _adapterServer.unregisterManagedObject(filter);
         }
      }
   }

   /** Records a change of the object's properties. */
   void objectChanged(ManagedObjectReference obj) {
      synchronized (_lock) {
         _version++;
         _lastChange.put(obj, _version);
         _lock.notifyAll();
      }
   }

   /** Follows the Task documents of the inventory server. */
   void documentChanged(String uri, XdmNode document) {
      String moid = taskMoid(uri);
      if (moid == null) {
         return;
      }
      ManagedObjectReference task = InventoryServer.reference(TASK_TYPE, moid,
            _settings.getInstanceUuid());
      synchronized (_lock) {
         if (document == null) {
            _tasks.remove(moid);
            return;
         }
         TaskInfo info = toTaskInfo(uri, document);
         if (info == null) {
            return;
         }
         TaskInfo old = _tasks.put(moid, info);
         if (old == null || !describe(old).equals(describe(info))) {
            _logger.info("Task " + moid + ": " + describe(info));
            objectChanged(task);
         }
      }
   }

   /** @return the moid of a task document's id urn:vmomi:Task:moid:guid, or null */
   private String taskMoid(String uri) {
      String[] parts = uri.split(":");
      if (parts.length == 5 && uri.startsWith(VMOMI_ID_PREFIX) && TASK_TYPE.equals(parts[2])) {
         return parts[3];
      }
      return null;
   }

   private TaskInfo toTaskInfo(String uri, XdmNode document) {
      XdmNode root = DocumentStore.getRoot(document);
      // vSphere's TaskInfo also carries key, task, entity, times and error. This stub fills in
      // only state and result.
      TaskInfoImpl info = new TaskInfoImpl();
      String state = null;
      for (XdmNode child : root.children("state")) {
         state = child.getStringValue().trim();
      }
      try {
         info.setState(TaskInfo.State.valueOf(state));
      } catch (RuntimeException e) {
         _logger.warn("Task document " + uri + " has no valid state: " + state);
         return null;
      }
      for (XdmNode child : root.children("result")) {
         String type = child.getAttributeValue(TYPE_ATTRIBUTE);
         String value = child.getStringValue().trim();
         if (APPLY_RECOMMENDATION_RESULT.equals(type)) {
            ApplyRecommendationResultImpl result = new ApplyRecommendationResultImpl();
            result.setVm(InventoryServer.reference(VM_TYPE, value, _settings.getInstanceUuid()));
            info.setResult(result);
         } else if (type != null && !value.isEmpty()) {
            info.setResult(InventoryServer.reference(type, value, _settings.getInstanceUuid()));
         }
      }
      return info;
   }

   private static String describe(TaskInfo info) {
      Object result = info.getResult();
      String text;
      if (result instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) result;
         text = ref.getType() + ":" + ref.getValue();
      } else if (result instanceof ApplyRecommendationResultImpl) {
         ManagedObjectReference vm = ((ApplyRecommendationResultImpl) result).getVm();
         text = APPLY_RECOMMENDATION_RESULT + "(" + vm.getValue() + ")";
      } else {
         text = "none";
      }
      return info.getState() + ", result " + text;
   }

   /** Call with the lock held. */
   private List<FilterUpdate> collectUpdates(Sessions.Session session, long since) {
      List<FilterUpdate> updates = new ArrayList<FilterUpdate>();
      List<VcPropertyFilter> filters = _filters.get(session.getKey());
      if (filters == null) {
         return updates;
      }
      for (VcPropertyFilter filter : filters) {
         boolean whole = since < 0 || filter.getCreatedVersion() > since;
         FilterSpec spec = filter.getSpec();
         List<ObjectUpdate> objectUpdates = new ArrayList<ObjectUpdate>();
         for (ObjectSpec objectSpec : spec.getObjectSet()) {
            ManagedObjectReference obj = objectSpec.getObj();
            Long changed = _lastChange.get(obj);
            if (!whole && (changed == null || changed <= since)) {
               continue;
            }
            Kind kind;
            try {
               kind = kindOf(obj);
            } catch (ManagedObjectNotFound e) {
               continue;
            }
            List<Change> changes = new ArrayList<Change>();
            for (PropertySpec propSpec : spec.getPropSet()) {
               if (applies(propSpec, kind, obj)) {
                  for (String path : propSpec.getPathSet()) {
                     // vSphere's ObjectUpdate carries the object reference and a kind (enter,
                     // modify or leave), and each FilterUpdate names its filter. This stub sets
                     // neither. An object that can no longer be found is skipped, where vSphere
                     // would report it as leave.
                     Change change = new Change();
                     change.setName(path);
                     change.setOp(Change.Op.assign);
                     change.setVal(read(obj, kind, path, session));
                     changes.add(change);
                  }
               }
            }
            ObjectUpdate objectUpdate = new ObjectUpdate();
            objectUpdate.setChangeSet(changes.toArray(new Change[0]));
            objectUpdates.add(objectUpdate);
         }
         if (!objectUpdates.isEmpty()) {
            FilterUpdate update = new FilterUpdate();
            update.setObjectSet(objectUpdates.toArray(new ObjectUpdate[0]));
            updates.add(update);
         }
      }
      return updates;
   }

   private static void checkSpec(FilterSpec spec) {
      if (spec == null || spec.getObjectSet() == null || spec.getPropSet() == null) {
         throw new InvalidArgument("spec");
      }
      for (ObjectSpec objectSpec : spec.getObjectSet()) {
         if (objectSpec == null || objectSpec.getObj() == null) {
            throw new InvalidArgument("spec.objectSet");
         }
      }
      for (PropertySpec propSpec : spec.getPropSet()) {
         if (propSpec == null || propSpec.getType() == null || propSpec.getPathSet() == null) {
            throw new InvalidArgument("spec.propSet");
         }
      }
   }

   /** Call with the lock held. */
   private Kind kindOf(ManagedObjectReference obj) {
      if (obj.equals(_proxyService._getRef())) {
         return Kind.PROXY_SERVICE;
      }
      if (obj.equals(_authorizationManager)) {
         return Kind.AUTHORIZATION_MANAGER;
      }
      if (TASK_TYPE.equals(obj.getType())) {
         if (_tasks.containsKey(obj.getValue())) {
            return Kind.TASK;
         }
      } else if (obj.equals(_rootFolder) || _store.contains(VMOMI_ID_PREFIX + obj.getType() + ":"
            + obj.getValue() + ":" + _settings.getInstanceUuid())) {
         return Kind.MANAGED_ENTITY;
      }
      throw new ManagedObjectNotFound(obj);
   }

   private static boolean applies(PropertySpec propSpec, Kind kind, ManagedObjectReference obj) {
      return propSpec.getType().equals(kind._typeName)
            || (kind == Kind.MANAGED_ENTITY && propSpec.getType().equals(obj.getType()));
   }

   /** Call with the lock held. */
   private Object read(ManagedObjectReference obj, Kind kind, String path,
         Sessions.Session session) {
      if (kind == Kind.PROXY_SERVICE && "endpointList".equals(path)) {
         return _proxyService.getEndpointList();
      }
      if (kind == Kind.AUTHORIZATION_MANAGER && "roleList".equals(path)) {
         return _settings.getRoles();
      }
      if (kind == Kind.MANAGED_ENTITY && "effectiveRole".equals(path)) {
         // The same role ids come back for every entity, taken from the calling session. vSphere
         // derives effectiveRole from the permissions that apply to that entity.
         return session.getRoles();
      }
      if (kind == Kind.TASK && "info".equals(path)) {
         return _tasks.get(obj.getValue());
      }
      // An unknown path gives InvalidArgument here, where vSphere's PropertyCollector raises
      // InvalidProperty.
      throw new InvalidArgument(path);
   }
}
