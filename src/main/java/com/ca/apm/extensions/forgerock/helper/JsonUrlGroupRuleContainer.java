/*
 * Holds JsonUrlRule pairs in the order they were added and returns the first rule whose url
 * pattern occurs in a given url.
 */
package com.ca.apm.extensions.forgerock.helper;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.regex.Pattern;

public class JsonUrlGroupRuleContainer
{

	/**
	 * One shared instance returned by getInstance; the handler builds its own containers with the
	 * constructor instead.
	 */
	private static JsonUrlGroupRuleContainer singleton = new JsonUrlGroupRuleContainer();
	
	private LinkedList list;

	public JsonUrlGroupRuleContainer()
	{
		this.list = new LinkedList();
	}

	public static JsonUrlGroupRuleContainer getInstance() {
		return singleton;
	}
	
	/**
	 * Both strings are compiled here, so a bad regex throws PatternSyntaxException and nothing is
	 * added.
	 */
	public void add(final String urlPattern, final String jsonPattern)
		throws UnsupportedEncodingException
	{
		this.list.add(new JsonUrlRule(Pattern.compile(urlPattern), Pattern.compile(jsonPattern)));
	}
	
	public void clear()
	{
		this.list.clear();
	}

	public int size()
	{
		return this.list.size();
	}

	/**
	 * Scans in insertion order, so earlier rules win. For example, with rules "/json" then
	 * "/json/authenticate", the url "/json/authenticate" gets the first rule. Returns null when
	 * the list is empty or nothing matches.
	 */
	public JsonUrlRule matchFirstRule(final String url)
	{
		ListIterator iter = this.list.listIterator();

		while (iter.hasNext())
		{
			JsonUrlRule rule = (JsonUrlRule)iter.next();
			if (rule.matchesUrl(url))
			{
				return rule;
			}
		}
		return null;
	}

	/**
	 * Lists each rule as "[0]: rule [1]: rule " after the opening text.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("JsonUrlGroupRuleContainer(");

		int index = 0;

		ListIterator iter = this.list.listIterator();

		while (iter.hasNext())
		{
			result.append('[');
			result.append(Integer.toString(index));
			result.append("]: ");
			result.append(iter.next());
			result.append(' ');
			index++;
		}
		return result.toString();
	}
}
