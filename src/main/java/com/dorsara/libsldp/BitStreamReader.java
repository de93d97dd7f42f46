/*
 * Treats a byte array as a big-endian bit stream with one bit cursor; read_1_bit alone touches the
 * bytes, read_uv and read_ue build on it, and any read or skip past the byte length given at
 * construction throws BitStreamReaderException.
 */
package com.dorsara.libsldp;

/* Reads bits MSB-first from the first length bytes of data. */
class BitStreamReader {

    static class BitStreamReaderException extends Exception {
        BitStreamReaderException(String message) {
            super(message);
        }
    }

    private final byte[] data;
    private final long sizeInBits;
    private long bitPos = 0;

    BitStreamReader(byte[] data, int length) {
        this.data = data;
        this.sizeInBits = 8L * length;
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    int read_1_bit() throws BitStreamReaderException {
        if (bitPos >= sizeInBits) {
            throw new BitStreamReaderException("read past end at bit " + bitPos);
        }
        // For example bitPos 10 reads data[1] shifted right by 7 - 2 = 5, which is its third bit
        // from the top.
        int bit = (data[(int) (bitPos >> 3)] >> (7 - (int) (bitPos & 7))) & 1;
        bitPos++;
        return bit;
    }

    // n bits (up to 32), MSB first
    int read_uv(int n) throws BitStreamReaderException {
        // The whole range is checked before any bit is taken, so a failed read leaves bitPos where
        // it was.
        if (bitPos + n > sizeInBits) {
            throw new BitStreamReaderException("read of " + n + " bits past end at bit " + bitPos);
        }
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 1) | read_1_bit();
        }
        return value;
    }

    // the next 8 bits, aligned or not
    int read_u8() throws BitStreamReaderException {
        return read_uv(8);
    }

    // Exp-Golomb ue(v), see H.264 9.1
    int read_ue() throws BitStreamReaderException {
        int leadingZeroBits = 0;
        while (read_1_bit() == 0) {
            leadingZeroBits++;
            if (leadingZeroBits > 31) {
                throw new BitStreamReaderException("bad Exp-Golomb code at bit " + bitPos);
            }
        }
        if (leadingZeroBits == 0) {
            return 0;
        }
        // For bits 00111 the loop counts 2 zeros and consumes the 1, read_uv(2) gives 3, so the
        // result is (4 - 1) + 3 = 6; the sum is computed in long.
        return (int) ((1L << leadingZeroBits) - 1 + (read_uv(leadingZeroBits) & 0xFFFFFFFFL));
    }

    void skip(int n) throws BitStreamReaderException {
        if (bitPos + n > sizeInBits) {
            throw new BitStreamReaderException("skip of " + n + " bits past end at bit " + bitPos);
        }
        bitPos += n;
    }
}
