/*
 * Keeps one Tomcat connection pool per indentCode in a single shared instance and closes pools
 * left idle. Adding or fetching a pool marks its code as used. A daemon timer calls clearIdleDDS
 * every period. Each clear drops the marks it finds, and it closes any pool that has no mark. A
 * pool therefore lives as long as it is touched at least once between two clears.
 */
package org.bratabex.mysql.dds;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:</br>
 * 动态数据源持有者，按indentCode保存各数据库的连接池，定时关闭一个周期内未使用的连接池
 */
public class DDSHolder {

    private static final Logger log = LoggerFactory.getLogger(DDSHolder.class);

    /**
     * 空闲连接池清理周期
     */
    private static final long CLEAR_PERIOD = 10 * DateUtils.MILLIS_PER_MINUTE;

    private static final DDSHolder INSTANCE = new DDSHolder();

    private final Map<String, DataSource> ddsMap = new ConcurrentHashMap<>();

    /**
     * 上次清理后被使用过的连接池标识
     */
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    private DDSHolder() {
        // The thread is a daemon, so the timer never keeps the JVM alive.
        new Timer("dds-clear", true).schedule(new DDSTimerTask(), CLEAR_PERIOD, CLEAR_PERIOD);
    }

    public static DDSHolder instance() {
        return INSTANCE;
    }

    public void addDDS(String indentCode, DataSource dds) {
        // Marking on add lets a new pool that is never fetched survive the next clear and close
        // only at the one after.
        usedCodes.add(indentCode);
        ddsMap.put(indentCode, dds);
    }

    public synchronized DataSource getDDS(DbConnInfo conn) {
        DataSource dds = ddsMap.get(conn.getIndentCode());
        // A missed lookup marks nothing, so an unknown code leaves no mark behind for the clear to
        // find.
        if (dds != null) {
            usedCodes.add(conn.getIndentCode());
        }
        return dds;
    }

    /**
     * 关闭并移除上次清理后未被使用的连接池
     */
    public synchronized void clearIdleDDS() {
        ddsMap.entrySet().removeIf(e -> {
            // A remove that returns true means the code was used since the last clear. It keeps
            // the pool and resets the mark for the next period.
            if (usedCodes.remove(e.getKey())) {
                return false;
            }
            log.info("关闭空闲数据连接：{}", e.getKey());
            e.getValue().close(true);
            return true;
        });
    }
}
