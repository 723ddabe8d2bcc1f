package com.lanvirel.sfx100;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SETUP command, tag 2. Requests UDP or TCP interleaved transport. The reply's Session header sets
 * this command's session, and for UDP the Transport header gives the port pairs.
 */
class RTSPSetup extends RTSPCommand {
	private boolean UDP;
	
	public RTSPSetup() {
		// c'tor
		setTag(RTSPTransaction.TAG_SETUP);
		setTransaction(new RTSPTransaction());
	}

	@Override
	public void receivedResponse(byte[] headers, byte[] body) {
		// set response
		this.getTransaction().setResponse(new RTSPMessage(headers, body, isUseHTTP()));

		// look for transport and session strings.
		ArrayList<String> allheaders = this.getTransaction().getResponse().getMessageHeaders();
		for (String head : allheaders) {
			// Takes the token after the first space or ';', e.g. "Session: 1234;timeout=60" gives
			// "1234".
			if (head.startsWith("Session"))
				this.setSession(head.split("[ ;]")[1]);
			
			// Ports are parsed only when UDP was requested. TCP replies leave all four ports
			// unchanged.
			if (this.isUDP() && head.startsWith("Transport")) {
				String[] tlist = head.split("[ ;]");
				for (String tstr : tlist) {
					if (tstr.startsWith("client_port")) {
						// substring(12) skips "client_port=" or "server_port=". E.g. "8000-8001"
						// gives RTP 8000 and RTCP 8001. A value without '-' throws
						// ArrayIndexOutOfBoundsException.
						String[] ports = tstr.substring(12).split("-");
						clientRTPPort = Integer.parseInt(ports[0]);
						clientRTCPPort = Integer.parseInt(ports[1]);
					}
					if (tstr.startsWith("server_port")) {
						String[] ports = tstr.substring(12).split("-");
						serverRTPPort = Integer.parseInt(ports[0]);
						serverRTCPPort = Integer.parseInt(ports[1]);
					}
				}
			}
		}
		
	}

	// track index: 0 uses interleaved channels 0-1, otherwise 2-3.
	private int idx;
	// construct a SETUP message. This does NOT modify the cSeq.
	// use getTransaction().setTransactionSucceeded() after response has been received.
	@Override
	public void startWithURL(RTSPUrl url) {
		// generate authorization string (if auth is set)
		String authstring = null;
		if (getAuth() != null) {
			Map<String, String> authparam = new HashMap<String, String>();
			authparam.put("method", "SETUP");
			authparam.put("uri", url.getUri());
			if (getAuth().isDigest()) {
				authstring = getAuth().encodeDigest(authparam);				
			} else {
				authstring = getAuth().encodeBasic();
			}
		}

		
		
		ArrayList<String> headers = new ArrayList<String>();
		
		//	Transport: RTP/AVP;unicast;client_port=8000-8001
		//	Transport: RTP/AVP/TCP;unicast;interleaved=0-1
		//	Transport: RTP/AVP/TCP;unicast;interleaved=2-3
		//	User-Agent: (LanviRel) SFX100 -v1.1
		//	Session: {session value}
		//	Authorization

		// transport header
		if (UDP) {
			// UDP always asks for client ports 8000-8001, whatever idx is.
			headers.add("Transport: RTP/AVP;unicast;client_port=8000-8001");
		} else {
			// idx 0 gets channels 0-1; any other value gets 2-3.
			if (idx == 0)
				headers.add("Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
			else
				headers.add("Transport: RTP/AVP/TCP;unicast;interleaved=2-3");
		}

		headers.add("User-Agent: (LanviRel) SFX100 -v1.1");
		
		// add the session header if possible.
		if (this.getSession() != null)
			headers.add(String.format("Session: %s", getSession()));

		// Auth line goes last, after transport, user agent and session.
		if (authstring != null)
			headers.add(authstring);
		
		// set request
		this.getTransaction().setRequest(new RTSPMessage("SETUP", url.getUrl(), this.getcSeq(), headers, isUseHTTP()));
	}
	
	
	// for UDP.
	private int clientRTPPort;
	private int clientRTCPPort;
	public int getClientRTCPPort() {
		return clientRTCPPort;
	}

	public int getClientRTPPort() {
		return clientRTPPort;
	}

	public int getServerRTCPPort() {
		return serverRTCPPort;
	}

	public int getServerRTPPort() {
		return serverRTPPort;
	}

	public boolean isUDP() {
		return UDP;
	}

	public void setClientRTCPPort(int clientRTCPPort) {
		this.clientRTCPPort = clientRTCPPort;
	}

	public void setClientRTPPort(int clientRTPPort) {
		this.clientRTPPort = clientRTPPort;
	}

	// selects the interleaved channels for TCP transport.
	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setServerRTCPPort(int serverRTCPPort) {
		this.serverRTCPPort = serverRTCPPort;
	}

	public void setServerRTPPort(int serverRTPPort) {
		this.serverRTPPort = serverRTPPort;
	}

	public void setUDP(boolean uDP) {
		UDP = uDP;
	}
	
	private int serverRTPPort;
	private int serverRTCPPort;
}
