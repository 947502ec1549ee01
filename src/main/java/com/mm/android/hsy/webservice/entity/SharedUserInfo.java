/*
 * Plain field holder for a sharing user's login name, phone numbers, id and operation type.
 */
package com.mm.android.hsy.webservice.entity;

public class SharedUserInfo {
	public String loginName;
	public String userPhoneNumber;
	public String id;
	public String phoneNumber;
	public String operateType;
}
