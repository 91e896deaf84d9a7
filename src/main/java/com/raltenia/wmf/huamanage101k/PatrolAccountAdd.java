package com.raltenia.wmf.huamanage101k;

/**
 * 巡检员管理 - 添加/修改巡检员页面: the checkpoint form of NodeManagerAdd, saved to /api/v1/patrolmans.
 * "type" is "add" or "modify"; in modify mode "map" is the row PatrolAccount built (id, name,
 * departmentId, department, card, remarks, time).
 */
public class PatrolAccountAdd extends NodeManagerAdd {
    public PatrolAccountAdd() {
        super("巡检员", "/api/v1/patrolmans");
    }
}
