/*
 * Keeps two ordered lists of url/json regular-expression rules, one for requests and one for
 * responses, built from agent properties under introscope.agent.ext.forgerock.jsonurl. The
 * constructor loads them once. onChange ages all transaction structures and then reloads them from
 * the new properties. Each reload fills a fresh container and then swaps it into a volatile field.
 * Because of this, lookups through matchFirstRequestRule and matchFirstResponseRule see either the
 * old rule set or the complete new one.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.PropertyGroupListner;

public class JsonUrlGroupPropertyHandler implements PropertyGroupListner
{
    private static final String CLASS_NAME = JsonUrlGroupPropertyHandler.class.getSimpleName();
    private static final Module module = new Module(CLASS_NAME);
	
	/**
	 * Replaced whole on reload and never edited in place; volatile makes each new reference
	 * visible to reader threads.
	 */
	private volatile JsonUrlGroupRuleContainer requestUrlGroupRuleContainer = new JsonUrlGroupRuleContainer();
	private volatile JsonUrlGroupRuleContainer responseUrlGroupRuleContainer = new JsonUrlGroupRuleContainer();
	private final IModuleFeedbackChannel feedback;
	
	public static final String JSON_URL_GROUP_PROPERTY = "introscope.agent.ext.forgerock.jsonurl";
		
	public JsonUrlGroupPropertyHandler(final IAgent agent)
	{
		feedback = agent.IAgent_getModuleFeedback();
		initializeUrlGroups(agent);
	}
	
	@Override
	public String getKeyGroupPrefix()
	{
		return JSON_URL_GROUP_PROPERTY;
	}

	/**
	 * Ages all transaction structures immediately, then rebuilds both rule sets from the
	 * properties passed in.
	 */
	public void onChange(IndexedProperties props)
	{
		WilyTransactionStructure.getInstance().ageAllImmediately();
		initializeUrlGroups(props);
	}
	
	private void initializeUrlGroups(final IAgent agent)
	{
		initializeUrlGroups(agent.IAgent_getIndexedProperties());
	}

	private void initializeUrlGroups(final IndexedProperties props)
	{
		try
		{
		    // Request rules come from the request .url and .json lists, and response rules from
		    // the response lists; within each side the two lists are paired by position.
		    String keys[] = {JSON_URL_GROUP_PROPERTY + ".request", JSON_URL_GROUP_PROPERTY + ".response"};
		    
		    for(String key : keys) {
		    	JsonUrlGroupRuleContainer container = new JsonUrlGroupRuleContainer();

		    	// Get the url pattern and json pattern for each key
    			String[] urls = props.getTrimmedIndexedProperties(key + ".url");
				String[] jsons = props.getTrimmedIndexedProperties(key + ".json");
				// If either list is missing or the counts differ, an empty container is still
				// installed below, so that side then matches nothing.
				if (null != urls && null != jsons)
				{
					if (urls.length != jsons.length)
					{
						feedback.warn
						(
								module,
								"Mis-configured agent properties: " + key + ".url and " +
										key + ".json must have the same number of entries"
						);
					}
					else
					{
						for (int index=0; index<urls.length; index++)
						{
							final String url = urls[index];
							final String json = jsons[index];
							// A pair with a null or empty part is skipped with a warning, and the
							// remaining pairs are still added.
							if (null == url || 0 >= url.length() || null == json || 0 >= json.length())
							{
								feedback.warn
								(
										module,
										"Mis-configured agent properties: " +
												key + ".url." + index + " has value " + url +
												", " +
												key + ".json." + index + " has value " + json +
												" (both must be non-null and non-empty)"
								);
							}
							else
							{							
								// Compiles both regexes; an invalid one throws to the catch,
								// leaving this side and any side not yet processed with its
								// previous rules.
								container.add(url, json);
							}
						}
					}
				}
				
				// The target field is chosen by the key's suffix.
				if (key.endsWith("request")) {
					requestUrlGroupRuleContainer = container;
				} else {
					responseUrlGroupRuleContainer = container;
				}
		    }
		}
		catch (Exception e)
		{
			// Errors while logging are swallowed, except ThreadDeath, which is rethrown so that
			// stopping the thread still works.
			try
			{
			    feedback.error(module, "JsonUrlGroupPropertyHandler: Could not initialize Json URL rules");
			    feedback.verbose(e);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
			}
		}

	}
	
	/**
	 * Returns the first request rule whose url pattern is found anywhere in url, or null when none
	 * is.
	 */
	public JsonUrlRule matchFirstRequestRule(String url) {
		return this.requestUrlGroupRuleContainer.matchFirstRule(url);
	}
	
	public JsonUrlRule matchFirstResponseRule(String url) {
		return this.responseUrlGroupRuleContainer.matchFirstRule(url);
	}

	public JsonUrlGroupRuleContainer getRequestUrlGroupRuleContainer() {
		return requestUrlGroupRuleContainer;
	}

	public JsonUrlGroupRuleContainer getResponseUrlGroupRuleContainer() {
		return responseUrlGroupRuleContainer;
	}
	
}
