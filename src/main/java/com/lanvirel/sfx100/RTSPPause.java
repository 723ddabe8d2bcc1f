package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * PAUSE command, tag 4. The reply's Range header goes into the shared RTSPTime, which must be set
 * with setRtspTime before a response arrives.
 */
class RTSPPause extends RTSPCommand {
	public RTSPPause() {
		// c'tor
		setTag(RTSPTransaction.TAG_PAUSE);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));

		// pick up the Range header.
		ArrayList<String> allheaders = this.getTransaction().getResponse().getMessageHeaders();
		for (String head : allheaders) {
			if (head.startsWith("Range")) {
				// Skips "Range: " (7 characters), e.g. "Range: npt=12-" gives "npt=12-".
				range = head.substring(7);
			}
		}
		
		// set in rtspTime.
		rtspTime.setRange(range);
		// With no Range header in the reply, range keeps its previous value. If that is null,
		// parse skips the range part.
		rtspTime.parse();
	}

	// construct a PAUSE message. This does NOT modify the cSeq.
	// use getTransaction().setTransactionSucceeded() after response has been received.
	@Override
	public void startWithURL(RTSPUrl url) {
		// Headers:
		// 		Session: {session value}
		//		User-Agent: (LanviRel) SFX100 -v1.1
		//		Authorization
		String sessionstring = String.format("Session: %s", getSession());
		// generate authorization string (if auth is set)
		String authstring = null;
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "PAUSE");
			authparam.put("uri", url.getUri());
			if (getAuth().isDigest()) {
				authstring = getAuth().encodeDigest(authparam);				
			} else {
				authstring = getAuth().encodeBasic();
			}
		}

		ArrayList<String> headers = new ArrayList<String>();
		// PAUSE always carries the Session header first, formatted from getSession().
		headers.add(sessionstring);
		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		if (authstring != null)
			headers.add(authstring);
		
		// set request
		this.getTransaction().setRequest(new RTSPMessage("PAUSE", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}

	
	// the received range value
	private String range;
	public String getRange() {
		return range;
	}
	
	public void setRange(String r) {
		range = r;
	}

	// object to parse and expose rtsp timing info.
	private RTSPTime rtspTime;
	public RTSPTime getRtspTime() {
		return rtspTime;
	}

	public void setRtspTime(RTSPTime rt) {
		rtspTime = rt;
	}
	
}
