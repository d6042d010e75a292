/*
 * Receives one outcome: success with a result, failure with a code and detail, or cancellation
 * with a code.
 */
package com.valrodex.utils.oauth.tencentqq.http;

public interface Callback {
    
    public void onSuccess(Object obj);

    public void onFail(int errorCode, String errorDetail);

    public void onCancel(int errorCode);

}
