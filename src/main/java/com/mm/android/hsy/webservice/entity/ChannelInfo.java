/*
 * One device channel, filled from channelList entries and sent whole by modifyChannelName.
 */
package com.mm.android.hsy.webservice.entity;

public class ChannelInfo {
    public String deviceCode;
    public String name;
    public String picPath;
    public String channelSn;
    public int num;
    public int isOnline;
    public boolean isDefinded;
}
