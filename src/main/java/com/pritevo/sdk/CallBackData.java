/*
 * Holds one result; the string fields start as empty strings, so any a constructor leaves alone
 * read as empty rather than null, while stateType stays null after the no-argument constructor.
 */
package com.pritevo.sdk;

import com.pritevo.sdk.api.AndroidSDKBase.StateType;

/**
 * One answer to Unity; CallUnity sends stateType, accountId, token, uid and error.
 */
public class CallBackData {
    public StateType stateType;
    public String errcode = "";
    public String accountId = "";
    public String token = "";
    public String uid = "";
    public String error = "";
    /**
     * Has no default and stays 0 until a caller sets it.
     */
    public long time;

    public CallBackData() {
    }

    public CallBackData(StateType stateType) {
        this.stateType = stateType;
    }

    public CallBackData(StateType stateType, String error) {
        this.stateType = stateType;
        this.error = error;
    }
}
