/*
 * Pulls a user id out of ForgeRock HTTP request and response JSON bodies and attaches it to the
 * transaction trace. When writeResponse starts, the response body is checked against the first
 * matching response rule. If the request also carries a session cookie, the session-to-user pair
 * is stored. When createRequest or writeResponse finishes, the request body is checked against a
 * request rule. If that yields nothing but a session id exists, the stored pair supplies the user
 * id. The URL rules live in one handler shared by every tracer instance and registered once as a
 * configuration listener.
 */
package com.ca.apm.extensions.forgerock.http;

import com.ca.apm.extensions.forgerock.helper.JsonUrlGroupPropertyHandler;
import com.ca.apm.extensions.forgerock.helper.JsonUrlRule;
import com.ca.apm.extensions.forgerock.helper.UserIdFromSessionId;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class HttpUserIdTracer extends ASingleInstanceTracerFactoryHC {
	private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = HttpUserIdTracer.class
			.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);

	/**
	 * Static so that all tracer instances share one rule handler. It is filled by the first
	 * constructor, so getUserId can dereference it without a null check once any tracer exists.
	 */
	private static final AtomicReference<JsonUrlGroupPropertyHandler> jsonUrlPropertyHandler = new AtomicReference<JsonUrlGroupPropertyHandler>();
	/**
	 * Per-instance, unlike the rule handler: startTrace writes session-to-user entries here and
	 * finishTrace reads them back.
	 */
	private final UserIdFromSessionId userIdFromSessId = new UserIdFromSessionId();
	private static final int prefixLength = 29;

    public HttpUserIdTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();	
		setupRules(agent);
    }  
    
	private static void setupRules(IAgent agent) {
		// The get() check skips building a handler once one is installed. compareAndSet lets
		// exactly one racing constructor win, and only that winner registers the listener, so the
		// configuration manager never gets two listeners. A losing thread's freshly built handler
		// is simply dropped.
		if (jsonUrlPropertyHandler.get() == null && jsonUrlPropertyHandler.compareAndSet(null, new JsonUrlGroupPropertyHandler(agent))) {
				agent.IAgent_getConfigurationManager().registerListener(jsonUrlPropertyHandler.get());
		}
	}


    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    	logger.debug(module, "httpuseridtracer startTrace start");
    	Object request = null;
		Object response = null;
		String sessId =  null;
		String userId = null;
		
		// Only writeResponse is handled at start. Parameter 0 is the request and parameter 1 the
		// response, and passing false makes getUserId use a response rule and read the response
		// entity.
		if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("writeResponse")){
			
			request = data.getInvocationParameterAsObject(0);
			response = data.getInvocationParameterAsObject(1);
			logger.debug("request is " + request);
			logger.debug("response is " + response);
			userId = getUserId(request, response, false);
			sessId = getSessionId(request);
			
			// Both ids are needed to record a pair. For example, a response matching a response
			// rule on a request that carries the iPlanetDirectoryPro cookie stores cookie value ->
			// user id for later requests in the same session.
			if(userId !=null && sessId != null){
				userIdFromSessId.putSessionId(sessId, userId, logger);		
				logger.debug(module, "found sessionId and kept userId in map"+ " and userId"+userId);
			}
		}
    	logger.debug(module, "httpuseridtracer startTrace end");
    }
        
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	final String methodName = "ITracer_finishTrace";
    	logger.debug(module, "httpuseridtracer finishTrace start");
		try
		{
			// Without a method result the trace ends here, for either probe method, before any
			// request is looked at.
			if (!data.hasMethodResultAvailable()){    		
    	        logger.debug(module, "no method result found for method" + methodName);
    	        return;    		
			}

				if (logger.isDebugEnabled())
	            {
	                logger.debug(module, ": " +data.getProbeInformation().getProbeIdentification().getProbeClassName()
	                        + "." +data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() -> " + methodName + "() start");
	            }	
			
	            Object request = null;
	    		Object response = null;
	    		String sessId =  null;
	    		String userId = null;

	    		
				// For createRequest the new request is the return value and response stays null.
				// For writeResponse both come from the first two parameters.
				if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("createRequest")){
	    			request = data.getInvocationReturnValueAsObject();
				}
					else if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("writeResponse")){
						request = data.getInvocationParameterAsObject(0);
						response = data.getInvocationParameterAsObject(1);
				
				logger.debug("request is " + request);
				logger.debug("response is " + response);
				
				}
				
				// Any other probe method leaves request null, so nothing is recorded.
				if (null == request) {
					if( logger.isDebugEnabled()){
						logger.debug(module, "ITracer_finishTrace :end request is null");						
					}	
					return;					
				}
				
				if (logger.isDebugEnabled()) {
						logger.debug(CLASS_NAME+": found request "+request.toString());					
				}
	    			
				
				sessId = getSessionId(request);																
				// Passing true selects a request rule and reads the request's own entity, so a
				// null response is fine here.
				userId = getUserId(request,response, true);
				
				// The stored map is consulted only when the request body gave no user id. A body
				// match wins over the session pair.
				if(sessId != null && userId == null) {
				userId = userIdFromSessId.getUserId(sessId, logger);
				logger.debug(module, "got userId from map"+userId);
				}
				
				VirtualStack stack = new VirtualStack(getAgent());
				
				if(userId!=null) {
				// The id is stored under two root parameter names and also put into the invocation
				// data under "User ID", the same key LdapBackendTracer looks up in its invocation
				// data.
				stack.addRootParameter("User ID", userId);
				stack.addRootParameter("JSON userID", userId);
				data.put("User ID", userId);
				logger.trace(module, "UserId is kept in paratmeter - "+userId);
				}	
				else {
				logger.debug(module, "userId is null ");
				}	
				} 
							
		 catch (Exception e) {
			// Every failure is logged and swallowed, so the traced method is never affected by
			// tracing errors.
			logger.error(module, "exception in getting the request/response", e);
		}
		logger.debug(module, "httpuseridtracer end");
    }
    
	/**
	 * Per-element hooks do nothing: all work happens in ITracer_startTrace and
	 * ITracer_finishTrace.
	 */
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
		
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
		
	}
	
	/**
	 * Reads the URI via getUri and picks the first matching request or response rule by the URI
	 * string. It then calls getEntity on the request or response and, when the entity's string
	 * form is not empty, getJson on that entity. Finally it hands the JSON text to the rule's
	 * findUserId. The result is null when no rule matches, the JSON is null or empty, or any step
	 * throws, since exceptions are logged and not rethrown.
	 */
	private String getUserId(Object request, Object response, boolean isRequest) 
	{	
		String userId = null;
		try {
			Object uri = ReflectionUtils.invokeMethodOnObject(request, "getUri", true, logger);
			if (null == uri && logger.isDebugEnabled()) {
				logger.trace(module, "uri is null");				
			}
			if (logger.isDebugEnabled()) {
				logger.debug(CLASS_NAME+": found uri "+uri.toString());				
			}
        	JsonUrlRule rule = null;
        	if(isRequest){
        		rule = jsonUrlPropertyHandler.get().matchFirstRequestRule(uri.toString());
         	}
        	else{
        	rule = jsonUrlPropertyHandler.get().matchFirstResponseRule(uri.toString());
        	}
            if (null == rule && logger.isDebugEnabled()) {
				logger.debug(CLASS_NAME+": no rule found for uri "+uri.toString());				
			} 
            
            if(rule!=null) {
                            Object entity = ReflectionUtils.invokeMethodOnObject(isRequest?request:response, "getEntity", true,logger);
                            		
                            if (null == entity && logger.isDebugEnabled()) {
                            	logger.trace(module, "entity is null");				
                            }                                
                            if (logger.isDebugEnabled()) {
                                logger.debug(CLASS_NAME+": found entity '"+entity.toString()+"'");				
                            }                                
                                    
                            Object json = null;
                            // An entity whose string form is empty skips getJson, leaving json and
                            // therefore the user id null.
                            if (!entity.toString().isEmpty()) {
                                    json = ReflectionUtils.invokeMethodOnObject(entity,"getJson", true,logger);
                            }                                    	
                                    
                            if (null == json) {
                            	logger.trace(module, "json is null");
                            }                                
                                    
                    String jsonString = null;
                            if (json != null) {
                                    jsonString = json.toString();
                            }                                
                            logger.debug(CLASS_NAME+": found json '"+jsonString);                                
                                    
                            if (null != jsonString && jsonString.length() > 0) {
                                    userId = rule.findUserId(jsonString);
                                    logger.trace(module," Rule userId is"+userId);
                            }
            }
		}
            
            catch (Exception e) {			
        	logger.error(module,"exception in getting the userId", e); }
		return userId;
			
}	
	/**
	 * Returns the session id held in the iPlanetDirectoryPro cookie, or null if there is none.
	 * @param request
	 * @return session id
	 */
	private String getSessionId(Object request)
	{
		String sessId = null;
		try{
		    Object cookie = ReflectionUtils.invokeMethodOnObject(request, "getCookies", true, logger);
            if(cookie!=null){
				logger.debug(module, "found cookies of type " + cookie.getClass().getName());
				// The reflective getCookies result is asked for get(Object) with the cookie name,
				// and the answer is treated as a list of matching cookies.
				List<Object> session = (List<Object>) ReflectionUtils.invokeMethodOnObject(cookie, "get",new String[] { Object.class.getName() }, new String[] {"iPlanetDirectoryPro"},true, logger);

				if (session != null) {
					// Only the first cookie with that name is used. An empty list makes get(0)
					// throw, which the catch below turns into a null session id.
					Object sessionObj = session.get(0);

					if (sessionObj != null) {
						// The id is read from the cookie object's field named value by reflection,
						// not through a getter.
						sessId = (String) ReflectionUtils.getFieldValueOfObject(sessionObj.getClass(), sessionObj , "value");
					}
				}
			}
		}catch(Exception e){
			logger.error(module, "Exception in getting the sessionId", e);
        }
		logger.debug(module, "sessionId found: "+(sessId != null));
		return sessId;
	}
}
