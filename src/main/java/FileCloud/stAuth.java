/*
 * An empty JceStruct: serializing writes no bytes, reading consumes none, display prints nothing,
 * and every instance equals every other.
 */
package FileCloud;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Credentials sent at the head of each request. No caller reads or sets a field of it, so it
 * carries none: it writes nothing and reads nothing.
 */
public final class stAuth extends JceStruct implements Cloneable {

    public stAuth() {
    }

    /**
     * Reads nothing, so the stream position is left where it was for the next field.
     */
    @Override
    public void readFrom(JceInputStream _jceInputStream) {
    }

    @Override
    public void writeTo(JceOutputStream _jceOutputStream) {
    }

    @Override
    public void display(StringBuilder _os, int _level) {
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; with assertions off a failure
            // would return null.
            assert (false);
        }
        return o;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof stAuth;
    }

    @Override
    public int hashCode() {
        // A constant hash agrees with equals, which treats all instances as equal.
        return 0;
    }
}
