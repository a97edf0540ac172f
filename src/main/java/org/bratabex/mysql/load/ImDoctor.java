/*
 * One doctor row as the doctor-by-ids mapper query returns it.
 */
package org.bratabex.mysql.load;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImDoctor {

    private Long doctorId;
    private String nickName;
    private String phone;

}
