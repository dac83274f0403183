package com.a.a.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for the root tools library's shell: one long-lived sh process of this machine (which
 * runs as root here). Commands run in the order they are added; each one ends with a marker line
 * that carries its exit code, and the lines before it go to the command's output callback.
 */
public class b {
    private static final String MARKER = "__shell_command_done__";

    private final Process process;
    private final OutputStream stdin;
    private final Queue<a> running = new ArrayDeque<>();
    private volatile boolean closed;

    public b() throws IOException {
        process = new ProcessBuilder("sh").redirectErrorStream(true).start();
        stdin = process.getOutputStream();
        Thread reader = new Thread(this::readOutput, "root-shell-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Adds a command; it runs after the ones added before it. */
    public a a(a command) throws IOException {
        StringBuilder script = new StringBuilder();
        for (String line : command.commands)
            script.append(line).append('\n');
        script.append("echo ").append(MARKER).append(" $?\n");
        synchronized (this) {
            running.add(command);
            stdin.write(script.toString().getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        return command;
    }

    /** Closes the shell once the commands added so far have run. */
    public void a() throws IOException {
        closed = true;
        synchronized (this) {
            stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.close();
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void readOutput() {
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                a current;
                synchronized (this) {
                    current = running.peek();
                }
                if (current == null)
                    continue;
                int marker = line.indexOf(MARKER);
                if (marker < 0) {
                    current.output(line);
                    continue;
                }
                if (marker > 0)
                    current.output(line.substring(0, marker));
                synchronized (this) {
                    running.remove();
                }
                current.complete(Integer.parseInt(line.substring(marker + MARKER.length()).trim()));
            }
        } catch (IOException ignored) {
        }
        closed = true;
        synchronized (this) {
            for (a command : running)
                command.h();
            running.clear();
        }
    }
}
