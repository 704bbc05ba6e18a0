// Stand-in for the host platform's message queue factory: hands out publishers that record what they publish.
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
