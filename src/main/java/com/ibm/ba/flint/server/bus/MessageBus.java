package com.ibm.ba.flint.server.bus;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers posted messages to every listener on a single dispatcher thread, in the order they were
 * posted. Posting never blocks and never runs listener code on the posting thread. Messages posted
 * before {@link #start()} or after {@link #stop()} are dropped.
 */
public class MessageBus {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBus.class);

    private static final long STOP_TIMEOUT_MS = 5000;

    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final List<MessageListener<? extends Message>> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean running;
    private Thread dispatcher;

    /**
     * Starts the dispatcher thread and waits until it runs.
     */
    public synchronized void start() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        dispatcher = new Thread(() -> {
            started.countDown();
            dispatch();
        }, "Flint.MessageBus");
        dispatcher.setDaemon(true);
        running = true;
        dispatcher.start();
        started.await();
    }

    /**
     * Stops the dispatcher; messages still queued are not delivered.
     */
    public synchronized void stop() throws InterruptedException {
        running = false;
        if (null != dispatcher) {
            dispatcher.interrupt();
            dispatcher.join(STOP_TIMEOUT_MS);
            dispatcher = null;
        }
        queue.clear();
    }

    public void addListener(MessageListener<? extends Message> listener) {
        listeners.add(listener);
    }

    public boolean removeListener(MessageListener<? extends Message> listener) {
        return listeners.remove(listener);
    }

    public void post(Message message) {
        message.setPostedTime(Instant.now());
        if (running) {
            queue.offer(message);
        } else {
            LOGGER.debug("MessageBus is not running, dropped message {}", message);
        }
    }

    private void dispatch() {
        try {
            while (running) {
                deliver(queue.take());
            }
        } catch (InterruptedException ex) {
            // stop() was called
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Message message) {
        for (MessageListener<? extends Message> listener : listeners) {
            try {
                ((MessageListener<Message>) listener).onMessage(message);
            } catch (Throwable t) {
                LOGGER.error("Message listener failed on message {}", message, t);
            }
        }
    }
}
