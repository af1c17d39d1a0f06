/*
 * Plain Lombok bean that BeanPropertyRowMapper fills by matching column names such as
 * recommend_date to recommendDate.
 */
package com.prinemex.common.dal.dataobject;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 每日推荐（wp_daily_recommend 表）：一个用户一天一行，movieIds 为逗号分隔的电影ID
 */
@Data
public class DailyRecommendDO {
    private Long id;
    private Long userId;
    private LocalDate recommendDate;
    private String movieIds;
    private LocalDateTime createTime;
}
