/*
 * Describes one outgoing request for YGHHttpClient: method, URL, GET query suffix and POST body.
 */
package com.dornevel.network.jz;

import org.apache.http.HttpEntity;

public interface RequestPackage {
	public String getRequestType();
	public String getUrl();
	public String getGetRequestParams();
	public HttpEntity getPostRequestEntity();
}
