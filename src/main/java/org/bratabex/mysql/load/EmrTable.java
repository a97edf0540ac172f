/*
 * Mutable bean pairing a table name with its display name; both start null and change only through
 * the setters, without validation.
 */
package org.bratabex.mysql.load;

/**
 * 显示的表实体类
 *
 */
public class EmrTable {

    private String tableName;

    private String tableDisplayName;

    public EmrTable() {
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableDisplayName() {
        return tableDisplayName;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setTableDisplayName(final String tableDisplayName) {
        this.tableDisplayName = tableDisplayName;
    }
}
