/*
 * The login request body; toJson sends each field under its own name.
 */
package com.mm.android.hsy.webservice.entity;

public class LoginInfo {
    public String userName;
    public String password;
    public String phoneId;
}
