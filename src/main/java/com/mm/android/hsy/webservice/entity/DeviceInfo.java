/*
 * Data holder for one device as described by the web service: its identity, online and update
 * status, sharing and authorization flags, channels, connection addresses and capability flags. It
 * extends HstResultBase.
 */
package com.mm.android.hsy.webservice.entity;

public class DeviceInfo extends HstResultBase{

	/**0：IPC 1：DVR 2、NVR**/
	public static final int TYPE_IPC = 0;
	public static final int TYPE_DVR = 1;
	public static final int TYPE_NVR = 2;
	
	public static final String TYPE_MONITOR = "videoMonitor";
	public static final String TYPE_RECORD = "videoRecord";
	public static final String TYPE_CONFIG = "configure";
	
    public String deviceCode;
    public String shareFunction;
    public String serialNum;
    public String model;
    public String name;
    public int isOnline;
    public boolean isUpdate;
    public String updateUrl;
    public String version;
    public boolean isOldVersion;
    public boolean isShareToMe;
    public boolean isShareToOther;
    public boolean isAuthorizeToMe;
    public boolean isAuthorizeToOther;
    /**
     * Channels of this device; GalleryAdapter reads each ChannelInfo's name, online flag and
     * picture path to draw gallery items.
     */
    public ChannelInfo[] channelList;
    public String DeviceIp;
    public int DevicePort;
    public String DMSIp;
    public int DMSPort;
    public String DMSId;
    public String deviceCaps;
    public boolean isEncrypt;
    /** 0-IPC 1-DVR 2-NVR**/
    public int type = TYPE_IPC;
    public boolean hasTalk;
    public boolean hasWifi;
    public boolean hasPTZ;
    public boolean hasPir;
    /**
     * Stays -1 until a P2P type is assigned.
     */
    public int p2pType = -1;
    public int progress;
    public boolean addOrNot;
    public String currentMode;
    public boolean isDefinded;
    
}
