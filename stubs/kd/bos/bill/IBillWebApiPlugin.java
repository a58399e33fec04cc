/* Stand-in for the host platform: a custom web API plug-in, called by name through the host's web API. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
