package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.reflect.ReflectTaskFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs sync steps in the order they were added. The first failing step ends the main chain; the
 * final steps run afterwards in every case and do not change the result.
 */
final class CommandRunner
{
    private final ReflectTaskFactory factory;

    private final List<SyncCommand.Command> commands = new ArrayList<SyncCommand.Command>();

    private final List<SyncCommand.Command> finalCommands = new ArrayList<SyncCommand.Command>();

    CommandRunner(ReflectTaskFactory factory)
    {
        this.factory = factory;
    }

    void addCommand(SyncCommand.Command command)
    {
        commands.add(command);
    }

    void addFinalCommand(SyncCommand.Command command)
    {
        finalCommands.add(command);
    }

    /**
     * Returns OK, or the first error, marked with the label and the failing step for the log.
     */
    SyncError runAll(String label)
    {
        SyncError result = SyncError.OK;
        try
        {
            for (SyncCommand.Command command : commands)
            {
                result = command.execute(factory);
                if (result.isError())
                {
                    result = result.withDetail(label + ": " + command.getDescription());
                    break;
                }
            }
        }
        finally
        {
            for (SyncCommand.Command command : finalCommands)
            {
                command.execute(factory);
            }
        }
        return result;
    }
}
