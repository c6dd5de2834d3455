/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap.requests;

public class DeleteRequestImpl {

	private final String name;

	public DeleteRequestImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
