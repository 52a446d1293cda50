/*
 * Maps each command name to its one-byte code. The names fall into ranges: 0x80–0x9A settings,
 * 0xA0–0xA8 trigger, 0xA9–0xB2 modes, 0xC0–0xC2 firmware writing, 0xD0–0xD1 packet transmission,
 * and 0xEE error.
 */
package ru.caltano.psmobile.BTDevices.ECG;

enum TriwixCommand {
    SpeedTest( 0x80),
    SetSpeed( 0x81),
    ButtonPressed( 0x82),
    SetTriggerChannel( 0x83),
    SetWiFiSetting( 0x90),
    GetWiFiSettingsCount( 0x91),
    ClearWiFiSettings( 0x92),
    DeleteLastWiFiSetting( 0x93),
    WriteADS129xRegister( 0x94),
    ReadADS129xRegister( 0x95),
    SetEcgGainFactor( 0x96),
    SetRheoGainFactor( 0x97),
    SetTestSignalFrequency( 0x98),
    SetTestSignalAmplitude( 0x99),
    BatteryCharge( 0x9A),

    TriggerStatus( 0xA0),
    GetTriggerUnitID( 0xA1),
    SetTriggerDigitalMode( 0xA2),
    SetTriggerAnalogMode( 0xA3),
    TriggerOff( 0xA4),
    TriggerOn( 0xA5),
    SetTriggerUnitID( 0xA6),
    GetTriggerFirmwareVersion( 0xA7),
    SetTriggerIndication( 0xA8),

    EcgTestMode( 0xA9),
    EcgMode( 0xAB),
    StateMessage( 0xAC),
    FirmwareMode( 0xAD),
    ImpedanceMode( 0xAE),
    ImpedanceDat( 0xB0),
    WaitMode( 0xB2),

    WriteFirmwareData( 0xC0),
    WriteFirmwareCRC( 0xC1),
    ExitFirmwareMode( 0xC2),

    StartPacketsTransmittion( 0xD0),
    StartPacketsTransmittionAfterSkipping( 0xD1),
    Error( 0xEE);

    /**
     * Stored as int, so putting any of these codes, all above 0x7F, into a byte needs an explicit
     * narrowing cast.
     */
    public final int value;
    TriwixCommand(int value) {this.value = value;}
}
