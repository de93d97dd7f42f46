/*
 * Feeds byte arrays to HttpParser.parse(buffer, length) and checks the result. It returns 0 while
 * the header is incomplete and the header length once the blank line arrives. A bad status line,
 * header line or status code gives a negative value.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpParserTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void headerGrowsOverReadsAndBodyStartsPastIt() {
        HttpParser parser = new HttpParser();
        byte[] response = bytes("ICY 200 OK\r\ncontent-type: audio/aacp\r\nIcy-MetaInt: 16000\r\n\r\nBODY");
        // The first 30 bytes stop inside the header, so nothing is consumed; the second call gets
        // the whole array again and returns the offset where BODY starts.
        assertEquals(0, parser.parse(response, 30));
        assertFalse(parser.getComplete());
        assertEquals(response.length - 4, parser.parse(response, response.length));
        assertTrue(parser.getComplete());
        assertEquals(200, parser.getStatusCode());
        assertEquals("OK", parser.getStatusText());
        assertEquals("audio/aacp", parser.getContentType());
        assertEquals(16000, parser.getMetadataInterval());
    }

    @Test
    public void malformedHeaderIsNegative() {
        assertTrue(new HttpParser().parse(bytes("SSH-2.0\r\n\r\n"), 11) < 0);
        assertTrue(new HttpParser().parse(bytes("HTTP/1.0 200 OK\r\nbroken\r\n\r\n"), 27) < 0);
        assertTrue(new HttpParser().parse(bytes("HTTP/1.0 2x0 OK\r\n\r\n"), 19) < 0);
    }
}
