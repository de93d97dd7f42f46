/*
 * Orders stream buffers by ascending size height, so sorting puts the shortest frame size first.
 */
package com.dorsara.libsldp;

import java.util.Comparator;

class BufferComparator implements Comparator<StreamBuffer> {

    @Override
    public int compare(StreamBuffer buf1, StreamBuffer buf2) {
        Integer h1 = buf1.getSize().height;
        Integer h2 = buf2.getSize().height;
        return h1.compareTo(h2);
    }
}
