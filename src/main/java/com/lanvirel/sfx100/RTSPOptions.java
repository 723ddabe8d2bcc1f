/*
 * Builds an OPTIONS request for a URL and stores it as the transaction's request, with User-Agent,
 * a Session header once a session is set, and an Authorization line when an Auth object is
 * present. The request's CSeq is the value set on the command; it is not changed here.
 */
package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RTSPOptions extends RTSPCommand {
	public RTSPOptions() {
		// c'tor
		setTag(RTSPTransaction.TAG_OPTIONS);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	public void startWithURL(RTSPUrl url) {
		// generate authorization string (if auth is set)
		String authstring = null;
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "OPTIONS");
			authparam.put("uri", url.getUri());
			// Digest credentials cover the method name and the URI, so the method put in the map
			// matches the request line; Basic needs neither.
			if (getAuth().isDigest()) {
				authstring = getAuth().encodeDigest(authparam);				
			} else {
				authstring = getAuth().encodeBasic();
			}
		}

		ArrayList<String> headers = new ArrayList<String>();
		
		// headers:
		// User-Agent: (LanviRel) SFX100 -v1.1
		// Session: {session value}
		// Authorization
		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		if (getSession() != null) {
			headers.add(String.format("Session: %s", getSession()));
		}
		if (authstring != null)
			headers.add(authstring);
		// set request
		this.getTransaction().setRequest(new RTSPMessage("OPTIONS", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}

	/**
	 * The response is only stored; no success flag is set and no header is read.
	 */
	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		// just store the message.
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));
	}

}
