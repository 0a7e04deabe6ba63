/*
 * Contract for factories that report a priority and build sync and reset background tasks bound to
 * a listener.
 */
package com.taltero.mobile.core.sync.porting.reflect;

import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncListener;

public interface ReflectTaskFactory {

  int getPriority();

  BackgroundTask createSyncTask(SyncListener listener);

  BackgroundTask createResetTask(SyncListener listener);

}
