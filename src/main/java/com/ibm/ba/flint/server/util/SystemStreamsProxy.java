/*
 * Reroutes standard output and error through forwarding streams whose target can be swapped at run
 * time. The static block replaces both system streams once, when the class is initialized. After
 * that, each write looks up the current delegate, so a swap applies from the next write on.
 */
package com.ibm.ba.flint.server.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

/**
 * Replaces System.out and System.err, when this class is initialised, with streams that forward to
 * swappable delegates. The delegates start as, and a null delegate restores, the real streams,
 * which stay reachable through {@link #getActualSystemOut()} and {@link #getActualSystemErr()}.
 */
public final class SystemStreamsProxy {

    /**
     * These initializers run before the static block below, so they capture the original system
     * streams.
     */
    private static final PrintStream ACTUAL_OUT = System.out;
    private static final PrintStream ACTUAL_ERR = System.err;

    private static volatile PrintStream outDelegate = ACTUAL_OUT;
    private static volatile PrintStream errDelegate = ACTUAL_ERR;

    static {
        // With autoflush on, println and array writes on the wrapper also flush through to
        // whichever delegate is current.
        System.setOut(new PrintStream(new ForwardingOutputStream(() -> outDelegate), true));
        System.setErr(new PrintStream(new ForwardingOutputStream(() -> errDelegate), true));
    }

    private SystemStreamsProxy() {
    }

    public static PrintStream getActualSystemOut() {
        return ACTUAL_OUT;
    }

    public static PrintStream getActualSystemErr() {
        return ACTUAL_ERR;
    }

    public static void setSystemOutDelegate(PrintStream delegate) {
        outDelegate = null != delegate ? delegate : ACTUAL_OUT;
    }

    public static void setSystemErrDelegate(PrintStream delegate) {
        errDelegate = null != delegate ? delegate : ACTUAL_ERR;
    }

    private static final class ForwardingOutputStream extends OutputStream {

        /**
         * This supplier is called on every write and flush, so a delegate set later is picked up.
         * The volatile fields make a swap visible across threads.
         */
        private final Supplier<PrintStream> target;

        ForwardingOutputStream(Supplier<PrintStream> target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            target.get().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target.get().write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            target.get().flush();
        }
    }
}
