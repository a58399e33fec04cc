/*
 * Calls the open API endpoints openApi/data/obtainData and openApi/dataCompare/getTargetData
 * through console "openapi" lines, with each test in a fresh session seeded from DATA. A
 * successful call is judged by its status flag and by which currency rows show up in the printed
 * JSON. A refusal is judged by its error code or message text. Maps nested as JSON strings come
 * back escaped, so the assertions search for backslash-quoted keys.
 */
package kd.sys.ricc.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class RiccObtainDataApiTest {

    /**
     * Seeds user 1, creates the grant table if it is absent, and grants user 1 one permission item
     * on every app and entity. It also renames the bd_currency meta with id 9001 and stores two
     * currencies, CNY and USD; no other user gets a grant.
     */
    private static final String[] DATA = {"user 1",
        "sql CREATE TABLE IF NOT EXISTS t_host_perm_grant (fuserid BIGINT, froleid VARCHAR(64), fappid VARCHAR(64), fentity VARCHAR(128), fpermitem VARCHAR(64))",
        "sql insert into t_host_perm_grant (fuserid, fappid, fentity, fpermitem) values (1, '*', '*', '47150e89000000ac')",
        "sql update t_bos_formmeta set fid = '9001', fname = '币别' where fnumber = 'bd_currency'",
        "sql insert into t_bd_currency (fid, fnumber, fname, fsign) values (11, 'CNY', '人民币', '¥'), (12, 'USD', '美元', 'US$')"};

    @Test
    void compareGetDataGivesTheTargetRowsOfTheKeys() {
        ConsoleSession console = new ConsoleSession();
        console.run(DATA);
        // keyValueMap is itself a JSON string. It asks for CNY and EUR, so only CNY can come back:
        // EUR is not stored and USD is not asked for.
        String out = console.run("openapi openApi/data/obtainData {\"bizType\":\"compareGetData\","
                + "\"itemEntityNumber\":\"bd_currency\",\"keyValueMap\":\"{\\\"number\\\":[\\\"CNY\\\",\\\"EUR\\\"]}\"}");
        assertTrue(out.contains("\"status\":true") && out.contains("\\\"number\\\":\\\"CNY\\\""), out);
        assertTrue(!out.contains("USD"), out);
    }

    @Test
    void obtainDataAnswersEachMistakeWithItsCode() {
        ConsoleSession console = new ConsoleSession();
        console.run(DATA);
        // With an unknown entity, FormNotFound is answered even though the request carries no
        // keyValueMap.
        String form = console.run("openapi openApi/data/obtainData {\"bizType\":\"compareGetData\",\"itemEntityNumber\":\"bd_nothing\"}");
        assertTrue(form.contains("\"errorCode\":\"FormNotFound\""), form);
        // The text "x" cannot be read as a key map, so the answer is ParamError.
        String param = console.run("openapi openApi/data/obtainData {\"bizType\":\"compareGetData\",\"itemEntityNumber\":\"bd_currency\",\"keyValueMap\":\"x\"}");
        assertTrue(param.contains("\"errorCode\":\"ParamError\""), param);
        // An unknown bizType is answered with code "500", and the type's name appears in the text.
        String type = console.run("openapi openApi/data/obtainData {\"bizType\":\"nosuch\"}");
        assertTrue(type.contains("\"errorCode\":\"500\"") && type.contains("nosuch"), type);
        // User 2 has no grant row, so even a valid request is refused with NoQueryPerm.
        String perm = console.run("user 2", "openapi openApi/data/obtainData {\"bizType\":\"compareGetData\",\"itemEntityNumber\":\"bd_currency\",\"keyValueMap\":\"{}\"}");
        assertTrue(perm.contains("\"errorCode\":\"NoQueryPerm\""), perm);
    }

    @Test
    void getTargetDataServesMetaBatchCompareAndPreview() {
        ConsoleSession console = new ConsoleSession();
        console.run(DATA);
        String meta = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"meta\",\"number\":[\"bd_currency\"],\"iscompareext\":false}");
        assertTrue(meta.contains("\"number\":\"bd_currency\"") && meta.contains("\"status\":true"), meta);
        // keyValueMap asks for CNY and USD, but compareDataKeys names only CNY. The answer is a
        // map keyed by CNY, and USD appears nowhere.
        String batch = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"batchdatacompare\",\"entitynumber\":\"bd_currency\","
                + "\"keyValueMap\":\"{\\\"number\\\":[\\\"CNY\\\",\\\"USD\\\"]}\",\"compareDataKeys\":[\"CNY\"],\"keyFieldsSet\":[\"number\"]}");
        assertTrue(batch.contains("{\\\"CNY\\\":[{") && !batch.contains("USD"), batch);
        // Preview through the Excel packet implementation returns the USD row and a success flag.
        String preview = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"preview\",\"preViewPlugin\":"
                + "\"kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImpl\",\"entitynumber\":\"bd_currency\",\"numbers\":[\"USD\"]}");
        assertTrue(preview.contains("\\\"number\\\":\\\"USD\\\"") && preview.contains("\\\"success\\\":true"), preview);
        // The same preview through the JSON implementation; only the returned number is checked
        // here.
        String json = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"preview\",\"preViewPlugin\":"
                + "\"kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl\",\"entitynumber\":\"bd_currency\",\"numbers\":[\"USD\"]}");
        assertTrue(json.contains("\\\"number\\\":\\\"USD\\\""), json);
    }

    @Test
    void getTargetDataRefusesBadRequests() {
        ConsoleSession console = new ConsoleSession();
        console.run(DATA);
        // An empty keyValueMap leaves no key to filter on, and the request is refused as
        // ParamError.
        String noFilter = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"batchdatacompare\",\"entitynumber\":\"bd_currency\",\"keyValueMap\":\"{}\"}");
        assertTrue(noFilter.contains("\"errorCode\":\"ParamError\""), noFilter);
        // A preview plugin class that does not implement ISubDataPacket is refused with that
        // message.
        String plugin = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"preview\",\"preViewPlugin\":\"java.lang.String\"}");
        assertTrue(plugin.contains("未实现ISubDataPacket接口"), plugin);
        // bizType "biz" is answered with the message that the interface has been withdrawn.
        String withdrawn = console.run("openapi openApi/dataCompare/getTargetData {\"bizType\":\"biz\"}");
        assertTrue(withdrawn.contains("该接口已下架"), withdrawn);
    }
}
