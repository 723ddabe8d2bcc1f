package com.lanvirel.sfx100;

import java.util.ArrayList;

/**
 * Tag 17. Only parses a received message; startWithURL builds no request.
 */
public class RTSPRedirect extends RTSPCommand {
	public RTSPRedirect() {
		// c'tor
		setTag(RTSPTransaction.TAG_REDIRECT);
		setTransaction(new RTSPTransaction());
	}
	
	@Override
	// argument string ignored.
	public void startWithURL(RTSPUrl url) {
		// just do nothing (not to be used)
	}

	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		// get location header.
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));
		ArrayList<String> allheaders = this.getTransaction().getResponse().getMessageHeaders();
		// Defaults to "now" when the reply has no Range header.
		range = "now";
		for (String head : allheaders) {
			if (head.startsWith("Range")) {
				// Skips "Range: " (7 characters), e.g. "Range: npt=0-" gives "npt=0-".
				range = head.substring(7);
			}
			if (head.startsWith("Location")) {
				// Skips "Location: " (10 characters).
				location = head.substring(10);
			}
				
		}
		
	}

	// the received range value.
	private String range;
	public String getRange() {
		return range;
	}
	public void setRange(String range) {
		this.range = range;
	}

	private String location;
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
