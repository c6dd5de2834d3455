/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap;

/** A pool of connections to the servers of one client. */
public class CachedConnectionPool {

	private final Object ldapClient;

	public CachedConnectionPool(Object ldapClient) {
		this.ldapClient = ldapClient;
	}
}
