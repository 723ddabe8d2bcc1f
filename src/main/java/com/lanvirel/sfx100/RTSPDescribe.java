package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DESCRIBE command, tag 1. On success the SDP body becomes the media session. On a 401 reply the
 * challenge header is kept so the request can be repeated with auth.
 */
class RTSPDescribe extends RTSPCommand {
	public RTSPDescribe() {
		// c'tor
		setTag(RTSPTransaction.TAG_DESCRIBE);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		// set response
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));
		
		// determine if successful transaction.
		needAuth = false;
		// Both flags are reset on every response, so a reused command does not keep the outcome of
		// an earlier reply.
		this.getTransaction().setTransactionSucceeded(false);
		if (this.getTransaction().checkTransaction()) {
			this.getTransaction().setTransactionSucceeded(true);
			parseSDP();
		} else {
			// other codes are possible.
			if (this.getTransaction().getResponse().getCode() == 401) {
				// need WWW-Authenticate message.
				needAuth = true;
				// Only read on 401. If several WWW-Authenticate headers are present, the last one
				// wins.
				ArrayList<String> allheaders = this.getTransaction().getResponse().getMessageHeaders();
				for (String head : allheaders) {
					if (head.startsWith("WWW-Authenticate")) {
						// Skips the 18 characters of "WWW-Authenticate: ", leaving the scheme and
						// its parameters.
						authHeader = head.substring(18);
					}
				}
			}
		}
	}

	// construct a DESCRIBE message. This does NOT modify the cSeq.
	// use getTransaction().setTransactionSucceeded() after response has been received.
	@Override
	public void startWithURL(RTSPUrl url) {
		// generate authorization string (if auth is set)
		String authstring = null;
		// The map passed to the digest encoder carries this request's method and URI, so the auth
		// line is rebuilt for every request.
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "DESCRIBE");
			authparam.put("uri", url.getUri());
			if (getAuth().isDigest()) {
				authstring = getAuth().encodeDigest(authparam);				
			} else {
				authstring = getAuth().encodeBasic();
			}
		}
	
		ArrayList<String> headers = new ArrayList<String>();
		
		// headers:
		// Accept: application/sdp
		headers.add("Accept: application/sdp");
		// User-Agent: (LanviRel) SFX100 -v1.1
		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		// Session header only when a session string has been set.
		if (getSession() != null)
			headers.add(String.format("Session: %s", getSession()));
		if (authstring != null)
			headers.add(authstring);
		// set request
		this.getTransaction().setRequest(new RTSPMessage("DESCRIBE", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}
	
	// the WWW-Authenticate header value from a 401 response.
	private String authHeader;
	public String getAuthHeader() {
		return authHeader;
	}

	// the media session.
	private MediaSession mediaSession;
	public MediaSession getMediaSession() { return mediaSession; }

	// need authentication
	private boolean needAuth;
	public boolean isNeedAuth() {
		return needAuth;
	}

	// parse the SDP string.
	public void parseSDP() {
		// get the SDP body string. 
		String sdp = this.getTransaction().getResponse().getMessageBody();
		
		// parse the SDP.
		MediaSession ms = new MediaSession(sdp);
		
		// set the current media session.
		setMediaSession(ms);
	}

	public void setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
	}

	public void setMediaSession(MediaSession mediaSession) {
		this.mediaSession = mediaSession;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}
	
	
}
