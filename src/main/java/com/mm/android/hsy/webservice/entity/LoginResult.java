/*
 * The login reply, copied field by name; subscribe stays empty when the reply omits it.
 */
package com.mm.android.hsy.webservice.entity;

public class LoginResult extends HstResultBase {
    public String session;
    public String userId;
    public String userName;
    public String passWord;
    public String p2pIp;
    public int p2pPort;
    public String subscribe = "";
}
