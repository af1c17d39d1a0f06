/*
 * Stores each user's link icons and their logo URLs. Methods that take a userId act only on that
 * owner's rows. findById, updateLogoUrl and findAllLogoUrls match without an owner check.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.entity.Icon;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_icon 数据访问
 */
@Repository
public class IconRepository {

    private static final BeanPropertyRowMapper<Icon> MAPPER = new BeanPropertyRowMapper<>(Icon.class);

    private final JdbcTemplate jdbc;

    public IconRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Long insert(Icon icon) {
        // create_time and update_time come from the icon as given, not from the database. The
        // generated id is returned but not copied onto the icon.
        return RowMaps.insert(jdbc, "INSERT INTO wp_icon (user_id, name, url, internal_url, link_type, description,"
                + " sort_order, status, logo_url, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                icon.getUserId(), icon.getName(), icon.getUrl(), icon.getInternalUrl(), icon.getLinkType(),
                icon.getDescription(), icon.getSortOrder(), icon.getStatus(), icon.getLogoUrl(), icon.getCreateTime(),
                icon.getUpdateTime());
    }

    public Icon findById(Long id) {
        return jdbc.query("SELECT * FROM wp_icon WHERE id = ?", MAPPER, id).stream().findFirst().orElse(null);
    }

    public Icon findByIdAndUserId(Long id, Long userId) {
        // Returns null when the icon is missing or belongs to another user.
        return jdbc.query("SELECT * FROM wp_icon WHERE id = ? AND user_id = ?", MAPPER, id, userId)
                .stream().findFirst().orElse(null);
    }

    /** 按排序值（小的在前）再按ID */
    public List<Map<String, Object>> queryByUserId(Long userId) {
        return jdbc.query("SELECT * FROM wp_icon WHERE user_id = ? ORDER BY sort_order, id", RowMaps.CAMEL, userId);
    }

    /** null 参数保留原值 */
    public boolean update(Long id, Long userId, String name, String url, String internalUrl, String linkType,
                          String description, Integer sortOrder) {
        // A null argument keeps its column; another user's icon is left unchanged, and update_time
        // is not touched here.
        return jdbc.update("UPDATE wp_icon SET name = COALESCE(?, name), url = COALESCE(?, url),"
                + " internal_url = COALESCE(?, internal_url), link_type = COALESCE(?, link_type),"
                + " description = COALESCE(?, description), sort_order = COALESCE(?, sort_order)"
                + " WHERE id = ? AND user_id = ?", name, url, internalUrl, linkType, description, sortOrder, id,
                userId) > 0;
    }

    public void updateLogoUrl(Long id, String logoUrl) {
        // Matches by id only; a null logoUrl clears the column.
        jdbc.update("UPDATE wp_icon SET logo_url = ? WHERE id = ?", logoUrl, id);
    }

    public boolean delete(Long id, Long userId) {
        return jdbc.update("DELETE FROM wp_icon WHERE id = ? AND user_id = ?", id, userId) > 0;
    }

    public List<String> findAllLogoUrls() {
        // Collects logo URLs across all users and skips null and empty values; duplicates are
        // kept.
        return jdbc.queryForList("SELECT logo_url FROM wp_icon WHERE logo_url IS NOT NULL AND logo_url <> ''",
                String.class);
    }
}
