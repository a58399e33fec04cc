/*
 * Runs a named remote service method, returns its result and writes a readable trace of the call
 * to the log. The parameter-object overload logs the parameters and passes their parts to the
 * explicit overload. That overload uses the cloud number to choose a business-cloud dispatch or a
 * platform dispatch, times the call and collects progress text in a builder. The collected text
 * and the total elapsed time are logged in a finally block on success and on failure, and any
 * failure is rethrown as RiccBizException.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 调用微服务处理类
 *
 */
public class MicroServiceHandler {
    protected static Log logger = LogFactory.getLog(MicroServiceHandler.class);

    /**
     * 执行微服务
     */
    public Object execute(MicroServiceParam microServiceParam) {
        // Logs the whole parameter object before delegating, so its contents reach the log even
        // when the call later fails.
        StringBuilder log = new StringBuilder(ResManager.loadKDString("微服务参数：",
                "MicroServiceHandler_13", "sys-ricc-platform", new Object[0]));
        logger.info(log.append(microServiceParam).toString());
        return this.execute(microServiceParam.getCloudNumber(), microServiceParam.getAppNumber(), microServiceParam.getServiceName(), microServiceParam.getMethodName(), microServiceParam.getParas());
    }

    /**
     * 执行微服务
     *
     * @param cloudNumber 云编码
     * @param appNumber   应用编码
     * @param serviceName 微服务全路径
     * @param methodName  微服务名
     * @param paras       微服务参数
     */
    public Object execute(String cloudNumber, String appNumber, String serviceName, String methodName, Object... paras) {
        // begin times the whole method for the final summary; beginMicroService below times only
        // the remote call.
        long begin = System.currentTimeMillis();
        logger.info(String.format("执行实施配置中心微服务MicroServiceHandler：%s", begin));
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行微服务", "MicroServiceHandler_0", "sys-ricc-platform", new Object[0]));
        Object result = null;
        try {
            // 内部标准云编码
            List<String> list = new ArrayList<>(4);
            list.add("WFS");
            list.add("DEV");
            list.add("EIP");
            list.add("SYS");
            String inCloudNumber = cloudNumber;
            // The match is exact and case-sensitive: "SYS" takes the platform branch, but "sys"
            // keeps its value and goes to invokeBizService.
            if (list.contains(cloudNumber)) {
                // 内部标准云编码：调用平台标准微服务
                inCloudNumber = null;
            }

            long beginMicroService = System.currentTimeMillis();
            logger.info(String.format("调用微服务接口：%s", beginMicroService));
            if (StringUtils.isNotEmpty(inCloudNumber)) {
                sb.append(String.format(ResManager.loadKDString(
                        "执行%1$s云下%2$s应用的微服务接口。", "MicroServiceHandler_1", "sys-ricc-platform", new Object[0]),
                        cloudNumber, appNumber)).append(',');
                // The cloud number is passed lower-cased, so "ABC" is dispatched as "abc"; the
                // original casing is still used in the summary text.
                result = DispatchServiceHelper.invokeBizService(cloudNumber.toLowerCase(),  appNumber, serviceName, methodName, paras);
            } else {
                // 执行平台应用的微服务
                sb.append(String.format(ResManager.loadKDString(
                        "执行平台“%1$s”应用的微服务接口，",
                        "MicroServiceHandler_2", "sys-ricc-platform", new Object[0]), appNumber));
                // Platform services are addressed by app number alone; the cloud number is not
                // passed on this branch.
                result = DispatchServiceHelper.invokeBOSService(appNumber, serviceName, methodName, paras);
            }
            long endMicroService = System.currentTimeMillis();
            logger.info(String.format("微服务接口调用完成：%s", endMicroService));
            sb.append(String.format(ResManager.loadKDString(
                    "执行微服务接口耗时%s微服务执行完毕。", "MicroServiceHandler_5",
                    "sys-ricc-platform", new Object[0]), endMicroService - beginMicroService));
            if (result != null) {
                sb.append(StringUtils.addPeriodIfMissing(
                        ResManager.loadKDString("微服务接口返回结果为：%s", "MicroServiceHandler_7", "sys-ricc-platform",
                        new Object[]{result})));
            } else {
                sb.append(ResManager.loadKDString("微服务接口无返回值。", "MicroServiceHandler_8", "sys-ricc-platform", new Object[0]));
            }
        } catch (Exception e) {
            // Any exception from either dispatch is added to the summary text and rethrown
            // wrapped, with the original as its cause, so result is not returned on failure.
            sb.append(String.format(ResManager.loadKDString("微服务（%1$s-%2$s-%3$s）执行失败，原因：%4$s。",
                    "MicroServiceHandler_9",
                    "sys-ricc-platform", new Object[0]), cloudNumber, appNumber, methodName, e.getMessage()));
            throw new RiccBizException(
                    String.format(ResManager.loadKDString("执行微服务失败：%s", "MicroServiceHandler_11", "sys-ricc-platform", new Object[0]),
                            e.getMessage()), e);
        } finally {
            // Runs on success and failure alike, so the summary is always logged with the total
            // time; a call that takes 120 ms ends the summary with "120ms。".
            long end = System.currentTimeMillis();
            logger.info(String.format("实施配置中心微服务MicroServiceHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("MicroServiceHandler耗时：", "MicroServiceHandler_12", "sys-ricc-platform", new Object[0])).append(end - begin)
                    .append("ms。");
            logger.info(sb.toString());
        }
        return result;
    }
}
