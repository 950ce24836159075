/*
 * Reading an index needs at least that many items, so reading [4] needs a list of five or more.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 设备硬件信息：[2] SN，[3] IP，[4] MAC
 */
public class PuddingInfoData {

    private List<InfoItem> list;

    public List<InfoItem> getList() {
        return list;
    }
}
