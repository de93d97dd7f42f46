package com.dorsara.libsldp;
// SKELETON: to be replaced
class BitStreamReader {
    static class BitStreamReaderException extends Exception {}
    BitStreamReader(byte[] data, int length) {}
    int read_u8() throws BitStreamReaderException { throw new BitStreamReaderException(); }
    int read_1_bit() throws BitStreamReaderException { throw new BitStreamReaderException(); }
    int read_uv(int n) throws BitStreamReaderException { throw new BitStreamReaderException(); }
    int read_ue() throws BitStreamReaderException { throw new BitStreamReaderException(); }
    void skip(int n) throws BitStreamReaderException { throw new BitStreamReaderException(); }
    static int toUnsigned(byte b) { return b & 0xFF; }
}
