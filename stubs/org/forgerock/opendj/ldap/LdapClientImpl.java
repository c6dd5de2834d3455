/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap;

/** A client of one LDAP server. */
public class LdapClientImpl {

	private final String host;
	private final int port;

	public LdapClientImpl(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
