/*
 * Receives a request's outcome: the response text on completion, or an IOException or
 * FileNotFoundException, each delivered with an accompanying state object.
 */
package com.valrodex.utils.oauth.tencentqq.http;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IRequestListener {

    public void onComplete(String response, Object state);

    public void onIOException(IOException e, Object state);

    public void onFileNotFoundException(FileNotFoundException e, Object state);
}
