/*
 * Checks the metadata, template and health endpoints for users signed in as "1", "2" and "3" and
 * for a guest, asserting which of them reach each service call and with which params. Answers that
 * arrive as a JSON string are unwrapped by body, and calls looks for the method name followed by
 * the expected start of params. Properties and public parameters that open access or show stack
 * traces are set in try and removed in finally.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.param.ParameterReader;
import kd.bos.web.actions.MetadataAction;

class MetadataActionTest {

    static final String M = "/ierp/metadata/";
    /**
     * Compared verbatim, including the "error:" key with its colon.
     */
    static final String DENIED = "{\"error:\":\"未经授权的访问。\"}";
    /**
     * Exactly 36 characters (three times "a234567890" plus "a23456"), so LONG passes the length
     * check and "a" + LONG, 37 characters, does not.
     */
    static final String LONG = "a234567890a234567890a234567890a23456";

    static String body(WebClient web, String path) throws Exception {
        String body = web.get(path).body();
        // A body starting with a quote is a JSON string and is parsed once to get its text.
        return body.startsWith("\"") ? JSON.parseObject(body, String.class) : body;
    }

    /** Asserts the answer is the tier's call: method then params, ' for ". */
    static void calls(WebClient web, String path, String call) throws Exception {
        String body = body(web, path);
        // Quotes in the expected call are written as '; "getDomainModel','params':['m']" becomes
        // getDomainModel","params":["m"] before the contains check.
        assertTrue(body.contains("\"method\":\"" + call.replace('\'', '"')), path + " -> " + body);
    }

    @Test
    void domainModelTakesEachBranchForDevelopersOnly() throws Exception {
        WebClient dev = WebClient.signIn("2");
        // The flags select the service method: onlyEntity with or without ext, bizext with ext,
        // ext alone, appId, and customdesigner with ext, which packs custom, ext and modelType
        // into one object.
        String p = M + "getDomainModel.do?modelType=m&";
        calls(dev, p + "onlyEntity=true", "getDomainModelOnlyEntity','params':['m']");
        calls(dev, p + "onlyEntity=true&ext=true", "getDomainModelOnlyEntityExt'");
        calls(dev, p + "bizext=true&ext=true", "getDomainModelBizExt'");
        calls(dev, p + "ext=true", "getDomainModelExt'");
        calls(dev, p + "appId=bd", "getDomainModel','params':['m']");
        calls(dev, p + "customdesigner=true&ext=true",
            "getDomainModelByParam','params':[{'custom':true,'ext':true,'modelType':'m'}]");
        assertEquals(DENIED, body(WebClient.signIn("3"), p));

        // A failing call answers 500 with only a TraceId and the method name unless stack traces
        // are switched on.
        HttpResponse<String> failed = dev.get(p + "appId=");
        assertEquals(500, failed.statusCode());
        assertTrue(failed.body().startsWith(" TraceId:") && failed.body().endsWith("getDomainModel : error "));
        try {
            System.setProperty("exception_showstacktrace", "true");
            assertEquals("no such app: ''", dev.get(p + "appId=").body());
            // The property is cleared before the public parameter is set, so the second assertion
            // shows the parameter on its own.
            System.clearProperty("exception_showstacktrace");
            ParameterReader.loadPublicParameterFromCache().put("showstacktrace", Boolean.TRUE);
            assertEquals("no such app: ''", dev.get(p + "appId=").body());
        } finally {
            System.clearProperty("exception_showstacktrace");
            ParameterReader.loadPublicParameterFromCache().remove("showstacktrace");
        }
    }

    @Test
    void helpListsEveryEndpointUnlessMetadataUpdatesAreClosed() throws Exception {
        WebClient admin = WebClient.signIn("1");
        HttpResponse<String> help = admin.get(M + "help.do");
        assertTrue(help.headers().firstValue("Content-Type").get().startsWith("text/html"));
        // Every public method declared on MetadataAction must have a table row in the help page.
        for (Method method : MetadataAction.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertTrue(help.body().contains("<tr><td>" + method.getName() + "</td>"), method.getName());
            }
        }
        try {
            // With allowupdatemetadata set to false, help and each rebuild endpoint answer "access
            // is not allowed.".
            System.setProperty("allowupdatemetadata", "false");
            for (String m : new String[] {"help", "rebuild", "rebuildAll", "rebuildAllApp"}) {
                assertEquals("access is not allowed.", body(admin, M + m + ".do?formId=f"));
            }
        } finally {
            System.clearProperty("allowupdatemetadata");
        }
    }

    @Test
    void rebuildIsForAdminsAndChecksTheFormId() throws Exception {
        WebClient admin = WebClient.signIn("1");
        // formId and formid are both read; a missing id is reported, 37 characters are refused,
        // and an empty appId fails with 500.
        assertEquals("sucess!", body(admin, M + "rebuild.do?formId=" + LONG));
        assertEquals("sucess!", body(admin, M + "rebuild.do?formid=f"));
        assertEquals("formId is null,rebuild faile.", body(admin, M + "rebuild.do"));
        assertEquals("formId cannot be longer than 36 characters", body(admin, M + "rebuild.do?formId=a" + LONG));
        assertEquals(500, admin.get(M + "rebuild.do?formId=f&appId=").statusCode());
        calls(admin, M + "rebuildAll.do?force=true", "rebuildAll','params':[true]");
        calls(admin, M + "rebuildAll.do?diffVer=false", "rebuildAllDiffVer','params':[false,false]");
        // appParamsStr is split on "-" into a list of app numbers.
        calls(admin, M + "rebuildAllApp.do?appParamsStr=bd-fi", "rebuildAllApp','params':[['bd','fi']]");
        WebClient dev = WebClient.signIn("2");
        // User "2" can inspect metadata but is refused every rebuild.
        for (String m : new String[] {"rebuild", "rebuildAll", "rebuildAllApp"}) {
            assertEquals(DENIED, body(dev, M + m + ".do?formId=f"));
        }
    }

    @Test
    void developersInspectMetadata() throws Exception {
        WebClient dev = WebClient.signIn("2");
        // Each row pairs a query with the expected method and params; cache=TRUE matches
        // case-insensitively, and absent optional values are sent as "".
        String[][] cases = {
            {"getEntityType.do?entityId=e", "loadEntityMeta','params':['e']"},
            {"getEntityType.do?entityId=e&cache=TRUE", "loadEntityMetaFromCache'"},
            {"getEntityOperate.do?entityId=e&operKey=k&cache=true", "getEntityOperateFromCache','params':['e','k']"},
            {"getEntityOperate.do?entityId=e&operKey=k", "loadEntityOperationMeta','params':['e','k']"},
            {"getEntityOperate.do?entityId=e", "loadEntityAllOperationMeta'"},
            {"getFormConfig.do?formid=f", "loadFormConfig','params':['f']"},
            {"getControl.do?formId=f", "getControls'"},
            {"getDesignerMetadata.do?formId=f&designerMetaType=t&srcFormId=s&srcScriptId=x",
                "getDesignerMetadata2','params':['f','t','','s','x']"},
            {"getFormMetadata.do?formId=f", "getFormMetadata'"},
            {"getEntityMetadata.do?entityId=e", "getEntityMetadata'"},
            {"getJarInfo.do?jarname=j", "getJarInfo','params':['j']"},
            {"getClassUrl.do?className=c", "getClassUrl','params':['c']"},
            {"getBizAppInfo.do?type=cloudAppMetadata", "getCloudAppMetadataTree','params':['']"},
            {"getBizAppInfo.do?type=cloudAppMetadata&parentId=p", "getCloudAppMetadataTreeChildren','params':['p','']"},
            {"getBizAppInfo.do?bizappid=b", "getAppMetadataByID','params':['b']"},
            {"getFormAndEntityMetadataDiff.do?number=n&type=t&day=3", "getFormAndEntityMetadataDiff','params':['n','t','3']"},
            {"getCheckFormInfoList.do?appnumbers=bd", "getCheckFormInfoList','params':['bd']"}};
        for (String[] c : cases) {
            calls(dev, M + c[0], c[1]);
        }
        // The deploy file is served as XML, with the call still in the body.
        HttpResponse<String> xml = dev.get(M + "getFormDeployFile.do?formId=f");
        assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("application/xml"));
        assertTrue(xml.body().contains("'getFormDeployFile','params':['f','']".replace('\'', '"')));
    }

    @Test
    void inspectionRulesAndBotpRule() throws Exception {
        WebClient dev = WebClient.signIn("2");
        assertEquals("formId is null", body(dev, M + "getControl.do"));
        assertEquals("formId cannot be longer than 36 characters", body(dev, M + "getFormConfig.do?formId=a" + LONG));
        assertEquals("entityId cannot be longer than 36 characters", body(dev, M + "getEntityType.do?entityId=a" + LONG));
        assertEquals("srcFormId is null", body(dev, M + "getDesignerMetadata.do?formId=f"));
        // getBotpRule is refused for user "2"; for user "1" type defaults to cr, cache to local,
        // and an unknown type such as x falls back to cr.
        assertEquals(DENIED, body(dev, M + "getBotpRule.do?ruleid=r"));

        WebClient admin = WebClient.signIn("1");
        calls(admin, M + "getBotpRule.do?ruleid=r", "getBotpRule','params':['r','cr','local']");
        calls(admin, M + "getBotpRule.do?ruleId=r&type=wr&cache=c", "getBotpRule','params':['r','wr','c']");
        calls(admin, M + "getBotpRule.do?ruleid=r&type=x", "getBotpRule','params':['r','cr','local']");
        assertEquals("ruleid is null", body(admin, M + "getBotpRule.do"));

        WebClient none = WebClient.signIn("3");
        WebClient guest = WebClient.guest();
        assertEquals(DENIED, body(none, M + "getEntityType.do?entityId=e"));
        assertEquals(DENIED, body(guest, M + "getFormMetadata.do?formId=f"));
        assertEquals(DENIED, body(guest, M + "getJarInfo.do?jarname=j"));
        assertEquals(DENIED, body(guest, M + "getClassUrl.do?className=c"));
        assertEquals(401, guest.get(M + "getEntityType.do").statusCode());
        // With metadata.debug on, user "3" and the guest reach calls they are otherwise refused.
        try {
            System.setProperty("metadata.debug", "true");
            calls(none, M + "getEntityType.do?entityId=e", "loadEntityMeta'");
            calls(guest, M + "getBotpRule.do?ruleid=r", "getBotpRule'");
        } finally {
            System.clearProperty("metadata.debug");
        }
    }

    @Test
    void pageScripts() throws Exception {
        WebClient dev = WebClient.signIn("2");
        // The save request needs all these fields; renaming formType to x makes it "params is
        // illegal".
        String save = WebClient.form("scriptId", "s", "bizAppId", "b", "formId", "f", "formType", "t");
        String body = JSON.parseObject(dev.post(M + "savePageJsScript.do", save + "&scriptContent=c").body(), String.class);
        assertTrue(body.contains("savePageJsScript") && body.contains("'scriptContent':'c'".replace('\'', '"')));
        assertEquals("params is illegal", dev.post(M + "savePageJsScript.do", save.replace("formType", "x")).body());
        // scriptId must be a JSON array, passed on as a list; a plain "a" is rejected.
        calls(dev, M + "loadPageJsScript.do?" + WebClient.form("scriptId", "[\"a\",\"b\"]"),
            "loadPageJsScriptV2','params':[['a','b']]");
        assertEquals("scriptId is illegal", body(dev, M + "loadPageJsScript.do?scriptId=a"));
        assertEquals(DENIED, body(WebClient.signIn("3"), M + "savePageJsScript.do?" + save));
    }

    @Test
    void templatesForDevelopersAndHealthCheckForAdmins() throws Exception {
        WebClient dev = WebClient.signIn("2");
        WebClient none = WebClient.signIn("3");
        // Each row: path with the query key to fill with "v", and the expected method; user "3" is
        // refused each one.
        String[][] cases = {{"getTemplates?templateType", "getTemplates"},
            {"getFragmentTemplates?tempFragmentType", "getFragmentTemplates2"},
            {"getDesignerFragmentMetadata?fragmentId", "getDesignerFragmentMetadata"},
            {"getTemplateScheme?controlType", "getTemplateScheme"}};
        for (String[] c : cases) {
            String path = "/ierp/metatemplate/" + c[0].replace("?", ".do?") + "=v";
            calls(dev, path, c[1] + "','params':['v']");
            assertEquals(DENIED, body(none, path));
        }
        String health = "/ierp/healthmeta/validate.do?appNumber=bd";
        calls(WebClient.signIn("1"), health, "validate','params':['bd']");
        // The health check runs for user "1" only; user "2" gets "NoPermission".
        assertEquals("NoPermission", body(dev, health));
    }
}
