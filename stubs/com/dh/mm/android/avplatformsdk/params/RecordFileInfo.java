// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): one recorded clip.
package com.dh.mm.android.avplatformsdk.params;

public class RecordFileInfo {
    public AVP_Time startTime, endTime;
    public long startTimeSeconds, endTimeSeconds;
}
