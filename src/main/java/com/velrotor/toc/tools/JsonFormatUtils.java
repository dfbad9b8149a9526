package com.velrotor.toc.tools;

import com.alibaba.fastjson.JSON;

public class JsonFormatUtils {
    //缩进格式化json，用于日志
    public static String formatJson(String json) {
        return JSON.toJSONString(JSON.parse(json), true);
    }
}
