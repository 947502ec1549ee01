// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): record query (recordType 0 = all, 2 = motion, 3 = alarm).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_QueryRecord {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public int channelID;
    public AVP_Time startTime, endTime;
    public int timeout;
    public int recordType;
}
