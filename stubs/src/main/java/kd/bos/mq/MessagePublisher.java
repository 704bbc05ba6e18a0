// Stand-in for the host platform's message publisher: keeps each published message, with its region and queue, in a static list.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagePublisher {

    /** A message as published to a region's queue. */
    public record Message(String region, String queue, Object body) {
    }

    private static final List<Message> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("The publisher of " + region + "/" + queue + " is closed");
        }
        // Records in memory only; the platform's publisher sends to the queue.
        PUBLISHED.add(new Message(region, queue, message));
    }

    /** Releases the publisher's connection; it publishes nothing more. */
    public void close() {
        closed = true;
    }

    /** Every message published so far, oldest first; the host runner prints those a command published. */
    public static List<Message> getPublished() {
        return PUBLISHED;
    }
}
