package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.reflect.ReflectTaskFactory;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;

/**
 * Base of the sync steps that work on one signed-in client, and the types the steps share.
 */
abstract class SyncCommand
{
    protected final SyncClient target;

    SyncCommand(SyncClient client)
    {
        this.target = client;
    }

    /**
     * One step of a sync. CommandRunner runs the steps in order.
     */
    interface Command
    {
        SyncError execute(ReflectTaskFactory factory);

        String getDescription();
    }

    /**
     * A text that one step sets and a later step reads.
     */
    static final class TextValue
    {
        private String value;

        TextValue(String value)
        {
            this.value = value;
        }

        void setValue(String value)
        {
            this.value = value;
        }

        String getValue()
        {
            return value;
        }
    }
}
