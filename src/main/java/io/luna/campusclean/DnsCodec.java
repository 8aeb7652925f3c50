package io.luna.campusclean;

import java.nio.charset.StandardCharsets;

/** A minimal parser for DNS questions. Only the query section is read. */
final class DnsCodec {
    private DnsCodec() {}

    static String queryName(byte[] packet, int length) {
        if (packet == null || length < 12) return null;
        StringBuilder name = new StringBuilder();
        // Names start right after the fixed 12-byte header.
        int index = 12;
        while (index < length) {
            int labelLength = packet[index++] & 0xFF;
            if (labelLength == 0) return name.toString();
            // Compression pointers are rejected rather than followed.
            if ((labelLength & 0xC0) != 0 || labelLength > 63 ||
                    index + labelLength > length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(packet, index, labelLength, StandardCharsets.US_ASCII));
            index += labelLength;
            // The 253-character limit is checked after appending, so the label that crosses it
            // causes null.
            if (name.length() > 253) return null;
        }
        // Running out of bytes before the zero terminator yields null.
        return null;
    }

    static int questionEnd(byte[] packet, int length) {
        if (packet == null || length < 12) return -1;
        int index = 12;
        while (index < length) {
            int labelLength = packet[index++] & 0xFF;
            if (labelLength == 0) break;
            if ((labelLength & 0xC0) != 0 || labelLength > 63 ||
                    index + labelLength > length) return -1;
            index += labelLength;
        }
        // Adds the four QTYPE and QCLASS bytes. For "a.b", 12 + 5 name bytes = 17, so the result
        // is 21.
        index += 4;
        return index <= length ? index : -1;
    }

    static boolean isResponse(byte[] packet, int length) {
        // Bit 0x80 of byte 2 is the QR flag.
        return length >= 4 && (packet[2] & 0x80) != 0;
    }

    /** Copies the query and marks it as a response carrying the given RCODE. */
    static byte[] errorResponse(byte[] query, int length, int rcode) {
        // length must be at least 12 and no more than query.length. Bytes after the header are
        // copied unchanged.
        byte[] response = new byte[length];
        System.arraycopy(query, 0, response, 0, length);
        // Sets QR and keeps only RD, clearing opcode, AA and TC.
        response[2] = (byte) ((query[2] & 0x01) | 0x80);
        // Sets RA and puts the low four bits of rcode in place, so rcode 3 gives 0x83.
        response[3] = (byte) (0x80 | (rcode & 0x0F));
        // QDCOUNT is retained; all answer/authority/additional counts become zero.
        response[4] = query[4];
        response[5] = query[5];
        for (int i = 6; i < 12; i++) response[i] = 0;
        return response;
    }

}
