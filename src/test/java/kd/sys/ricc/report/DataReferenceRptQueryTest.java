/*
 * Runs the ricc_datareference_rpt report through the console's report command with a JSON filter.
 * querytype "1" lists what references the chosen ids of a basedata type, and specialtype also
 * searches voucher templates whose XML names an id. querytype "2" lists the entity types that
 * depend on the type. referencedData builds the chain: CI02 relies on CI01, packet PK01 holds CI01
 * and CI03, compare bill DC001 points at PK01, and two templates carry ids in ffxml.
 */
package kd.sys.ricc.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

/** The basedata reference report: who references the chosen records, or which entities depend on the type. */
class DataReferenceRptQueryTest {

    private static final String SVC = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl saveConfigItem ";
    private static final String RPT = "report ricc_datareference_rpt ";

    /** Config items CI01..CI03 (CI02 relies on CI01), a packet holding CI01 and CI03, a compare bill on the packet. */
    private static ConsoleSession referencedData() {
        ConsoleSession console = new ConsoleSession();
        // Entity rows for both types, whose numbers double as the items' page numbers and the
        // report's basedatatype.
        console.run("sql insert into t_bos_entityobject (fid, fnumber, fname) values (301, 'ricc_configitems', 'i'), (302, 'ricc_datapacket', 'p')",
                SVC + "[[{\"id\":100000000001,\"number\":\"CI01\",\"name\":\"物料\",\"page.number\":\"ricc_configitems\"}]]",
                SVC + "[[{\"id\":100000000002,\"number\":\"CI02\",\"name\":\"单位\",\"page.number\":\"ricc_configitems\","
                        + "\"relyitementry\":[{\"relyitem.id\":\"100000000001\",\"relyrelationfield\":\"material\"}]}]]",
                SVC + "[[{\"id\":100000000003,\"number\":\"CI03\",\"name\":\"客户\",\"page.number\":\"ricc_configitems\"}]]",
                "sql insert into t_ricc_datapacket (fid, fnumber, fname) values (400, 'PK01', '包1')",
                "sql insert into t_ricc_datapacket_subdatapacket (fentryid, fid, fseq, fbizobject) values (401, 400, 1, 100000000001), (402, 400, 2, 100000000003)",
                "sql insert into t_ricc_datacompare_rpt (fid, fbillno, fdatapacket) values (500, 'DC001', 400)",
                "sql insert into t_ai_vchtemplate (fid, fnumber, fname, ffxml) values (900, 'VT01', 't1', '<a id=\"100000000001\"/>'),"
                        + " (901, 'VT02', 't2', '<a id=\"1000000000012\"/>')");
        return console;
    }

    @Test
    void referencesOfTheChosenRecords() {
        ConsoleSession console = referencedData();
        // The ids are separated by ';'.
        String out = console.run(RPT + "{\"querytype\":\"1\",\"basedatatype\":\"ricc_configitems\","
                + "\"referenceddataid\":\"100000000001;100000000003\",\"specialtype\":\"ai_vchtemplate\"}");
        assertTrue(out.contains("id=100000000001  referencednumber=CI01  referencedname=物料  datatype=ricc_configitems  referenceid=100000000002  referencenumber=CI02"), out);
        assertTrue(out.contains("id=100000000003  referencednumber=CI03  referencedname=客户  datatype=ricc_datapacket  referenceid=400  referencenumber=PK01"), out);
        // the voucher template naming the id, not the one with a longer number that contains it
        assertTrue(out.contains("datatype=ai_vchtemplate  referenceid=900") && !out.contains("referenceid=901"), out);
        // The four rows are CI01 referenced by CI02, PK01 and VT01, and CI03 referenced by PK01.
        assertTrue(out.contains("(4 rows)"), out);
    }

    @Test
    void billsDependencyModeAndUnreferencedRecords() {
        ConsoleSession console = referencedData();
        String out = console.run(RPT + "{\"querytype\":\"1\",\"basedatatype\":\"ricc_datapacket\",\"referenceddataid\":\"400\"}");
        // The bill has no name, so referencename repeats its number DC001.
        assertTrue(out.contains("datatype=ricc_datacompare_rpt  referenceid=500  referencenumber=DC001  referencename=DC001"), out);
        out = console.run(RPT + "{\"querytype\":\"2\",\"basedatatype\":\"ricc_configitems\"}");
        // Dependency mode returns six rows for the type, including packets, other config items and
        // compare bills.
        assertTrue(out.contains("dependency=ricc_datapacket") && out.contains("dependency=ricc_configitems")
                && out.contains("dependency=ricc_datacompare_rpt") && out.contains("(6 rows)"), out);
        out = console.run(RPT + "{\"querytype\":\"1\",\"basedatatype\":\"ricc_configitems\",\"referenceddataid\":\"100000000002\"}");
        // Nothing relies on CI02 or holds it, so the report is empty.
        assertTrue(out.contains("(0 rows)"), out);
    }
}
