/*
 * Represents one field-level comparison result under a parent id: the data id, number and name
 * from the current and target environments, the field item, the entry result, a suggested handling
 * method and two tag strings. The constructor turns every null object or string argument into "",
 * so the getters return non-null values. A row reaches storage in one of two ways. toDyO maps it
 * to an ORM object and cuts numbers and names to 50 characters. CompareConfigRowModel.save instead
 * inserts it with FIELD_COMPARE_RESULT and keeps the values at full length.
 */
package kd.sys.ricc.formplugin.batchdatacompare.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/**
 * 字段比较结果
 */
public class CompareInfoRowModel {

    /**
     * Fourteen placeholders whose binding order is fixed by the parameter array in
     * CompareConfigRowModel.save; adding or moving a column means changing both.
     */
    public  final static String FIELD_COMPARE_RESULT = "INSERT INTO t_ricc_datacompare_entry (FID ,FENTRYID ,FSEQ ,FCURDATAID ,FCURDATANUMBER ,FCURDATANAME, FSUGGESTMETHOD ,FENTRYRESULT ,FTARDATAID ,FTARDATANUMBER ,FTARDATANAME ,FINFOITEM ,FDIFFERENCEDATA_TAG ,FRELEVANCYDATA_TAG) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Parent id bound to FID by CompareConfigRowModel.save; toDyO does not set it.
     */
    private final long fid;

    //序号
    private final int fSeq;

    //字段
    private final long fInfoItem;

    //当前环境数据内码
    private final Object fCurDataId;

    //当前环境数据编码
    private final String fCurDataNumber;

    //当前环境数据名称
    private final String fCurDataName;


    //目标环境数据内码
    private final Object fTarDataId;

    //目标环境数据编码
    private final String fTarDataNumber;

    //目标环境数据名称
    private final String fTarDataName;

    //分录比较结果
    private final String fEntryResult;

    //建议处理方式
    private String fSuggestMethod;

    //差异数据标签
    private final String fDifferenceData;

    //关联数据标签
    private final String fRelevancyData;

    /**
     * Ids are typed Object, so a null id is stored as the empty String "" rather than a number,
     * and that value is what gets written for FCURDATAID or FTARDATAID.
     */
    public CompareInfoRowModel(
            long fid,
            int fSeq,
            long fInfoItem,
            Object fCurDataId,
            String fCurDataNumber,
            String fCurDataName,
            Object fTarDataId,
            String fTarDataNumber,
            String fTarDataName,
            String fEntryResult,
            String fSuggestMethod,
            String fDifferenceData,
            String fRelevancyData) {
        this.fid = fid;
        this.fSeq = fSeq;
        this.fInfoItem = fInfoItem;
        this.fCurDataId = fCurDataId == null ? "" : fCurDataId;
        this.fCurDataNumber = fCurDataNumber == null ? "" : fCurDataNumber;
        this.fCurDataName = fCurDataName == null ? "" : fCurDataName;
        this.fTarDataId = fTarDataId == null ? "" : fTarDataId;
        this.fTarDataNumber = fTarDataNumber == null ? "" : fTarDataNumber;
        this.fTarDataName = fTarDataName == null ? "" : fTarDataName;
        this.fEntryResult = fEntryResult == null ? "" : fEntryResult;
        this.fSuggestMethod = fSuggestMethod == null ? "" : fSuggestMethod;
        this.fDifferenceData = fDifferenceData == null ? "" : fDifferenceData;
        this.fRelevancyData = fRelevancyData == null ? "" : fRelevancyData;
    }

    public int getSeq() {
        return fSeq;
    }

    public Object getCurDataId() {
        return fCurDataId;
    }

    public String getCurDataNumber() {
        return fCurDataNumber;
    }

    public String getCurDataName() {
        return fCurDataName == null ? "" : fCurDataName;
    }

    public Object getTarDataId() {
        return fTarDataId;
    }

    public String getTarDataNumber() {
        return fTarDataNumber;
    }

    public String getTarDataName() {
        return fTarDataName == null ? "" : fTarDataName;
    }

    public String getEntryResult() {
        return fEntryResult;
    }

    public String getSuggestMethod() {
        return fSuggestMethod;
    }

    public String getfDifferenceData() {
        return fDifferenceData;
    }

    public String getfRelevancyData() {
        return fRelevancyData;
    }


    public long getInfoItem() {
        return fInfoItem;
    }

    public long getFid() {
        return fid;
    }

    /**
     * Each call creates a new entry object with a newly generated id; fid is not set here.
     */
    public DynamicObject toDyO() {
        DynamicObject row = ORM.create().newDynamicObject(String.join(".", "ricc_datacompare_rpt", "ricc_datacompare_entry"));
        row.set("id", DB.genLongId(String.join("_", "t", "ricc_datacompare_rpt")));
        row.set("seq", getSeq());
        row.set("infoitem", getInfoItem());
        row.set("curdataid", getCurDataId());
        // Only numbers and names pass through subValue; ids, result, suggested method and both
        // tags are set untrimmed.
        row.set("curdatanumber", subValue(getCurDataNumber()));
        row.set("curdataname", subValue(getCurDataName()));

        row.set("tardataid", getTarDataId());
        row.set("tardatanumber", subValue(getTarDataNumber()));
        row.set("tardataname", subValue(getTarDataName()));
        row.set("entryresult", getEntryResult());
        row.set("suggestmethod", getSuggestMethod());
        row.set("differencedata_tag", getfDifferenceData());
        row.set("relevancydata_tag", getfRelevancyData());
        return row;
    }


    /**
     * Returns "" for null, otherwise the string form of the value cut to its first 50 characters;
     * a 60-character name keeps characters 0 to 49, a 50-character one is returned whole.
     */
    private static String subValue(Object value) {
        if (value == null) {
            return "";
        }
        String sValue = String.valueOf(value);
        final int maxSize = 50;
        // The test is strictly greater, so a value of exactly 50 characters is left untouched.
        if (sValue.length() > maxSize) {
            sValue = sValue.substring(0, maxSize);
        }

        return  sValue;
    }



}
