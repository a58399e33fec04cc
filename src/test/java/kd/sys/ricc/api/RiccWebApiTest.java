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
        String local = dc.console.run("account " + dc.target, "api RiccWebApi " + CALL);
        assertTrue(local.contains("{\"data\":\"3\",\"message\":\"传输包数据文件为空，请确认。\\n\",\"success\":false}"), local);

        String remote = dc.console.run("account " + dc.source, "service kd.sys.ricc.common.util.ApiUtil transfer [" + CALL
                + ",{\"evnurl\":\"" + dc.url + "\",\"accountId\":\"" + dc.target + "\",\"appsecuret\":\"sec\"}]");
        assertTrue(remote.contains("传输包数据文件为空") && remote.contains("\\\"data\\\":\\\"3\\\""), remote);
    }

    @Test
    void taskStartedFromTheConsoleReportsProgressAndItsEndState() {
        TwoDataCentres dc = new TwoDataCentres();
        dc.twoPackets();
        String out = dc.console.run("task kd.sys.ricc.business.transfer.PacketFastTransferTask {\"selectRows\":\"[{\\\"pkv\\\":101}]\","
                + "\"transfertype\":[\"transfer\"],\"targetdata\":{\"7\":\"u1\"}}", "wait");
        assertTrue(out.contains("PacketFastTransferTask: COMPLETED progress=100"), out);
        assertTrue(out.contains("\"completesdp\":\"1\"") && out.contains("\"failPacketCount\":\"0\""), out);
    }

    @Test
    void wrongSecretAndUnknownApiAreRefused() {
        TwoDataCentres dc = new TwoDataCentres();
        WebServer.setAppSecret(dc.target, "right");
        String out = dc.console.run("service kd.sys.ricc.common.util.ApiUtil transfer [" + CALL
                + ",{\"evnurl\":\"" + dc.url + "\",\"accountId\":\"" + dc.target + "\",\"appsecuret\":\"sec\"}]",
                "api RiccWebApi {\"apiName\":\"nosuch\"}");
        assertTrue(out.contains("获取目标环境访问令牌失败：wrong appSecret"), out);
        assertTrue(out.contains("\"success\":false"), out);
    }
}
