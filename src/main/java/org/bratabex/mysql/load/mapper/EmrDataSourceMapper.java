/*
 * Reads schema metadata and hospital, organization and user rows from MySQL. selectAllDatabases
 * finds schema names containing a given substring, bypassing and flushing the MyBatis cache so
 * each call sees current schemas. tablesByDatabase and findAllFieldsInDatabase list the tables and
 * columns of one schema from INFORMATION_SCHEMA. The remaining queries splice the schema name into
 * the SQL text as ${dbName}, so it must be a valid schema name rather than a bound value.
 */
package org.bratabex.mysql.load.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.bratabex.mysql.load.EmrField;
import org.bratabex.mysql.load.EmrTable;
import org.bratabex.mysql.load.HospitalInfo;
import org.bratabex.mysql.load.ImDoctor;

public interface EmrDataSourceMapper {


    /**
     * 查找数据库名称
     *
     * @return 数据库名称
     */
    @Select("SELECT DISTINCT TABLE_SCHEMA FROM INFORMATION_SCHEMA.`TABLES` WHERE TABLE_SCHEMA LIKE  concat('%', #{ instanceRule },'%' ) ")
    @Options(useCache = false, flushCache = Options.FlushCachePolicy.TRUE)
    List<String> selectAllDatabases(@Param("instanceRule") String ruleStr);

    /**
     * 根据数据库查找表
     *
     * @param database 库名
     * @return 表名称
     */
    @Select({"<script>",
            "SELECT table_name as table_name, table_comment as table_display_name ",
            "FROM INFORMATION_SCHEMA.`TABLES` ",
            "WHERE TABLE_SCHEMA = #{ database } ",
            "</script>"
    })
    List<EmrTable> tablesByDatabase(@Param("database") String database);

    /**
     * 获取所有字段
     * @param database 库名
     * @return 所有字段
     */
    @Select({"<script>",
            " SELECT DISTINCT TABLE_NAME 'table_name', COLUMN_NAME AS 'field_name', COLUMN_COMMENT AS 'field_display_name', ",
            " ORDINAL_POSITION AS 'display_order', DATA_TYPE AS 'data_type'",
            " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = #{database}",
            "</script>"})
    List<EmrField> findAllFieldsInDatabase(@Param("database") String database);

    /**
     * Left joins keep hospitals that lack a province, city, area or permission row, leaving those
     * columns null; product_sec_enabled is 1 exactly when the filtered permission subquery
     * matched. Only hospitals with an id above hospitalId are returned, so passing the largest id
     * already seen fetches newer ones, e.g. 120 yields 121 onward. There is no ORDER BY or LIMIT.
     * If several permission rows match one hospital, that hospital appears once per row.
     */
    @Select("select\n" +
            "h.hospital_id as id,\n" +
            "h.fid as pid,\n" +
            "h.lat as lat,\n" +
            "h.lng as lng,\n" +
            "h.hospital_name as title,\n" +
            "h.control_level as stype,\n" +
            "h.hospital_type as htype,\n" +
            "IF(pr.id is NULL, 0, 1) as product_sec_enabled,\n" +
            "h.is_enable_new_product as product_ng_enabled,\n" +
            "h.hospital_level_id as hospital_level,\n" +
            "h.service_start_time as service_start_time,\n" +
            "h.service_end_time as service_end_time,\n" +
            "p.fullname as prov_name, p.adcode as prov_code,\n" +
            "c.fullname as city_name, c.adcode as city_code,\n" +
            "a.fullname as area_name, a.adcode as area_code\n" +
            "from ${dbName}.t_hospital h\n" +
            "left join ${dbName}.t_province p on p.province_id = h.province_id\n" +
            "left join ${dbName}.t_city c on c.city_id = h.city_id\n" +
            "left join ${dbName}.t_area a on a.area_id = h.area_id\n" +
            "left join (SELECT id, hospital_id FROM ${dbName}.t_hospital_permission_rel where hospital_permission_id = 13 and state = 0) pr ON pr.hospital_id = h.hospital_id\n" +
            "where h.hospital_id > #{hospitalId}\n")
    List<HospitalInfo> selectFreshHospitals(@Param("dbName") String dbName, @Param("hospitalId") Integer hospitalId);

    /**
     * Rows whose trauma_union_flag is NULL are left out too, because != against NULL is never true
     * in SQL.
     */
    @Select("SELECT `org_id` FROM ${dbName}.`org_info` WHERE `trauma_union_flag` != 1\n")
    List<Integer> selectNotUnionHospitals(@Param("dbName") String dbName);

    /**
     * doctorIds is pasted as raw text inside IN (...), so it must be a non-empty comma-separated
     * id list such as 3,7,9.
     */
    @Select("SELECT user_id as doctor_id, nick_name, phone_number as phone\n" +
            "from ${dbName}.sys_user WHERE user_id IN (${doctorIds})\n")
    List<ImDoctor> selectDoctorByIds(@Param("dbName") String dbName, @Param("doctorIds") String doctorIds);
}
