/*
 * Single-bit masks per lead, with None as zero; hasFlag tests one mask against a raw break word.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixEcgBreaks {
    None(0),
    C6(1),
    C1(2),
    C5(4),
    C4(0x0008),
    C3(0x0010),
    C2(0x0020),
    F(0x0040),
    L(0x0080),
    R1(0x0100),
    R2(0x0200);

    public final int value;

    TriwixEcgBreaks(int value) {
        this.value = value;
    }

    public static boolean hasFlag(int value, TriwixEcgBreaks flag) {
        return (value & flag.value) > 0;
    }
}
