/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.Map;

/** One call of a probed method: what the host hands a tracer at start and at finish. */
public class InvocationData implements IStackElement {

	private final IAgent agent;
	private final ProbeInformation probeInformation;
	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private boolean methodResultAvailable;
	private Object returnValue;
	private ITransactionElement startElement;

	public InvocationData(IAgent agent, ProbeIdentification probe, Object invocationObject, Object... parameters) {
		this.agent = agent;
		this.probeInformation = new ProbeInformation(probe);
		this.invocationObject = invocationObject;
		this.parameters = parameters;
	}

	/** The host side: the traced method returned normally, with this value (null for void). */
	public void methodReturned(Object value) {
		returnValue = value;
		methodResultAvailable = true;
	}

	public IAgent getAgent() {
		return agent;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public boolean hasMethodResultAvailable() {
		return methodResultAvailable;
	}

	public Object getInvocationReturnValueAsObject() {
		return returnValue;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void setStartCursorAt(ITransactionElement element, int tracerIndex) {
		startElement = element;
	}

	public ITransactionElement getStartElement() {
		return startElement;
	}
}
