/*
 * Plain mutable record of one account's fields, with public fields and getters and setters that do
 * no checks. Utils fills it from the "userInfo" preferences file, writes chosen fields back, and
 * has Gson turn lists of it to and from JSON, so the field names are the JSON keys.
 */
package com.example.mtsdk.Fragment;

public class UserInfo {

    /**
     * The Boolean fields are boxed and start as null, while the int fields start at 0; callers
     * that unbox them need them set first.
     */
    public Boolean active;
    public int app_id;
    public Boolean identify;
    public String ip;
    public Boolean mobile_binding;
    public String name;
    public String new_game_url;
    public String oaid;
    /**
     * No method shown stores or loads password, so an instance built by Utils.getuserInfo leaves
     * it null.
     */
    public String password;
    public int state;
    public String token;
    public int uid;

    public Boolean getActive() {
        return active;
    }

    public int getApp_id() {
        return app_id;
    }

    public Boolean getIdentify() {
        return identify;
    }

    public String getIp() {
        return ip;
    }

    public Boolean getMobile_binding() {
        return mobile_binding;
    }

    public String getName() {
        return name;
    }

    public String getNew_game_url() {
        return new_game_url;
    }

    public String getOaid() {
        return oaid;
    }

    public String getPassword() {
        return password;
    }

    public int getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public int getUid() {
        return uid;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public void setIdentify(Boolean identify) {
        this.identify = identify;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMobile_binding(Boolean mobile_binding) {
        this.mobile_binding = mobile_binding;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew_game_url(String new_game_url) {
        this.new_game_url = new_game_url;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
