// Stand-in for the root shell library, which no registry here serves. This is no rooted device:
// asking for a root shell throws, so no command ever runs.
package com.mj.RootTools;

public class Shell {

    public Command add(Command command) {
        return command;
    }
}
