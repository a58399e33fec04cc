/*
 * Base class for actions on a scheme configuration entry. execute runs beforeDoAction, then
 * doAction unless isOver returns true, then afterDoAction. Before and after the work,
 * updateActionData writes status, message, progress, start and end times and elapsed time to the
 * T_RICC_SCHEMECONENTRY row whose FENTRYID equals id. Status starts at 1 and is set to 2 before
 * the work, 3 when isOver returns true and 4 when the work throws. Subclasses implement doAction,
 * and the progress and msg values they set are saved by the next updateActionData call.
 */
package kd.sys.ricc.business.schemeconfig;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

public abstract class AbstractIscInitAction implements Action {

    private static final Log logger = LogFactory.getLog(AbstractIscInitAction.class);

    protected static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");

    private Long id;
    private String name;
    private int status = 1;
    /**
     * Holds message text that is saved as FIMPLEDETAILS_TAG; execute appends the exception details
     * here on failure.
     */
    private StringBuilder msg = new StringBuilder();
    private Date startTime;
    private Date endTime;
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public StringBuilder getMsg() {
        return msg;
    }

    @Override
    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean isOver() {
        // Returns false here, so doAction runs unless a subclass overrides this.
        return false;
    }

    /**
     * 操作
     */
    protected abstract void doAction();

    /**
     * 操作后的处理
     */
    protected void afterDoAction() {
        // 结束时间
        setEndTime(new Date());
        // 更新数据
        updateActionData();
    }

    /**
     * 操作前的处理
     */
    protected void beforeDoAction() {
        // The start time must be set before updateActionData, which reads getStartTime().getTime()
        // to compute the elapsed time.
        setStartTime(new Date());
        setStatus(2);
        // 更新一次响应数据
        updateActionData();
    }

    /**
     * 更新响应数据
     */
    protected void updateActionData() {
        StringBuilder sqlBuffer = new StringBuilder();
        // Placeholders are positional, so each SqlParameter must be added in the same order as its
        // "?" is appended; the names are only labels.
        sqlBuffer.append("UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.INTEGER, getStatus()));
        sqlBuffer.append(",FIMPLEDETAILS_TAG = ?");
        paraList.add(new SqlParameter(":FIMPLEDETAILS_TAG", Types.VARCHAR, getMsg().toString()));
        sqlBuffer.append(",FPROGRESS = ? ");
        paraList.add(new SqlParameter(":FPROGRESS", Types.INTEGER, getProgress()));
        sqlBuffer.append(",FSTARTTIME = ? ");
        paraList.add(new SqlParameter(":FSTARTTIME", Types.DATE, getStartTime()));
        sqlBuffer.append(",FENDTIME = ? ");
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, getEndTime()));
        sqlBuffer.append(",FUSEDTIMES = ? ");
        // Elapsed time runs from the start time to now, so the value saved before the work is near
        // zero and the one saved after covers the whole run.
        String subTimes = TimeCostUtil.getUsedTime(getStartTime().getTime(), System.currentTimeMillis());
        paraList.add(new SqlParameter(":FUSEDTIMES", Types.VARCHAR, subTimes));
        sqlBuffer.append("WHERE FENTRYID = ? ");
        paraList.add(new SqlParameter(":FENTRYID", Types.BIGINT, getId()));
        // requiresNew saves the row in its own transaction, independent of any caller transaction.
        // On failure it logs, marks that transaction for rollback and rethrows as
        // RiccBizException.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(SYS_DB_ROUTE, sqlBuffer.toString(), paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception ex) {
                logger.error(ex);
                handle.markRollback();
                throw new RiccBizException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void execute() {
        // Runs outside the try, so a failure while saving the start state propagates from execute
        // without status 4 being recorded.
        beforeDoAction();
        try {
            if (isOver()) {
                setStatus(3);
            } else {
                doAction();
            }
        } catch (Exception e) {
            // The exception is recorded as status 4 plus a localized message with the exception
            // detail, ending in a period, and is not rethrown.
            setStatus(4);
            getMsg().append(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("任务%1$s执行发生异常，异常原因%2$s", "AbstractIscInitAction_0", "sys-ricc-platform", new Object[0]), getName(), CommonUtil.getExceptionDetailInfo(e))));
        }
        // Runs after both success and failure, saving the end time and final status; if this
        // update fails, its exception leaves execute.
        afterDoAction();
    }

}
