// Part of the host, not of the game: on a device System.exit ends the game's process; here it would
// end the JVM that runs the host and the tests, so the exit is refused and its status handed back,
// and the call that asked for it ends there.
package com.unity3d.player;

import java.security.Permission;

public class ExitTrap extends SecurityManager {

    /** Thrown where the game asked to end the process. */
    public static class ExitException extends SecurityException {
        public final int status;

        ExitException(int status) {
            super("exit(" + status + ")");
            this.status = status;
        }
    }

    @Override
    public void checkExit(int status) {
        throw new ExitException(status);
    }

    /**
     * Permits everything. SecurityManager's own checks ask the access controller and throw when a
     * permission is denied.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    /** Runs the call with exits refused: the exit it asked for, or null when it asked for none. */
    public static ExitException run(Runnable call) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            call.run();
            return null;
        } catch (ExitException e) {
            return e;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
