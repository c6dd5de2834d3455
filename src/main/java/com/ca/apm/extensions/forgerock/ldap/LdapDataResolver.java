package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class LdapDataResolver implements HttpDataResolver {

	/**
	 * Belongs to the shared singleton and is reassigned from the agent at the start of every
	 * getUri call. printClass and invokeMethodOnObject both write to it.
	 */
	protected IModuleFeedbackChannel log;
	protected static String CLASS_NAME = LdapDataResolver.class
			.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);

	/**
	 * Compared against getCanonicalName, which writes nested classes with a dot, so this nested
	 * class name is spelled with dots rather than a dollar sign.
	 */
	private static final String LDAP_CLIENT_SOCKET_CONNECTION = "org.forgerock.opendj.ldap.LdapConnectionFactory.LdapClientSocketConnection";
	private static final String CACHED_CONNECTION_POOL = "org.forgerock.opendj.ldap.CachedConnectionPool";
	/**
	 * Matched as a prefix of the connection's toString, not against its class name.
	 */
	private static final String INTERNAL_CONNECTION = "InternalConnection";
	private static final String LDAP_CLIENT_IMPL = "org.forgerock.opendj.ldap.LdapClientImpl";
	private static final String LOAD_BALANCER = "org.forgerock.opendj.ldap.LoadBalancer";
			
	/**
	 * Not public: callers obtain the shared instance through getInstance.
	 */
	protected LdapDataResolver() {
	}

	private static final HttpDataResolver instance = new LdapDataResolver();

	public static HttpDataResolver getInstance() {
		return instance;
	}

	public URI getUri(IAgent agent, InvocationData data) {
		// in case there is an exception, we keep the last object
		// obtained for further debugging
		Object lastObject = null;
		// lastObject follows the walk step by step, so when a later step throws, the catch can
		// dump the fields of the last object reached.
		try {
			log = agent.IAgent_getModuleFeedback();
			log.debug(module, "getUri method start");
			Object connection = data.getInvocationObject();
			lastObject = connection;
			// if connection is null, we cannot really get much more information
			if (null == connection) {
				log.debug(module, "connection == NULL, " + BackendProtocolsConstants.UNKNOWN_URI);
				return BackendProtocolsConstants.UNKNOWN_URI;
			}
			if (log.isDebugEnabled()) {
				log.debug(module, "### LDAPConnection = " + connection
						+ ", " + connection.getClass().getCanonicalName());
				printClass(connection, false);
			}

			if (connection.toString().startsWith(INTERNAL_CONNECTION)) {
				String uriString = new StringBuilder().append(
						"ldap://internal:389/").append(
						data.getProbeInformation().getProbeIdentification()
								.getProbeMethodName()).toString();
				log.debug(module, "uri string is " + uriString);
				return new URI(uriString);
			}

			if (LDAP_CLIENT_SOCKET_CONNECTION.equals(connection.getClass()
					.getCanonicalName())) {
				// this$0 is the field where a Java inner class keeps its enclosing instance, here
				// the connection factory that created the socket connection.
				Object factory = ReflectionUtils.getFieldValueFromClass(
						connection, connection.getClass(), "this$0", false);
				lastObject = factory;
				if (null == factory) {
					log.error(module, "factory == NULL, " + BackendProtocolsConstants.UNKNOWN_URI);
					return BackendProtocolsConstants.UNKNOWN_URI;
				}
				log.debug(module, "### LdapConnectionFactory = "
						+ factory + ", "
						+ factory.getClass().getCanonicalName());
				Object ldapClient = ReflectionUtils.getFieldValueFromClass(factory,factory.getClass(), "ldapClient", false);
                // A load balancer holds several clients. Its first monitored client's client field
                // replaces ldapClient, and the pool check below then runs on that client.
                if (ldapClient != null && LOAD_BALANCER.equals(ldapClient.getClass().getCanonicalName())) {
                	lastObject = ldapClient;
                    Object loadBalancer = ldapClient;
                    if (log.isDebugEnabled()) {
                        log.debug(module, "### LoadBalancer = " + loadBalancer + ", " +
                                loadBalancer.getClass().getCanonicalName());
                        printClass(loadBalancer, false);
                    }
                    try {
                        // The balancer name is only logged. Its own try keeps a failure here from
                        // ending the URI lookup.
                        String loadBalancerName = (String)ReflectionUtils.getFieldValueFromClass(loadBalancer, loadBalancer.getClass(), "loadBalancerName", false);
                        if (log.isDebugEnabled()) {
                            log.debug("###   loadBalancerName = " + loadBalancerName);
                        }
				} catch (Exception e) {
                        log.debug("Error getting loadBalancerName in getUri", e);
				}
                    // since there is more than one ldap client,
                    // it is better to attribute to the first one, so take the first one
                    Object clientList = ReflectionUtils.getFieldValueFromClass(loadBalancer, loadBalancer.getClass(), "monitoredLdapClients", false);
                    lastObject = clientList;
                    if (log.isDebugEnabled()) {
                        log.debug("### ClientList = " + clientList + ", " +
                                clientList.getClass().getCanonicalName());
                        printClass(clientList, true);
                    }
                    // Uses this class's invokeMethodOnObject with an int parameter type, so get(0)
                    // resolves to the list's index lookup and returns the first monitored client.
                    Object monitoredClient = invokeMethodOnObject(clientList, "get", new Class[] { int.class }, new Object[] { 0 }, true, log);
                    lastObject = monitoredClient;
                    if (log.isDebugEnabled()) {
                        log.debug("### MonitoredClient = " + monitoredClient + ", " +
                                monitoredClient.getClass().getCanonicalName());
                        printClass(monitoredClient, false);
                    }
                    ldapClient = ReflectionUtils.getFieldValueFromClass(monitoredClient, monitoredClient.getClass(), "client", false);
                }

                // find the real ldap client.  This class needs to be accessed directly so it is easy
                // to get the host name and port
				if (ldapClient != null && CACHED_CONNECTION_POOL.equals(ldapClient.getClass().getCanonicalName())) {
                    Object cachedPool = ldapClient;
                    lastObject = cachedPool;
                    if (log.isDebugEnabled()) {
                        log.debug("### CachedPool = " + cachedPool + ", " +
                                cachedPool.getClass().getCanonicalName());
                        printClass(cachedPool, false);
                    }
                    ldapClient = ReflectionUtils.getFieldValueFromClass(cachedPool, cachedPool.getClass(), "ldapClient", false);
                }
                else {
                	log.debug("no CachedPool");
                }
                lastObject = ldapClient;
                if (log.isDebugEnabled()) {
                	log.debug("### LdapClient = " + ldapClient + ", " +
                		ldapClient.getClass().getCanonicalName());
                	printClass(ldapClient, false);
                }				
				// get the hostname and the port of the LDAP server
				String hostname = (String) ReflectionUtils.getFieldValueFromClass(
						ldapClient, ldapClient.getClass(), "host", false);
				Object port = ReflectionUtils.getFieldValueFromClass(
						ldapClient, ldapClient.getClass(), "port", false);
				String uriString = new StringBuilder().append(
						"ldap://").append(hostname).append(':')
						.append(port.toString()).append('/').append(
								data.getProbeInformation()
										.getProbeIdentification()
										.getProbeMethodName()).toString();
				log.debug(module, "getUri method end");
				return new URI(uriString);
			}

            // connection type not recognized, fall through to an unknown
            // URI that still carries the method name
		} catch (ThreadDeath td){
		    throw td;
		} catch (Exception e) {
			// For an InvocationTargetException the cause is logged, since it holds what the
			// invoked method itself threw. The object dump happens only for other exceptions.
			if (e instanceof InvocationTargetException) {
                log.error(module, "getUriInvocationTargetException", e
						.getCause());
            } else
            {
                    log.error(module, 
                                    "getUriException other than InvocationTargetException ", 
                                    e);
                    if (log.isDebugEnabled() && null != lastObject) {
                            printClass(lastObject, false);
                    }
            }
        }

		// fallback
        URI fallbackURI;
        try {
            // Reached after an unrecognized connection type or a caught exception. A method name
            // that is not valid in a URI raises URISyntaxException and falls back to the library's
            // unknown URI.
            fallbackURI = new URI("ldap://Unknown/"+data.getProbeInformation().getProbeIdentification().getProbeMethodName());
        }
        catch (URISyntaxException ex) {
			// something is wrong, go back to the standard default URI
            log.error(module, "FALLBACK RETURN, " + BackendProtocolsConstants.UNKNOWN_URI, ex);
            fallbackURI = BackendProtocolsConstants.UNKNOWN_URI;
		}
        return fallbackURI;
	}

	/**
	 * The probe method name stands in as the HTTP method, for example search.
	 */
	public String getHttpMethod(IAgent agent, InvocationData data) {
		return data.getProbeInformation().getProbeIdentification()
				.getProbeMethodName();
	}

	/**
	 * LDAP calls carry no HTTP status, so -1 is returned and the status message is null.
	 */
	public int getHttpStatusCode(IAgent agent, InvocationData invocationData) {
		return -1;
	}

	public String getHttpStatusMessage(IAgent agent, InvocationData data) {
		return null;
	}

	/**
	 * Debug dump: lists only the fields declared on the object's own class, not inherited ones.
	 * With printMethods it also lists every public method, including inherited ones, with its
	 * return type and parameter types.
	 */
	protected void printClass(Object object, boolean printMethods) {
		if (log.isDebugEnabled()) {
			log.debug("###   Object = " + object + ", "
					+ object.getClass().getCanonicalName());
            Class connectionClass = object.getClass();
            Field[] fields = connectionClass.getDeclaredFields();
            StringBuilder builder= new StringBuilder("###  Fields: ");
			for (Field field : fields) {
				builder.append(field.getType()).append(' ').append(
						field.getName()).append(", ");
			}
			log.debug(builder.toString());
			if (printMethods) {
				Method[] methods = connectionClass.getMethods();
				log.debug("### Methods: ");
				for (Method method : methods) {
					builder = new StringBuilder();
					builder.append(method.getReturnType()).append(' ').append(
							method.getName()).append("(");
					Class[] parameters = method.getParameterTypes();
					for (Class parameter : parameters) {
						builder.append(parameter.getCanonicalName()).append(
								", ");
					}
					builder.append(')');
					log.debug(builder.toString());
				}
			}
        }
	}
    /**
     * Invokes method of supplied object. Handles private/public methods.
     * Logs exceptions if invocation fails.
     *
     * @param object         Instance of class to invoke method on.
     * @param methodName     Name of method to invoke.
     * @param arguments      Method's arguments.
     * @param args           Instances to pass as argument values.
     * @param publicModifier If true, invoke public method. If false, invoke private method.
     * @param feedback       Feedback channel for detailed logging on failure.
     * @return Result of method invocation.
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object invokeMethodOnObject(Object object,
                                       String methodName,
                                       Class[] arguments,
                                       Object[] args,
                                       boolean publicModifier,
                                       IModuleFeedbackChannel feedback) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // A null object throws before the try, so the lookup diagnostics below are skipped in that
        // case.
        Class classInstance = object.getClass();
        Method method = null;
        log.debug(module, "Inside function invokeMethodOnObject ");
        try {
            if (publicModifier) {
                // getMethod finds public methods, including inherited ones. getDeclaredMethod
                // finds methods of any access, but only those declared on this exact class.
                method = classInstance.getMethod(methodName, arguments);
            } else {
                method = classInstance.getDeclaredMethod(methodName, arguments);
            }
            // setAccessible lets non-public methods, or public methods on non-public classes, be
            // invoked.
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (Exception e) {
            log.error(module,"There is some issue in function invokeMethodOnObject");
            StringBuffer argumentsBuffer = new StringBuffer();
            if (arguments != null) {
                for (Class argumentClass : arguments) {
                    argumentsBuffer.append(argumentClass.getName());
                    argumentsBuffer.append(";");
                }
            }

            StringBuffer methodsBuffer = new StringBuffer();
            // Lists the class's public methods to help find the right name or signature when the
            // lookup fails.
            Method[] methods = classInstance.getMethods();
            for (Method debugMethod : methods) {
                methodsBuffer.append(debugMethod.toString());
                methodsBuffer.append(";");
            }
            feedback.error("Available methods on class " + classInstance.getName() + ": " + methodsBuffer.toString());
            log.error(module,"Error looking up method " + methodName + " on " +
                    classInstance + " with parameters " + argumentsBuffer.toString(), e);
            // The original exception is rethrown after logging, so getUri's catch still sees it.
            throw e;
        }
    }
}
