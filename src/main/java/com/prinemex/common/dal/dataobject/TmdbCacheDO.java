/*
 * Lombok bean for the cached TMDB metadata of one movie, keyed by movieId and userId. It holds the
 * remote TMDB image paths and the stored copies, along with scrape status and cache time.
 */
package com.prinemex.common.dal.dataobject;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * TMDB 刮削缓存（wp_tmdb_cache 表），每部电影一行；localPosterUrl/localBackdropUrl 为加密的 MinIO 地址
 */
@Data
public class TmdbCacheDO {
    private Long id;
    private Long movieId;
    private Long userId;
    private Long tmdbId;
    private String title;
    private String originalTitle;
    private String overview;
    private String releaseDate;
    private String posterPath;
    private String backdropPath;
    private String localPosterUrl;
    private String localBackdropUrl;
    /**
     * Held as a whole number, so any fractional TMDB score must be converted before it is stored.
     */
    private Integer tmdbRating;
    private Integer voteCount;
    private Integer runtime;
    private String genres;
    private String directors;
    private String casts;
    private String originalLanguage;
    private String productionCountries;
    private LocalDateTime cacheTime;
    private String status;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
