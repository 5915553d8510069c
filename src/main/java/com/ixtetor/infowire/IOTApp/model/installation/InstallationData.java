/*
 * Serializable snapshot of one site's installation: default alive, sleep, retry, reading, quit and
 * low-battery settings, the coordinators in an int-keyed SparseArray, and id/name lists for areas,
 * coordinator types and checkpoint types. current() returns the instance held by SharedObjects
 * rather than building a new one.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import android.util.SparseArray;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;

import java.io.Serializable;
import java.util.List;

public class InstallationData implements Serializable {

    private static final long serialVersionUID = 6402003423593931034L;

    public String siteId;
    public int defaultRouterAlive, defaultCheckpointAlive, defaultCoordinatorAlive, defaultCoordinatorSleep, defaultCheckpointSleep, defaultCheckpointRetry, defaultLowBattery;
    public int defaultCheckpointReading, defaultCheckpointQuit;
    public SparseArray<Coordinator> coordinators;
    public List<GenericIdPair> areas;
    public List<GenericIdPair> coordinatorTypes;
    public List<GenericIdPair> checkpointTypes;

    public static InstallationData current() {
        return SharedObjects.getInstallationData();
    }
}
