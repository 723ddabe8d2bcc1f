package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * TEARDOWN command, tag 5. receivedResponse stores nothing, so the transaction never gets a
 * response.
 */
class RTSPTeardown extends RTSPCommand {
	public RTSPTeardown() {
		// c'tor
		setTag(RTSPTransaction.TAG_TEARDOWN);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
	}

	// construct a Teardown message. This does NOT modify the cSeq.
	// use getTransaction().setTransactionSucceeded() after response has been received.
	@Override
	public void startWithURL(RTSPUrl url) {
		// Headers.
		// 		Session: {session value}
		//		User-Agent: (LanviRel) SFX100 -v1.1
		//		Authorization
		String sessionstring = String.format("Session: %s", getSession());
		// generate authorization string (if auth is set)
		String authstring = null;
		// The auth line uses method TEARDOWN and the URL's URI.
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "TEARDOWN");
			authparam.put("uri", url.getUri());
			if (getAuth().isDigest()) {
				authstring = getAuth().encodeDigest(authparam);				
			} else {
				authstring = getAuth().encodeBasic();
			}
		}

		ArrayList<String> headers = new ArrayList<String>();
		// Session header is always sent first, formatted from getSession().
		headers.add(sessionstring);
		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		if (authstring != null)
			headers.add(authstring);
		
		// set request
		this.getTransaction().setRequest(new RTSPMessage("TEARDOWN", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}

	
}
