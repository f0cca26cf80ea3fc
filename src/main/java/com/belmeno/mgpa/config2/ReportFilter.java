package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.report.ResultCode;

/**
 * Called with a result code and its data; the returned boolean is the filter's decision.
 */
public interface ReportFilter {
    /***
     * @param resultCode 结果码
     * @param data 数据
     * @return 处理结果
     */
     boolean accept(ResultCode resultCode, String data);
}
