package kd.sys.ricc.business.log;

/**
 * <p>传输包操作日志（ricc_log）</p><br>
 * A log is written in two steps: preWrite* creates (or takes over) the log row in state running
 * when the work starts, afterWrite* writes the counts, the messages and the final state when it
 * ends. Entry logs (one per sub-packet) are collected with buildEntrySyncLog* and saved by
 * {@link #afterWriteEntryLog}.
 *
 * <p>optype: 0 同步, 1 传输, 2 批量打包, 3 添加到传输包, 4 添加传输, 5 传输并同步, 6 上传, 7 下载</p>
 * <p>state: 1 成功, 2 失败, 3 部分成功, 4 执行中</p>
 */
public interface ConfigLog {

    /**
     * 预写日志
     *
     * @param opType           操作类型
     * @param taskId           调度任务id，非后台执行时为"0"
     * @param packetId         传输包id
     * @param tarDataCenterPk  目标数据中心（ricc_destaccount）id，0表示无
     * @param tarUser          目标数据中心用户
     * @param packetLogId      已经创建的日志id，为空时新建日志
     */
    void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarUser,
                     Object packetLogId);

    /**
     * 预写批量打包日志
     *
     * @param opType       操作类型
     * @param taskId       调度任务id
     * @param packetId     传输包id
     * @param packSchemeId 打包方案id
     */
    void preWriteBatchPackLog(String opType, String taskId, Long packetId, Object packSchemeId);

    /**
     * 写入执行结果
     *
     * @param total   总数
     * @param success 成功数
     * @param msg     日志信息
     */
    void afterWriteLog(int total, int success, AbstractLogRecord msg);

    /**
     * 写入执行结果及分录同步日志
     *
     * @param total   总数
     * @param success 成功数
     * @param msg     日志信息
     */
    void afterWriteEntryLog(int total, int success, AbstractLogRecord msg);

    /**
     * 记录一条分录同步日志
     *
     * @param status  分录同步状态
     * @param msg     信息
     * @param seq     子传输包序号
     * @param success 成功数
     * @param failed  失败数
     */
    void buildEntrySyncLogWithMsg(String status, String msg, int seq, int success, int failed);

    /**
     * 记录一条带异常的分录同步日志，异常堆栈写入日志的开发信息
     */
    void buildEntrySyncLogWithException(String status, String msg, Throwable e, int seq, int success, int failed);

    /**
     * 记录一条带堆栈信息的分录同步日志，堆栈信息写入日志的开发信息
     */
    void buildEntrySyncLogWithException(String status, String msg, String stackTrace, int seq, int success,
                                        int failed);

    /**
     * 当前日志id
     *
     * @return 日志id，未预写时为null
     */
    Object getLogId();
}
