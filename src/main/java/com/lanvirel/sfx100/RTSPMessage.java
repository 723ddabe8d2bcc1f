package com.lanvirel.sfx100;

import android.util.Base64;

import java.util.ArrayList;

/**
 * One RTSP request or received response. Requests are serialized at construction. Received
 * messages are parsed into a status code, CSeq and header lines.
 */
class RTSPMessage {
	// if this is a response then the code.
	private int code;

	// if request then set to the method
	private String method;

	// if request then the request url.
	private String url;

	// if this is a response then the message headers.
	private ArrayList<String> messageHeaders;

	// the session ID.
	private String session;

	// the cSeq of the request, or as read from a response.
	private int cSeq;

	// message body, currently SDP.
	private String messageBody;

	// message itself is just a String
	private String message;
	private boolean useHTTP;

	// c'tor for received message.
	public RTSPMessage(byte[] hdrs, byte[] body, boolean useHTTP) {
		// Bytes are decoded with the platform default charset. Null headers leave message null, so
		// nothing is parsed and getMessageHeaders returns null.
		if (hdrs != null)
			message = new String(hdrs);
		
		if (body != null)
			messageBody = new String(body);
		
		// set
		this.useHTTP = useHTTP;
		
		// log the message.
		System.out.println("RTSPMessage = " + message);
		if (messageBody != null)
			System.out.println("RTSPMessage = " + messageBody);

		if (message != null) {
			parseMessage();
		}
	}

	/**
	 * Splits on any run of CR and LF, so blank lines, including the one ending the headers,
	 * disappear. A line starting "RTSP" is the status line. Every other non-empty line is kept as
	 * a header.
	 */
	private void parseMessage() {
		// parse data into headers.
		// get response code.
		String[] lines = message.split("[\\r\\n]+");
		messageHeaders = new ArrayList<String>(4);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > 0) {
				if (lines[i].startsWith("RTSP")) {
					String[] tokens = lines[i].split(" ");
					// E.g. "RTSP/1.0 401 Unauthorized" gives 401. A non-numeric second token
					// throws NumberFormatException.
					code = Integer.parseInt(tokens[1]);
				} else {
					messageHeaders.add(lines[i]);
					if (lines[i].startsWith("CSeq")) {
						String[] tokens = lines[i].split(" ");
						// Expects one space after the colon, as in "CSeq: 3", which gives 3.
						cSeq = Integer.parseInt(tokens[1]);
					}
				}
			}
		}
	}

	// c'tor for constructing a RTSP message.
	public RTSPMessage(String method, String url, int cSeq,
			ArrayList<String> headers, boolean useHTTP) {
		// set
		this.method = method;
		this.url = url;
		this.cSeq = cSeq;
		this.useHTTP = useHTTP;

		// first message line.
		StringBuilder sb;
		// The request line and CSeq always come first. Each header and the closing empty line end
		// in CRLF, e.g. "OPTIONS <url> RTSP/1.0\r\nCSeq: 2\r\n...\r\n".
		sb = new StringBuilder(String.format("%s %s RTSP/1.0\r\nCSeq: %d\r\n",
				method, url, cSeq));

		// append the headers
		if (headers != null) {
			for (String hdr : headers) {
				sb.append(String.format("%s\r\n", hdr));
			}
		}

		// append last CRLF
		sb.append("\r\n");

		// log the message string, without its credentials.
		System.out.println("RTSPMessage = " + sb.toString().replaceAll("Authorization: [^\\r\\n]*\\r\\n", ""));

		// set message.
		if (useHTTP) {
			// Over HTTP the whole request is Base64 without line breaks. getData then returns the
			// encoded form, while the log above shows plain text.
			message = Base64.encodeToString(sb.toString().getBytes(),
					Base64.NO_WRAP);
		} else {
			message = sb.toString();
		}
	}

	public int getCode() {
		return code;
	}

	public byte[] getData() {
		// bytes in the platform default charset.
		return message.getBytes();
	}

	public String getMessageBody() {
		return messageBody;
	}

	// headers of a received message, without the status line.
	public ArrayList<String> getMessageHeaders() {
		return messageHeaders;
	}

	// if this is a request then the method string.
	public String getMethod() {
		return method;
	}

	public String getSession() {
		return session;
	}

	// if this is a request then the url string.
	public String getUrl() {
		return url;
	}

	public int getcSeq() {
		return cSeq;
	}

	public boolean isUseHTTP() {
		return useHTTP;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public void setMessageHeaders(ArrayList<String> messageHeaders) {
		this.messageHeaders = messageHeaders;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUseHTTP(boolean useHTTP) {
		this.useHTTP = useHTTP;
	}

	public void setcSeq(int cSeq) {
		this.cSeq = cSeq;
	}

}
