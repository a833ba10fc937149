// Stand-in for the root shell library, which no registry here serves. This is no rooted device:
// asking for a root shell throws, so no command ever runs.
package com.mj.RootTools;

import java.io.IOException;

public final class RootTools {

    public static Shell getShell(boolean root) throws IOException {
        throw new IOException("No root shell: this device is not rooted");
    }
}
