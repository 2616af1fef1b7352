/*
 * Holds protocol, position and request settings as mutable public static fields that any class can
 * read or overwrite, with no synchronization. Fields without an initializer, such as the
 * coordinates, speed, heading and triggerType, start at 0 or 0.0. That reads the same as a real
 * zero until something assigns them.
 */
package com.synedex.ecarvideocall.call.ecarlib;

public class EcarConfig {

    /**
     * 协议号
     */
    public static String protocolVersion = "1.0.0";
    /**
     * 开放性系统标识
     */
    public static String OS = "1";
    /**
     * 服务类型
     */
    public static int serviceType = 1;
    /**
     * 触发类型
     */
    public static int triggerType;
    /**
     * 地址
     */
    public static String address = "";
    /**
     * 经度
     */
    public static double longitude;
    /**
     * 纬度
     */
    public static double latitude;
    /**
     * 车速
     */
    public static float speeding;
    /**
     * 方向角
     */
    public static int heading;
    /**
     * 海拔
     */
    public static double altitude;
    /**
     * 请求ID
     */
    public static String requestId = "1415584732831";
    /**
     * 测试标志
     */
    public static int testFlag = 1;
    /**
     * 国际化标志
     */
    public static String language = "zh_CN";
    /**
     * 是否切换坐标系
     */
    public static int maptype;
    /**
     * ECAR版本
     */
    public static String ECAR_VERSION = "V1.0.7.1_beta";
}
