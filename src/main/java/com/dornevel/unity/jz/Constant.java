/*
 * Holds app-wide constants: text length limits for user input, folder paths under external
 * storage, and string codes for verification states and download types.
 */
package com.dornevel.unity.jz;

import android.os.Environment;

/**
 * 常量类
 */
public final class Constant {
	/**
	 * A float, so integer counts divided by it keep the fraction: 25000 / 10000.0f gives 2.5.
	 */
	public static final float COUNT_PER_MONEY = 10000.0f;
	//默认邀请人的ID
	public static final String DEF_INVITEID = "-1";
	public static final int MAX_APPLY_CASH = 20;
	//用户签名最大长度
	public static final int MAX_USER_SIGN = 100;
	//用户名最大长度
	public static final int MAX_USER_NAME = 15;
	//学校最大长度
	public static final int MAX_USER_SCHOOL = 30;
	//职业最大长度
	public static final int MAX_USER_CAREER = 15;
	//用户标签最大长度
	public static final int MAX_USER_TAG = 30;
	//评论字数最大长度
	public static final int MAX_COMMENT = 500;
	//日记字数
	public static final int MAX_DIARY = 100;
	//反馈最大长度
	public static final int MAX_FEED_BACK = 1000;
	//计划标题最大长度
	public static final int MAX_PLAN_TITLE = 30;
	//计划内容最大长度
	public static final int MAX_PLAN_CONTENT = 200;
	
	//计划终止内容最大长度
	public static final int MAX_PLAN_CLOSE_REASON = 200; 
	
	//资料部分
	//根目录
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().toString();
	//图片
	public static final String APP_IMAGE_FOLDER = ROOT_DIR + "/dornevel/jz/.images/";
	/**
	 * Folder paths end with "/" so a file name can be appended directly.
	 */
	public static final String APP_AVATAR_FOLDER = ROOT_DIR + "/dornevel/jz/.avatar/";

	//验证
	public static final String VT_ING="0";
	public static final String VT_SUCCEED="1";
	public static final String VT_FAIL="2";
	
	//DownloadType
	public static final String DT_DOWNLOADREGISTER = "0";
	public static final String DT_ACTIVITY = "1";
	public static final String DT_LINKREGISTER = "2";
	public static final String DT_LINK = "3";

}
