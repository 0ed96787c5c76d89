/*
 * Ack reply holding a map from string keys to IoTSelfTestResult entries.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public class ReplySelfTestResult extends IReplyAck {
	/**
	 * No constructor sets this, so getResults returns null until setResults is called.
	 */
	HashMap<String, IoTSelfTestResult> results;

	public HashMap<String, IoTSelfTestResult> getResults() {
		return results;
	}

	public void setResults(HashMap<String, IoTSelfTestResult> results) {
		this.results = results;
	}
	
}
