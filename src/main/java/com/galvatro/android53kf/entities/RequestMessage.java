package com.galvatro.android53kf.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * One message of the main channel: a flat map of parameters (cmd, p_type, id, msg, ...) that is
 * sent as one JSON object.
 */
public class RequestMessage {
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@SuppressWarnings("unchecked")
	public void setParameters(Map parameters) {
		this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
	}

	/**
	 * The value as text, or null when the key is absent.
	 */
	public String getParameter(String key) {
		Object value = parameters.get(key);
		return value == null ? null : value.toString();
	}

	public void setParameterValue(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public String toString() {
		return "RequestMessage" + parameters;
	}
}
