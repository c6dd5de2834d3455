/* Stand-in for ForgeRock DS's SDK, with just the names and fields the extension reads; not packaged. */
package org.forgerock.opendj.ldap;

import java.util.ArrayList;
import java.util.List;

/** Spreads requests over several monitored clients. */
public class LoadBalancer {

	private final String loadBalancerName;
	private final List<MonitoredLdapClient> monitoredLdapClients = new ArrayList<MonitoredLdapClient>();

	public LoadBalancer(String loadBalancerName, Object... clients) {
		this.loadBalancerName = loadBalancerName;
		for (Object client : clients) {
			monitoredLdapClients.add(new MonitoredLdapClient(client));
		}
	}

	static class MonitoredLdapClient {
		private final Object client;

		MonitoredLdapClient(Object client) {
			this.client = client;
		}
	}
}
