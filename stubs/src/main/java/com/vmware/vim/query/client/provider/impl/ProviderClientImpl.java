/*
 * Stand-in for the outside query service client (implementation of
 * com.vmware.vim.query.client.provider.ProviderClient): remote-call stubs, made on a given client,
 * for the query service objects that the query service stand-in registers under fixed references.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.client.Client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Query service client on top of a remote-call client. The query service objects live at the
 * client's URL under these fixed references (type and value alike, no server GUID), and a query
 * service server must register its objects under them:
 * <ul>
 * <li>{@value #QUERY_DISPATCHER}: {@link QueryDispatcher}</li>
 * <li>{@value #ATOM_FEED_POSTER}: {@link AtomFeedPoster}</li>
 * <li>{@value #AUTHENTICATION_MANAGER}: {@link QueryAuthenticationManager}</li>
 * <li>{@value #PROVIDER_MANAGER}: {@link ProviderManager}</li>
 * <li>{@value #TAG_MANAGER}: {@link TagManager}</li>
 * </ul>
 * Calls carry the session cookie of the given client. A call of the dispatcher, the poster or the
 * authentication manager that cannot be carried out (a failure of the remote-call transport)
 * throws {@link ClientException}. The client stays owned by the caller: {@link #close()} does not
 * shut it down.
 */
public class ProviderClientImpl implements ProviderClient {

   public static final String QUERY_DISPATCHER = "QueryDispatcher";
   public static final String ATOM_FEED_POSTER = "AtomFeedPoster";
   public static final String AUTHENTICATION_MANAGER = "QueryAuthenticationManager";
   public static final String PROVIDER_MANAGER = "ProviderManager";
   public static final String TAG_MANAGER = "TagManager";

   private final Client _vmomiClient;
   private final QueryDispatcher _queryDispatcher;
   private final AtomFeedPoster _atomFeedPoster;
   private final QueryAuthenticationManager _authenticationManager;
   private final ProviderManager _providerManager;
   private final TagManager _tagManager;
   private volatile boolean _closed = false;

   /**
    * @param vmomiClient client for the URL the query service is served on
    */
   public ProviderClientImpl(Client vmomiClient) {
      _vmomiClient = vmomiClient;
      _queryDispatcher = createClientStub(QueryDispatcher.class, QUERY_DISPATCHER);
      _atomFeedPoster = createClientStub(AtomFeedPoster.class, ATOM_FEED_POSTER);
      _authenticationManager = createClientStub(QueryAuthenticationManager.class,
            AUTHENTICATION_MANAGER);
      _providerManager = vmomiClient.createStub(ProviderManager.class, createRef(PROVIDER_MANAGER));
      _tagManager = vmomiClient.createStub(TagManager.class, createRef(TAG_MANAGER));
   }

   /**
    * @return a stub that reports transport failures as {@link ClientException}
    */
   private <T extends ManagedObject> T createClientStub(final Class<T> type, String name) {
      final T stub = _vmomiClient.createStub(type, createRef(name));
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new InvocationHandler() {
               @Override
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  try {
                     return method.invoke(stub, args);
                  } catch (InvocationTargetException e) {
                     Throwable cause = e.getTargetException();
                     if (cause instanceof com.vmware.vim.vmomi.client.exception.ClientException
                           && Arrays.asList(method.getExceptionTypes())
                                 .contains(ClientException.class)) {
                        throw new ClientException(type.getSimpleName() + "." + method.getName()
                              + " failed: " + cause.getMessage(), cause);
                     }
                     throw cause;
                  }
               }
            }));
   }

   /**
    * @return the reference under which the query service object of the given name is served
    */
   private static ManagedObjectReference createRef(String name) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(name);
      ref.setValue(name);
      return ref;
   }

   @Override
   public QueryDispatcher getQueryDispatcher() {
      checkOpen();
      return _queryDispatcher;
   }

   @Override
   public QueryAuthenticationManager getAuthenticationManager() {
      checkOpen();
      return _authenticationManager;
   }

   @Override
   public AtomFeedPoster getAtomFeedPoster() {
      checkOpen();
      return _atomFeedPoster;
   }

   @Override
   public ProviderManager getProviderManager() {
      checkOpen();
      return _providerManager;
   }

   @Override
   public TagManager getTagManager() {
      checkOpen();
      return _tagManager;
   }

   @Override
   public Client getVmomiClient() {
      checkOpen();
      return _vmomiClient;
   }

   @Override
   public void close() {
      _closed = true;
   }

   private void checkOpen() {
      if (_closed) {
         throw new IllegalStateException("Query service client is closed");
      }
   }
}
