/*
 * Serves metadata inspection, rebuild and design-time requests over HTTP. Each public handler
 * reads request parameters, checks the current user's access, forwards one call to a named
 * metadata service of the application given by the appId parameter (default "bos") through
 * DispatchServiceHelper, and writes the returned text or a JSON string into the response. The
 * order is fixed: the access gate first, then parameter checks, then the service call. The gates
 * combine the JVM properties metadata.debug and allowupdatemetadata with remote admin and
 * permission checks on the user id from RequestContext. A refused or invalid request gets a
 * message in the body and the handler returns, so callers must inspect the body.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.service.metadata.design.DomainModelTypeQueryParam;
import kd.bos.web.DispatchServiceHelper;

/**
 * Holds no instance fields; all shared values are the static constants and the logger below.
 */
public class MetadataAction
{
  private static final String FORM_ID = "formId";
  private static final String FORM_ID_LOWER = "formid";
  private static final String METADATA_SERVICE = "MetadataService";
  private static final String ENTITY_ID = "entityId";
  private static final String CACHE = "cache";
  private static final String DEBUG_METADATA_SERVICE = "DebugMetadataService";
  private static final String PERMISSION_SERVICE = "PermissionService";
  
  /**
   * Written when neither formId nor formid is supplied by the read-only form handlers; rebuild
   * writes its own variant of this text.
   */
  private static final String MESSAGE = "formId is null";


  /**
   * Written as the body when canAccessMetaDataHelp is false, that is when the system property
   * allowupdatemetadata is set to anything but exactly "true".
   */
  private static final String FORBIDDEN_STR = "access is not allowed.";
  private static final Log logger = LogFactory.getLog(MetadataAction.class);
  
  /**
   * Reads the whole stream as UTF-8 line by line and appends '\n' after every line, so CRLF
   * endings come out as LF and a last line without a terminator gains one; an empty stream gives
   * "". The stream is closed here as well.
   */
  private static String getContent(InputStream in)
    throws IOException {
    BufferedReader br = new BufferedReader(
      new InputStreamReader(in, "UTF-8"));
    String line = null;
    StringBuilder sb = new StringBuilder();
    while ((line = br.readLine()) != null) {
      sb.append(line);
      sb.append('\n');
    }
    in.close();
    return sb.toString();
  }
  
  /**
   * The gate here accepts either of the two developer-portal permission checks, and admin status
   * or debug mode alone do not pass it. Branch choice: customdesigner wins over every other flag;
   * then onlyEntity picks between the entity-only calls with ext deciding the Ext variant;
   * otherwise bizext wins over ext. Example: onlyEntity=true, ext=true, bizext=true calls
   * getDomainModelOnlyEntityExt, because bizext is read only in the else branch.
   */
  public void getDomainModel(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isHasRight()) && (!isHasDevNewPermission())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    try
    {
      String modelType = request.getParameter("modelType");
      // Boolean.parseBoolean gives true only for "true" in any case; a missing parameter or any
      // other text is false.
      boolean isOnlyEntity = Boolean.parseBoolean(request.getParameter("onlyEntity"));
      boolean isExt = Boolean.parseBoolean(request.getParameter("ext"));
      boolean custom = Boolean.parseBoolean(request.getParameter("customdesigner"));
      
      String appId = getAppId(request);
      String formModel = "";
      // The custom path returns at once, so onlyEntity and bizext are ignored whenever
      // customdesigner is true.
      if (custom) {
        formModel = getDomainForCustomDev(appId, modelType, isExt);
        ActionUtil.writeResponseJson(response, formModel);
        return;
      }
      if (isOnlyEntity) {
        if (isExt) {
          formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
            "DesignMetadataService", "getDomainModelOnlyEntityExt", 
            new Object[] { modelType });
        } else {
          formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
            "DesignMetadataService", "getDomainModelOnlyEntity", 
            new Object[] { modelType });
        }
      } else {
        boolean bizext = Boolean.parseBoolean(request.getParameter("bizext"));
        if (bizext) {
          formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
            "DesignMetadataService", "getDomainModelBizExt", new Object[] { modelType });
        } else if (isExt) {
          formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
            "DesignMetadataService", "getDomainModelExt", new Object[] { modelType });
        } else {
          formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
            "DesignMetadataService", "getDomainModel", new Object[] { modelType });
        }
      }
      
      ActionUtil.writeResponseJson(response, formModel);
    } catch (Exception ex) {
      logger.error(ex);
      String error = isShowStackTrace() ? ex.getMessage() : getNormalError();
      throw new IOException(error);
    }
  }
  
  /**
   * Packs modelType and the ext flag into one query object, marks it as custom, and sends it as
   * the single argument of getDomainModelByParam.
   */
  private String getDomainForCustomDev(String appId, String modelType, boolean isExt) {
    DomainModelTypeQueryParam queryParam = DomainModelTypeQueryParam.createQueryParam(modelType, isExt);
    
    queryParam.setCustom(true);
    
    String formModel = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, 
      "DesignMetadataService", "getDomainModelByParam", new Object[] { queryParam });
    
    return formModel;
  }
  
  /**
   * Example: with trace id T1 in the context the result is " TraceId:T1\r\n getDomainModel : error
   * "; without a context only " getDomainModel : error " is returned.
   */
  private String getNormalError()
  {
    RequestContext requestContext = RequestContext.get();
    String msg = "";
    if (requestContext != null) {
      msg = " TraceId:" + requestContext.getTraceId() + "\r\n";
    }
    msg = msg + " getDomainModel : error ";
    return msg;
  }
  
  /**
   * The system property exception_showstacktrace set to exactly "true" (case-sensitive) decides at
   * once without reading the cache. Otherwise the public parameter showstacktrace is used: an
   * empty cache or a missing key gives false.
   */
  private static boolean isShowStackTrace() {
    String showStackTrace = System.getProperty("exception_showstacktrace");
    if ("true".equals(showStackTrace)) {
      return true;
    }
    try
    {
      Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
      if (cache.size() <= 0) {
        return false;
      }
      
      Object isShowStackTrace = cache.get("showstacktrace");
      if (isShowStackTrace == null) {
        return false;
      }
      // A value that is not a Boolean makes this cast throw a ClassCastException, which the catch
      // below logs, and the method then returns false.
      return (Boolean)isShowStackTrace;
    } catch (Exception ex) {
      logger.error("获取公共参数失败.", ex);
    }return false;
  }
  
  /**
   * Returns the classpath resource /metadataapihelp.html as plain result text, gated only by the
   * allowupdatemetadata property.
   */
  public void help(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if (!canAccessMetaDataHelp()) {
      ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
      return;
    }
    try (InputStream in = MetadataAction.class.getResourceAsStream("/metadataapihelp.html")) {
      ActionUtil.writeResponseResult(response, getContent(in));
    }
  }
  
  /**
   * Needs both the allowupdatemetadata property gate and an admin user; the admin check is a
   * remote call made only after the property gate passes.
   */
  public void rebuild(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if (!canAccessMetaDataHelp()) {
      ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
      return;
    }
    if (!isAdminUser()) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    // The camel-case formId parameter wins when both spellings are present; formid is read only as
    // a fallback.
    String formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, "formId is null,rebuild faile.");
      return;
    }
    
    // Ids longer than 36 characters are refused before any service call.
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    
    String appId = getAppId(request);
    
    // The service result is not inspected, so "sucess!" is written whenever this call returns
    // without throwing; an exception from it propagates to the caller of rebuild.
    DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildFormRuntimeMeta", new Object[] { formId });
    
    ActionUtil.writeResponseJson(response, "sucess!");
  }
  
  /**
   * Rebuilds runtime metadata in bulk and returns the service's result map serialized with
   * fastjson.
   */
  public void rebuildAll(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if (!canAccessMetaDataHelp()) {
      ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
      return;
    }
    if (!isAdminUser()) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    // Boolean.valueOf gives false for a missing parameter, so force is off unless "true" (any
    // case) is sent.
    Boolean force = Boolean.valueOf(request.getParameter("force"));
    
    String appId = getAppId(request);
    
    String diffVerStr = request.getParameter("diffVer");
    // The path is chosen by the presence of diffVer, not its value: diffVer=false is not blank, so
    // it still calls rebuildAllDiffVer with diffVer false.
    if (StringUtils.isNotBlank(diffVerStr)) {
      Boolean diffVer = Boolean.valueOf(diffVerStr);
      Map<String, Object> result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAllDiffVer", new Object[] { force, diffVer });
      ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
    } else {
      Map<String, Object> result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAll", new Object[] { force });
      ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
    }
  }
  
  public void rebuildAllApp(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if (!canAccessMetaDataHelp()) {
      ActionUtil.writeResponseJson(response, FORBIDDEN_STR);
      return;
    }
    
    if (!isAdminUser()) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    String appId = getAppId(request);
    // Application identifiers arrive joined by '-'; for example "a-b-c" becomes [a, b, c]. A blank
    // or missing value leaves an empty list, which is still sent to the service.
    String appParamsStr = request.getParameter("appParamsStr");
    List<String> rebuildAppParams = new ArrayList(1);
    if (StringUtils.isNotBlank(appParamsStr)) {
      // The list from Arrays.asList is fixed-size, so code that receives it cannot add or remove
      // items.
      rebuildAppParams = Arrays.asList(appParamsStr.split("-"));
    }
    
    Map<String, Object> result = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "rebuildAllApp", new Object[] { rebuildAppParams });
    ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
  }
  
  public void getEntityType(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // Access passes if any one holds: debug mode, admin user, or developer-portal permission.
    // Because of short-circuit evaluation, debug mode skips both remote checks.
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String entityId = request.getParameter(ENTITY_ID);
    // A missing entityId is not refused; null is forwarded to the service as is.
    if ((entityId != null) && (entityId.length() > 36)) {
      ActionUtil.writeResponseResult(response, "entityId cannot be longer than 36 characters");
      return;
    }
    
    String cache = request.getParameter(CACHE);
    
    String appId = getAppId(request);
    
    // Only the text "true" in any case selects the cached copy; any other value loads the metadata
    // freshly.
    if ((StringUtils.isNotEmpty(cache)) && 
      (cache.equalsIgnoreCase("true"))) {
      ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityMetaFromCache", new Object[] { entityId }));
    } else {
      ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityMeta", new Object[] { entityId }));
    }
  }
  
  public void getEntityOperate(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String entityId = request.getParameter(ENTITY_ID);
    if ((entityId != null) && (entityId.length() > 36)) {
      ActionUtil.writeResponseResult(response, "entityId cannot be longer than 36 characters");
      return;
    }
    
    String operKey = request.getParameter("operKey");
    
    String cache = request.getParameter(CACHE);
    
    String appId = getAppId(request);
    
    // The cache branch uses the debug service and forwards operKey even when it is null or blank;
    // without the cache flag a non-blank operKey loads one operation and a blank one loads all of
    // them.
    if ((StringUtils.isNotEmpty(cache)) && (cache.equalsIgnoreCase("true"))) {
      ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getEntityOperateFromCache", new Object[] { entityId, operKey }));
    } else if (StringUtils.isNotBlank(operKey)) {
      ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityOperationMeta", new Object[] { entityId, operKey }));
    }
    else {
      // The all-operations result is not a string, so it is serialized with fastjson before being
      // written.
      ActionUtil.writeResponseJson(response, JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityAllOperationMeta", new Object[] { entityId })));
    }
  }
  
  /**
   * Returns the form configuration for one form id, using the same gate and the formId and formid
   * checks as the other read-only handlers.
   */
  public void getFormConfig(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, MESSAGE);
      return;
    }
    
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadFormConfig", new Object[] { formId }));
  }
  
  /**
   * Returns the control list of one form, with the same gate and form id checks as getFormConfig.
   */
  public void getControl(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, MESSAGE);
      return;
    }
    
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getControls", new Object[] { formId }));
  }
  
  /**
   * Returns the deploy file of one form as XML; the content type is set before the body is
   * written.
   */
  public void getFormDeployFile(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, MESSAGE);
      return;
    }
    
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    String appId = getAppId(request);
    String lang = request.getParameter("lang");
    // A missing lang is sent as the empty string so the service never receives null for it.
    String file = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DesignMetadataService", "getFormDeployFile", new Object[] { formId, lang == null ? "" : lang });
    response.setContentType("application/xml");
    ActionUtil.writeResponseXml(response, file);
  }
  
  /**
   * Besides the form id, srcFormId is required while srcScriptId may be null; the third service
   * argument is always passed as the empty string.
   */
  public void getDesignerMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    String formId = null;
    
    String designerMetaType = request.getParameter("designerMetaType");
    formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, MESSAGE);
      return;
    }
    
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    
    String srcFormId = request.getParameter("srcFormId");
    if (srcFormId == null) {
      ActionUtil.writeResponseResult(response, "srcFormId is null");
      return;
    }
    
    String srcScriptId = request.getParameter("srcScriptId");
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getDesignerMetadata2", new Object[] { formId, designerMetaType, "", srcFormId, srcScriptId }));
  }
  
  /**
   * Whatever the annotation permits, the gate below in this method still requires debug mode, an
   * admin user or portal permission.
   */
  @AllowGuest
  public void getFormMetadata(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String formId = request.getParameter(FORM_ID);
    if (formId == null) {
      formId = request.getParameter(FORM_ID_LOWER);
    }
    
    if (formId == null) {
      ActionUtil.writeResponseResult(response, MESSAGE);
      return;
    }
    
    if (formId.length() > 36) {
      ActionUtil.writeResponseResult(response, "formId cannot be longer than 36 characters");
      return;
    }
    String appId = getAppId(request);
    // Served by the debug metadata service rather than the main metadata service used by
    // getFormConfig.
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getFormMetadata", new Object[] { formId }));
  }
  
  @AllowGuest
  public void getEntityMetadata(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    // As in getEntityType, only an over-long entityId is refused; a missing one is forwarded as
    // null.
    String entityId = request.getParameter(ENTITY_ID);
    if ((entityId != null) && (entityId.length() > 36)) {
      ActionUtil.writeResponseResult(response, "entityId cannot be longer than 36 characters");
      return;
    }
    
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getEntityMetadata", new Object[] { entityId }));
  }
  
  @AllowGuest
  public void getJarInfo(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    // jarname is forwarded unchecked, and the reply is written as plain result text rather than
    // JSON.
    String jarname = request.getParameter("jarname");
    
    String appId = getAppId(request);
    String jarInfo = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getJarInfo", new Object[] { jarname });
    ActionUtil.writeResponseResult(response, jarInfo);
  }
  
  @AllowGuest
  public void getClassUrl(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    // className is forwarded unchecked, and the class location text is written as a plain result.
    String className = request.getParameter("className");
    
    String appId = getAppId(request);
    String classUrl = (String)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getClassUrl", new Object[] { className });
    ActionUtil.writeResponseResult(response, classUrl);
  }
  
  /**
   * Only a missing parameter falls back to "bos"; an empty appId= is kept as the empty string and
   * forwarded.
   */
  private String getAppId(HttpServletRequest request) {
    String appId = request.getParameter("appId");
    if (appId == null) {
      appId = "bos";
    }
    
    return appId;
  }
  
  /**
   * type=cloudAppMetadata returns the application metadata tree, or only the children of parentId
   * when that is not blank; any other type falls through to the lookup by bizappid.
   */
  public void getBizAppInfo(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String type = request.getParameter("type");
    if ("cloudAppMetadata".equals(type)) {
      String appId = getAppId(request);
      String parentId = request.getParameter("parentId");
      Object cloudAppMetadataTree = null;
      if (StringUtils.isNotBlank(parentId)) {
        cloudAppMetadataTree = DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getCloudAppMetadataTreeChildren", new Object[] { parentId, "" });
      } else {
        cloudAppMetadataTree = DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getCloudAppMetadataTree", new Object[] { "" });
      }
      String result = SerializationUtils.toJsonString(cloudAppMetadataTree);
      ActionUtil.writeResponseResult(response, result);
      return;
    }
    
    String bizAppId = request.getParameter("bizappid");
    
    // This lookup uses invokeBOSService without an application id, so the appId parameter has no
    // effect on this path.
    String bizAppInfo = (String)DispatchServiceHelper.invokeBOSService(DEBUG_METADATA_SERVICE, "getAppMetadataByID", new Object[] { bizAppId });
    String result = SerializationUtils.toJsonString(bizAppInfo);
    ActionUtil.writeResponseJson(response, result);
  }

  
  /**
   * number, type and day are forwarded as read, and each may be null.
   */
  @AllowGuest
  public void getFormAndEntityMetadataDiff(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && 
      (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String number = request.getParameter("number");
    if (number == null) {
      number = request.getParameter("number");
    }
    String type = request.getParameter("type");
    if (type == null) {
      type = request.getParameter("type");
    }
    String day = request.getParameter("day");
    if (day == null) {
      day = request.getParameter("day");
    }
    
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getFormAndEntityMetadataDiff", new Object[] { number, type, day }));
  }
  
  @AllowGuest
  public void getBotpRule(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // This gate has no portal-permission alternative: only debug mode or an admin user passes.
    if ((!isDebug()) && (!isAdminUser())) {
      ActionUtil.writeResponseJson(response, getUnauthorizedMsg());
      return;
    }
    
    // The lower-case ruleid parameter is tried first, then ruleId.
    String ruleId = request.getParameter("ruleid");
    if (ruleId == null) {
      ruleId = request.getParameter("ruleId");
    }
    if (ruleId == null) {
      ActionUtil.writeResponseResult(response, "ruleid is null");
      return;
    }
    
    // Any type other than cr or wr (ignoring case) becomes "cr"; a matching value keeps its
    // original case, so "WR" is forwarded as "WR".
    String type = request.getParameter("type");
    if (type == null) {
      type = "cr";
    } else if ((!StringUtils.equalsIgnoreCase(type, "cr")) && (!StringUtils.equalsIgnoreCase(type, "wr"))) {
      type = "cr";
    }
    
    // Without a cache parameter the service is asked for the "local" cache.
    String cache = request.getParameter(CACHE);
    if (cache == null) {
      cache = "local";
    }
    
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper
      .invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getBotpRule", new Object[] { ruleId, type, cache }));
  }
  
  /**
   * appnumbers is forwarded as raw text and may be null.
   */
  public void getCheckFormInfoList(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if ((!isDebug()) && (!isAdminUser()) && (!isHasRight())) {
      String notifyMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, notifyMsg);
      return;
    }
    
    String appnumbers = request.getParameter("appnumbers");
    String appId = getAppId(request);
    ActionUtil.writeResponseJson(response, (CharSequence)DispatchServiceHelper.invokeBOSServiceByAppId(appId, DEBUG_METADATA_SERVICE, "getCheckFormInfoList", new Object[] { appnumbers }));
  }
  
  /**
   * Gated only by the developer-portal permission check: debug mode or admin status alone do not
   * pass it.
   */
  public void savePageJsScript(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if (!isHasRight()) {
      String unauthorizedMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, unauthorizedMsg);
      return;
    }
    String appId = getAppId(request);
    
    String scriptId = request.getParameter("scriptId");
    String bizAppId = request.getParameter("bizAppId");
    String formId = request.getParameter(FORM_ID);
    String formType = request.getParameter("formType");
    
    // All four identifiers are required; when any is missing they are logged at info level and a
    // plain error text is returned. scriptContent may still be null.
    if ((scriptId == null) || (bizAppId == null) || (formId == null) || (formType == null)) {
      logger.info("scriptId={},bizAppId={},formId={},formType={}", new Object[] { scriptId, bizAppId, formId, formType });
      String errorMsg = "params is illegal";
      ActionUtil.writeResponseJson(response, errorMsg);
      return;
    }
    String scriptContent = request.getParameter("scriptContent");
    // The service receives one map whose keys match the request parameter names.
    Map<String, Object> params = new HashMap(8);
    params.put("scriptId", scriptId);
    params.put("bizAppId", bizAppId);
    params.put(FORM_ID, formId);
    params.put("formType", formType);
    params.put("scriptContent", scriptContent);
    ActionUtil.writeResponseJson(response, JSON.toJSONString(
      DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "savePageJsScript", new Object[] { params })));
  }
  
  /**
   * scriptId carries a JSON array text, for example ["s1","s2"], parsed into a list before the V2
   * load call; text that fails to parse is answered with "scriptId is illegal".
   */
  public void loadPageJsScript(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    if (!isHasRight()) {
      String unauthorizedMsg = getUnauthorizedMsg();
      ActionUtil.writeResponseJson(response, unauthorizedMsg);
      return;
    }
    String appId = getAppId(request);
    String scriptId = request.getParameter("scriptId");
    if (scriptId == null) {
      ActionUtil.writeResponseJson(response, "scriptId is null");
      return;
    }
    List<String> scriptIds = null;
    try {
      scriptIds = SerializationUtils.fromJsonString(scriptId, List.class);
    } catch (Exception e) {
      ActionUtil.writeResponseJson(response, "scriptId is illegal");
      return;
    }
    ActionUtil.writeResponseJson(response, JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadPageJsScriptV2", new Object[] { scriptIds })));
  }
  
  /**
   * Defaults to allowed: an unset allowupdatemetadata property reads as "true", and only a value
   * other than exactly "true" blocks.
   */
  private static boolean canAccessMetaDataHelp()
  {
    String value = System.getProperty("allowupdatemetadata", "true");
    return "true".equals(value);
  }
  
  /**
   * Builds a one-entry JSON object whose key is literally "error:" with the colon, and whose value
   * is the localized text under key MetadataAction_0 of bos-webactions.
   */
  private String getUnauthorizedMsg()
  {
    Map<String, Object> map = new HashMap();
    map.put("error:", ResManager.loadKDString("未经授权的访问。", "MetadataAction_0", "bos-webactions", new Object[0]));
    return SerializationUtils.toJsonString(map);
  }
  
  /**
   * Boolean.parseBoolean makes metadata.debug case-insensitive; unset means false.
   */
  private boolean isDebug() {
    return Boolean.parseBoolean(System.getProperty("metadata.debug", "false"));
  }
  
  /**
   * Asks the permission service on every call; the answer is not kept between requests.
   */
  private boolean isAdminUser() {
    long userId = RequestContext.get().getCurrUserId();
    
    return (Boolean)DispatchServiceHelper.invokeBOSService(PERMISSION_SERVICE, "isAdminUser", userId);
  }
  
  /**
   * Checks the current user against the developer-portal form id pc_devportal_main; it differs
   * from isHasDevNewPermission only in that form id argument.
   */
  private boolean isHasRight()
  {
    long userId = RequestContext.get().getCurrUserId();
    
    return (Boolean)DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "checkPermission", userId, 0L, null, "pc_devportal_main", "47150e89000000ac");
  }
  

  /**
   * Used only by getDomainModel as an alternative to isHasRight, checking the form id
   * bos_devpn_portal_grid with the same other arguments.
   */
  private boolean isHasDevNewPermission()
  {
    long userId = RequestContext.get().getCurrUserId();
    return 
     
      (Boolean)DispatchServiceHelper.invokeBOSService(METADATA_SERVICE, "checkPermission", userId, 0L, null, "bos_devpn_portal_grid", "47150e89000000ac");
  }
}
