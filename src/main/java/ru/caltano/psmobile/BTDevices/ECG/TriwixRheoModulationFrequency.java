/*
 * Codes for bit 5 of the mode settings; the ordinals equal the codes.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixRheoModulationFrequency
{
    f32kHz((byte)0),
    f64kHz((byte)1);
    public final byte value;
    private TriwixRheoModulationFrequency(byte value) {
        this.value = value;
    }
}
