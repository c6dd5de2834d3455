/*
 * Caches session id to user id pairs; both methods are synchronized, so several threads can share
 * one instance.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.LinkedHashMap;

public class UserIdFromSessionId {
	private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = UserIdFromSessionId.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	
	//To save memory maintain max 1000 elements in this map
	LinkedHashMap<String, String> sessMap = new LinkedHashMap<String, String>();
	/**
	 * Returns null for an unknown session id or an empty map; the logged value may be null.
	 */
	public synchronized String getUserId(String sessId, IModuleFeedbackChannel logger) {
		String userId = null;
		if(!sessMap.isEmpty()) {
			userId = sessMap.get(sessId);
			logger.debug(module, "Got userId from the map" + userId);
			return userId;
		}
		logger.debug(module, "Did not find sessionId from the map");
		return null;
	}
	
	public synchronized void putSessionId(String sessId, String userId, IModuleFeedbackChannel logger) {
		// LinkedHashMap keeps insertion order, so the first key is the oldest. Once more than 1000
		// entries are held, each put first drops that key, which keeps the map at no more than
		// 1001 entries after a put.
		if(sessMap.size() > 1000) {
			String key = sessMap.keySet().iterator().next();
			sessMap.remove(key);
			sessMap.put(sessId, userId);
		}
		sessMap.put(sessId, userId);
		logger.debug(module, "Kept the sessId with UserId in map for " + userId);
	}

}
