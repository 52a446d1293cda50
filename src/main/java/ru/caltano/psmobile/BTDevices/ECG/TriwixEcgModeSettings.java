/*
 * Packs ECG device mode settings into three bytes: getters mask bit fields out, setters OR them
 * in, and ToArray returns the backing array itself. Setters only add bits, so each field is meant
 * to be set once on a fresh, all-zero instance.
 */
package ru.caltano.psmobile.BTDevices.ECG;

class TriwixEcgModeSettings {

    /**
     * Byte 0 bits 0-3: ECG channels 4-7. Byte 1: bit 0 is the ECG frequency's high bit, bits 1-3
     * are activity, chest rheo and abdominal rheo, bits 4-7 are ECG channels 0-3. Byte 2: bits 0-1
     * pacemaker channel, bit 3 detection, bit 5 rheo frequency, bits 6-7 the ECG frequency's low
     * bits.
     */
    private final byte[] _data = new byte[3];

    public TriwixPacemakerChannel getPacemakerChannel(){
        // The channel is a code in bits 0-1 (0, 1 or 3), not an index; bit 3 is the detection flag.
        for (TriwixPacemakerChannel channel : TriwixPacemakerChannel.values())
            if (channel.value == (_data[2] & 0x03)) return channel;
        // Code 2 has no constant, so null comes back.
        return null;
    }

    public void setPacemakerChannel(TriwixPacemakerChannel value){
        _data[2] |= (value.value & 0x0F);
    }


    public boolean getPacemakerDetection() {
        return ((_data[2] >> 3) & 0x01) > 0;
    }

    public void setPacemakerDetection(boolean value) {
        _data[2] |= ((value ? 1 : 0) << 3);
    }


    public TriwixRheoModulationFrequency getRheoModulationFrequency() {
        // The bit doubles as an index into values(), relying on declaration order.
        return TriwixRheoModulationFrequency.values()[_data[2] >> 5 & 0x01];
    }

    public void setRheoModulationFrequency(TriwixRheoModulationFrequency value) {
        _data[2] |= ((value.value & 0x01) << 5);
    }

    public TriwixEcgFrequency getEcgFrequency()
    {
        // Rebuilds the 3-bit code: byte 1 = 0x01 and byte 2 = 0x80 give 4 | 2 = 6, an ordinal into
        // values(); the & 0x03 drops bits sign-extended from a negative byte.
        return TriwixEcgFrequency.values()[((1 & _data[1]) << 2 | (_data[2] >> 6) & 0x03)];
    }

    public void setEcgFrequency(TriwixEcgFrequency value)
    {
        // Code 5 (101) sets byte 1 bit 0 and 0x40 in byte 2, which the getter reads back as 4 | 1
        // = 5.
        _data[1] |= (value.value >> 2) & 0x01;
        _data[2] |= ((value.value & 0x03) << 6);
    }

    public boolean getPatientActivity()
    {
        return ((_data[1] >> 1) & 0x01) > 0;
    }

    public void setPatientActivity(boolean value)
    {
        _data[1] |= (((value ? 1 : 0) << 1));
    }

    public boolean getChestRheoChannel()
    {
        return ((_data[1] >> 2) & 0x01) > 0;
    }

    public void setChestRheoChannel(boolean value)
    {
        _data[1] |= ((value ? 1 : 0) << 2);
    }

    public boolean getAbdominalRheoChannel()
    {
        return ((_data[1] >> 3) & 0x01) > 0;
    }

    public void setAbdominalRheoChannel(boolean value)
    {
        _data[1] |= ((value ? 1 : 0) << 3);
    }

    public void setEcgChannel(int ecgChannelIndex, boolean value)
    {
        // Index 5, for example, sets byte 0 bit 1.
        if (ecgChannelIndex < 0 || ecgChannelIndex > 7)
            throw new IndexOutOfBoundsException();

        switch (ecgChannelIndex)
        {
            case 0:
                _data[1] |= ((value ? 1 : 0) << 4);
                break;
            case 1:
                _data[1] |= ((value ? 1 : 0) << 5);
                break;
            case 2:
                _data[1] |= ((value ? 1 : 0) << 6);
                break;
            case 3:
                _data[1] |= ((value ? 1 : 0) << 7);
                break;
            case 4:
                _data[0] |= (value ? 1 : 0);
                break;
            case 5:
                _data[0] |= ((value ? 1 : 0) << 1);
                break;
            case 6:
                _data[0] |= ((value ? 1 : 0) << 2);
                break;
            case 7:
                _data[0] |= ((value ? 1 : 0) << 3);
                break;
        }
    }

    public boolean getEcgChannel(int ecgChannelIndex)
    {
        if (ecgChannelIndex < 0 || ecgChannelIndex > 7)
            throw new IndexOutOfBoundsException();
        switch (ecgChannelIndex)
        {
            case 0: return ((_data[1] >> 4) & 0x01) > 0;
            case 1: return ((_data[1] >> 5) & 0x01) > 0;
            case 2: return ((_data[1] >> 6) & 0x01) > 0;
            case 3: return ((_data[1] >> 7) & 0x01) > 0;
            case 4: return (_data[0] & 0x01) > 0;
            case 5: return ((_data[0] >> 1) & 0x01) > 0;
            case 6: return ((_data[0] >> 2) & 0x01) > 0;
            case 7: return ((_data[0] >> 3) & 0x01) > 0;
        }
        return false;
    }

    public byte[] ToArray() {
        return _data;
    }
}
