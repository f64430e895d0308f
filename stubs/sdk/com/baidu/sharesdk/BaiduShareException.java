package com.baidu.sharesdk;

/** Stand-in for the Baidu social share SDK's error (see BaiduSocialShare); the stand-in raises none. */
public class BaiduShareException extends Exception {
}
