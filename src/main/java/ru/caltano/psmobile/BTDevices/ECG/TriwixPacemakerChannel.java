/*
 * Pacemaker channel codes kept in bits 0-1 of the mode settings; code 2 is unused.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixPacemakerChannel {
    Channel_6((byte)0),
    Channel_4((byte)1),
    Channel_2((byte)3);

    public final byte value;
    private TriwixPacemakerChannel(byte value) {
        this.value = value;
    }
}
