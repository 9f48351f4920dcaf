package com.oblavel.codebeamer.remoting.client;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianRuntimeException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApi.BatchMethodCall;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Decorator for all RemoteApiClientFactory implementation. Delegates
 * most of the calls, except connect, to the wrapped factory.
 * 
 * When connect is called, it returns a proxy for the RemoteApi, which
 * tracks the method calls and retries the method when an exception occurred.
 * For example the client reconnects automatically and it retries the call, if
 * there is a network error. 
 */
public class RetryingRemoteApiClientFactory implements IRemoteApiClientFactory {

	/** This is a fake token, which is replaced with the current token of the underlying IRemoteApiClientFactory */
	private final String CURRENT_TOKEN = "CURRENT_TOKEN<" + RetryingRemoteApiClientFactory.class.getName() + Math.random() + System.currentTimeMillis() + System.identityHashCode(this) + ">";

	/**
	 * With the default of 10, a call is attempted at most 11 times: the first try plus 10 retries,
	 * each preceded by reconnect().
	 */
	private int numRetries = 10;
	private int delayBetweenRetries = 100;

	/** The delegate client factory, where log in is performed */
	protected IRemoteApiClientFactory delegateFactory;
	private RemoteApi remoteApiProxy = null;

	/** The underlying api object, which performs the connection */
	private transient RemoteApi api = null;

	public RetryingRemoteApiClientFactory(IRemoteApiClientFactory delegateFactory) {
		this.delegateFactory = delegateFactory;
	}

	/**
	 * This is a specialized Callable implementation, which invokes the method on the API object.
	 */
	private class RemoteApiCall implements Callable<Object> {
		private Method method;
		private Object[] args;

		/** @param method RemoteApi method
		 * @param args The arguments passed to the method
		 */
		public RemoteApiCall(Method method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		public Object call() throws Exception {
			// Connecting and token lookup happen on every attempt, so a retry after reconnect()
			// runs against the fresh api object and its current token.
			RemoteApi delegateApi = ensureConnected();
			Object[] copiedArgs = replaceCurrentToken(args, delegateFactory.getToken());
			return method.invoke(delegateApi, copiedArgs);
		}

		public Method getMethod() {
			return method;
		}

		/** @return the invocation arguments of the remote API call */
		public Object[] getArgs() {
			return args;
		}

		/** @return a copy of the the given arguments array, with all occurrences of the CURRENT_TOKEN
		 * are replaced with the given new token */
		private Object[] replaceCurrentToken(Object[] arr, Object replacement) {
			if (arr == null) {
				return null;
			}

			// Copying keeps the caller's array holding the placeholder, which lets every retry
			// pick up the token of the new session after a reconnect.
			Object[] copiedArgs = new Object[arr.length];
			System.arraycopy(arr, 0, copiedArgs, 0, arr.length);
			for (int i = 0; i < copiedArgs.length; i++) {
				Object arg = copiedArgs[i];
				if (arg instanceof String) {
					// Identity comparison on purpose: only the exact string instance handed out by
					// getToken() is swapped, so an equal string built elsewhere is passed through
					// unchanged.
					if (arg == CURRENT_TOKEN) {
						copiedArgs[i] = replacement;	
					}
				}
				// Batch calls carry their own argument arrays, so the token is replaced
				// recursively inside each one; the originals stay untouched so a retry can
				// substitute a newer token again.
				if (arg instanceof BatchMethodCall[]) {
					BatchMethodCall[] batchMethodCalls = (BatchMethodCall[])arg;
					BatchMethodCall[] clonedCalls = replaceTokenInBatchMethodCalls(replacement, batchMethodCalls);
					copiedArgs[i] = clonedCalls;
				}
			}

			return copiedArgs;
		}

		/**
		 * @param replacement token
		 * @param batchMethodCalls original calls
		 * @return clones the given BatchMethodCall array and replace the token in the arguments
		 */
		private BatchMethodCall[] replaceTokenInBatchMethodCalls(Object replacement, BatchMethodCall[] batchMethodCalls) {
			BatchMethodCall[] clonedCalls = new BatchMethodCall[batchMethodCalls.length];
			
			for (int j = 0; j < batchMethodCalls.length; j++) {
				BatchMethodCall batchMethodCall = batchMethodCalls[j];
				BatchMethodCall clonedCall = new BatchMethodCall(batchMethodCall.getMethodName(), replaceCurrentToken(batchMethodCall.getArgs(), replacement));
				clonedCalls[j] = clonedCall;
			}
			return clonedCalls;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() 
				+ "[methodName='" + method.getName()
				+ "', args:" + (args == null ? null : Arrays.asList(replaceCurrentToken(args, "<CURRENT_TOKEN>"))) + "]";
		}
		
	}

	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.remoting.client.IRemoteApiClientFactory#connect()
	 */
	public RemoteApi connect() throws CodebeamerException {
		if (remoteApiProxy == null) {
			ClassLoader cl = getClass().getClassLoader();
			// The proxy is created once and reused; it stays valid across reconnects because every
			// call resolves the underlying api again.
			remoteApiProxy = (RemoteApi)Proxy.newProxyInstance(cl, new Class[] { RemoteApi.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						RemoteApiCall op = new RemoteApiCall(method, args);
						return runWithCheck(op);
					}
				});
		}
		return remoteApiProxy;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.remoting.client.IRemoteApiClientFactory#disconnect()
	 */
	public void disconnect() {
		if (api != null) {
			//use token only if it is available
			if (delegateFactory.getToken() != null) {
				try {
					api.logout(delegateFactory.getToken());
				} catch (RuntimeException ignored) {
					// the old session may already be unreachable; it is dropped below anyway
				}
			}
			delegateFactory.disconnect();
			api = null;
		}
	}

	protected RemoteApi ensureConnected() throws CodebeamerException {
		if (api == null) {
			api = delegateFactory.connect();
		}
		return api;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.remoting.client.IRemoteApiClientFactory#getToken()
	 */
	public String getToken() {
		return CURRENT_TOKEN;
	}

	/**
	 * Loops until a call succeeds or rethrowIfNeeded throws; reflection wraps remote exceptions in
	 * InvocationTargetException, so the cause is unwrapped before deciding.
	 */
	protected Object runWithCheck(RemoteApiCall callable) throws Throwable {
		int retries = 0;
		while (true) {
			try {
				return callable.call();
			} catch (InvocationTargetException e) {
				//the exception thrown by the remote API call
				Throwable ex = e.getTargetException();
				rethrowIfNeeded(callable, retries, ex);
			} catch (Exception ex) {
				//other exception occurred, like this exception was raised by the caller
				rethrowIfNeeded(callable, retries, ex);
			}
			retries++;
			reconnect();
		}
	}

	private void rethrowIfNeeded(RemoteApiCall callable, int retries, Throwable ex) throws Throwable {
		boolean retry = retryOnException(ex, callable.getMethod(), callable.getArgs());
		// Gives up when the exception is not retryable or the retry budget is used; checked
		// exceptions are wrapped because the proxy cannot declare them.
		if (!retry || retries >= numRetries) {
			if (ex instanceof RuntimeException) {
				throw (RuntimeException)ex;
			} else {
				throw new CodebeamerRuntimeException(ex);
			}
		}
	}

	protected void reconnect() {
		//TODO How much time we should wait ?
		try { Thread.sleep(delayBetweenRetries);} catch (InterruptedException ignored) {ignored.printStackTrace();}
		try {
			// Disconnect first so the old session is logged out and api is cleared, otherwise
			// ensureConnected would return the stale object.
			disconnect();
			ensureConnected();
		} catch (Throwable th) {
			// Hessian transport failures during reconnect are turned into a connection exception,
			// which ends the retry loop since reconnect() is called outside the try.
			if (th instanceof HessianRuntimeException || th instanceof HessianConnectionException) {
				throw new CodebeamerConnectionException(th);
			}
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			} else {
				throw new CodebeamerRuntimeException(th);
			}
		}
	}
	
	private static Set<String> DO_NOT_RETRY_METHODS = new HashSet<String>();

	
	static {
	    // Methods such as toString, equals and hashCode are inherited from Object; calls to them
	    // on the proxy are never retried.
	    Object o = new Object();
	    for (Method method : o.getClass().getMethods()) {
	    	DO_NOT_RETRY_METHODS.add(method.getName());
		}
	}
	
	
	/** Returns true, if the runWithCheck method should retry the remote API call.
	 * By default it is retries, in case of any error, except some security exceptions.
	 * 
	 * @param ex the exception just occured
	 * @param method RemoteApi method
	 * @return true if the call should be retried
	 */
	protected boolean retryOnException(Throwable ex, Method method, Object[] args) {
		String methodName = method.getName();
		// Permission and argument errors fail the same way on every attempt, so they are not
		// retried.
		if (ex instanceof AccessRightsException
				|| ex instanceof IllegalAccessException
				|| ex instanceof IllegalArgumentException
		) {
			return false;
		}
		if (DO_NOT_RETRY_METHODS.contains(methodName)) {
			return false;
		}
		return true;
	}

	public int getNumRetries() {
		return numRetries;
	}

	public void setNumRetries(int numRetries) {
		this.numRetries = numRetries;
	}

	public int getDelayBetweenRetries() {
		return delayBetweenRetries;
	}

	public void setDelayBetweenRetries(int delayBetweenRetries) {
		this.delayBetweenRetries = delayBetweenRetries;
	}
}
