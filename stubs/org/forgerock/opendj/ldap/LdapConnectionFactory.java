/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap;

/** Makes connections through its LDAP client. */
public class LdapConnectionFactory {

	private final Object ldapClient;

	public LdapConnectionFactory(Object ldapClient) {
		this.ldapClient = ldapClient;
	}

	public LdapClientSocketConnection getConnection() {
		return new LdapClientSocketConnection();
	}

	/** Inner, so each connection holds the factory that made it. */
	public class LdapClientSocketConnection {
		public String toString() {
			return "LdapClientSocketConnection(" + ldapClient + ")";
		}
	}
}
