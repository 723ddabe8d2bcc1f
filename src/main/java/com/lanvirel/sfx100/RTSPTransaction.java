package com.lanvirel.sfx100;

/**
 * Represents a RTSP request-response transaction.
 */
class RTSPTransaction {
	/**
	 * DESCRIBE command without SDP
	 */
	public static final int TAG_DESCRIBE = 0x01;
	/**
	 * All tags share one int space, and every value from 0 through 0x12 is already taken, so a new
	 * tag needs a value above 0x12.
	 */
	public static final int TAG_REDIRECT = 0x11;
	
	/**
	 * SETUP command
	 */
	public static final int TAG_SETUP = 0x02;
	
	/**
	 * OPTIONS command
	 */
	public static final int TAG_OPTIONS = 0;
	
	/**
	 * PLAY command
	 */
	public static final int TAG_PLAY = 0x03;
	
	/**
	 * PAUSE command
	 */
	public static final int TAG_PAUSE = 0x04;
	
	/**
	 * TEARDOWN command
	 */
	public static final int TAG_TEARDOWN = 0x05;
	
	/**
	 * DESCRIBE command with SDP
	 */
	public static final int TAG_DESCRIBE_SDP = 0x06;
	
	public static final int TAG_DESCRIBE_CHUNK = 0x12;
	
	public static final int TAG_ANNOUNCE = 0x10;
	
	/**
	 * Sort of an RTSP command, header of the data
	 */
    public static final int TAG_DATA_HEADER = 0x07;
	
	/**
	 * Sort of an RTSP command, RTP header
	 */
    public static final int TAG_DATA_RTP = 0x08;
    
    /**
     * Sort of an RTSP command, RTSP header
     */
    public static final int TAG_DATA_RTSP = 0x09;
    
    /**
     * Sort of an RTSP command, RTCP header
     */
    public static final int TAG_DATA_RTCP = 0x0f;

    /**
     *  RTSP GET command for tunnelled RTSP
     */
    public static final int TAG_TUNNEL_GET = 0x0a;
	
    /**
     *  RTSP POST command for tunnelled RTSP
     */
    public static final int TAG_TUNNEL_POST = 0x0b;

    /**
     * These are the tunnelled counterparts of the three DATA tags above; there is no tunnelled
     * RTCP tag.
     */
    public static final int TAG_TUNNEL_DATA_HEADER = 0x0c;
    public static final int TAG_TUNNEL_DATA_RTP = 0x0d;
    public static final int TAG_TUNNEL_DATA_RTSP = 0x0e;
	
	/**
	 * Request object.
	 */
	private RTSPMessage request;
	
	/**
	 * Response object.
	 */
	private RTSPMessage response;
	
	/**
	 * Transaction state. true for a successful transaction, false for failure.
	 */
	private boolean transactionSucceeded;
	
	/**
	 * Checks transaction state and return boolean depending on the transaction
	 * success.
	 * 
	 * @return true for a successful transaction, false for failure.
	 */
	public boolean checkTransaction() {
		// Succeeds only when the response CSeq matches the request CSeq and the status is exactly
		// 200; any other 2xx code counts as failure. Both request and response must be set first,
		// or this throws NullPointerException.
		if (request.getcSeq() == response.getcSeq()
				&& response.getCode() == 200) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the object request.
	 * 
	 * @return RTSPMessage object.
	 */
	public RTSPMessage getRequest() {
		// Returns the stored reference, so changes made by the caller affect this transaction.
		return request;
	}
	
	/**
	 * Returns the object response.
	 * 
	 * @return RTSPMessage object.
	 */
	public RTSPMessage getResponse() {
		return response;
	}
	
	/**
	 * Tell if transaction is a success or a failure.
	 * 
	 * @return true for success, false for failure.
	 */
	public boolean isTransactionSucceeded() {
		return transactionSucceeded;
	}
	
	/**
	 * Sets the request object.
	 * 
	 * @param request
	 */
	public void setRequest(RTSPMessage request) {
		this.request = request;
	}
	
	/**
	 * Sets the response object.
	 * 
	 * @param response
	 */
	public void setResponse(RTSPMessage response) {
		this.response = response;
	}
	
	/**
	 * Sets transaction success value.
	 * 
	 * @param transactionSucceeded true if the transaction is a success, false for a failure. 
	 */
	public void setTransactionSucceeded(boolean transactionSucceeded) {
		// This flag is kept separately from checkTransaction(); setting it does not change what
		// that method returns, and the reverse is also true.
		this.transactionSucceeded = transactionSucceeded;
	}

} // class RTSPTransaction
