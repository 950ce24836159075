/*
 * Map values are Double, so a record id read from the map needs a conversion such as intValue():
 * 37.0 becomes 37.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;
import java.util.Map;

/**
 * 添加收藏的结果：list[0] 为 {"资源或专辑id": 收藏记录id}
 */
public class XFAddCollectionResponseData {

    private List<Map<String, Double>> list;

    public List<Map<String, Double>> getList() {
        return list;
    }
}
