package org.bratabex.mysql.load;

/**
 * 从任意结构的识别键中获取医院ID
 *
 */
public interface HospitalIdProvider {

    /**
     * 从任意结构的识别键中获取医院ID
     *
     * @param code code
     * @return 返回解析的ID值
     */
    Integer getIdByCode(String code);
}
