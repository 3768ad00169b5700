/*
 * Checks what the running program has done and serves: it has registered a query-service provider
 * and a /sps proxy endpoint, and its StorageProfileServer reports the configured GUID. It also
 * checks that remote calls fail without a session that has the privilege, and that the managed
 * object browser at /mob asks for Basic credentials. All tests share the one program from
 * SpsFixture.get and only read from it.
 */
package com.vmware.sps;

import static com.vmware.sps.SpsFixture.ADMIN;
import static com.vmware.sps.SpsFixture.ADMIN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.sps.qs.QsAuthenticationProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.sps.StorageProfileServer;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start of the whole program, its GUID, the authorization of remote calls and the managed
 * object browser login.
 */
public class ServerJobsTest {

   private static SpsFixture _sps;

   @BeforeClass
   public static void start() throws Exception {
      _sps = SpsFixture.get();
   }

   @Test
   public void startRegistersQsProviderAndProxyEndpoint() throws Exception {
      // The "/a" path keeps this administrator connection apart from those SpsFixture.login opens
      // per user.
      VpxdConnection admin = VpxdConnectionFactory.getAdminConnection(_sps.vpxdUrl() + "/a",
            ADMIN, ADMIN_PASSWORD, false);
      BlockingFuture<ProviderConfiguration[]> providers =
            new BlockingFuture<ProviderConfiguration[]>();
      new QsAuthenticationProvider().createQSClient(admin.getVmomiClient()).getProviderManager()
            .retrieveProviderConfigsByProduct("SPS", providers);
      // The provider check runs once, without retry: the first provider under "SPS" must carry the
      // configured GUID.
      assertEquals(SpsConfiguration.getServerGuid(), providers.get()[0].getProviderUuid());

      PropertyCollector.PropertySpec prop = new PropertyCollector.PropertySpec();
      prop.setType("ProxyService");
      prop.setPathSet(new String[] {"endpointList"});
      PropertyCollector.ObjectSpec obj = new PropertyCollector.ObjectSpec();
      obj.setObj(admin.getInternalServiceContent().getProxyService());
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.setPropSet(new PropertyCollector.PropertySpec[] {prop});
      spec.setObjectSet(new PropertyCollector.ObjectSpec[] {obj});
      // The endpoint check is retried through waitFor, every 200 ms for up to a minute, and passes
      // only when the "/sps" entry exists with the program's port.
      SpsFixture.waitFor(() -> {
         for (ProxyService.EndpointSpec e : (ProxyService.EndpointSpec[]) admin
               .createStub(PropertyCollector.class,
                     admin.getServiceContent().getPropertyCollector())
               .retrieveContents(new PropertyCollector.FilterSpec[] {spec})[0].getPropSet()[0]
               .getVal()) {
            if ("/sps".equals(e.getServerNamespace())) {
               // A "/sps" entry with another port yields false, so waiting goes on until it is
               // updated or time runs out.
               return ((ProxyService.LocalServiceSpec) e).getPort() == _sps.spsPort();
            }
         }
         return false;
      });
   }

   @Test
   public void serverGuidIsTheRegisteredOne() throws Exception {
      BlockingFuture<String> guid = new BlockingFuture<String>();
      // stub logs in as the administrator and builds a fresh client that sends that session
      // cookie.
      _sps.stub(StorageProfileServer.class, "StorageProfileServer", "StorageProfileServer")
            .queryServerGuid(guid);
      assertEquals(SpsConfiguration.getServerGuid(), guid.get());
   }

   @Test
   public void callsNeedASessionWithTheStorageProfilePrivilege() throws Exception {
      // Two cases: no cookie at all, and the session of user "viewer", which must lack the
      // privilege.
      for (String cookie : new String[] {null, _sps.login("viewer", "Viewer!23")}) {
         BlockingFuture<String> guid = new BlockingFuture<String>();
         try {
            _sps.client(cookie).createStub(StorageProfileServer.class,
                  SpsFixture.ref("StorageProfileServer", "StorageProfileServer"))
                  .queryServerGuid(guid);
            // get throws ExecutionException when the call fails, so reaching fail means the call
            // went through.
            guid.get();
            fail("A call without the privilege went through");
         } catch (ExecutionException e) {
            // With no cookie any fault is accepted; with the viewer's session it must be
            // NoPermission.
            assertTrue(cookie == null || e.getCause() instanceof NoPermission);
         }
      }
   }

   @Test
   public void mobListsObjectsBehindItsLogin() throws Exception {
      // getResponseCode sends the request; a wrong password must give 401.
      assertEquals(401, mob("foo:bar").getResponseCode());
      HttpURLConnection mob = mob("foo:" + SpsFixture.MOB_PASSWORD);
      assertEquals(200, mob.getResponseCode());
      // The page listed after login must name the task tracker object.
      assertTrue(new String(mob.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
            .contains("VirtualDiskTaskTracker"));
   }

   /**
    * The request is only built here and is sent when the response is first read. The header is
    * "Basic " plus the Base64 of "user:password", e.g. "foo:bar" becomes "Zm9vOmJhcg==".
    */
   private static HttpURLConnection mob(String credentials) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + _sps.spsPort()
            + "/mob").openConnection();
      c.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      return c;
   }
}
