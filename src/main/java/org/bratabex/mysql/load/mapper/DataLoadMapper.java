/*
 * Runs SQL against MySQL through MyBatis, mixing raw ${} text substitution, which pastes names or
 * whole statements into the query, with #{} bound parameters for values. Generic methods count,
 * aggregate or list the rows of any caller-built statement. Other methods fetch a main record and
 * its child rows by column value. The two ImRecord queries page through a table in batches of at
 * most 1000.
 */
package org.bratabex.mysql.load.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.bratabex.mysql.load.ImRecord;

public interface DataLoadMapper {

    /**
     * Wraps any query as the derived table t, so its rows can be counted without changing it.
     */
    @Select("select count(*) from (${sql}) t")
    int selectCount(@Param("sql") String sql);

    /**
     * Returns the single value of the caller's statement, typed by the driver, so callers must
     * cast it.
     */
    @Select("${sql}")
    Object selectMax(@Param("sql") String sql);

    @Select("${sql}")
    List<Map<String, Object>> selectBySql(@Param("sql") String sql);

    /**
     * Returns only the first matching row; with no match the result is null.
     */
    @Select("select * from ${dbName}.${mainTable} where ${mainColumn} = #{mainId} limit 1")
    Map<String, Object> findMainInfo(@Param("dbName") String dbName, @Param("mainTable") String mainTable, @Param("mainColumn") String mainColumn, @Param("mainId") String mainId);

    /**
     * Returns every row whose foreign column equals the value, or an empty list.
     */
    @Select("select * from ${dbName}.${tableName} where ${foreignColumn} = #{value}")
    List<Map<String, Object>> selectByPrimaryId(@Param("dbName") String dbName, @Param("tableName") String tableName, @Param("foreignColumn") String foreignColumn, @Param("value") String primaryValue);

    /**
     * Keyset paging: pass the largest id of the last batch to get the next one, e.g. 2000 returns
     * ids 2001 onward, at most 1000 rows.
     */
    @Select("SELECT `id`, `update_time`, `hospital_id`, `base_id`\n" +
            "FROM ${dbName}.${tableName}\n" +
            "WHERE `id` > #{maxId}\n" +
            "ORDER BY `id` asc LIMIT 1000\n")
    List<ImRecord> selectImRecordCreatesById(@Param("dbName") String dbName, @Param("tableName") String tableName, @Param("maxId") Long maxId);

    /**
     * Finds already-paged rows (id up to maxId) changed in the window, which excludes leftTime and
     * includes rightTime, so back-to-back windows never return a row twice.
     */
    @Select("SELECT `id`, `update_time`, `hospital_id`, `base_id`\n" +
            "FROM ${dbName}.${tableName}\n" +
            "WHERE `id` <= #{maxId}\n" +
            "and `update_time` > #{leftTime} and `update_time` <= #{rightTime}\n" +
            "ORDER BY `update_time` asc LIMIT 1000\n")
    List<ImRecord> selectImRecordUpdatesByIdAndUpdateTime(@Param("dbName") String dbName, @Param("tableName") String tableName, @Param("maxId") Long maxId, @Param("leftTime") String leftTime, @Param("rightTime") String rightTime);

}
