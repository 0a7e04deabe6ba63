package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import java.io.File;

/**
 * Holds the downloaded dictionary file: the download command fills it, and the reflect task
 * (DictionaryReflectTask) and the delete command read it.
 */
public final class SyncListener
{
    public File file;

    SyncListener(File file)
    {
        this.file = file;
    }
}
