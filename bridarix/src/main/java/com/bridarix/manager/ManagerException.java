package com.bridarix.manager;

/**
 * A failed operation that ends a batch run with its own process exit code, such as
 * {@link NuoManager#CODE_TIMEOUT} when a wait timed out.
 */
public class ManagerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int exitCode;

    /**
     * @param cause the underlying failure; may be null
     * @param exitCode the exit code of the process in batch mode
     */
    public ManagerException(String message, Throwable cause, int exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
