/*
 * Bit flags for channels and features; hasFlag reports whether this constant's bits overlap those
 * of the given constant.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixChannelsFlags {
    L(1),
    F(2),
    C2(4),
    C3(8),
    C4(16),
    C5(32),
    C1(64),
    C6(128),

    ButtonPressed(0x0400),
    Comprerssion(0x0800),
    PaceDetection(0x1000),
    Actigram(0x2000),
    ChestRheo(0x4000),
    AbdominalRheo(0x8000);

    public int value;

    TriwixChannelsFlags(int value) {this.value = value;}

    public boolean hasFlag(TriwixChannelsFlags flag) {return (flag.value & value) > 0;}
}
