package org.bratabex.mysql.load;

/**
 * Resolves the LoadConfig to use for a given type string.
 */
public interface LoadConfigFactory {

    /**
     * 根据类型获得加载配置
     * @param type 类型
     * @return 加载配置
     */
    LoadConfig instantByType(String type);

}
