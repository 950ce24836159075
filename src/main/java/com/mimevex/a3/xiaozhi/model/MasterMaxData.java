/*
 * modules is typed List<Object>, so its entries are read only as plain Objects. Both null and
 * empty mean no modules.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.List;

/**
 * 设备固件版本检查结果：modules 非空表示有更新
 */
public class MasterMaxData {

    private String version;
    private List<Object> modules;

    public String getVersion() {
        return version;
    }

    public List<Object> getModules() {
        return modules;
    }
}
