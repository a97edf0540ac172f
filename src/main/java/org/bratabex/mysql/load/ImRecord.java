/*
 * Carries one row's id, base id, hospital id and update time, as read in batches by
 * DataLoadMapper.
 */
package org.bratabex.mysql.load;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImRecord {

    private Long id;
    private String baseId;
    private Integer hospitalId;
    private Date updateTime;


}
