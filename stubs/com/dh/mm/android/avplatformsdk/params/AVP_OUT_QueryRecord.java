// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): record query result (errorCode 0 ok, 1 no record, -1 bad request).
package com.dh.mm.android.avplatformsdk.params;

import java.util.ArrayList;
import java.util.List;

public class AVP_OUT_QueryRecord {
    public int errorCode;
    public List<RecordFileInfo> recordInfos = new ArrayList<RecordFileInfo>();
}
