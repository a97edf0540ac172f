package org.bratabex.mysql.load;

import java.util.List;
import java.util.Map;

import org.bratabex.mysql.dds.DbConnInfo;

/**
 * 通用的数据加载器，所有业务侧的加载器应实现或者扩展当前类
 *
 */
public interface DataLoader {

    /**
     * Key under which loadByMainInfo stores the hospital ID in its result. The value is null when
     * no hospital column is configured or the main row has no value there. The SQL methods run
     * against whichever database is bound to the current thread, and that binding stays until
     * DbIdentifier.clear is called.
     */
    String HOSP_ID_KEY = "_HOSPITAL_ID_";

    /**
     * 设置当前数据库配置信息
     * 由于依赖于ThreadLocal，因此需手动清除
     *
     * @param dbName 数据库标识
     */
    void refreshDbContext(String dbName);

    /**
     * 根据SQL指定的条件从数据库中查找数据总量
     *
     * @param sql SQL语句不包含Order语句，如：select JZLSH from YZ01_JZXX where JZKSSJ>='2003-01-01'
     * @return 返回结果集总记录
     */
    int countBySql(String sql);

    /**
     * 根据SQL指定的条件从数据库查找最大值
     *
     * @param sql SQL语句不包含Order语句，如：select max(JZLSH) from YZ01_JZXX where JZKSSJ>='2003-01-01'，或 select max(JZLSH) MAX_JZLSH from YZ01_JZXX，
     *            二者最终最大的结果相同，如果结果集为空，则返回null
     * @return 返回查找到的最大值，如果结果集为空则为null
     */
    Long maxBySql(String sql);

    /**
     * 根据SQL查询
     *
     * @param sql 完成的SQL，如：select * from YZ01_JZXX where JZKSSJ>='2003-01-01' order by JZLSH  limit 0,100
     * @return 返回数据集合，每一行为表中对应的字段名称和值
     */
    List<Map<String, Object>> selectBySql(String sql);

    /**
     * 根据ID加载数据
     *
     * @param sourceType sourceType
     * @param dbName     dbName
     * @param pId        pId
     * @return 对应的记录
     */
    Map<String, Object> loadByMainId(String sourceType, String dbName, String pId);

    /**
     * 根据ID加载数据
     *
     * @param config   加载配置信息
     * @param connInfo connInfo
     * @param pId      pId
     * @return 对应的记录
     */
    Map<String, Object> loadByMainId(LoadConfig config, DbConnInfo connInfo, String pId);

    /**
     * 根据主记录信息加载数据
     *
     * @param sourceType sourceType
     * @param dbName     dbName
     * @param mainInfo   mainInfo
     * @return 解析完成的同步数据
     */
    Map<String, Object> loadByMainInfo(String sourceType, String dbName, Map<String, Object> mainInfo);

    /**
     * 根据主记录信息加载数据
     *
     * @param config   加载配置信息
     * @param connInfo connInfo
     * @param mainInfo 主表信息
     * @return 解析完成的同步数据
     */
    Map<String, Object> loadByMainInfo(LoadConfig config, DbConnInfo connInfo, Map<String, Object> mainInfo);
}
