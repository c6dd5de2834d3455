/*
 * Turns ForgeRock HTTP responses with 4xx or 5xx status codes into APM errors and faults.
 * finishTrace reads the response passed as the traced method's first argument, using reflection.
 * It keeps the response's status code in a per-thread field. For error codes it marks the
 * invocation data with hasFault and faultMessage before handing off to the blame-point base class.
 * constructTransactionElement then puts the per-thread code into the metric name, and
 * updateCustomMetricsIfAny reads the two invocation-data entries to send fault snapshots and count
 * the fault.
 */
package com.ca.apm.extensions.forgerock.error;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.feature.FaultFeature;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class ForgerockErrorTracer extends BlamePointTracer
 {

	/**
	 * Suffix placed after the metric name, and after the status code when one is set, to name the
	 * errors metric.
	 */
	private static String fFaultsMetricName = "Responses Per Interval";
	/**
	 * The last status code seen on this thread. constructTransactionElement appends it to the
	 * metric name, so concurrent responses each get their own code.
	 */
	private final ThreadLocal<String> errorCode = new ThreadLocal<String>();
	
	/**
	 * Agent feedback channel, fetched in the constructor and used for every debug and error
	 * message this tracer writes.
	 */
	private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = ForgerockErrorTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	
	
	public ForgerockErrorTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject)
	{
		  super(agent, parameters, probe, sampleTracedObject);
		  logger = agent.IAgent_getModuleFeedback();
	}


	/**
	 * Left empty: the blame point is only started from finishTrace, and only for error responses
	 * that carry a reason phrase.
	 */
	@Override
	public final void ITracer_startTrace(int tracerIndex,
			InvocationData data) {
	}

	@Override
	public final void ITracer_finishTrace(int tracerIndex,  InvocationData data)
	{
	    logger.debug(module, "finishTrace start");
	    try {
	    	 // Set to false first, so every call leaves an explicit flag in the invocation data
	    	 // even when the argument is not a Response or the code is not an error.
	    	 data.put("hasFault", Boolean.valueOf(false));
	         Object resp = data.getInvocationParameterAsObject(0);
	        
	         if(resp != null) {
	        	 // The class is compared by name and its methods are called by reflection, so the
	        	 // tracer needs no compile-time link to the ForgeRock classes; any other argument
	        	 // type passes through untouched.
	        	 if(resp.getClass().getName().equals("org.forgerock.http.protocol.Response")) {
	                 Object status = resp.getClass().getMethod("getStatus").invoke(resp);
	                 
	                 if(status != null) {
	                	 Object obErrorCode = status.getClass().getMethod("getCode").invoke(status);
	                	 // Stored even for success codes, so the next metric name built on this
	                	 // thread carries it; for example, 200 is kept here but goes no further.
	                	 errorCode.set(obErrorCode.toString());
	                	 // Only the first character is checked: "404" or "503" counts as an error,
	                	 // "302" does not.
	                	 if(errorCode.get().startsWith("4") || errorCode.get().startsWith("5")) {
	                		 String errorPhrase = (String) status.getClass().getMethod("getReasonPhrase").invoke(status);
	                		 data.put("hasFault", Boolean.valueOf(true));
		                     if (errorPhrase != null)
		                     {
		                    	 data.put("faultMessage", errorPhrase);
		                     	// The blame point is started only when there is a reason phrase;
		                     	// the error snapshot and the transaction decoration both use that
		                     	// phrase as the error message.
		                     	super.doStartBlamePointTrace(tracerIndex, data);
		                     	ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorPhrase, super.getAgent());
		                     	ErrorFeature.decorateTransactionsWithError(data, errorPhrase);
		                     }
		                     // Runs for every 4xx or 5xx code, with or without a phrase.
		                     super.ITracer_finishTrace(tracerIndex, data);
	                	 }
	                 }
	             }
	         }
	         logger.debug(module, "finishTrace end");
	    }catch (Exception e) {
			logger.error("Exception in finishTrace", e);
		}
	}



	/**
	 * Casts the stack element to InvocationData and records, for this tracer index, where the
	 * transaction element starts.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
	  {
	    InvocationData data = (InvocationData) elementData;

	    data.setStartCursorAt(element, tracerIndex);
	  }
	 protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation)
	  {
	    // Passed empty to the faulted element.
	    Map metrics = new HashMap(1);
	    // Example: metric name "Frontend" with code 404 stored on this thread becomes
	    // "Frontend:404 ", and the errors metric becomes "Frontend:404 Responses Per Interval";
	    // with no code stored the errors metric is "FrontendResponses Per Interval".
	    if (errorCode.get() != null)
	    	metricName += ":" + errorCode.get() +  " ";
	    AgentMetric[] faultMetric = createErrorsMetric(metricName + fFaultsMetricName);
	    return FaultFeature.createFaultedBlameTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, null, null, null, null, null, probeInformation, faultMetric, false, false, false);
	  }
	
	  protected void updateCustomMetricsIfAny(WilyTransactionElement wilytransactionelement, InvocationData invocationData) {
		    logger.debug(module, "updateCustomMetricsIfAny start");
	    // Reads the flag that finishTrace put in the invocation data; a fault message exists only
	    // when the error response had a reason phrase.
	    boolean hasFault = (Boolean) invocationData.get("hasFault");
		if (hasFault)
	      {
	        String faultMessage = (String)invocationData.get("faultMessage");
	        if (faultMessage != null)
	        {
	          FaultFeature.constructAndSendFaultSnapshotToServer(invocationData, faultMessage, getAgent());
	          FaultFeature.decorateTransactionsWithFault(invocationData, faultMessage);
	        }
	        // Counted for every fault, even one without a message.
	        FaultFeature.incrementFaultMetric(invocationData);
	      }
		    logger.debug(module, "updateCustomMetricsIfAny end");
	  }
}
