package com.tencent.open;

/** Stand-in for the Tencent QQ SDK's HTTP status error (see com.tencent.tauth.Tencent); the stand-in raises none. */
public class HttpStatusException extends Exception {
}
