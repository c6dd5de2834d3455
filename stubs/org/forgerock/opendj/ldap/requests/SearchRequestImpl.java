/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap.requests;

public class SearchRequestImpl {

	private final String name;
	private final String filter;
	private final String scope;

	public SearchRequestImpl(String name, String filter, String scope) {
		this.name = name;
		this.filter = filter;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public String getFilter() {
		return filter;
	}

	public String getScope() {
		return scope;
	}
}
