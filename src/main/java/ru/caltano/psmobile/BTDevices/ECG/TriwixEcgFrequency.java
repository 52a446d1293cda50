/*
 * One-byte rate codes running from 0 for 250 Hz up to 5 for 8 kHz.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixEcgFrequency {
    f250Hz(((byte) 0x00)),
    f500Hz(((byte) 0x01)),
    f1kHz(((byte) 0x02)),
    f2kHz(((byte) 0x03)),
    f4kHz(((byte) 0x04)),
    f8kHz(((byte) 0x05));

    public final byte value;

    TriwixEcgFrequency(byte value) {
        this.value = value;
    }
}
