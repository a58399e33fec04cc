/*
 * Holds one comparison row for a configuration item: its key-field text, overall result, current
 * and target environment counts, difference and ignore counts, and the field-level
 * CompareInfoRowModel results under it. toDyo turns the row alone into an ORM object for the
 * report's plan-data entry. save writes it to the database directly: it inserts the row into
 * T_RICC_PLANDATA_ENTRY, then batch-inserts its field results into t_ricc_datacompare_entry. Field
 * results must be added through addAllInfo or the public list before save for them to be written.
 * Each field result carries its own fid; this row's fid is not copied onto them.
 */
package kd.sys.ricc.formplugin.batchdatacompare.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.sys.ricc.common.util.DbUtil;

/**
 * 配置列表-返回的结果
 */
public class CompareConfigRowModel {

    /**
     * Parent id written to the FID column by save; toDyo never sets it.
     */
    private final long fid;

    private final int seq;

    private final long itemId;

    //关键字段值
    private final String keyFields;

    //分录比较结果
    private final String compareResult;

    //当前环境分录数
    private final int curEnvDataCount;


    //目标环境分录数
    private final int tarEnvDataCount;

    //差异行数
    private final int differenceCount;

    //忽略行数
    private final int ignoreCount;

    //配置列表对应的所有字段比较结果明细
    public final List<CompareInfoRowModel> fieldResults = new ArrayList<>();

    public String getKeyFields() {
        return keyFields;
    }

    public String getCompareResult() {
        return compareResult;
    }

    public int getCurEnvDataCount() {
        return curEnvDataCount;
    }

    public int getTarEnvDataCount() {
        return tarEnvDataCount;
    }

    public int getDifferenceCount() {
        return differenceCount;
    }

    public int getIgnoreCount() {
        return ignoreCount;
    }

    public int getSeq() {
        return seq;
    }

    public long getItemId() {
        return itemId;
    }

    public long getFid() {
        return fid;
    }

    /**
     * Null keyFields and compareResult become empty strings, so those getters never return null;
     * ids and counts are stored exactly as passed.
     */
    public CompareConfigRowModel(long fid, int seq, long itemId, String keyFields, String compareResult, int curEnvDataCount, int tarEnvDataCount, int differenceCount, int ignoreCount) {
        this.fid = fid;
        this.seq = seq;
        this.itemId = itemId;
        this.keyFields = keyFields == null ? "" : keyFields;
        this.compareResult = compareResult == null ? "" : compareResult;
        this.curEnvDataCount = curEnvDataCount;
        this.tarEnvDataCount = tarEnvDataCount;
        this.differenceCount = differenceCount;
        this.ignoreCount = ignoreCount;
    }


    /**
     * Appends rather than replaces, so passing the same list twice duplicates rows at save time; a
     * null list makes ArrayList.addAll throw NullPointerException.
     */
    public void addAllInfo(List<CompareInfoRowModel> fieldCompareResultList) {
        this.fieldResults.addAll(fieldCompareResultList);
    }

    /**
     * Builds a new object of the ricc_datacompare_rpt.ricc_plandata_entry entry type, with a fresh
     * id on every call; fid and fieldResults are not carried over.
     */
    public DynamicObject toDyo() {
        DynamicObject row = ORM.create().newDynamicObject(String.join(".", "ricc_datacompare_rpt", "ricc_plandata_entry"));
        row.set("id", DB.genLongId(String.join("_", "t", "ricc_plandata_entry")));
        row.set("seq", getSeq());
        row.set("itemid", getItemId());
        row.set("keyfieldsentry", getKeyFields());
        row.set("result", getCompareResult());
        row.set("curcount", getCurEnvDataCount());
        row.set("tarcount", getTarEnvDataCount());
        row.set("differentcountentry", getDifferenceCount());
        row.set("ignorecountentry", getIgnoreCount());
        return row;
    }


    /**
     * The ten placeholders are bound in the same order as the params array built in save, so a
     * column change must be made in both places.
     */
    public static final String ENTRY_SQL ="INSERT INTO T_RICC_PLANDATA_ENTRY (FID ,FENTRYID ,FSEQ ,FITEMID ,FKEYFIELDS ,FRESULT ,FCURCOUNT ,FTARCOUNT ,FDIFFERENTCOUNT ,FIGNORECOUNT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";


    /**
     * Runs as two separate statements, the row insert first and then the field-result batch; each
     * call generates a new FENTRYID, so calling save twice inserts the row twice.
     */
    public void save(){
        Object[] params = new Object[]{
                getFid(),
                DbUtil.genLongId(String.join("_", "t", "ricc_plandata_entry")),
                getSeq(),
                getItemId(),
                getKeyFields(),
                getCompareResult(),
                getCurEnvDataCount(),
                getTarEnvDataCount(),
                getDifferenceCount(),
                getIgnoreCount()};
       DbUtil.execute(DBRoute.of("sys"), ENTRY_SQL, params);
       // Skipping an empty list avoids requesting zero ids and running an empty batch.
       if(!fieldResults.isEmpty()){
           int filedSize = fieldResults.size();
           // Ids are allocated in one call, one per field result; index i pairs result i with
           // subEntryIds[i].
           long[] subEntryIds = DB.genLongIds("t_ricc_datacompare_entry", filedSize);
           //插入字段比较结果
           List<Object[]>  fieldResultParams = new ArrayList<>(filedSize);
           for (int i = 0; i < fieldResults.size(); i++) {
               CompareInfoRowModel fieldResult = fieldResults.get(i);
               // Order must match the column list of FIELD_COMPARE_RESULT, with FSUGGESTMETHOD
               // before FENTRYRESULT; numbers and names go in at full length, unlike toDyO, which
               // cuts them to 50 characters.
               fieldResultParams.add(new Object[]{fieldResult.getFid(),
                       subEntryIds[i],
                       fieldResult.getSeq(),
                       fieldResult.getCurDataId(),
                       fieldResult.getCurDataNumber(),
                       fieldResult.getCurDataName(),
                       fieldResult.getSuggestMethod(),
                       fieldResult.getEntryResult(),
                       fieldResult.getTarDataId(),
                       fieldResult.getTarDataNumber(),
                       fieldResult.getTarDataName(),
                       fieldResult.getInfoItem(),
                       fieldResult.getfDifferenceData(),
                       fieldResult.getfRelevancyData()});
           }
            DbUtil.executeBatch(DBRoute.of("sys"), CompareInfoRowModel.FIELD_COMPARE_RESULT, fieldResultParams);
       }
   }

}
