package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * PLAY command, tag 3. The request Range comes from rtspTime, and the reply's Range, RTP-Info and
 * Scale are written back into the same object. setRtspTime must therefore run before startWithURL.
 */
class RTSPPlay extends RTSPCommand {
	public RTSPPlay() {
		// c'tor
		setTag(RTSPTransaction.TAG_PLAY);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));

		// pick up the "Range", "RTP-Info" and "Scale" headers.
		ArrayList<String> allheaders = this.getTransaction().getResponse().getMessageHeaders();
		for (String head : allheaders) {
			if (head.startsWith("Range")) {
				// Each offset skips the header name plus ": ": "Range: " is 7, "RTP-Info: " is 10,
				// "Scale: " is 7.
				range = head.substring(7);
			}
			if (head.startsWith("RTP-Info")) {
				rtpInfo = head.substring(10);
			}
			if (head.startsWith("Scale")) {
				scale = head.substring(7);
			}
		}
		
		// set in rtspTime.
		rtspTime.setRange(range);
		rtspTime.setRtpInfo(rtpInfo);
		rtspTime.setScale(scale);
		// A header missing from this reply keeps the value from an earlier reply, because the
		// fields are not reset.
		rtspTime.parse();
		
	}

	// construct a PLAY message. This does NOT modify the cSeq.
	// use getTransaction().setTransactionSucceeded() after response has been received.
	@Override
	public void startWithURL(RTSPUrl url) {
		// Headers:
		// 		Session: {session value}
		// 		Range: {type string}={range start}-{range end}
		//		User-Agent: (LanviRel) SFX100 -v1.1
		//		Authorization
		String sessionstring = String.format("Session: %s", getSession());
		// Built from the last parse, e.g. type "npt", from "0" and to "" give "Range: npt=0-".
		String rangestring = String.format("Range: %s=%s-%s", rtspTime.getRangeType(), rtspTime.getRangeFrom(), rtspTime.getRangeTo());
		// generate authorization string (if auth is set)
		String authstring = null;
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "PLAY");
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
		headers.add(rangestring);
		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		if (authstring != null)
			headers.add(authstring);
		
		// set request
		this.getTransaction().setRequest(new RTSPMessage("PLAY", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}

	// the received range value.
	private String range;
	public String getRange() {
		return range;
	}
	public void setRange(String r) {
		range = r;
	}

	private String rangeFrom;
	public String getRangeFrom() {
		return rangeFrom;
	}
	public void setRangeFrom(String rangeFrom) {
		this.rangeFrom = rangeFrom;
	}

	private String rangeTo;
	public String getRangeTo() {
		return rangeTo;
	}
	public void setRangeTo(String rangeTo) {
		this.rangeTo = rangeTo;
	}

	// received rtp info.
	private String rtpInfo;
	public String getRtpInfo() {
		return rtpInfo;
	}
	public void setRtpInfo(String rtpInfo) {
		this.rtpInfo = rtpInfo;
	}

	private String scale;
	public String getScale() {
		return scale;
	}
	public void setScale(String scale) {
		this.scale = scale;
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
