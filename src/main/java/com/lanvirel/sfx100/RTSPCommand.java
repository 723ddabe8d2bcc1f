package com.lanvirel.sfx100;

/**
 * Base for one RTSP request/response exchange. Subclasses build the request into the transaction
 * in startWithURL and read the reply in receivedResponse.
 */
abstract class RTSPCommand {
	// authentication used to build the Authorization header
	protected Auth auth;
	
	/**
	 * Sent as the CSeq header. Commands only read it, so the caller sets it before startWithURL.
	 */
	protected int cSeq;
	
	// the session string
	protected String session;
	
	// the tag.
	protected int tag;
	
	// the actual transaction
	protected RTSPTransaction transaction;
	
	// get the auth object
	public Auth getAuth() { return auth; }
	
	
	// get the session string. Returns null if not set.
	public String getSession() { return session; }

	// get the tag.
	public int getTag() { return tag; }
	
	// get the transaction.
	public RTSPTransaction getTransaction() { return transaction; }
		
	// build the request for the given url.
	protected abstract void startWithURL(RTSPUrl url);
	
	// handle the received response headers and body.
	protected abstract void receivedResponse(byte[] headers, byte[] body);
	
	// set the auth object.
	public void setAuth(Auth a) { auth = a; }
	
	// set the sequence number
	public void setcSeq(int seq) { cSeq = seq; }
	// get sequence number
	public int getcSeq() { return cSeq; }

	
	// set the session string.
	public void setSession(String s) { session = s; }

	// set the tag.
	public void setTag(int t) { tag = t; }
	
	// set the transaction.
	public void setTransaction(RTSPTransaction t) { transaction = t; }
	
	/**
	 * Passed to every RTSPMessage this command creates. When true, built requests are Base64
	 * encoded.
	 */
	protected boolean useHTTP;
	public boolean isUseHTTP() {
		return useHTTP;
	}

	public void setUseHTTP(boolean useHTTP) {
		this.useHTTP = useHTTP;
	}


	
	
}
