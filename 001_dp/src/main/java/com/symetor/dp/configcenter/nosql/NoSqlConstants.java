/*
 * Defines the type codes that the sharding-key fetchers put in front of "_" and a related key to
 * build lookup keys, and pass to NosqlUtils to choose an index.
 */
package com.symetor.dp.configcenter.nosql;

/**
 * @Title:数据库路由的常量
 */
public class NoSqlConstants {

    public static final String TYPE_CARD = "1";             //卡号
    public static final String TYPE_ACCOUNT = "3";          //账号
    public static final String TYPE_DEP_NO = "4";           //存折号
    public static final String TYPE_PHONE = "5";            //手机号
    public static final String TYPE_CREDENTIALS = "6";      //证件号
    public static final String TYPE_EVT_TRACE_ID = "7";     //流水号
    public static final String TYPE_PP_CARD = "8";          //protal卡号
    public static final String TYPE_CREDIT_CARD = "9";      //信用卡卡号

}
