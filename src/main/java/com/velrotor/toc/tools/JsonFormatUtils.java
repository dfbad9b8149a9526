/*
 * Reparses JSON text and writes it back pretty-printed with fastjson; invalid JSON makes parse
 * throw.
 */
package com.velrotor.toc.tools;

import com.alibaba.fastjson.JSON;

public class JsonFormatUtils {
    public static String formatJson(String json) {
        return JSON.toJSONString(JSON.parse(json), true);
    }
}
