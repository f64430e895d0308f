package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's message (see WXAPIFactory); the code shares text only. */
public class WXMediaMessage {
	public String description;
	public WXTextObject mediaObject;
}
