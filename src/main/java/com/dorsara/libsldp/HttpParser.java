package com.dorsara.libsldp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status line and headers of an HTTP (or ICY) response. parse is called again with the
 * whole grown buffer until the header is complete.
 */
class HttpParser {
    private boolean mComplete;
    private int mStatusCode;
    private String mStatusText = "";
    private String mContentType = "";
    private int mMetadataInterval;

    /**
     * Returns the offset just past the header, where the body starts; 0 while the header is
     * incomplete; a negative value when it is malformed.
     */
    int parse(byte[] buf, int len) {
        int end = -1;
        for (int i = 0; i + 3 < len; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                end = i + 4;
                break;
            }
        }
        if (end < 0) {
            return 0;
        }
        String[] lines = new String(buf, 0, end - 4, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY"))) {
            return -1;
        }
        try {
            mStatusCode = Integer.parseInt(status[1]);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0) {
                    return -1;
                }
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
                String value = lines[i].substring(colon + 1).trim();
                if (name.equals("content-type")) {
                    mContentType = value;
                } else if (name.equals("icy-metaint")) {
                    mMetadataInterval = Integer.parseInt(value);
                }
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        mStatusText = status.length > 2 ? status[2] : "";
        mComplete = true;
        return end;
    }

    boolean getComplete() {
        return mComplete;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    String getStatusText() {
        return mStatusText;
    }

    String getContentType() {
        return mContentType;
    }

    int getMetadataInterval() {
        return mMetadataInterval;
    }
}
