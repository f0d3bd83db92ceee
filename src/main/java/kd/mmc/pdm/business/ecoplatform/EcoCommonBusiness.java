/*
 * Base class of the engineering-change platform's business classes: the common return envelope
 * and the value helpers that they share.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工程变更平台业务基类：统一返回结构与取值工具。
 */
public class EcoCommonBusiness {

    /** 日期文本格式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 统一返回结构：{"success": success, "message": message, "data": data}。
     */
    public JSONObject genReturnData(String message, boolean success, String data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /** 为 null 或去除首尾空白后为空文本。 */
    public boolean isNullString(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    /**
     * 取日期：Date 原样返回；文本按 yyyy-MM-dd HH:mm:ss 严格解析；其它值或无法解析的文本返回 null。
     */
    public Date getDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (!(v instanceof String)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Not lenient, so "2026-13-40 00:00:00" is refused instead of rolled over.
        format.setLenient(false);
        try {
            return format.parse((String) v);
        } catch (ParseException e) {
            return null;
        }
    }
}
