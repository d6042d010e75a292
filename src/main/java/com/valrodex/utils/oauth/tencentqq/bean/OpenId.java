/*
 * Holds a mutable pair of strings, an open id and a client id, set together by the constructor and
 * changeable through setters; its string form is the open id alone.
 */
package com.valrodex.utils.oauth.tencentqq.bean;

public class OpenId {
    private String mOpenId;
    private String mClientId;
    
    public OpenId(String openId, String clientId) {
        mOpenId = openId;
        mClientId = clientId;
    }
    
    public String getOpenId() {
        return mOpenId;
    }
    
    public void setOpenId(String openId) {
        mOpenId = openId;
    }
    
    public String getClientId() {
        return mClientId;
    }
    
    public void setClientId(String clientId) {
        mClientId = clientId;
    }
    
    @Override
    public String toString() {
        return mOpenId;
    }

}
