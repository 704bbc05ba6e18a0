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

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        PUBLISHED.add(new Message(region, queue, message));
    }

    /** Every message published so far, oldest first; the host runner prints those a command published. */
    public static List<Message> getPublished() {
        return PUBLISHED;
    }
}
