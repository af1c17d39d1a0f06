package com.prinemex.common.dal.dataobject;

import com.prinemex.common.entity.Drive;

/**
 * wp_drive 行（数据层名称）
 */
public class DriveDO extends Drive {
}
