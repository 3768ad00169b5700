package com.vmware.sps;

import com.vmware.sps.util.impl.VpxdConnectionFactory;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.sps.VirtualDiskTaskTracker;
import com.vmware.vim.binding.sps.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.stubserver.InventoryServer;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Starts, once per test JVM, the stand-in inventory and query server on a copy of the test
 * inventory and then the program through StorageMain, with the shipped Spring XML and settings
 * (ports, key paths and the query service URL changed to this run's). Surefire gives every test
 * class its own JVM.
 */
public final class SpsFixture {

   /**
    * These identifiers are fixed, so tests can compare against known values.
    */
   public static final String VC_GUID = "6c3f1a52-8e0b-4c1e-9a41-52d3c6f0a001";
   public static final String PROVIDER_UUID = "7a2e4c91-3b5d-4f6a-8c1e-9d0b2f4a6e13";
   public static final String ADMIN = "administrator";
   public static final String ADMIN_PASSWORD = "Admin!23";
   /** The managed object browser password of the test settings, not the shipped one. */
   public static final String MOB_PASSWORD = "mob-test";

   /**
    * One password serves as the key password and the store password of every key store (keytool
    * adds it as -storepass).
    */
   private static final String PASSWORD = "test-keys";
   private static SpsFixture _instance;

   private final Path _dir;
   private final int _vcPort;
   private final int _spsPort;
   /**
    * Written by the storage-main thread and read by the thread in start's wait loop, hence
    * volatile.
    */
   private volatile Throwable _startFailure;

   /**
    * Both ports are picked before anything starts, because the settings written in start need
    * them.
    */
   private SpsFixture() throws Exception {
      _dir = Files.createTempDirectory("sps-test");
      _vcPort = freePort();
      _spsPort = freePort();
   }

   /** The running program; started by the first caller. */
   public static synchronized SpsFixture get() throws Exception {
      if (_instance == null) {
         _instance = new SpsFixture();
         _instance.start();
      }
      return _instance;
   }

   private void start() throws Exception {
      Path inventory = _dir.resolve("inventory");
      // The inventory is copied to a temporary folder, because tests rewrite its files (see
      // trackTask1) and the class path copy must stay untouched.
      copy(Paths.get(getClass().getResource("/inventory").toURI()), inventory);
      Path keys = Files.createDirectories(_dir.resolve("keys"));
      // The key password equals the store password, since PKCS12 stores take a single password in
      // practice.
      keytool("-genkeypair", "-alias", "vpxd", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-storetype", "PKCS12", "-keypass", PASSWORD, "-keystore",
            keys.resolve("vpxd.p12").toString());
      // The certificate is exported in PEM form (-rfc). The program is pointed at this file
      // through sps.certFile.
      keytool("-exportcert", "-rfc", "-alias", "vpxd", "-keystore",
            keys.resolve("vpxd.p12").toString(), "-file", keys.resolve("vpxd.cer").toString());
      // The alias "sps" is the client key that the key store helper is expected to find.
      keytool("-genkeypair", "-alias", "sps", "-keyalg", "RSA", "-dname", "CN=sps",
            "-storetype", "PKCS12", "-keypass", PASSWORD, "-keystore",
            keys.resolve("sps.p12").toString());

      String vpxdUrl = vpxdUrl();
      String keyStore = keys.resolve("sps.p12").toString();
      String cert = keys.resolve("vpxd.cer").toString();
      int pbmPort = freePort();
      // Each settings file is the shipped one with the listed keys overridden. Child processes
      // started by tests get the same file through sps.config.
      System.setProperty("sps.config", settings("sps.properties", "sps.vpxdUrl", vpxdUrl,
            "sps.webServerPort", "" + _spsPort, "sps.pbmServerUrl",
            "http://127.0.0.1:" + pbmPort + "/pbm", "sps.vcKeyStorePath", keyStore,
            "sps.vcKeyStorePassword", PASSWORD, "sps.certFile", cert, "sps.mobPassword",
            MOB_PASSWORD));
      System.setProperty("pbm.config", settings("pbm.properties", "pbm.port", "" + pbmPort,
            "pbm.qsUrl", vpxdUrl, "pbm.qsKeyStorePath", keyStore, "pbm.qsKeyStorePassword",
            PASSWORD, "pbm.qsCertFile", cert));
      System.setProperty("sms.config", settings("sms.properties", "sms.qsUrl", vpxdUrl,
            "sms.qsKeyStorePath", keyStore, "sms.qsKeyStorePassword", PASSWORD,
            "sms.qsCertFile", cert));
      System.setProperty("xml.config",
            new File(getClass().getResource("/sps-context.xml").toURI()).getPath());

      // The inventory server starts before the program, so the program can connect when it starts.
      // It serves with the vpxd key generated above.
      new InventoryServer(_vcPort, inventory, keys.resolve("vpxd.p12").toString(), PASSWORD,
            null).start();
      Thread main = new Thread(() -> {
         try {
            // Any failure is stored, so the wait loop can report it instead of timing out.
            StorageMain.main(new String[0]);
         } catch (Throwable t) {
            _startFailure = t;
         }
      }, "storage-main");
      // A daemon thread, so the running program does not keep the test JVM alive after the tests.
      main.setDaemon(true);
      main.start();
      // Start is complete once the program's port accepts a connection. A start failure ends the
      // wait at once, with its cause attached.
      waitFor(() -> {
         if (_startFailure != null) {
            throw new IllegalStateException("The program did not start", _startFailure);
         }
         try (Socket s = new Socket("127.0.0.1", _spsPort)) {
            return true;
         } catch (IOException e) {
            return false;
         }
      });
   }

   /** A file of the running stand-in server's inventory (relative to its folder). */
   public Path inventory(String path) {
      return _dir.resolve("inventory").resolve(path);
   }

   public String vpxdUrl() {
      return "https://127.0.0.1:" + _vcPort + "/sdk";
   }

   public int spsPort() {
      return _spsPort;
   }

   /**
    * Logs in to the stand-in inventory server through the program's own connection code and
    * gives the session cookie. Each user gets its own URL path, since connections are kept per
    * URL.
    */
   public String login(String user, String password) {
      // Each user gets its own URL path, because connections are kept per URL. The cookie comes
      // from that connection's session.
      return VpxdConnectionFactory.getAdminConnection(vpxdUrl() + "/" + user, user, password, false)
            .getVmomiClient().getBinding().getSession().getCookie();
   }

   /** A client of the program that sends the given session cookie (none when null). */
   public Client client(String cookie) {
      Client client = Client.Factory.createClient(URI.create("http://127.0.0.1:" + _spsPort + "/"),
            com.vmware.vim.binding.sps.version.version1.class, null);
      if (cookie != null) {
         // With no cookie the client sends no session, which tests use for unauthenticated calls.
         client.getBinding().setSession(client.getBinding().createSession(cookie));
      }
      return client;
   }

   /** A stub of one of the program's managed objects, called as the administrator. */
   public <T extends ManagedObject> T stub(Class<T> type, String moType, String moValue) {
      // Every call logs in again, so each stub has a fresh administrator session.
      return client(login(ADMIN, ADMIN_PASSWORD)).createStub(type, ref(moType, moValue));
   }

   /** Creates a storage profile of the given system labels through the profile manager. */
   public ManagedObjectReference profile(String name, String... systemLabels) throws Exception {
      StorageProfile_Impl.LabelConfigSpecImpl spec = new StorageProfile_Impl.LabelConfigSpecImpl();
      spec.setName(name);
      spec.setSystemLabel(systemLabels);
      ProfileManager manager = stub(ProfileManager.class, "SpsProfileManager",
            "StorageProfileManager");
      return call(f -> manager.createProfile(spec, f));
   }

   /**
    * Has the task tracker follow task-1 (its result is vm-33) for the given home profile, then
    * lets the task succeed in the inventory.
    */
   public void trackTask1(ManagedObjectReference profile, boolean checkRollup) throws Exception {
      // The task is tracked before its state changes, so the tracker sees it go from queued to
      // success.
      SpsFixture.<Void>call(f -> stub(VirtualDiskTaskTracker.class, "VirtualDiskTaskTracker",
            "VirtualDiskTaskTracker").trackTask(ref("Task", "task-1"), null, profile, null,
            checkRollup, f));
      Path task = inventory("vc/task-1.xml");
      // Every "queued" in the task file becomes "success", which is how the inventory reports the
      // task as done.
      Files.writeString(task, Files.readString(task).replace("queued", "success"));
   }

   /** Makes a call of the form that ends in a future and gives its result. */
   public static <T> T call(Consumer<BlockingFuture<T>> call) throws Exception {
      BlockingFuture<T> result = new BlockingFuture<T>();
      call.accept(result);
      return result.get();
   }

   public static ManagedObjectReference ref(String type, String value) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      return ref;
   }

   /** Waits up to a minute for the condition. */
   public static void waitFor(Callable<Boolean> condition) throws Exception {
      // The deadline is 60000 ms. The condition is always checked at least once and polled every
      // 200 ms, and an exception from it ends the wait.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("Timed out waiting");
         }
         Thread.sleep(200);
      }
   }

   private String settings(String name, String... pairs) throws IOException {
      Properties props = load(name);
      // Pairs are key then value. An odd count makes the last key throw
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < pairs.length; i += 2) {
         props.setProperty(pairs[i], pairs[i + 1]);
      }
      // The file keeps the resource's name but lives in this run's temporary folder.
      File file = _dir.resolve(name).toFile();
      try (FileWriter out = new FileWriter(file)) {
         props.store(out, null);
      }
      return file.getPath();
   }

   private static Properties load(String name) throws IOException {
      Properties props = new Properties();
      try (FileReader in = new FileReader(resource(name))) {
         props.load(in);
      }
      return props;
   }

   private static File resource(String name) {
      try {
         // toURI to File works only for resources on disk, not inside a jar. Any failure becomes
         // an unchecked exception.
         return new File(SpsFixture.class.getResource("/" + name).toURI());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private static void copy(Path from, Path to) throws IOException {
      try (Stream<Path> files = Files.walk(from)) {
         // walk visits a folder before its contents, so target folders exist before files are
         // copied into them. The first entry is the source folder itself, which maps to the
         // target.
         for (Path f : (Iterable<Path>) files::iterator) {
            Path target = to.resolve(from.relativize(f).toString());
            if (Files.isDirectory(f)) {
               Files.createDirectories(target);
            } else {
               Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
   }

   private static void keytool(String... args) throws Exception {
      // Three extra slots are needed: the keytool path first, then -storepass and the password
      // last.
      String[] command = new String[args.length + 3];
      command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      System.arraycopy(args, 0, command, 1, args.length);
      command[args.length + 1] = "-storepass";
      command[args.length + 2] = PASSWORD;
      if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
         throw new IllegalStateException("keytool failed");
      }
   }

   private static int freePort() throws IOException {
      // Port 0 lets the system choose a free port. The socket is closed before the port is
      // returned.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }
}
