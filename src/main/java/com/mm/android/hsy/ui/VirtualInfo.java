/*
 * A plain record with public fields and no logic: callers set vName, vSNo, vSsid, vAddedTimeMs,
 * vIsTimeOut and vState directly, and nothing checks them.
 */
package com.mm.android.hsy.ui;

/**
 * A device just given Wi-Fi by CameraAddActivity, waiting in SoftAPService to be added to the
 * account and named. vState: 0 pending, 1 being handled, 2 finished.
 */
public class VirtualInfo {
	public String vName;
	public String vSNo;
	public String vSsid;
	public long vAddedTimeMs;
	public boolean vIsTimeOut;
	public int vState;
}
