/*
 * Formats the span between two millisecond timestamps as localized text, led by the largest unit
 * that is not zero, so hours and minutes show whole seconds and spans under a minute show
 * fractional seconds.
 */
package kd.sys.ricc.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 耗时计算工具类
 */
public class TimeCostUtil {

    private TimeCostUtil() {
    }

    /**
     * 计算耗时文本，例如“1小时2分3秒”“2分0秒”“3.25秒”
     *
     * @param startTime 开始时间（毫秒）
     * @param endTime   结束时间（毫秒）
     * @return 耗时
     */
    public static String getUsedTime(long startTime, long endTime) {
        // An end before the start is clamped to zero, so the result is then "0秒" and never
        // negative.
        long cost = Math.max(0L, endTime - startTime);
        long hours = cost / 3600000L;
        long minutes = cost % 3600000L / 60000L;
        // The remainder under one minute; e.g. 3723500 ms gives hours 1, minutes 2, millis 3500,
        // printed as "1小时2分3秒" because the seconds are truncated.
        long millis = cost % 60000L;
        if (hours > 0) {
            return String.format(ResManager.loadKDString("%1$s小时%2$s分%3$s秒", "TimeCostUtil_0", "sys-ricc-platform"),
                    hours, minutes, millis / 1000L);
        }
        if (minutes > 0) {
            return String.format(ResManager.loadKDString("%1$s分%2$s秒", "TimeCostUtil_1", "sys-ricc-platform"),
                    minutes, millis / 1000L);
        }
        // Under a minute the seconds keep millisecond precision: 3250 ms becomes 3.250,
        // stripTrailingZeros makes it 3.25, 3000 ms gives "3", and toPlainString keeps exponent
        // notation out of the text.
        return String.format(ResManager.loadKDString("%s秒", "TimeCostUtil_2", "sys-ricc-platform"),
                BigDecimal.valueOf(millis, 3).stripTrailingZeros().toPlainString());
    }
}
