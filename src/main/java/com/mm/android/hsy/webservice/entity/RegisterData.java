/*
 * The registration request body, sent by toJson under the field names.
 */
package com.mm.android.hsy.webservice.entity;

public class RegisterData {
    public String userName;
    public String password;
    public String phoneNumber;
    public String authCode;
}
