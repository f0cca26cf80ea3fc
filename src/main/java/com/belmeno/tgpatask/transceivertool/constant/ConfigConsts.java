/*
 * Holds the SDK's shared constants: version and log names, local storage paths, probe defaults and
 * targets, relative service paths, and time, size and count limits. Most fields are final, but
 * QOSLOCALFILE, V6IP_DOMAIN, LDNS_DOMAIN, SECURITY_TOKEN_URL, CLOUD_URL and QCLOUD_URL are plain
 * statics that can be reassigned at run time. BaseConfig copies CLOUD_URL, V6IP_DOMAIN,
 * LDNS_DOMAIN and QCLOUD_URL when an instance is built. A later reassignment therefore reaches
 * only BaseConfig objects created afterwards.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * 配置相关的常量或者初始化值
 */

public class ConfigConsts {
    //SDK版本号
    public static final String VERSION = "1.3.5.2";
    public static final int VERSIONCODE = 135;
    //SDK Log
    public static final String DEBUG_LOG_FILE = "vmpdebug.log";
    public static final String LOG_TAG = "TGPATask";

    //本地数据存储路径
    public static String QOSLOCALFILE = "ENQSDK/.enq";
    /**
     * Storage paths here are relative, with no leading slash, so the code that opens them must
     * supply the base directory.
     */
    public static final String CLOUDCONTROLFILE = "TGPA/.tgpacloud";

    //探测参数
    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_DURATION = 20;
    public static final int DEFAULT_PING_SIZE = 16;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_TRACERT_METHOD = 1;
    /**
     * Kept beside DEFAULT_TRACERT_METHOD so the two tracert method values can be told apart.
     */
    public static final int NATIVE_TRACERT_METHOD = 6;

    //udp探测的目标
    public static final String PROBE_HOST_V4 = "1.1.1.1";
    public static final int PROBE_UDP_PORT = 6666;
    public static final int DEFAULT_UDP_INTERVAL = 10;
    /**
     * The bracketed literal contains no '.', so NativeManager's family check, which treats any
     * target with a dot as IPv4, would classify it as IPv6.
     */
    public static final String PROBE_HOST_V6 = "[2001:4860:4860::6464]";

    //获取运营商信息
    public static final String V6IP_LOCATION = "enq/getip";
    /**
     * Not final: BaseConfig reads this when a field is initialised, and parseJson can later
     * override the copy with "v6Host".
     */
    public static String V6IP_DOMAIN = "v6ip.service.example";

    //LDNS信息
    public static final String LDNS_LOCATION = "enq/probe_redis";
    /**
     * Not final: the BaseConfig constructor copies this into ldnsDomain, and the "ldnsDomain" JSON
     * key can override it.
     */
    public static String LDNS_DOMAIN = "ldns.service.example";

    /**
     * Service locations from here down are relative paths, with no host and no leading slash.
     */
    public static final String CLOUDCONTROL_LOCATION="cloudctrl/cloud_ctrl";
    //自定义管道信息
    public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";
    //质量数据上报的位置
    public static final String START_QOS = "enq/startQos";
    public static final String STOP_QOS = "enq/stopQos";
    public static final String QUERY_QOS = "enq/queryQos";
    //监控数据上报的位置
    public static final String MONITOR_LOCATION = "enq/monitor_server";
    //任务分发的位置
    public static final String TASK_LOCATION = "enq/probe_server";
    //query TAPD
    public static final String QUERY_TAPDOPTION_TGPA = "task/query_tapd_option";
    public static final String QUERY_TAPDTEMP_TGPA = "task/query_tapd_template";
    //加密token
    public static String SECURITY_TOKEN_URL = "http://qos.189.cn/qos-api/getToken?appid=TencentCloud";
    //质量数据上传地址
    public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
    public static final String UPLOADFILE_LOCATION_TGPA = "task/getfiletoken";
    public static final String SIMPLE_REPORT_DATA_TGPA = "task/report_data";
    //CMCC晚高峰标示符
    public static final String CMCC_QOS = "cmcc4G";
    public static final String Q_CLOUD_QOS = "qCloud";
    //CTCC晚高峰标示符，备用
    public static final String CTCC_QOS = "ctcc4G";

    //云控服务域名
    public static String CLOUD_URL = "cloud.service.example";
    //COS默认域名后缀
    public static String QCLOUD_URL = ".myqcloud.com";


    //最大任务数量
    public static final int MAX_TASK_NUM = 10;
    //最大等待任务
    public static final int MAX_TASKLIST_SIZE = 100;

    /**
     * These time limits carry no unit here, so check how each caller uses them before changing
     * one.
     */
    public static final int MAX_SLEEPTIME = 2000;
    public static final int MAX_SOCKTIME = 1500;
    public static final int MAX_HTTPTIME = 1000;
    public static final int MAX_HTTPSTIME = 3000;
    public static final int MAX_EXECUTE_COUNT = 3;

    public static final int MAX_RANGE_SIZE = 1000000;

    //秘钥开关
    public static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
    public static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";

    //TDM上报的srcId
    public static final int TDM_SRCID = 20014;

    public static final String COS_DEFAULT_BUCKET = "transceivertool";

    //查询云控任务的最小间隔(毫秒)
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 1000 * 10;

    //支持的最低系统版本
    public static final int MIN_OSVERSON = 21;

    //默认的压缩所有文件的最大文件大小
    public static final int FILE_COMPRESS_MAXSIZE = (20 * 1024 * 1024 );
    //默认的最大文件大小、文件个数
    public static final int FILE_DEFAUT_MAXSIZE = (100 * 1024 * 1024 );
    /**
     * The size limits above are byte counts: FILE_COMPRESS_MAXSIZE is 20 × 1024 × 1024 = 20971520
     * and FILE_DEFAUT_MAXSIZE is 104857600.
     */
    public static final int FILE_DEFAUT_MAXNUM = 10;

    //Bugly SDK id
    public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";
}
