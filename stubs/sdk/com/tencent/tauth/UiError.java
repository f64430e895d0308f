package com.tencent.tauth;

/** Stand-in for the Tencent QQ SDK's sign-in error (see Tencent); the stand-in reports none. */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
