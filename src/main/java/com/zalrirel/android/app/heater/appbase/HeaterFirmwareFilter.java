/*
 * Decides whether a heater needs new firmware and which file to flash, keyed on the first version
 * reported by the current parser. Both methods accept the same four values, 3.0, 3.1, 3.2 and 5.0,
 * and treat any other value as having no update.
 */
package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.EngineHost;

class HeaterFirmwareFilter implements FirmwareUpdateHelper.FirmwareCallback {
    @Override
    public boolean hasUpdate(EngineHost host) {
        // Each known first version maps to its target second version; an unknown value returns
        // false before the other versions are read.
        float localV = 0f;
        if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.0f)
        {
            localV = 3.3f;
        }else if (host.getTaskController().getCurrentParser().getFirstVersion() == 5.0f)
        {
            localV = 3.4f;
        }else if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.1f)
        {
            localV = 3.3f;
        }else if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.2f)
        {
            localV = 3.2f;
        }
        else{
            return false;
        }
        float latestM = host.getTaskController().getCurrentParser().getThirdVersion();
        float latestS = host.getTaskController().getCurrentParser().getSecondVersion();

        //需要更新固件
        return localV >= latestS && 3.1f >= latestM && (localV > latestS || 3.1f > latestM);
    }

    @Override
    public String getNewFirmwareFileName(EngineHost host) {
        // The file names here must match the hardware branches in hasUpdate so a reported update
        // always has a file.
        String name = null;
        // The float == tests match only when the parser yields exactly the same float values as
        // these literals.
        if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.0f)
        {
            name = "W310_v3.3_HW3.0_20161125";
        }else if(host.getTaskController().getCurrentParser().getFirstVersion() == 5.0f){
            name = "W311T_v3.4_HW5.0_20170410";
        }else if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.1f){
            name = "W312_v3.3_HW3.1_20161125";
        }else if (host.getTaskController().getCurrentParser().getFirstVersion() == 3.2f){
            name = "W314_v3.2_HW3.2_20160512";
        }
        else{
            // An unknown first version returns null, in step with hasUpdate returning false.
            return null;
        }
        return name;
    }
}
