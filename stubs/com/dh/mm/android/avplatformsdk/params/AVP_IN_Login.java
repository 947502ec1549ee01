// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): platform login request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_Login {
    public String username, password;
}
