package com.tencent.open;

/** Stand-in for the Tencent QQ SDK's network error (see com.tencent.tauth.Tencent); the stand-in raises none. */
public class NetworkUnavailableException extends Exception {
}
