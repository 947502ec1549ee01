/*
 * One alarm from getAlarmMsgByRange, filled from the same-named keys of the reply.
 */
package com.mm.android.hsy.webservice.entity;

public class AlarmMessage {
    public String id;
    public String deviceCode;
    public String channelName;
    public String alarmDate;
    public String picUrl;
    public int alarmType;
    public int channelNum;
    public int unRead;
    public int isRead;
}
