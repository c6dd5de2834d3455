package com.ca.apm.extensions.forgerock.helper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pairs a url regular expression with a json regular expression. The url
 * pattern selects the url's associated to this extension and the json
 * pattern is used to find the user id in the data.
 * <p>
 * A JsonUrlRule is immutable.
 */
public final class JsonUrlRule {

	private final Pattern urlPattern, jsonPattern;
	
	public JsonUrlRule(Pattern up, Pattern jp) {
		this.urlPattern = up;
		this.jsonPattern = jp;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder("JsonUrlRule(");
		builder.append("urlPattern=\"").append(this.urlPattern.toString()).append("\", ");
		builder.append("jsonPattern=\"").append(this.jsonPattern.toString()).append("\")");
		return builder.toString();
	}

	/**
	 * Gets the url pattern, used to match the url
	 * @return the url pattern
	 */
	public Pattern getUrlPattern() {
		return this.urlPattern;
	}

	/**
	 * Gets the json pattern, used to search for the user id
	 * @return the json pattern
	 */
	public Pattern getJsonPattern() {
		return this.jsonPattern;
	}
	
	/**
	 * Indicates whether the url pattern in this rule is found
	 * in the specified url.
	 * @param url the url to be matched
	 * @return <code>true</code> if the url matches, <code>false</code> otherwise
	 */
	public boolean matchesUrl(final String url)
	{
		// find() accepts a match anywhere in the URL. For example, "/json" matches
		// "/am/json/sessions".
		Matcher m = this.urlPattern.matcher(url);
		return m.find();
	}
	
	/**
	 * Indicates whether the specified json data matches the json pattern
	 * in this rule.
	 * @param json the json data to be matched
	 * @return <code>true</code> if the json data matches, <code>false</code> otherwise
	 */
	public boolean matchesJson(final String json)
	{
		// Unlike matchesUrl, matches() requires the whole JSON string to fit the pattern.
		Matcher m = this.jsonPattern.matcher(json);
		return m.matches();
	}

	/**
	 * Finds user id in the input data
	 * @param json data to search for user id
	 * @return user id if it is found, null if not found
	 */
	public String findUserId(String json) {
	
		// Uses find(), so only the first occurrence is considered.
		Matcher m = this.jsonPattern.matcher(json);
		
		if(m.find()) {
			// Returns the text after the last '=' in the match. For example, a match of "uid=jdoe"
			// gives "jdoe". A match without '=' is returned whole, because lastIndexOf gives -1
			// and adding 1 gives 0.
			return m.group().substring(m.group().lastIndexOf('=')+1);
		}
		return null;	
	}
	
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof JsonUrlRule)) return false;
		JsonUrlRule that = (JsonUrlRule)obj;
		return this.urlPattern.equals(that.urlPattern) && this.jsonPattern.equals(that.jsonPattern);
	}

	public int hashCode()
	{
		return Arrays.hashCode(new Pattern[] {
			this.urlPattern,
			this.jsonPattern
		});
	}
}
