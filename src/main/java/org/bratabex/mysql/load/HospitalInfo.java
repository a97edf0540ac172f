/*
 * Holds one hospital row with its province, city and area names and codes, as filled by
 * selectFreshHospitals; Lombok generates every getter and setter.
 */
package org.bratabex.mysql.load;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HospitalInfo {

    private Integer id;
    private Integer pid;
    private Integer stype;
    private Integer htype;
    /**
     * True when the query's permission subquery matched this hospital, false otherwise.
     */
    private Boolean productSecEnabled;
    private Boolean productNgEnabled;
    private String title;
    private Integer hospitalLevel;
    private Date serviceStartTime;
    private Date serviceEndTime;

    private String provName;
    private String provCode;
    private String cityName;
    private String cityCode;
    private String areaName;
    private String areaCode;
    private String lng;
    private String lat;

}
