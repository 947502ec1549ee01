/*
 * Wraps an Android WifiManager to switch Wi-Fi on and off, scan, build network configurations and
 * add, enable, look up or remove saved networks. CreateWifiConfig builds a configuration from an
 * SSID, password and WifiCipherType, and addNewWifi registers it and connects, recording the
 * returned id in mNewId. getWifiConfiguration finds a saved configuration by SSID, and
 * removeConfig uses it to find what to delete. Every method goes through the single manager passed
 * to the constructor.
 */
package com.mm.android.hsy.util;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelper
{
	private WifiManager mWifiManager;
	/**
	 * Holds -1 until addNewWifi runs; WifiManager.addNetwork also returns -1 when adding fails.
	 */
	public int mNewId = -1;
	/**
	 * Security kind chosen by the caller; it selects which branch of CreateWifiConfig fills the
	 * key fields.
	 */
	public enum WifiCipherType
	{
		WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
	}  
	public WifiHelper(WifiManager wifiManager)
	{
		this.mWifiManager = wifiManager;
	}
	/**
	 * 获取SSID列表
	 * 
	 * @return
	 */
	public List<ScanResult> getWifiList()
	{
		return mWifiManager.getScanResults();
	}

	/**
	 * 开启WIFI
	 */
	public void openWifi()
	{
		if (!mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * 关闭WIFI
	 */
	public void closeWifi()
	{
		if (mWifiManager.isWifiEnabled())
		{
			mWifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * 创建指定WIFI信息
	 * 
	 * @param SSID
	 * @param Password
	 * @param type
	 * @return
	 */
	public WifiConfiguration CreateWifiConfig(String SSID, String Password,
			WifiCipherType type)
	{
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// SSID 需要带引号
		if (SSID.startsWith("\"") && SSID.endsWith("\""))
		{
			config.SSID = SSID;
		}
		else
		{
			config.SSID = "\"" + SSID + "\"";
		}
		switch (type)
		{
		case WIFICIPHER_NOPASS:
			// Open network: no key management and an empty quoted WEP key in slot 0.
			config.wepKeys[0] = "\"\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			break;
		case WIFICIPHER_WEP:
			// The quoted WEP key goes in slot 0, and wepTxKeyIndex 0 below points transmission at
			// that slot.
			config.wepKeys[0] = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);			
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);			
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			break;
		case WIFICIPHER_WPA:
			// WPA sets only the quoted passphrase as preSharedKey; the key management bits cleared
			// above stay cleared.
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			break;
		default:
			config = null;
			break;			
        } 
		return config;
	}

	/**
	 * 添加一个WIFI配置
	 * @param newConfig
	 * @return
	 */
	public boolean addNewWifi(WifiConfiguration newConfig)
	{
		// addNetwork returns the new network id; enableNetwork with true connects to it and
		// disables the other saved networks.
		int netID = mWifiManager.addNetwork(newConfig);
		mNewId = netID;
		return mWifiManager.enableNetwork(netID, true);
	}
	/**
	 * 获取当前WIFI信息
	 * @return
	 */
	public WifiInfo getCurrentWifiInfo()
	{		
		WifiInfo wInfo = mWifiManager.getConnectionInfo();
		String strBSSID = wInfo.getBSSID();
		boolean isHidId = wInfo.getHiddenSSID();
		int ipType = wInfo.getIpAddress();
		int Link = wInfo.getLinkSpeed();
		String strMac = wInfo.getMacAddress();
		int rssi = wInfo.getRssi();
		String strSID = wInfo.getSSID();
		SupplicantState state = wInfo.getSupplicantState();
		DetailedState ds = WifiInfo.getDetailedStateOf(state);
		return wInfo;
	}
	/**
	 * 获取一个wifi的配置 必须是存在的 通过这个配置才能连接网络获取IP
	 * @param SSID
	 * @return
	 */
	public WifiConfiguration getWifiConfiguration(String SSID)
	{
		 List<WifiConfiguration>  existingConfigs=mWifiManager.getConfiguredNetworks();
	      if (existingConfigs == null) { // Wi-Fi is off
	          return null;
	      }
	      for (WifiConfiguration existingConfig : existingConfigs) {
	          // A saved SSID may be stored quoted or raw, so both forms are compared, and the
	          // first match in list order is returned.
	          if (existingConfig.SSID.equals("\""+SSID+"\"")) {
	        	 return existingConfig;
	          }else if(existingConfig.SSID.equals(SSID)){
	        	  return existingConfig;
	          }
	      }
	    return null;
	}
	/**
	 * 开启指定wifi配置
	 * @param cfg
	 * @return
	 */
	public boolean enableWifiByConfig(WifiConfiguration cfg)
	{
		// Needs a configuration carrying a networkId assigned by the system, such as one returned
		// by getWifiConfiguration.
		return mWifiManager.enableNetwork(cfg.networkId, true);
	}
	/**
	 * 开启搜索
	 * @return
	 */
	public boolean startScan()
	{
		// Returns false instead of scanning when no manager was given.
		return null != mWifiManager ? mWifiManager.startScan() : false;
	}
	/**
	 * 获取WIFI状态
	 * @return
	 */
	public int getWifiState()
	{		
		return mWifiManager.getWifiState();
	}
	/**
	 * 删除指定SSID的配置
	 * @param SSID
	 */
	public void removeConfig(String SSID)
	{
		// Only the first saved network matching the SSID is removed; saveConfiguration then
		// persists the removal.
		WifiConfiguration existingConfig = getWifiConfiguration(SSID);
		if (null != existingConfig)
		{
			mWifiManager.removeNetwork(existingConfig.networkId);
			mWifiManager.saveConfiguration();
		}
	}
	/**
	 * 删除指定网络ID的配置
	 * @param netID
	 */
	public void removeConfigByNetID(int netID)
	{
		// Removes by id without first checking that the id exists, then persists the saved list.
		mWifiManager.removeNetwork(netID);
		mWifiManager.saveConfiguration();
	}
}
