/*
 * Mutable bean describing one displayable column: its table, field name, display label, display
 * order and data type, each with a getter and setter and no validation.
 */
package org.bratabex.mysql.load;

/**
 * 显示的表的字段实体类
 *
 */

public class EmrField {

    private String tableName;

    private String fieldName;

    private String fieldDisplayName;

    /**
     * Boxed, so it stays null when no order has been set.
     */
    private Integer displayOrder;

    /**
     * Free text; nothing here restricts its values.
     */
    private String dataType;

    public EmrField() {
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String getDataType() {
        return dataType;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldDisplayName(final String fieldDisplayName) {
        this.fieldDisplayName = fieldDisplayName;
    }

    public void setDisplayOrder(final Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }
}
