/*
 * Authorizes incoming server calls against vCenter roles. validate takes the VC session cookie
 * from the request context and fetches the root folder over an admin connection as the entity to
 * check. It then calls validateSession, which rebuilds the role-to-privilege map over an admin
 * connection and reads the session's effective roles on that entity over a connection opened for
 * the session. The call is accepted when any of those roles grants the method's privilege id. The
 * result goes to the Future as valid or as a fault instead of being thrown, and validateSession is
 * synchronized because every check rebuilds the shared map.
 */
package com.vmware.sps.security;

import com.vmware.sps.util.ObjectCache;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.util.SHA1HashGenerator;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionValidator implements ActivationValidator {
   
    private static Log _logger = LogFactory.getLog(SessionValidator.class);
    /**
     * Maps a role id, boxed as Integer, to a set of privilege id strings; it is rebuilt on every
     * validation.
     */
    private HashMap _privilegeMap = new HashMap();
    private Long _privilegeMapUpdateTime = 0L;
    private ObjectCache _roleCache = new ObjectCache(100);
    /**
     * Read once at construction and used for session connections, while admin connections read the
     * configured URL again each time.
     */
    private String _vpxdUrl;
    
    private static class RoleCacheObject {
        private int[] roles;
        private Long updateTime;
        
        public RoleCacheObject(int[] effectiveRoles, Long updateTime) {
            this.roles = effectiveRoles;
            this.updateTime = updateTime;
        }
        
        public int[] getRoles() {
            return roles;
        }
        
        public Long getUpdateTime() {
            return updateTime;
        }
    }
    
    final private int UPDATE_INTERVAL = 300000;
    final private String VC_SESSION_ID_KEY = "vcSessionCookie";
    
    /**
     * A configuration failure becomes a RuntimeException, so no validator is built without a vpxd
     * URL.
     */
    public SessionValidator() {
        try {
            _vpxdUrl = SpsConfiguration.getVpxdUrl();
        } catch (Exception e) {
            final String error = "Failed loading configuration";
            _logger.fatal(error, e);
            throw new RuntimeException(error, e);
        }
    }
    
    /**
     * Fetches AuthorizationManager.roleList through the property collector with a single property
     * path and all set to false, then reads the first property of the first returned object. A
     * failed admin connection is wrapped in a RuntimeException, while a failed collector call is
     * rethrown unchanged.
     */
    private void updatePrivilegeMap() throws Exception {
        VpxdConnection conn = null;
        try {
            conn = VpxdConnectionFactory.getAdminConnection(
                    SpsConfiguration.getVpxdUrl(), SpsConfiguration.getExtensionKey(), true);
        } catch (Exception e) {
            final String error = "Error while establishing a connection with vpxd";
            _logger.error(error, e);
            throw new RuntimeException(error, e);
        }
        
        conn.getService();
        ServiceInstanceContent si_content = conn.getServiceContent();
        
        ManagedObjectReference amRef = si_content.getAuthorizationManager();
        
        ManagedObjectReference propColl = si_content.getPropertyCollector();
                    
        PropertyCollector.FilterSpec ospFS = new PropertyCollector.FilterSpec();
        
        PropertyCollector.PropertySpec opPropSpec = new PropertyCollector.PropertySpec();
        PropertyCollector.ObjectSpec opSpec = new PropertyCollector.ObjectSpec();
            
        opPropSpec.setAll(false);
        opPropSpec.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType("AuthorizationManager").getTypeName());
        opPropSpec.setPathSet(new String[] {"roleList"});
        
        opSpec.setObj(amRef);
        ospFS.setObjectSet(new PropertyCollector.ObjectSpec[] {opSpec});
        ospFS.setPropSet(new PropertyCollector.PropertySpec[] {opPropSpec});
        
        PropertyCollector.ObjectContent[] retrievedObjs = null;
        
        try {
            retrievedObjs
                = conn.createStub(PropertyCollector.class, propColl)
                        .retrieveContents(new PropertyCollector.FilterSpec[] {ospFS});
        } catch (Exception e) {
            _logger.error("Property collector call failed for AuthorizationManager.roleList", e);
            throw e;
        }

        // A null result or a null property set is an error, and both are thrown before the map is
        // cleared, so the previous map stays in place.
        if (retrievedObjs == null) {
            final String error = "No objects retrieved for AuthorizationManager.roleList";
            _logger.error(error);
            throw new RuntimeException(error);
        }
        
        DynamicProperty[] props = retrievedObjs[0].getPropSet();
        if (props == null) {
            final String error = "No properties retrieved for AuthorizationManager.roleList";
            _logger.error(error);
            throw new RuntimeException(error);
        }
        
        AuthorizationManager.Role[] roles = 
            (AuthorizationManager.Role[]) props[0].getVal();
      
       
        // The map is cleared only after the role list has been retrieved, and is then refilled
        // from it.
        _privilegeMap.clear();
        
        _logger.debug("Count of retrieved roles = " + roles.length);
        for (int i=0; i<roles.length; i++) {
            int roleId = roles[i].getRoleId();
            String[] privileges = roles[i].getPrivilege();
            // A role with no privileges gets no entry, so a lookup for it returns null and grants
            // nothing.
            if (privileges == null) {
                _logger.debug("No privileges assigned for role: " + roleId);
                continue;
            }
            _logger.debug("Count of retrieved privileges for role " + roleId + " is " + privileges.length);
            HashSet privSet = new HashSet();
            for (int j=0; j<privileges.length; j++) {
                privSet.add(privileges[j]);
            }
            // The int role id is autoboxed to Integer here, and the lookup in validateSession
            // boxes it the same way, so the keys match.
            _privilegeMap.put(roleId, privSet);
        }
        
        return;
    }
    
    /**
     * Uses a connection tied to the caller's session, so the ManagedEntity.effectiveRole read from
     * targetMor holds that session's role ids. Any connection or collector failure becomes a
     * RuntimeException, and a null result is reported as an invalid session.
     */
    private int[] retrieveEffectiveRoles(ManagedObjectReference targetMor, String sessionId) {
        VpxdConnection conn = null;
        
        try {
            conn = VpxdConnectionFactory.getConnectionForSession(_vpxdUrl, sessionId);
        } catch (Exception e) {
            final String error = "Error while establishing a connection with vpxd";
            _logger.error(error, e);
            throw new RuntimeException(error, e);
        }
        
        conn.getService();
        ServiceInstanceContent si_content = conn.getServiceContent();
        
        PropertyCollector.FilterSpec ospFS = new PropertyCollector.FilterSpec();
        
        PropertyCollector.PropertySpec opPropSpec = new PropertyCollector.PropertySpec();
        PropertyCollector.ObjectSpec opSpec = new PropertyCollector.ObjectSpec();
            
        opPropSpec.setAll(false);
        opPropSpec.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType("ManagedEntity").getTypeName());
        opPropSpec.setPathSet(new String[] {"effectiveRole"});
        
        opSpec.setObj(targetMor);
        ospFS.setObjectSet(new PropertyCollector.ObjectSpec[] {opSpec});
        ospFS.setPropSet(new PropertyCollector.PropertySpec[] {opPropSpec});
        
        PropertyCollector.ObjectContent[] retrievedObjs = null;
        
        try {
            retrievedObjs = conn.createStub(PropertyCollector.class, 
                    si_content.getPropertyCollector()).retrieveContents(new PropertyCollector.FilterSpec[] {ospFS});
        } catch (Exception e) {
            final String error = "Property collector call failed for ManagedEntity.effectiveRole";
            _logger.error(error, e);
            throw new RuntimeException(error, e);
        }

        if (retrievedObjs == null) {
            final String error = "No objects retrieved for ManagedEntity.effectiveRole - invalid session";
            _logger.error(error);
            throw new RuntimeException(error);
        }
        
        DynamicProperty[] props = retrievedObjs[0].getPropSet();
        if (props == null) {
            final String error = "No properties retrieved for ManagedEntity.effectiveRole - invalid session";
            _logger.error(error);
            throw new RuntimeException(error);
        }
        
        // The property value is cast to an array of role ids, and each id is logged at debug
        // level.
        int[] effectiveRoles = (int[]) props[0].getVal();
      
        for (int i=0; i<effectiveRoles.length; i++) {
            _logger.debug("Effective Role " + i + ": " + effectiveRoles[i]);
        }
        
        return effectiveRoles;
    }

    /**
     * Synchronized because each call clears and refills the shared privilege map before reading
     * it.
     */
    synchronized
    private void validateSession(ManagedObjectReference moRef, String method, String sessionId) throws NoPermission, Exception {
        
        // A method without a privilege id is checked as StorageProfile.View, so at least one
        // effective role must still grant that privilege.
        if (method == null) {
            _logger.debug("No privilege specified, assuming view");
            method = "StorageProfile.View";
        }
        
        // A null entity is only logged and is passed on to the effective-role lookup unchanged.
        if (moRef == null) {
            _logger.debug("No entity specified, assuming view");
        }
        
        _logger.debug("validateSession with privilege: " + method);
        
        /*
         * Validate the privilege
         * 
         * Steps:
         * 1. Refresh the role to privilege map from vpxd
         * 2. Retrieve the effective roles of the session from vpxd
         * 3. Validate the requested privilege against the roles retrieved from vpxd
         * 
         * By default we always define the method as StorageProfile.View so that the
         * command is given defaultRole.
         */
        
        updatePrivilegeMap();
        
        // roles starts as null, so the branch always runs and the effective roles are fetched from
        // vpxd on every check.
        int[] roles = null;
        
        if (roles == null) {
            roles = retrieveEffectiveRoles(moRef, sessionId);
        }
        
        // The first role whose set contains the privilege ends the check. For example, roles [3,
        // 7] with 7 mapped to {StorageProfile.View} pass a View check at 7, and roles missing from
        // the map are skipped.
        for (int i=0; i<roles.length; i++) {
            HashSet privSet = (HashSet) _privilegeMap.get(roles[i]);
            if (privSet != null) {
                if (privSet.contains(method)) {
                    _logger.debug("Verified privilege : " + method);
                    return;
                }
            }
        }

        _logger.debug("No privilege found : " + method);
        // Reached only when no role grants the privilege; the fault names both the entity and the
        // privilege.
        throw new NoPermission(moRef, method);
    }
    
    @Override
    public void validate(Activation activation, ActivationValidator.Future future) {
        
        RequestContext requestCtx;
        
        activation.getTarget()._getRef();
        // The privilege id of the called method may be null, in which case validateSession
        // substitutes View.
        String privilege = activation.getMethod().getPrivilegeId();
        requestCtx = activation.getRequest().getRequestContext();
        String sessionCookie;
        
        // fetch vcsession cookie from requestContext
        if (requestCtx != null
                && !requestCtx.isEmpty()
                && requestCtx.containsKey(VC_SESSION_ID_KEY)) {
            sessionCookie = (String) requestCtx.get(VC_SESSION_ID_KEY);
        } else {
            String error = "Can not find VC session cookie from request: " + 
                    requestCtx;
            _logger.error(error);
            future.setFault(new RuntimeException());
            return;
        }

        // An empty or null cookie is also rejected. The debug log shows a truncated SHA-1 hash of
        // the cookie rather than the cookie itself.
        if (sessionCookie != null && !sessionCookie.isEmpty()) {
            _logger.debug("SessionCookie is:" + SHA1HashGenerator.generateTruncated(sessionCookie));
        } else {
            _logger.error("SessionCookie is NULL");
            future.setFault(new RuntimeException());
            return;
        }

        activation.getArgs();

        // The root folder, stamped with the configured vCenter GUID, is the entity checked, so
        // privileges are evaluated at the inventory root rather than on the call's own target.
        ManagedObjectReference moRef = null;
        try {
            VpxdConnection conn  = VpxdConnectionFactory.getAdminConnection(SpsConfiguration.getVpxdUrl(), SpsConfiguration.getExtensionKey(), true);
            ServiceInstanceContent sic = conn.getServiceContent();
            moRef = sic.getRootFolder();
            moRef.setServerGuid(SpsConfiguration.getVcGuid());
        } catch (Exception e1) {
            _logger.error("Failed to connect to vpxd",e1);
            future.setFault(new RuntimeException());
            return;
        }

        // Any exception from the check, NoPermission included, is passed to the future as the
        // fault; setValid is reached only on success.
        try {
            validateSession(moRef, privilege, sessionCookie);
            future.setValid();
            _logger.debug("valid session");
        } catch (Exception e) {
            _logger.error("SPS invalid session", e);
            future.setFault(e);
        }
    }
}
