/*
 * Receives the complete response body from YGHHttpClient through setContext.
 */
package com.dornevel.network.jz;

public interface ResponsePackage<T> {
	public void setContext(byte[] data);
	public void getResponseData(T t);
}
