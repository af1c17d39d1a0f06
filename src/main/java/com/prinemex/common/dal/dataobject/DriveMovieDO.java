package com.prinemex.common.dal.dataobject;

import com.prinemex.common.entity.DriveMovie;

/**
 * wp_drive_movie 行（数据层名称）
 */
public class DriveMovieDO extends DriveMovie {
}
