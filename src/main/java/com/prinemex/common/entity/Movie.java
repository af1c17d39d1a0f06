/*
 * Subclass of DriveMovie that types the same row as a movie-library entry, with a constructor that
 * sets the owner and title.
 */
package com.prinemex.common.entity;

import lombok.NoArgsConstructor;

/**
 * 电影库视图下的 wp_drive_movie 行
 */
@NoArgsConstructor
public class Movie extends DriveMovie {

    public Movie(Long userId, String title) {
        setUserId(userId);
        setTitle(title);
    }
}
