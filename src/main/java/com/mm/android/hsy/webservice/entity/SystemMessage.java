/*
 * One system message from getSystemMsg, filled from the same-named keys of the reply.
 */
package com.mm.android.hsy.webservice.entity;

public class SystemMessage {
    public int localId;
    public int isRead;
    public String remoteId;
    public String title;
    public String content;
    public String publishtime;
}
