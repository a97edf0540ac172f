/*
 * Keeps the DbConnInfo for the current thread, which DynamicDataSource reads on every
 * getConnection to choose a pool. Because the holder is inheritable, threads created while a value
 * is set start with it, and clear only affects the calling thread.
 */
package org.bratabex.mysql.dds;

/**
 * Description:</br>
 * 数据库标识，采用ThreadLocal保存，实现系统从获取DB到执行任务完成过程中的数据库上下文一致性，避免并发执行导致的数据库串用
 */
public class DbIdentifier {

    /**
     * 标识ThreadLocal
     */
    private static final ThreadLocal<DbConnInfo> identifierInfo = new InheritableThreadLocal<>();

    /**
     * 获取当前数据库标识
     *
     * @return 返回当前数据库标识
     */
    public static DbConnInfo getIdentifierInfo() {
        return identifierInfo.get();
    }

    /**
     * 设置数据库信息，实现DB与当前线程绑定
     *
     * @param conn 数据库信息
     */
    public static void setIdentifierInfo(DbConnInfo conn) {
        identifierInfo.set(conn);
    }

    /**
     * 清理数据库上下文，避免内存泄漏
     */
    public static void clear() {
        identifierInfo.remove();
    }
}
