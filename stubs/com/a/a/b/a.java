package com.a.a.b;

/**
 * Stand-in for the root tools library's shell command: the command lines it runs, and the
 * callbacks the shell (b) calls with each output line and with the exit code. Callers override
 * the callbacks they need.
 */
public class a {
    final int id;
    final String[] commands;
    private boolean finished;
    private boolean terminated;

    public a(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    /** Called with the exit code once the command has finished. */
    public void a(int id, int exitCode) {
    }

    /** Called with each line the command writes. */
    public void a(int id, String line) {
    }

    /** Called when the command is terminated before it finished. */
    public void b(int id, String reason) {
    }

    /** Whether the command is still running. */
    public synchronized boolean d() {
        return !finished;
    }

    /** Terminates the command: no further callbacks come. */
    public void h() {
        synchronized (this) {
            if (finished)
                return;
            terminated = true;
            finished = true;
            notifyAll();
        }
        b(id, "Command terminated");
    }

    void output(String line) {
        if (!isTerminated())
            a(id, line);
    }

    void complete(int exitCode) {
        if (isTerminated())
            return;
        a(id, exitCode);
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    synchronized boolean isTerminated() {
        return terminated;
    }

    public synchronized void waitFor() throws InterruptedException {
        while (!finished)
            wait();
    }
}
