/*
 * Exposes one open-API POST endpoint that passes an entity identifier to a metadata service in the
 * "bos" app and returns that service's list of strings as a success result. Each call runs inside
 * a trace span tagged with the input and, on success, the result. Any exception is recorded on the
 * span, logged with the entity, and turned into a failure result with code "001" and a localized
 * message carrying the exception text.
 */
package kd.bos.web.ctsy;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.web.DispatchServiceHelper;

@ApiController(value="ctmetadata", desc="处理多租户协同的元数据调用请求")
public class CTMetadataController {
	private static Log log = LogFactory.getLog(CTMetadataController.class);

	private static final String TYPE_NAME = "ctmetadataaction";
	private static final String PARAMS = "params";
	private static final String RESULT = "result";
	private static final String CT_METADATA_SERVICE = "ICtsyMetadataService";

	@ApiPostMapping(value = "/getObjectTypeRefs", desc = "获取所有引用的基础资料，包含所有子级")
	public CustomApiResult<List<String>> getObjectTypeRefs(
			@ApiParam(value = "实体标识", required = true) String entity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getObjectTypeRefs")) {
			span.addLocaleTag(PARAMS, entity);
			try {
				log.debug("getObjectTypeRefs entity:{}.", entity);

				String appId = "bos";
				// The cast is checked only against List at runtime; a non-List reply throws
				// ClassCastException, which the catch below turns into the "001" failure.
				List<String> data = (List<String>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, CT_METADATA_SERVICE,
						"getObjectTypeRefs", new Object[] { entity });
				log.debug("请求结果：result:{}.", data);
				span.addLocaleTag(RESULT, data);
				return CustomApiResult.success(data);
			} catch (Exception ex) {
				if (span != null) {
					span.throwException(ex);
				}
				log.error("getObjectTypeRefs error： {}", entity, ex);
				// The localized template has one %s placeholder, filled with the exception
				// message; a null message is formatted as the text "null".
				return CustomApiResult.fail("001", String.format(
						ResManager
								.loadKDString("获取所有引用的基础资料异常%s", "CTMetadataController_0", "bos-webactions", new Object[0]),
						ex.getMessage()));
			}
		}
	}
}
