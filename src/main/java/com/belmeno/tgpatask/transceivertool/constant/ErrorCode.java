/*
 * Gives each SDK outcome a fixed integer code, grouped by hundreds: -2 to 104 for SDK and
 * parameter errors, 2xx for HTTP, 3xx for authorisation and files, 4xx for state, 5xx for parsing,
 * 6xx for process execution, 7xx for tasks, 8xx for system errors and 9xx for detection. getKey
 * and getKeyStr expose the number, and getByCode maps a number back to a constant.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {

    // SDK定义错误码
    NO_CALLBACK(-2),
    FAILED(-1),
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(101),
    ERROR_PARAM_REQ_INVALID(102),
    ERROR_CONFIG_FUNC_CLOSE(103),
    ERROR_CONFIG_PARAM_INVALID(104),

    // HTTP Error
    ERROR_HTTP_TIMEOUT(201),
    ERROR_HTTP_CONNECT_TIMEOUT(202),
    ERROR_HTTP_READ_TIMEOUT(204),
    ERROR_HTTP_UPLOAD_TIMEOUT(205),
    ERROR_HTTP_RESP_NULL(206),
    ERROR_HTTP_RESP_INVALID(207),
    ERROR_HTTP_RESP_ERROR(208),

    // 验权相关错误
    ERROR_AUTH_CC(301),
    ERROR_AUTH_COS(302),
    ERROR_AUTH_EXTERNAL_STORAGE(303),
    ERROR_AUTH_READ_FILE(304),
    ERROR_AUTH_WRITE_FILE(305),
    ERROR_PRIVATE_FILE(306),
    ERROR_AUTH_DECRYPT(307),

    // 状态不支持相关错误
    ERROR_STATUS_UNSUPPORT(401),

    // 数据解析相关错误
    ERROR_DATA_DNS_PARSE(501),
    ERROR_DATA_INIT_PARSE(502),
    ERROR_DATA_UPLOAD_PARSE(503),
    ERROR_DATA_INIT_INVALID(504),

    // 进程执行相关错误
    ERROR_PROCESS_NO_CMD(600),
    ERROR_PROCESS_EXECUTE_TIMEOUT(601),
    ERROR_PROCESS_EXECUTE_READ(602),
    ERROR_PROCESS_EXECUTE_PARSE(603),
    ERROR_NETSTACK_UNSUPPORT(604),
    ERROR_NETENV_UNSUPPORT(605),

    // enqsdk相关
    ERROR_TASK_OVER_MAXIMUM(700),
    ERROR_TASK_FAIL_UNKNOWN(701),

    // system error
    ERROR_SYSTEM_STORAGE(800),
    ERROR_SYSTEM_NO_FILE(801),
    ERROR_SYSTEM_FILE_SIZE(802),
    ERROR_SYSTEM_IO(803),
    ERROR_SYSTEM_FILELIST_EMPTY(804),
    ERROR_SYSTEM_COMPRESS(805),
    ERROR_OSVERSION_UNSUPPORT(806),
    ERROR_REPORTER_UNAVAIL(807),
    ERROR_REPORTER_EXE_FAIL(808),
    ERROR_REPORTER_METHOD_UNSUPPORT(809),

    // detect error
    ERROR_DETECT_TIMEOUT(901),
    ERROR_NETWORK_EXCEPTION(902),
    ERROR_IP_NOT_IN_WHITELIST(903),

    /**
     * Keeps the constant list closed so that fields and methods can follow it.
     */
    ;

    /**
     * Set only by the constructor, one value per constant; no two constants share a value.
     */
    private int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return this.key;
    }

    /**
     * Returns the decimal text of the code, for example "-2" for NO_CALLBACK.
     */
    public String getKeyStr() {
        return String.valueOf(this.key);
    }

    /**
     * Scans values() in declaration order and stops at the first match. A number with no constant
     * falls back to FAILED: getByCode(203) returns FAILED(-1) because the HTTP group skips 203.
     */
    public static ErrorCode getByCode(int errorCode) {
        ErrorCode errorInfo = FAILED;
        for (ErrorCode error : ErrorCode.values()) {
            if (error.getKey() == errorCode) {
                errorInfo = error;
                break;
            }
        }
        return errorInfo;
    }

}
