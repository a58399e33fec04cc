/*
 * Sends the same transfer call for packet P1 twice. The first goes in process through RiccWebApi
 * in the target centre. The second comes from the source over HTTP through ApiUtil.transfer, using
 * the target's URL, account and secret. Both are expected to carry the same failure, data "3" with
 * the empty-data-file message. A second test checks that a wrong app secret and an unknown apiName
 * are both refused.
 */
package kd.sys.ricc.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.TwoDataCentres;
import host.web.WebServer;

class RiccWebApiTest {

    private static final String CALL = "{\"apiName\":\"transfer\",\"methodName\":\"transfer\",\"packetNumber\":\"P1\"}";

    @Test
    void transferAnswersWithTheServiceResultInProcessAndOverHttpFromTheOtherCentre() {
        TwoDataCentres dc = new TwoDataCentres();
        // P1 has no data file in the target, so the service answers success false with data "3".
        String local = dc.console.run("account " + dc.target, "api RiccWebApi " + CALL);
        assertTrue(local.contains("{\"data\":\"3\",\"message\":\"传输包数据文件为空，请确认。\\n\",\"success\":false}"), local);

        // The second element of the argument list is the destination. Its secret "sec" is the one
        // the destination row holds, and the remote answer arrives with its JSON escaped once
        // more.
        String remote = dc.console.run("account " + dc.source, "service kd.sys.ricc.common.util.ApiUtil transfer [" + CALL
                + ",{\"evnurl\":\"" + dc.url + "\",\"accountId\":\"" + dc.target + "\",\"appsecuret\":\"sec\"}]");
        assertTrue(remote.contains("传输包数据文件为空") && remote.contains("\\\"data\\\":\\\"3\\\""), remote);
    }

    @Test
    void wrongSecretAndUnknownApiAreRefused() {
        TwoDataCentres dc = new TwoDataCentres();
        // Once the target's secret is "right", the "sec" sent by the caller no longer matches and
        // the token request fails.
        WebServer.setAppSecret(dc.target, "right");
        String out = dc.console.run("service kd.sys.ricc.common.util.ApiUtil transfer [" + CALL
                + ",{\"evnurl\":\"" + dc.url + "\",\"accountId\":\"" + dc.target + "\",\"appsecuret\":\"sec\"}]");
        assertTrue(out.contains("获取目标环境访问令牌失败：wrong appSecret"), out);
        // An apiName with no registered service is answered with the not-found message and success
        // false.
        String unknown = dc.console.run("api RiccWebApi {\"apiName\":\"nosuch\"}");
        assertTrue(unknown.contains("nosuch对应的服务实现在ApiServiceFactory中未找到") && unknown.contains("\"success\":false"), unknown);
    }
}
