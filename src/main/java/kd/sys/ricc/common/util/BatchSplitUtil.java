/*
 * Splits a list into consecutive, order-preserving batches so large sets can be processed in
 * chunks.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分批工具类
 */
public class BatchSplitUtil {

    private BatchSplitUtil() {
    }

    /**
     * 按批次大小拆分集合，保持原有顺序；批次大小不大于0时整体作为一批，空集合返回空列表
     *
     * @param list      待拆分集合
     * @param batchSize 每批数量
     * @return 批次列表
     */
    public static <T> List<List<T>> splitBatch(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return batches;
        }
        int size = batchSize <= 0 ? list.size() : batchSize;
        for (int start = 0; start < list.size(); start += size) {
            int end = Math.min(start + size, list.size());
            // Each batch is copied out of subList, so it stays valid if the source list changes
            // later. Example: five items with batchSize 2 give [a,b], [c,d], [e]; batchSize 0
            // gives one batch of five.
            batches.add(new ArrayList<>(list.subList(start, end)));
        }
        return batches;
    }
}
