/*
 * Carries a random authentication challenge; toString sends authID as id and encryptData as
 * randomEncrypt in a JSON object, while rawData is left out of the output.
 */
package com.mm.android.hsy.webservice.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomAuthData {
	public String authID;
	public String encryptData;
	public String rawData;
	public String toString()
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", authID);
			obj.put("randomEncrypt", encryptData);
			obj.put("project", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
