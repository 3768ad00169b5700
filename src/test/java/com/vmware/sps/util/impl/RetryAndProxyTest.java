/*
 * Checks how RetryTaskExecutor limits attempts, using a task that fails a set number of times. It
 * also checks how ServiceProxyFactory proxies use a scripted ProxyStrategy that hands out
 * delegates from a queue and logs each get, refresh and wrap. From the log, the tests read the
 * exact sequence: the delegate is fetched once and kept, and a failure triggers one refresh and a
 * retry. A null refresh rethrows and makes the next call fetch again. A reflection error is
 * wrapped and not retried.
 */
package com.vmware.sps.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.sps.util.ProxyStrategy;
import com.vmware.sps.util.RetryTask;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.vmomi.client.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Retrying a task, and the service proxies that fetch, refresh and retry their delegate.
 */
public class RetryAndProxyTest {

   /** A task that fails a number of times, then answers its attempt count. */
   private static class FlakyTask implements RetryTask<Integer> {
      /**
       * Number of leading attempts that throw.
       */
      private final int _failures;
      private int _attempts;
      /**
       * The last thrown exception, kept so the test can check that the executor rethrows that very
       * instance.
       */
      private Exception _last;

      FlakyTask(int failures) {
         _failures = failures;
      }

      @Override
      public Integer execute() throws Exception {
         // The count is incremented before the test: with two failures, attempts 1 and 2 throw and
         // attempt 3 returns 3.
         if (++_attempts <= _failures) {
            _last = new IOException("attempt " + _attempts);
            throw _last;
         }
         return _attempts;
      }
   }

   @Test
   public void retryUntilSuccessOrLimit() throws Exception {
      // A limit of 3 with two failures succeeds on the third attempt.
      assertEquals(Integer.valueOf(3), RetryTaskExecutor.execute(3, 0, new FlakyTask(2)));
      // -1: no limit
      assertEquals(Integer.valueOf(6), RetryTaskExecutor.execute(-1, 0, new FlakyTask(5)));
      // With a limit of 2, five failures stop after two attempts, and the second IOException
      // itself reaches the caller unwrapped.
      FlakyTask task = new FlakyTask(5);
      try {
         RetryTaskExecutor.execute(2, 0, task);
         fail("no exception after the last attempt");
      } catch (IOException e) {
         assertSame(task._last, e);
         assertEquals(2, task._attempts);
      }
   }

   /** The service behind the proxies. */
   public interface Service {
      String call(String arg) throws IOException;
   }

   /** Hands out the queued delegates in turn and records what the proxy asked. */
   private static class Strategy implements ProxyStrategy {
      /**
       * Each get or refresh takes the head of the list, so the list holds the delegates in the
       * order the proxy asks for them; a queued null is handed out as null.
       */
      private final List<Object> _delegates = new ArrayList<Object>();
      private final List<String> _log = new ArrayList<String>();

      Strategy(Object... delegates) {
         for (Object delegate : delegates) {
            _delegates.add(delegate);
         }
      }

      @Override
      public Object getDelegateObject(String delegateName) {
         _log.add("get " + delegateName);
         return _delegates.remove(0);
      }

      @Override
      public Object refreshDelegateObject(Throwable e, String delegateName) {
         _log.add("refresh " + delegateName + " after " + e.getMessage());
         return _delegates.remove(0);
      }

      @Override
      public Exception wrapException(Exception e) {
         // Logs the exception's class and wraps it in IllegalStateException, keeping it as the
         // cause.
         _log.add("wrap " + e.getClass().getSimpleName());
         return new IllegalStateException("wrapped", e);
      }

      @Override
      public TagManager getTagManager() {
         // Throws, so any use by the proxy would fail the test.
         throw new UnsupportedOperationException();
      }

      @Override
      public Client getVmomiClient() {
         throw new UnsupportedOperationException();
      }
   }

   /** A delegate answering with its name, or failing with it when the name starts with "down". */
   private static Service delegate(final String name) {
      // Builds the Service as a lambda around the given name.
      return arg -> {
         if (name.startsWith("down")) {
            throw new IOException(name);
         }
         return name + " " + arg;
      };
   }

   private static Service proxy(Strategy strategy) {
      // The delegate name "svc" appears in every log entry.
      return ServiceProxyFactory.getServiceObject(Service.class, "svc", strategy);
   }

   @Test
   public void delegateKeptThenRefreshedOnFailure() throws Exception {
      // A single delegate serves both calls after one get.
      Strategy strategy = new Strategy(delegate("a"));
      Service service = proxy(strategy);
      assertEquals("a 1", service.call("1"));
      assertEquals("a 2", service.call("2"));
      assertEquals("[get svc]", strategy._log.toString());

      // down1 throws, so the proxy refreshes with that exception, receives b and retries call "1"
      // on it; b is then kept for call "2".
      strategy = new Strategy(delegate("down1"), delegate("b"));
      service = proxy(strategy);
      assertEquals("b 1", service.call("1"));
      assertEquals("b 2", service.call("2"));
      assertEquals("[get svc, refresh svc after down1]", strategy._log.toString());

      // a refreshed delegate that fails too is not refreshed again
      strategy = new Strategy(delegate("down1"), delegate("down2"), delegate("c"));
      try {
         proxy(strategy).call("1");
         fail("no exception");
      } catch (IOException e) {
         // The refreshed delegate's IOException reaches the caller unwrapped, and c is never
         // taken.
         assertEquals("down2", e.getMessage());
      }
      assertEquals("[get svc, refresh svc after down1]", strategy._log.toString());
   }

   @Test
   public void noRefreshRethrowsAndRefetches() throws Exception {
      // The null entry is the refresh answer: the proxy rethrows down1, and the next call gets "a"
      // through a new get.
      Strategy strategy = new Strategy(delegate("down1"), null, delegate("a"));
      Service service = proxy(strategy);
      try {
         service.call("1");
         fail("no exception");
      } catch (IOException e) {
         assertEquals("down1", e.getMessage());
      }
      assertEquals("a 2", service.call("2"));
      assertEquals("[get svc, refresh svc after down1, get svc]", strategy._log.toString());
   }

   @Test
   public void reflectionErrorWrappedNotRetried() throws Exception {
      // a delegate that does not implement the service cannot be called
      Strategy strategy = new Strategy(new Object(), delegate("a"));
      try {
         proxy(strategy).call("1");
         fail("no exception");
      } catch (IllegalStateException e) {
         // Calling Service.call reflectively on a plain Object raises IllegalArgumentException,
         // which the proxy passes to wrapException before throwing the result.
         assertTrue(e.getCause() instanceof IllegalArgumentException);
      }
      // No refresh follows the wrap, so delegate("a") is never taken.
      assertEquals("[get svc, wrap IllegalArgumentException]", strategy._log.toString());
   }
}
