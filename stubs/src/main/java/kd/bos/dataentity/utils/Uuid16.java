// Stand-in for the host platform's short id: create() gives an object whose toString is a random 16-character id.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid16 {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    private Uuid16(String id) {
        this.id = id;
    }

    public static Uuid16 create() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return new Uuid16(sb.toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
