/*
 * Covers the JSON URL rule pieces. JsonUrlGroupPropertyHandler builds request and response rule
 * lists from numbered url.N and json.N properties and rebuilds them on a change. JsonUrlRule
 * matches URLs and JSON and extracts a user ID. UserIdFromSessionId is a bounded cache, tested
 * alone and under four concurrent threads.
 */
package com.ca.apm.extensions.forgerock.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.Test;

public class JsonUrlRulesTest {

	private static final String REQUEST = JsonUrlGroupPropertyHandler.JSON_URL_GROUP_PROPERTY + ".request.";
	private static final String RESPONSE = JsonUrlGroupPropertyHandler.JSON_URL_GROUP_PROPERTY + ".response.";

	@Test
	public void rulesAreReadFromPropertiesAndRebuiltOnChange() {
		Properties props = new Properties();
		props.setProperty(REQUEST + "url.0", "/json");
		props.setProperty(REQUEST + "json.0", "user=\\w+");
		props.setProperty(REQUEST + "url.1", "/json/authenticate");
		props.setProperty(REQUEST + "json.1", "name=\\w+");
		// Index 2 has a blank URL, so that pair is dropped and reported as a problem, which leaves
		// two request rules.
		props.setProperty(REQUEST + "url.2", " ");
		props.setProperty(REQUEST + "json.2", "id=\\w+");
		// Two response URLs against one JSON pattern makes the counts unequal, so the response key
		// gets no rules at all.
		props.setProperty(RESPONSE + "url.0", "/json/sessions");
		props.setProperty(RESPONSE + "url.1", "/json/users");
		props.setProperty(RESPONSE + "json.0", "username=\\w+");
		IAgent agent = new IAgent(props);
		JsonUrlGroupPropertyHandler handler = new JsonUrlGroupPropertyHandler(agent);
		agent.IAgent_getConfigurationManager().registerListener(handler);

		// the first matching rule wins; the blank pair is skipped
		assertEquals("user=\\w+", handler.matchFirstRequestRule("/am/json/authenticate").getJsonPattern().pattern());
		assertEquals(2, handler.getRequestUrlGroupRuleContainer().size());
		// unequal url/json counts leave the key without rules
		assertNull(handler.matchFirstResponseRule("/am/json/sessions"));
		String problems = agent.IAgent_getModuleFeedback().problems.toString();
		assertTrue(problems, problems.contains(REQUEST + "url.2 has value , "));
		assertTrue(problems, problems.contains("must have the same number of entries"));

		// Adding json.1 evens the response counts. The manager notifies the handler because the
		// key starts with its prefix, and the request rules still number two.
		agent.IAgent_getConfigurationManager().setProperty(RESPONSE + "json.1", "uid=\\w+");

		// /am/json/users/demo contains /json/users, the second pair, so that pair's pattern
		// uid=\w+ is used.
		assertEquals("uid=\\w+", handler.matchFirstResponseRule("/am/json/users/demo").getJsonPattern().pattern());
		assertEquals(2, handler.getRequestUrlGroupRuleContainer().size());
	}

	@Test
	public void ruleFindsUrlAnywhereMatchesJsonWholeAndTakesIdAfterLastEquals() {
		JsonUrlRule rule = new JsonUrlRule(Pattern.compile("/json"), Pattern.compile("user(name)?=[^,}]+"));

		// URL patterns match anywhere inside the path, not only from its start.
		assertTrue(rule.matchesUrl("/am/json/authenticate"));
		assertFalse(rule.matchesUrl("/am/xui"));
		// JSON patterns must match the whole text, so the braces make {username=demo} fail.
		assertFalse(rule.matchesJson("{username=demo}"));
		assertTrue(rule.matchesJson("username=demo"));
		// The first match in {username=demo, user=other} is username=demo, and the ID is the part
		// after its last equals sign: demo.
		assertEquals("demo", rule.findUserId("{username=demo, user=other}"));
		// id=a=b matches, and the part after its last equals sign is b.
		assertEquals("b", new JsonUrlRule(Pattern.compile("/"), Pattern.compile("id=[\\w=]+")).findUserId("{id=a=b}"));
		// With no equals sign in the match, the whole match, uid:demo, is the ID.
		assertEquals("uid:demo", new JsonUrlRule(Pattern.compile("/"), Pattern.compile("uid:\\w+")).findUserId("{uid:demo}"));
		assertNull(rule.findUserId("{realm=/}"));
	}

	@Test
	public void sessionCacheDropsTheOldestEntryPastItsBound() {
		IModuleFeedbackChannel logger = new IModuleFeedbackChannel(false);
		UserIdFromSessionId cache = new UserIdFromSessionId();
		// 1002 inserts against a bound of 1001 entries: s0, the oldest, is evicted, while s1 and
		// s1001 remain.
		for (int i = 0; i < 1002; i++) {
			cache.putSessionId("s" + i, "u" + i, logger);
		}

		assertNull(cache.getUserId("s0", logger));
		assertEquals("u1", cache.getUserId("s1", logger));
		assertEquals("u1001", cache.getUserId("s1001", logger));
	}

	@Test
	public void sessionCacheKeepsItsBoundUnderConcurrentRequests() throws Exception {
		IModuleFeedbackChannel logger = new IModuleFeedbackChannel(false);
		UserIdFromSessionId cache = new UserIdFromSessionId();
		// Worker failures are collected in a thread-safe list, because an error thrown on a worker
		// thread would not fail the test by itself.
		List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "t" + t + "-";
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 20000; i++) {
						cache.putSessionId(prefix + i, "u" + i, logger);
						// Each thread reads back an earlier key of its own between writes, so gets
						// run alongside puts.
						cache.getUserId(prefix + (i / 2), logger);
					}
				} catch (Throwable e) {
					failures.add(e);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			// Waits at most 60 seconds for each thread.
			thread.join(60000);
		}
		int kept = 0;
		for (int t = 0; t < threads.length; t++) {
			for (int i = 0; i < 20000; i++) {
				kept += cache.getUserId("t" + t + "-" + i, logger) == null ? 0 : 1;
			}
		}

		assertEquals(Collections.emptyList(), failures);
		// 80,000 distinct keys were put, yet exactly 1001 remain, so the bound holds under
		// concurrent puts and gets.
		assertEquals(1001, kept);
	}
}
