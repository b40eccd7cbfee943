/*
 * Plain holder for a decoded frame's flag byte and payload, used by PacketCodec.decodeFrame.
 */
package cn.zenvavan.plugin;

final class Packet {

    int flag;
    byte[] payload;

    Packet() {
    }
}
