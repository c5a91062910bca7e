/*
 * Stand-in for the platform's service tier, which no registry serves. A call answers, by default,
 * the JSON text {"appId":…,"service":…,"method":…,"params":[…]} built from the call itself; a call
 * naming a blank app throws KDException (no such app). The calls whose callers cast the answer to
 * something else get typed answers, worked out below from the call and a few JVM properties:
 * standin.admins and standin.developers list the user ids of administrators and of developers.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.util.StringUtils;

public class DispatchServiceHelper {

    /** Page ids that FormService.getConfig issued, with the answer it gave under each. */
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();

    public static Object invokeBOSService(String appId, String service, String method, Object... args) {
        if (StringUtils.isBlank(appId)) {
            throw new KDException("no such app: '" + appId + "'");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("appId", appId);
        answer.put("service", service);
        answer.put("method", method);
        answer.put("params", args == null ? new ArrayList<>() : Arrays.asList(args));
        Object first = args == null || args.length == 0 ? null : args[0];
        switch (service + "." + method) {
            case "PermissionService.isAdminUser":
                return listed("standin.admins", first);
            case "MetadataService.checkPermission":
                return listed("standin.developers", first);
            case "FormService.getConfig":
                String pageId = UUID.randomUUID().toString().replace("-", "");
                answer.put("pageId", pageId);
                String config = JSON.toJSONString(answer);
                PAGES.put(pageId, config);
                return config;
            case "FormService.checkPageId":
                return PAGES.containsKey(String.valueOf(first));
            case "FormService.getConfigByParameter":
                return first == null ? "" : PAGES.getOrDefault(String.valueOf(first), "");
            case "FormService.batchInvokeAction":
                if (first == null || !PAGES.containsKey(String.valueOf(first))) {
                    throw new KDException("page not found: " + first);
                }
                return JSON.toJSONString(answer);
            case "FormService.getAppId":
                String formId = String.valueOf(first);
                if (first == null || formId.indexOf('_') < 0) {
                    throw new KDException("form not found: " + first);
                }
                return formId.substring(0, formId.indexOf('_'));
            case "MetadataService.rebuildAll":
            case "MetadataService.rebuildAllDiffVer":
            case "MetadataService.rebuildAllApp":
            case "MQDeployService.deployMC":
            case "MQDeployService.rebuildDym":
            case "MQDeployService.DeployPackageMC":
            case "MQDeployService.AppDeploy":
            case "MQDeployService.genDeploySql":
            case "DeployService.deployMC":
            case "DeployService.rebuildDym":
                return answer;
            case "ICtsyMetadataService.getObjectTypeRefs":
                if (first == null || StringUtils.isBlank(String.valueOf(first))) {
                    throw new KDException("entity is blank");
                }
                return Arrays.asList(appId, service, method, String.valueOf(first));
            case "KWCControllerService.dispatch":
                return new RestApiResponse<Object>(HttpStatusCode.OK, answer);
            case "BizScriptService.getScriptFileByPath":
            case "BizScriptService.getPageFile":
                return readFile(String.valueOf(first));
            case "BizScriptService.saveFileToLocal":
                return writeFile(new File(String.valueOf(args[2]), String.valueOf(first)), String.valueOf(args[1]));
            case "BizScriptService.gitUpdateScript":
            case "BizScriptService.updatePageContent":
            case "BizScriptService.updateAppContent":
                return Boolean.TRUE;
            case "BizScriptService.gitSaveScriptFile":
            case "BizScriptService.gitSaveFormFile":
                return null;
            case "BizAppService.getAppNumberByAppId":
                return first;
            default:
                return JSON.toJSONString(answer);
        }
    }

    private static Boolean listed(String property, Object userId) {
        List<String> ids = Arrays.asList(System.getProperty(property, "").split(","));
        return ids.contains(String.valueOf(userId));
    }

    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static Boolean writeFile(File file, String content) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return Boolean.TRUE;
        } catch (IOException e) {
            throw new KDException("cannot write " + file + ": " + e.getMessage());
        }
    }
}
