/*
 * Loads a main record with its related rows from a database chosen per thread, and runs ad hoc
 * count, max and select queries on whatever database the thread currently holds. A load binds the
 * DbConnInfo to the thread through DbIdentifier and reads the main row when given an id. It then
 * fetches each main join's tables by that join's key value, nests and concatenates them as the
 * LoadConfig says, and adds the main row, its id and a hospital id. The tables of one join are
 * read inline, or on a short-lived pool when there are more than three.
 */
package org.bratabex.mysql.load;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cn.hutool.core.thread.NamedThreadFactory;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bratabex.mysql.dds.DbConnInfo;
import org.bratabex.mysql.dds.DbConnInfoFactory;
import org.bratabex.mysql.dds.DbIdentifier;
import org.bratabex.mysql.load.exception.MainInfoNotFoundException;
import org.bratabex.mysql.load.mapper.DataLoadMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DefaultDataLoader implements DataLoader {


    private static final Logger log = LoggerFactory.getLogger(DefaultDataLoader.class);

    /**
     * Mapper on the emr session template, so each query takes its connection from
     * DynamicDataSource and needs the thread's DbIdentifier set first.
     */
    private final DataLoadMapper dataLoadMapper;

    private final DbConnInfoFactory dbConnInfoFactory;

    private final LoadConfigFactory loadConfigFactory;

    private final HospitalIdProvider hospitalIdProvider;

    /**
     * 激活使用的数据库
     *
     * @param dbName 数据库标识
     */
    @Override
    public void refreshDbContext(String dbName) {
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(dbName);
        // A null lookup throws IllegalArgumentException before the thread context is touched, so
        // the earlier binding stays in place.
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        DbIdentifier.setIdentifierInfo(connInfo);
    }

    /**
     * 根据SQL指定的条件统计总量
     *
     * @param sql SQL语句不包含Order语句，如：select JZLSH from YZ01_JZXX where JZKSSJ>='2003-01-01'
     * @return 总计
     */
    @Override
    public int countBySql(String sql) {
        // Like maxBySql and selectBySql, this sets no context and runs on whatever database was
        // last bound to the thread, e.g. by refreshDbContext.
        return dataLoadMapper.selectCount(sql);
    }

    /**
     * 根据SQL指定的条件从数据库查找最大值
     * 支持日期、时间和数值类型，统一转换为Long
     *
     * @param sql SQL语句不包含Order语句，如：select max(JZLSH) from YZ01_JZXX where JZKSSJ>='2003-01-01'
     * @return 返回
     */
    @Override
    public Long maxBySql(String sql) {
        // An empty result, or a column type not handled below, yields null. A Date becomes its
        // epoch milliseconds, a LocalDateTime is read in the JVM default zone, and a BigDecimal
        // 12.9 becomes 12 through longValue.
        Object obj = dataLoadMapper.selectMax(sql);
        if (obj instanceof Date) {
            return ((Date) obj).getTime();
        } else if (obj instanceof LocalDateTime) {
            LocalDateTime ldt = (LocalDateTime) obj;
            return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } else if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // 其他类型暂不考虑max
        return null;
    }

    /**
     * 执行SQL查询指定的数据
     *
     * @param sql sql
     * @return 执行的结果值
     */
    @Override
    public List<Map<String, Object>> selectBySql(String sql) {
        return dataLoadMapper.selectBySql(sql);
    }

    /**
     * 根据ID加载数据
     *
     * @param dbName  dbName
     * @param mainId  pId
     * @param srcType 数据源
     * @return 对应的记录
     */
    @Override
    public Map<String, Object> loadByMainId(String srcType, String dbName, String mainId) {
        LoadConfig loadConfig = loadConfigFactory.instantByType(srcType);
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(dbName);
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        DbIdentifier.setIdentifierInfo(connInfo);
        return loadByMainId(loadConfig, connInfo, mainId);
    }

    /**
     * 根据ID加载数据
     *
     * @param config  加载配置信息
     * @param connInfo dbName
     * @param mainId  pId
     * @return 对应的记录
     */
    @Override
    public Map<String, Object> loadByMainId(LoadConfig config, final DbConnInfo connInfo, String mainId) {
        // Binding before any query makes findMainInfo and the fetches below use this database; a
        // null connInfo throws NullPointerException with this message.
        DbIdentifier.setIdentifierInfo(Objects.requireNonNull(connInfo, "数据库信息为空"));
        String dbName = connInfo.getDatabase();
        String mt = config.getMainTable();
        String mc = config.getMainColumn();
        Map<String, Object> mainInfo = dataLoadMapper.findMainInfo(dbName, mt, mc, mainId);
        // A missing main row is reported with database, table, column and id instead of loading
        // nothing.
        if (mainInfo == null) {
            throw new MainInfoNotFoundException(String.format("在主表【%s.%s】中未找到【%s = %s】的记录", dbName, mt, mc, mainId));
        }
        return loadByMainInfo(config, connInfo, mainInfo);
    }

    /**
     * 根据主记录信息加载数据
     *
     * @param dbName   dbName
     * @param mainInfo mainInfo
     * @param srcType 数据源
     * @return 解析完成的同步数据
     */
    @Override
    public Map<String, Object> loadByMainInfo(String srcType, String dbName, Map<String, Object> mainInfo) {
        LoadConfig loadConfig = loadConfigFactory.instantByType(srcType);
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(dbName);
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        DbIdentifier.setIdentifierInfo(connInfo);
        return loadByMainInfo(loadConfig, connInfo, mainInfo);
    }

    /**
     * 根据主记录信息加载数据
     *
     * @param config   加载配置信息
     * @param connInfo   dbName
     * @param mainInfo mainInfo
     * @return 解析完成的同步数据
     */
    @Override
    public Map<String, Object> loadByMainInfo(LoadConfig config, final DbConnInfo connInfo, Map<String, Object> mainInfo) {
        DbIdentifier.setIdentifierInfo(Objects.requireNonNull(connInfo, "数据库信息为空"));
        String dbName = connInfo.getDatabase();
        long startTime = Clock.systemUTC().millis();
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(32);
        // A missing main column value turns into the text "null" here.
        String mainId = String.valueOf(mainInfo.get(config.getMainColumn()));
        for (LoadConfig.JoinTable mainJoin : config.getMainJoins()) {
            String pv = Objects.toString(mainInfo.get(mainJoin.getPrimaryColumn()), "");
            // Joins whose key value is null or blank are skipped, so their tables are absent from
            // the result rather than present and empty.
            if (StringUtils.isBlank(pv)) {
                continue;
            }
            String fc = mainJoin.getForeignColumn();
            List<String> tables = mainJoin.getTableNames();
            Map<String, List<Map<String, Object>>> records = fetchRecords(config, dbName, tables, fc, pv);
            if (CollectionUtils.isNotEmpty(mainJoin.getNonEmptyTables())) {
                for (String name : mainJoin.getNonEmptyTables()) {
                    // Each listed table must have rows for this join; a table that is empty or not
                    // among the fetched ones throws IllegalArgumentException.
                    Assert.isTrue(!records.getOrDefault(name, Collections.emptyList()).isEmpty(), String.format("指定表%s记录为空", name));
                }
            }
            // 检测到重复的表属性，默认认为当前待后置的表信息为准
            records.forEach((k, v) -> {
                // Rows from the current join go first and earlier ones are appended: if join 1
                // gave table A [a1] and join 2 gives [a2], A ends as [a2, a1].
                v.addAll(dataMap.getOrDefault(k, Collections.emptyList()));
                dataMap.put(k, v);
            });
        }
        resharp(config, dataMap);
        Integer hospitalId = null;
        // 层级转换后的句柄获取
        String hColumn;
        if (StringUtils.isNotBlank(hColumn = config.getHospitalColumn())) {
            Object hValue = mainInfo.get(hColumn);
            // With no hospital column configured or a null value, the id stays null in the result.
            if (hValue != null) {
                // 所属部门直接转换为number
                try {
                    // E.g. "12" parses to 12, while "H12" throws, is ignored and leaves the id
                    // null for the provider.
                    hospitalId = Integer.valueOf(hValue.toString());
                } catch (Exception ignored) {
                }
                // 如果上一步解析失败，则尝试从解析器中解析
                if (hospitalId == null) {
                    hospitalId = hospitalIdProvider.getIdByCode(hValue.toString());
                }
                // A value that neither parses nor maps through the provider throws
                // IllegalArgumentException.
                Assert.notNull(hospitalId, "未明确医院ID");
            }
        }
        Map<String, Object> data = new HashMap<>(dataMap);
        String mt;
        mt = StringUtils.isNotBlank(mt = config.getMainTableAlias()) ? mt : config.getMainTable();
        // Stored under the alias when one is set, else under the main table name; put after the
        // copy, it replaces any table list with the same key.
        data.put(mt, mainInfo);
        data.put("sourceId", mainId);
        // 获取到的数据直接标记是否来自指定部门，用于后续过滤
        data.put(HOSP_ID_KEY, hospitalId);
        log.info("加载数据[id={}]详情耗时：{} ms", mainId, System.currentTimeMillis() - startTime);
        return data;
    }

    /**
     * Changes dataMap in place. Each join nests its child tables into the parent's rows in config
     * order, and each concat group of two or more names then gathers the later tables' rows into
     * the first one's list.
     */
    void resharp(LoadConfig config, Map<String, List<Map<String, Object>>> dataMap) {
        for (LoadConfig.TableJoin join : config.getJoins()) {
            String parent = join.getParent();
            for (LoadConfig.JoinTable child : join.getChilds()) {
                for (String tableName : child.getTableNames()) {
                    joinData(dataMap, parent, child.getPrimaryColumn(), tableName, child.getForeignColumn());
                }
            }
        }
        // 合并
        for (List<String> concat : config.getConcats()) {
            if (CollectionUtils.isNotEmpty(concat) && concat.size() > 1) {
                // 合并，默认将后置的记录累加到第一个集合中
                String primary = concat.get(0);
                List<Map<String, Object>> list = dataMap.getOrDefault(primary, new ArrayList<>());
                for (int i = 1; i < concat.size(); i++) {
                    // The merged tables are removed: concat [A, B, C] with 2, 1 and 0 rows leaves
                    // A with 3 rows and drops B and C; A gets a new list if it had none.
                    List<Map<String, Object>> items = dataMap.remove(concat.get(i));
                    if (CollectionUtils.isNotEmpty(items)) {
                        list.addAll(items);
                    }

                }
                dataMap.put(primary, list);
            }
        }
    }

    /**
     * Nests child rows into matching parent rows when the parent list has rows; otherwise the
     * child table stays in dataMap untouched.
     */
    void joinData(Map<String, List<Map<String, Object>>> dataMap, String parent, String primaryColumn, String child, String foreignColumn) {
        List<Map<String, Object>> parentList = dataMap.get(parent);
        if (CollectionUtils.isNotEmpty(parentList)) {
            // join 过后默认移除
            List<Map<String, Object>> childList = dataMap.remove(child);
            if (CollectionUtils.isNotEmpty(childList)) {
                for (Map<String, Object> map : parentList) {
                    Object pv = map.get(primaryColumn);
                    List<Map<String, Object>> records = new ArrayList<>();
                    Iterator<Map<String, Object>> it = childList.iterator();
                    while (it.hasNext()) {
                        Map<String, Object> item = it.next();
                        // Each child row goes to the first parent row whose key equals it by
                        // Objects.equals, so types must match (Integer 7 is not Long 7), and
                        // removal keeps later parents from getting it.
                        if (Objects.equals(pv, item.get(foreignColumn))) {
                            records.add(item);
                            it.remove();
                        }
                    }
                    // Every parent row gets this key, with an empty list when nothing matched.
                    map.put(child, records);
                }
            }
        }
    }

    Map<String, List<Map<String, Object>>> fetchRecords(LoadConfig config, final String dbName, List<String> tables, final String foreignColumn, final String primaryValue) {
        // Up to three tables are read one by one on the caller's thread; four or more go to a
        // thread pool.
        if (tables.size() > 3) {
            return concurrentFetchRecords(config, dbName, tables, foreignColumn, primaryValue);
        } else {
            Map<String, List<Map<String, Object>>> rets = new HashMap<>(tables.size() * 2);
            for (String table : tables) {
                rets.put(table, new FetchOne(dbName, table, foreignColumn, primaryValue).call());
            }
            return rets;
        }

    }

    Map<String, List<Map<String, Object>>> concurrentFetchRecords(LoadConfig config, final String dbName, List<String> tables, final String foreignColumn, final String primaryValue) {
        int mthread = config.getMaxThread();
        // A fixed pool of getMaxThread threads, which must be positive, with room for 1000 queued
        // tasks. Its workers are created by submit on this thread, so the inheritable DbIdentifier
        // gives them the caller's connection info.
        try (ExecutorService taskPool = new ThreadPoolExecutor(mthread, mthread, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1000), new NamedThreadFactory("emr", true))) {
            Map<String, Future<List<Map<String, Object>>>> records = new HashMap<>(tables.size() * 2);
            for (String table : tables) {
                Future<List<Map<String, Object>>> f = taskPool.submit(new FetchOne(dbName, table, foreignColumn, primaryValue));
                records.put(table, f);
            }
            // Shutdown only stops new submissions; queued fetches still run, and closing the pool
            // at the end of the try waits for them.
            taskPool.shutdown();
            Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(32);
            for (String tableName : records.keySet()) {
                Future<List<Map<String, Object>>> recordFuture = records.get(tableName);
                try {
                    // get blocks until that table is loaded; the first failure met in key order is
                    // rethrown as IllegalStateException naming the table.
                    resultMap.put(tableName, recordFuture.get());
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(String.format("加载表%s数据失败", tableName), e);
                }
            }
            return resultMap;
        }
    }

    public DefaultDataLoader(final DataLoadMapper dataLoadMapper, final DbConnInfoFactory dbConnInfoFactory, final LoadConfigFactory loadConfigFactory, final HospitalIdProvider hospitalIdProvider) {
        this.dataLoadMapper = dataLoadMapper;
        this.dbConnInfoFactory = dbConnInfoFactory;
        this.loadConfigFactory = loadConfigFactory;
        this.hospitalIdProvider = hospitalIdProvider;
    }

    class FetchOne implements Callable<List<Map<String, Object>>> {
        private final String db;
        private final String table;
        private final String column;
        private final String value;

        FetchOne(String db, String table, String column, String value) {
            this.db = db;
            this.table = table;
            this.column = column;
            this.value = value;
        }

        @Override
        public List<Map<String, Object>> call() {
            try {
                // On a pool thread this checks that the inherited connection info arrived; without
                // it the query would have no target database.
                Assert.notNull(DbIdentifier.getIdentifierInfo(), "数据库标识为空");
                long startTime = System.currentTimeMillis();
                List<Map<String, Object>> dataList = dataLoadMapper.selectByPrimaryId(this.db, this.table, this.column, this.value);
                if (log.isDebugEnabled()) {
                    log.debug("DB={}, TABLE={}, COLUMN={}, PV={} RECORD={}, COST = {}ms", db, table, column, value, dataList.size(), System.currentTimeMillis() - startTime);
                }
                return dataList;
            } catch (Exception e) {
                log.warn("load table {} data: {}", table, e.getMessage());
                throw e;
            }
        }
    }
}
