package com.lanvirel.sfx100;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Holds the Range, RTP-Info and Scale values of a reply and derives times from them. Setters only
 * store values; parse() must run to update the derived fields.
 */
public class RTSPTime {
	private String scale;
	public String getScale() {
		return scale;
	}
	public void setScale(String scale) {
		this.scale = scale;
	}

	private String range;
	private String rangeFrom;
	private String rangeTo;
	private boolean isLive;
	
	// npt range times multiplied by 1000.
	private long uFrom;
	private long uTo;
	private long from;
	private long to;
	private long length;
	
	private String rtpInfo;
	private long rtpTime;
	private long rtpClock;
	
	private SimpleDateFormat df;
	
	public RTSPTime() {
		// Clock times are read as UTC, e.g. "20180806T111447.000Z"; parseClock also reads them
		// without milliseconds.
		df = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public void parse() {
		// parse strings.
		// RTP string
		if (rtpInfo != null) {
			// rtpInfo = "url=rtsp://192.168.1.2/camera/profile1/media.smp/video;seq=1631894043;rtptime=3226509219;url=rtsp://192.168.1.2/camera/profile1/media.smp/audio;rtptime=2432262181;seq=801070973"
			String[] urls = rtpInfo.split("[;,]");
			
			// The last rtptime entry wins, so with video and audio entries the audio value is
			// kept. substring(8) skips "rtptime=".
			for (int ii = 0; ii < urls.length; ii++) {
				if (urls[ii].startsWith("rtptime")) {
					rtpTime = Long.parseLong(urls[ii].substring(8));
				}
			}
		}
		
		// Range "Range: ntp, clock=19700101T000016Z-20180806T111447Z;starttime=19700101T000001Z;endtime=20180806T111432Z;"
		if (range != null) {
			// The text before '=' is the type, and the rest is split on '-'. E.g. "npt=12-30"
			// gives from "12" and to "30". "npt=now-" gives from "now" and to "", since split
			// drops the trailing empty string.
			String[] parts = range.split("=");
			rangeType = parts[0];

			parts = parts[1].split("-");
			if (parts.length == 2) {
				rangeFrom = parts[0]; rangeTo = parts[1];
			} else {
				rangeFrom = parts[0]; rangeTo = "";
			}
			
			if (rangeType.equalsIgnoreCase("npt")) {
				if (rangeFrom.equalsIgnoreCase("now")) {
					// isLive is only set true here. parse never clears it, so a later non-live
					// range stays live until setLive(false).
					isLive = true;
					from = 0;
					uFrom = 0;
				} else {
					// exact time in seconds, scaled by 1000, e.g. "12.5" gives 12 and 12500. A
					// time in another form, such as hh:mm:ss, leaves the times as they are.
					try {
						double seconds = Double.parseDouble(rangeFrom);
						from = (long) seconds;
						uFrom = (long) (seconds * 1000);
					} catch (NumberFormatException e) {
					}
				}

				if (rangeTo.equalsIgnoreCase("")) {
					to = -1;			// open-ended range
				} else {
					try {
						double seconds = Double.parseDouble(rangeTo);
						to = (long) seconds;
						// A to of 0 counts as open-ended, and uTo then keeps its earlier value.
						if (to == 0) to = -1;	// message for to time has no time. Set to -1.
						else uTo = (long) (seconds * 1000);
					} catch (NumberFormatException e) {
					}
				}

			} else {
				// parse for from / to
				try {
					// Any non-npt type is read as UTC clock times into epoch milliseconds.
					from = parseClock(rangeFrom);

					if (rangeTo.equalsIgnoreCase("")) {
						to = -1;
					} else {
						to = parseClock(rangeTo);
					}
				} catch (ParseException e) {
					// leave the times as they are.
				}

			}
			
			// length is -1 when live or without an end time.
			length = -1;
			// Length is set only for a bounded, non-live range, e.g. from 12 to 30 gives 18. It is
			// in seconds for npt and in milliseconds for clock times.
			if (!isLive) {
				if (to > 0) {
					length = to - from;
				}
			}
		}

	}

	// A clock time with or without milliseconds, in epoch milliseconds.
	private long parseClock(String time) throws ParseException {
		try {
			return df.parse(time).getTime();
		} catch (ParseException e) {
			SimpleDateFormat dfSeconds = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			dfSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
			return dfSeconds.parse(time).getTime();
		}
	}

	// range type from the Range header.
	private String rangeType;			// smpte, clock, or npt
	public SimpleDateFormat getDf() {
		return df;
	}

	public long getFrom() {
		return from;
	}

	public long getLength() {
		return length;
	}

	public String getRange() {
		return range;
	}

	public String getRangeFrom() {
		return rangeFrom;
	}

	public String getRangeTo() {
		return rangeTo;
	}

	public String getRangeType() {
		return rangeType;
	}

	public long getRtpClock() {
		return rtpClock;
	}

	public String getRtpInfo() {
		return rtpInfo;
	}

	public long getRtpTime() {
		return rtpTime;
	}

	public long getTo() {
		return to;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setDf(SimpleDateFormat df) {
		this.df = df;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setLive(boolean isNow) {
		this.isLive = isNow;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setRangeFrom(String rangeFrom) {
		this.rangeFrom = rangeFrom;
	}

	public void setRangeTo(String rangeTo) {
		this.rangeTo = rangeTo;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}

	public void setRtpClock(long rtpClock) {
		this.rtpClock = rtpClock;
	}

	public void setRtpInfo(String rtpInfo) {
		this.rtpInfo = rtpInfo;
	}

	public void setRtpTime(long rtpTime) {
		this.rtpTime = rtpTime;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public long getuFrom() {
		return uFrom;
	}

	public void setuFrom(long uFrom) {
		this.uFrom = uFrom;
	}

	public long getuTo() {
		return uTo;
	}

	public void setuTo(long uTo) {
		this.uTo = uTo;
	}
	
}
