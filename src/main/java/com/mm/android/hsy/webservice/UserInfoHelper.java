/*
 * Holds the logged-in user's fields and a map of that user's devices keyed by device code, shared
 * through one lazily created instance. setDeviceList replaces the whole map and then starts P2P
 * port binding, while getDevice, addDevice and delDevice work on whichever map is current. clear
 * first removes all P2P ports and then drops every field, including the map, so afterwards lookups
 * return null and additions are ignored until setDeviceList runs again.
 */
package com.mm.android.hsy.webservice;

import com.dh.mm.android.client.P2PHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class UserInfoHelper{
    private static UserInfoHelper mInstance;
    
    public String mPhoneId;
    public String mUserId;
    public String mName;
    public String mPassword;
    public String mSession;
    public String mSubscribe;
    public String mNickName;
    public String mPhoneNumber;
    private Map<String, DeviceInfo> mDeviceMap = new HashMap<String, DeviceInfo>();
    /**
     * Empty array used only as a lock object around swapping and reading the map reference.
     */
    private byte[] mDeviceLock = new byte[0];
    
    protected UserInfoHelper() {
        
    }
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static UserInfoHelper getInstance() {
        if (null == mInstance)
        {
            mInstance = new UserInfoHelper();
        }
        
        return mInstance;
    }
    
    /**
     * Rejects null, so only clear sets the map to null; the given map is stored as is, so later
     * changes the caller makes to it show here too.
     */
    public boolean setDeviceList(Map<String,DeviceInfo> deviceList) {
    	if (deviceList == null) {
    		return false;
    	}
    	synchronized (mDeviceLock) {
    		mDeviceMap = deviceList;
		}
    	P2PHelper.instance().startBindPort();
    	return true;
    }
    
    public Map<String,DeviceInfo> getDeviceList() {
    	if (mDeviceMap == null) {
    		return null;
    	}
    	synchronized (mDeviceLock) {
    		return mDeviceMap;
		}
    }
    
    /**
     * Returns null both for an unknown code and after clear.
     */
    public DeviceInfo getDevice(String deviceCode) {
    	DeviceInfo info = null;
    	if (mDeviceMap == null) {
    		return info;
    	}
    	synchronized (mDeviceMap) {
    		if (mDeviceMap.containsKey(deviceCode)) {
				info = mDeviceMap.get(deviceCode);
			}
		}
    	return info;
    }
    
    public void addDevice(String deviceCode,DeviceInfo device) {

    	if (mDeviceMap != null) {
    		synchronized (mDeviceMap) {
				mDeviceMap.put(deviceCode, device);
			}
		}
    }
    
    public void delDevice(String deviceCode) {
    	if (mDeviceMap != null) {
    		synchronized (mDeviceMap) {
    			if (mDeviceMap.containsKey(deviceCode)) {
					mDeviceMap.remove(deviceCode);
				}
			}
		}
    }
    
    public void clear() {
    	P2PHelper.instance().deleteAllPort();
        mPhoneId = null;
        mUserId = null;
        mName = null;
        mPassword = null;
        mSession = null;
        mSubscribe = null;
        mDeviceMap = null;
        mNickName = null;
        mPhoneNumber = null;
    }
}
