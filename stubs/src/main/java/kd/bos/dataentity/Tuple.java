// Stand-in for the host platform's pair type: two public fields item1 and item2.
package kd.bos.dataentity;

public class Tuple<A, B> {
    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
