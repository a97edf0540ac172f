/*
 * Timer job: each run calls clearIdleDDS on the shared DDSHolder.
 */
package org.bratabex.mysql.dds;

import java.util.TimerTask;

public class DDSTimerTask extends TimerTask {

    @Override
    public void run() {
        DDSHolder.instance().clearIdleDDS();
    }
}
