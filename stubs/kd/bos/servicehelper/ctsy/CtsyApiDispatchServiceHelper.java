/*
 * Stand-in for the platform's calls into another tenant's form API. No other tenant here: the
 * request {"params": {...}} is answered {"data": "<JSON text>"}, the text naming the tenant,
 * account, url and the inner params ({"tenant":..,"account":..,"url":..,"params":{..}}); when the
 * inner params name neither a formId nor a pageId, the answer has no "data" but a "message".
 * invokeWebApi takes and gives maps, post takes and gives JSON text.
 */
package kd.bos.servicehelper.ctsy;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang.StringUtils;

public class CtsyApiDispatchServiceHelper {

    public static Map<String, Object> invokeWebApi(String tenant, String account, String url, Map<String, Object> map) {
        return answer(tenant, account, url, map);
    }

    public static String post(String tenant, String account, String url, String json) {
        return JSON.toJSONString(answer(tenant, account, url, JSON.parseObject(json)));
    }

    private static Map<String, Object> answer(String tenant, String account, String url, Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object params = map.get("params");
        if (!(params instanceof Map) || !(named(((Map<?, ?>) params).get("formId"))
                || named(((Map<?, ?>) params).get("pageId")))) {
            result.put("message", "the request names no formId and no pageId");
            return result;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("tenant", tenant);
        data.put("account", account);
        data.put("url", url);
        data.put("params", params);
        result.put("data", JSON.toJSONString(data));
        return result;
    }

    private static boolean named(Object value) {
        return value != null && StringUtils.isNotBlank(value.toString());
    }
}
