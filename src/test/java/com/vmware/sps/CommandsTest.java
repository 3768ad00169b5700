/*
 * Checks the command-line programs and some library helpers against the one program that
 * SpsFixture.get() starts for this JVM. Each command test first undoes a registration and asserts
 * it is gone: it removes the /sps proxy endpoint or unregisters the query service provider. It
 * then runs the program's main class in a child JVM through run and reads the registration back
 * over the shared administrator connection. run gives the child this JVM's java binary, class path
 * and sps.config setting, writes the given text to its standard input and fails unless it exits
 * with 0.
 */
package com.vmware.sps;

import static com.vmware.sps.SpsFixture.ADMIN;
import static com.vmware.sps.SpsFixture.ADMIN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.sps.extension.CertTool;
import com.vmware.sps.pbm.impl.PropertyValueFactory;
import com.vmware.sps.qs.QsAuthenticationProvider;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.impl.KeyStoreHelper;
import com.vmware.sps.util.impl.VpxdConnection;
import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.vim.ProxyService_Impl;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line programs, each run in its own process as a user runs it (with this run's
 * settings), and the library calls.
 */
public class CommandsTest {

   /**
    * Shared by every test of the class; SpsFixture.get hands back the same instance within this
    * JVM, so the program is started once.
    */
   private static SpsFixture _sps;
   private static VpxdConnection _admin;

   @BeforeClass
   public static void start() throws Exception {
      _sps = SpsFixture.get();
      // The extra "/a" path gives this administrator connection a URL of its own, apart from the
      // vpxdUrl() + "/" + user ones that SpsFixture.login opens.
      _admin = VpxdConnectionFactory.getAdminConnection(_sps.vpxdUrl() + "/a", ADMIN,
            ADMIN_PASSWORD, false);
   }

   @Test
   public void vcRegistrationAddsTheProxyEndpoint() throws Exception {
      // The spec carries only the "/sps" namespace, the same value spsEndpoint matches on.
      ProxyService.LocalServiceSpec sps = new ProxyService_Impl.LocalServiceSpecImpl();
      sps.setServerNamespace("/sps");
      _admin.createStub(ProxyService.class, _admin.getInternalServiceContent().getProxyService())
            .removeEndpoint(sps);
      // Proving the endpoint is gone first means the port check below can only pass if
      // StorageVcRegistration adds it again.
      assertNull(spsEndpoint());
      run("", StorageVcRegistration.class);
      // The registered port must be the one the program listens on, which SpsFixture put in
      // sps.webServerPort.
      assertEquals(_sps.spsPort(), (int) spsEndpoint().getPort());
   }

   @Test
   public void qsProviderCommandUnregistersAndRegisters() throws Exception {
      String guid = SpsConfiguration.getServerGuid();
      // With "unregister" and the GUID as arguments the provider is removed, so no provider is
      // left under product "SPS".
      run("", SpsQsProvider.class, "unregister", guid);
      assertEquals(0, spsProviders().length);
      // Run with no arguments, the command registers again, and the first provider returned must
      // carry the same GUID.
      run("", SpsQsProvider.class);
      assertEquals(guid, spsProviders()[0].getProviderUuid());
   }

   @Test
   public void propertyValueFactoryPrintsTheValuesReadFromInput() throws Exception {
      // The whole line goes to standard input at once. Only three printed results are asserted:
      // the range of the first two numbers, the set of the boolean tokens (printed as false, true
      // though true comes first in the input) and the final 3.5.
      String out = run("1.5 9.5 low high 10 minutes 2 hours true false -END- 30 minutes 1 hours"
            + " -END- 3.5", PropertyValueFactory.class);
      // The full output is the failure message, so a mismatch shows everything the program
      // printed.
      assertTrue(out, out.contains("the result is Range[1.5, 9.5]"));
      assertTrue(out, out.contains("the result is: DiscreteSet[false, true]"));
      assertTrue(out, out.contains("the result is: 3.5"));
   }

   @Test
   public void certToolAddsATrustedCertificate() throws Exception {
      File store = File.createTempFile("trust", ".jks");
      CertTool.addTrustedCertificateToStore("vpxd", SpsConfiguration.getCertFile(),
            store.getPath());
      KeyStore trust = KeyStore.getInstance("JKS");
      try (FileInputStream in = new FileInputStream(store)) {
         trust.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
      }
      // The stored entry must equal the certificate parsed from the same file; Certificate.equals
      // compares the encoded forms.
      try (FileInputStream in = new FileInputStream(SpsConfiguration.getCertFile())) {
         assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in),
               trust.getCertificate("vpxd"));
      }
   }

   @Test
   public void keyStoreHelperLoadsTheClientKey() throws Exception {
      // sps.p12 got its "sps" alias from keytool -genkeypair in SpsFixture, so it must be a key
      // entry and not just a trusted certificate.
      assertTrue(new KeyStoreHelper().getVcKeyStore().isKeyEntry("sps"));
   }

   /** Runs the main class with the input and returns what it printed; it must end with 0. */
   private static String run(String input, Class<?> main, String... args) throws Exception {
      // Only sps.config is passed on; the pbm, sms and xml config properties set in this JVM are
      // not given to the child.
      List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"),
            "-Dsps.config=" + System.getProperty("sps.config"), main.getName()));
      // Arguments after the class name become the main method's arguments.
      command.addAll(Arrays.asList(args));
      // Errors go straight to this process's error stream, while standard output is piped so it
      // can be read back.
      Process process = new ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Closing the stream after writing ends the child's input, so a program reading to the end
      // of input does not wait forever.
      try (OutputStream in = process.getOutputStream()) {
         in.write(input.getBytes(StandardCharsets.UTF_8));
      }
      // readAllBytes returns once the child closes its output, normally at exit; the output then
      // doubles as the message if the exit code is not 0.
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(out, 0, process.waitFor());
      return out;
   }

   /**
    * Reads ProxyService.endpointList through the property collector and returns the endpoint whose
    * namespace is "/sps", or null when there is none.
    */
   private static ProxyService.LocalServiceSpec spsEndpoint() throws Exception {
      PropertyCollector.PropertySpec prop = new PropertyCollector.PropertySpec();
      prop.setType("ProxyService");
      prop.setPathSet(new String[] {"endpointList"});
      PropertyCollector.ObjectSpec obj = new PropertyCollector.ObjectSpec();
      obj.setObj(_admin.getInternalServiceContent().getProxyService());
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.setPropSet(new PropertyCollector.PropertySpec[] {prop});
      spec.setObjectSet(new PropertyCollector.ObjectSpec[] {obj});
      // The filter names one object and one property, so the first object's first property holds
      // the whole endpoint array.
      for (ProxyService.EndpointSpec e : (ProxyService.EndpointSpec[]) _admin
            .createStub(PropertyCollector.class, _admin.getServiceContent().getPropertyCollector())
            .retrieveContents(new PropertyCollector.FilterSpec[] {spec})[0].getPropSet()[0]
            .getVal()) {
         // The first "/sps" entry is returned as a local service spec, which carries the port.
         if ("/sps".equals(e.getServerNamespace())) {
            return (ProxyService.LocalServiceSpec) e;
         }
      }
      return null;
   }

   /**
    * Asks the query service's provider manager for the providers of product "SPS"; get blocks
    * until the call completes and throws ExecutionException if it failed.
    */
   private static ProviderConfiguration[] spsProviders() throws Exception {
      BlockingFuture<ProviderConfiguration[]> providers =
            new BlockingFuture<ProviderConfiguration[]>();
      new QsAuthenticationProvider().createQSClient(_admin.getVmomiClient()).getProviderManager()
            .retrieveProviderConfigsByProduct("SPS", providers);
      return providers.get();
   }
}
