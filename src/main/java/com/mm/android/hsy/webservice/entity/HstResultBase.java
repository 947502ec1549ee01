/*
 * Carries the reply code; login sets it after filling the other fields.
 */
package com.mm.android.hsy.webservice.entity;

public class HstResultBase {
    public int errorCode;
}
