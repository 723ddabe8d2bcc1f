/*
 * Chooses streaming parameters for the current network and remembers, per Wi-Fi SSID or mobile
 * operator name, which candidate index was last handed out. getPreferedStreamingParams returns the
 * remembered candidate, or candidate 0 after recording it. Each later getAnotherStreamingParams
 * call moves to the lowest index not yet handed out on this instance and saves that as the new
 * preference. Once every index has been handed out, the saved entry is removed and
 * StreamingParamsNotFoundException is thrown. Both methods share the per-instance lists of indices
 * already handed out; getLANStreamingParams ignores them.
 */
package com.tellelin.android.preferences;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;
import com.tellelin.android.player.StreamingParamsRepository;
import com.tellelin.android.player.StreamingParamsRepositoryImpl;

import java.util.ArrayList;

public class StreamingParamsManagerBusinessImpl implements StreamingParamsManagerBusiness {
    private Context context;

    /**
     * An index into these arrays is what the repository stores, so reordering them changes what
     * every saved index means. Wi-Fi and mobile try the two true variants in opposite order.
     */
    private static final StreamingParamsDTO[] WIFI_LIST = { new StreamingParamsDTO(false),new StreamingParamsDTO(true),new StreamingParamsDTO(true,8554) };
    private static final StreamingParamsDTO[] MOBILE_LIST = { new StreamingParamsDTO(false),new StreamingParamsDTO(true,8554),new StreamingParamsDTO(true) };

    /**
     * These lists only grow, and nothing in this class clears them. So on one instance, once a
     * network type runs out, every later getAnotherStreamingParams call for it throws.
     */
    private ArrayList<Integer> wifiIndexAlreadyTested;
    private ArrayList<Integer> mobileIndexAlreadyTested;

    private StreamingParamsRepository streamingParamsRepository;
    public StreamingParamsManagerBusinessImpl(Context context)
    {
        this.context = context;
        streamingParamsRepository=new StreamingParamsRepositoryImpl(context);
        this.wifiIndexAlreadyTested=new ArrayList<Integer>();
        this.mobileIndexAlreadyTested=new ArrayList<Integer>();
    }
    // -1 -> no other untested index for the given connection
    private int getAnotherIndex(int crtNetwork)
    {
        // Returns the lowest index missing from that type's list; for example, a list of [0, 2]
        // gives 1. Any type other than Wi-Fi or mobile falls through to -1.
        if(crtNetwork== ConnectivityManager.TYPE_WIFI)
        {
            for(int i=0;i<WIFI_LIST.length;i++)
            {
                if(!this.wifiIndexAlreadyTested.contains(i))
                    return i;
            }
        }
        else if (crtNetwork== ConnectivityManager.TYPE_MOBILE)
        {
            for(int i=0;i<MOBILE_LIST.length;i++)
            {
                if(!this.mobileIndexAlreadyTested.contains(i))
                    return i;
            }
        }

        return -1;
    }
    private int getConnectionType()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active. The -1 returned then matches
        // neither TYPE_WIFI nor TYPE_MOBILE.
        if(connectivityManager.getActiveNetworkInfo()!=null)
            return connectivityManager.getActiveNetworkInfo().getType();

        return -1;
    }
    private String getNetworkOperatorName()
    {
        TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }
    private String getSSIDName()
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo ();

        // The SSID string is used unchanged as the repository key.
        return info.getSSID();
    }
    @Override
    public StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException {
        StreamingParamsDTO result=null;
        int crtNetwork=getConnectionType();
        // When the connection is neither Wi-Fi nor mobile, result stays null and no exception is
        // thrown.
        if(crtNetwork==ConnectivityManager.TYPE_WIFI)
        {
            int anotherIndex=getAnotherIndex(ConnectivityManager.TYPE_WIFI);
            String SSID=getSSIDName();
            if(anotherIndex==-1)
            {
                // Removing the saved index means a later getPreferedStreamingParams call starts
                // this SSID from index 0 again.
                streamingParamsRepository.removeStreamingParamsIndex(SSID);
                throw new StreamingParamsNotFoundException();
            }
            else
            {
                result=WIFI_LIST[anotherIndex];
                // The index is marked as tried before it is saved, so the next call moves on. For
                // example, if the preferred index was 2, later calls give 0, then 1, then throw.
                wifiIndexAlreadyTested.add(anotherIndex);
                streamingParamsRepository.setStreamingParamsIndex(SSID,anotherIndex);
            }

        }
        else if (crtNetwork==ConnectivityManager.TYPE_MOBILE)
        {
            // Same steps as the Wi-Fi branch, using MOBILE_LIST and the operator name as the key.
            int anotherIndex=getAnotherIndex(ConnectivityManager.TYPE_MOBILE);
            String operatorName=getNetworkOperatorName();
            if(anotherIndex==-1)
            {
                streamingParamsRepository.removeStreamingParamsIndex(operatorName);
                throw new StreamingParamsNotFoundException();
            }
            else
            {
                result=MOBILE_LIST[anotherIndex];
                mobileIndexAlreadyTested.add(anotherIndex);
                streamingParamsRepository.setStreamingParamsIndex(operatorName,anotherIndex);
            }

        }
        return result;

    }

    @Override
    public StreamingParamsDTO getPreferedStreamingParams() {
        StreamingParamsDTO result=null;
        int crtNetwork=getConnectionType();

        if(crtNetwork==ConnectivityManager.TYPE_WIFI)
        {
            String SSID=getSSIDName();
            // A stored value of -1 means nothing is saved for this SSID. Any stored value must lie
            // within WIFI_LIST's bounds, because it indexes the array directly.
            int indexForSSID =streamingParamsRepository.getStreamingParamsIndex(SSID);
            if(indexForSSID!=-1)
            {
                result=WIFI_LIST[indexForSSID];
                // Marking the preferred index as tried makes getAnotherStreamingParams skip it. A
                // repeat call adds a duplicate entry, which contains() handles without change.
                wifiIndexAlreadyTested.add(indexForSSID);
            }
            else
            {
                result=WIFI_LIST[0];
                wifiIndexAlreadyTested.add(0);
                // On the first visit to this SSID, index 0 is saved as its preference.
                streamingParamsRepository.setStreamingParamsIndex(SSID,0);
            }


        }
        else if (crtNetwork==ConnectivityManager.TYPE_MOBILE)
        {
            String operatorName=getNetworkOperatorName();

            int indexForOperator =streamingParamsRepository.getStreamingParamsIndex(operatorName);
            if(indexForOperator!=-1)
            {
                // The stored operator index indexes MOBILE_LIST directly and is marked as tried,
                // as in the Wi-Fi branch.
                result=MOBILE_LIST[indexForOperator];
                mobileIndexAlreadyTested.add(indexForOperator);
            }
            else
            {
                result=MOBILE_LIST[0];
                mobileIndexAlreadyTested.add(0);
                streamingParamsRepository.setStreamingParamsIndex(operatorName,0);
            }
        }
        return result;
    }

    @Override
    public StreamingParamsDTO getLANStreamingParams() {
        // Builds a new object on each call, whatever the network or the tried lists.
        return new StreamingParamsDTO(false);
    }
}
