/*
 * Drives a Bluetooth LE ECG recorder through BLEWrapper. It frames commands with a length byte and
 * a two-byte checksum, starts and stops recording, and decodes notified sample packets into 12
 * display curves. StartMeasuring must run before any data arrives, because it allocates
 * curveBuffer and rebuilds the 13-entry _channels list that both the mode command and the decoder
 * read. Each data notification goes from onCharacteristicChanged to deviceData, which checks the
 * checksum, follows the 24-bit sequence number, unpacks variable-width records, derives the extra
 * leads and hands every full 18-sample block to the DecodedDataReceiver. Electrode break flags
 * found in one packet are stored on _channels and zero the affected leads from later packets on.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.caltano.psmobile.BTDevices.BLEWrapper;
import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.BTDevices.BluetoothWrapper;
import ru.caltano.psmobile.utils.ArrayUtils;

/**
 * Implements both BLEWrapper receiver interfaces, so initBluetooth can register this object for
 * connection and characteristic callbacks.
 */
public class Triwix implements BaseECGBluetoothDevice, BluetoothWrapper.ConnectedReceiver,
        BLEWrapper.BLEConnectionReceiver {

    /**
     * Rebuilds an instance from the single address string that writeToParcel writes, so the two
     * must keep the same content and order.
     */
    public static final Parcelable.Creator<Triwix> CREATOR = new Parcelable.Creator<Triwix>() {
        public Triwix[] newArray(int size) { return new Triwix[size];  }
        public Triwix createFromParcel(Parcel source) { return new Triwix(source); }
    };

    /**
     * Scale factor from raw ECG counts to the float values put into curveBuffer, applied to all
     * eight ECG channel values.
     */
    private static final float EcgDiscrete = 4.7683717e-08F;
    private static final String TAG = Triwix.class.toString();
    private static final String btName = "TRIWIX";
    /**
     * Decimal string of the first byte the battery characteristic returned; it is static, so every
     * Triwix instance shares and overwrites it.
     */
    private static String batteryValue;
    // ECG break flags in the order of the first 8 channels
    private static final TriwixEcgBreaks[] s_triwixBreaks =
            new TriwixEcgBreaks[]{ TriwixEcgBreaks.L, TriwixEcgBreaks.F, TriwixEcgBreaks.C1, TriwixEcgBreaks.C2,
                    TriwixEcgBreaks.C3, TriwixEcgBreaks.C4, TriwixEcgBreaks.C5, TriwixEcgBreaks.C6};
    /**
     * Rebuilt by StartMeasuring as 13 entries: indexes 0-7 are ECG electrodes, 8 and 9 go to the
     * chest and abdominal rheo settings, and 10-12 go to the patient activity setting.
     */
    private final ArrayList<ChannelInfo> _channels = new ArrayList<>();

    private int _rheoDataStep;
    private int _accDataStep;
    /**
     * Records decoded since StartMeasuring; deviceData adds each packet's record count in its
     * finally block.
     */
    private long _totalEcgSamples;
    /**
     * Sequence number the next data packet should carry; it counts records rather than packets and
     * wraps after MAX_PACKET_NUMBER.
     */
    private int _numberOfPackets;
    private boolean _impedanceMode = false;
    /**
     * Last value of each ECG channel, kept across records and packets because 1- and 2-byte fields
     * are deltas added to it.
     */
    private final int[] _ecgDataVector = new int[8];
    private final int[] _rheoDataVector = new int[2];
    private final int[] _accDataVector = new int[3];

    private float samplingRate = 250;
    /**
     * Twelve rows of curveBufferTicks samples, filled one column per record at curveBufferPos;
     * when full, the same arrays go to dataReceiver and are then overwritten by later records.
     */
    private float[][] curveBuffer;
    private int curveBufferPos;
    private int curveBufferTicks;

    private BLEWrapper bluetooth;
    protected DecodedDataReceiver dataReceiver;
    private OnConnectCompleteListener connectListener;

    public static final UUID TriwixDeviceMainService_UUID = UUID.fromString("3020bd6c-dd89-4ddb-8cae-8bdd9bda8b68"); //Service main_uuid_service
    private static final UUID TriwixDeviceInfoService_UUID = UUID.fromString("6a9606b9-560d-4460-815d-8d7721618668");
    private final UUID TriwixFirmwareVersionCharacteristic_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final UUID TriwixBattService_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID TriwixBattChargeCharacteristic_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private final UUID TriwixCommandCharacteristic_UUID = UUID.fromString("0000acca-0000-1000-8000-00805f9b34fb");   //devCmdChar_uuid_characteristic
    private final UUID TriwixAnswerCharacteristic_UUID = UUID.fromString("0000accb-0000-1000-8000-00805f9b34fb"); //devAnsChar_uuid_characteristic
    private final UUID TriwixDataCharacteristic_UUID = UUID.fromString("0000accc-0000-1000-8000-00805f9b34fb");//devCurveValsChar_uuid_characteristic

    private final float AccDiscrete = 1 / 256f;
    /**
     * Largest 24-bit sequence number; counts above it wrap back to 0.
     */
    private final int MAX_PACKET_NUMBER = 0xFFFFFF;
    private boolean disconnectedRN = false;

    /**
     * Every constructor calls initBluetooth first, so bluetooth is non-null before any other
     * member uses it.
     */
    public Triwix()
    {
        initBluetooth();
    }
    public Triwix(Parcel in)
    {
        initBluetooth();
        bluetooth.setAddress(in.readString());
    }
    public Triwix(String address){
        initBluetooth();
        bluetooth.setAddress(address);
    }

    private void initBluetooth(){
        bluetooth = new BLEWrapper(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setConnectedReceiver(this);
        bluetooth.setBLEConnectionReceiver(this);
    }

    @Override
    public String getAddress()
    {
        return  bluetooth.getDevice().getAddress();
    }
    @Override
    public void setAddress(String value)
    {
        bluetooth.setAddress(value);
    }
    @Override
    public String getName()
    {
        return  bluetooth.getDevice().getName();
    }
    @Override
    public String getTitle()
    {
        // Appends the serial from getSerialNumber, e.g. "Triwix 12345678" for a device named
        // "TRIWIX_12345678".
        return  "Triwix " + getSerialNumber();
    }
    @Override
    public String getPin()
    {
        return "368022";
    }
    @Override
    public boolean filterDiscoveredDevice(String name) {
        if(name == null) return false;
        return name.startsWith(btName);
    }
    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return new Triwix(address);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public String getSerialNumber()
    {
        // Takes the 8 digits after the first "TRIWIX_", e.g. "TRIWIX_12345678" gives "12345678"; a
        // name without that pattern gives an empty string.
        Pattern pattern = Pattern.compile("TRIWIX_(\\d{8})");
        Matcher matcher = pattern.matcher(getName());
        return matcher.find() ? matcher.group(1) : "";
    }
    @Override
    public boolean getActive()
    {
        return bluetooth.getActive();
    }
    @Override
    public void setActive(boolean value)
    {
        bluetooth.setActive(value);
    }
    @Override
    public void setDataReceiver(DecodedDataReceiver value)
    {
        dataReceiver = value;
    }
    @Override
    public void setSamplingRate(int samplingRate)
    {
        // An unsupported rate is ignored without error and the previous rate (250 by default)
        // stays, which keeps SamplingRateToCode from throwing later.
        if(isSamplingRateSupported(samplingRate))
            this.samplingRate = samplingRate;
    }
    @Override
    public void StartMeasuring() {
        // Enables the same three notifications that StopMeasuring disables; the data one feeds
        // deviceData through onCharacteristicChanged.
        bluetooth.setNotify(TriwixBattService_UUID, TriwixBattChargeCharacteristic_UUID, true);
        bluetooth.setNotify(TriwixDeviceMainService_UUID, TriwixAnswerCharacteristic_UUID, true);
        bluetooth.setNotify(TriwixDeviceMainService_UUID, TriwixDataCharacteristic_UUID, true);

        // Both counters restart at 0, so deviceData expects the first packet to carry sequence
        // number 0 and logs a gap otherwise.
        _totalEcgSamples = 0;
        _numberOfPackets = 0;
        // подготовим каналы для отрисовки сигнала и заполним информацию о 13ти каналах
        curveBuffer = new float[12][];
        // Only 12 display rows, matching getChannelsCount, although 13 channels are described; 18
        // samples per row means a block is delivered every 18 records, e.g. every 72 ms at 250 Hz.
        curveBufferTicks = 18;
        curveBufferPos = 0;
        for (int i = 0; i < 12; i++)
            curveBuffer[i] = new float[curveBufferTicks];

        // Each entry is constructed with i < 8, which is true for ECG channels 0-7 and false for
        // 8-12.
        _channels.clear();
        for (int i = 0; i < 13; i++)
            _channels.add(new ChannelInfo(i < 8));

        // установим значение скорости записи
        sendCommand(TriwixCommand.SetSpeed, new byte[]{getSpeedFromSamplingRate()}, true);
        //посмотрим сколько осталось зарядки, чтобы вывести на экран
        bluetooth.readCharacteristic(TriwixBattService_UUID, TriwixBattChargeCharacteristic_UUID);

        // In impedance mode only the ImpedanceMode command is sent, its two parameter bytes go out
        // in reversed order, and the step values and channel settings are left as they were.
        if (_impedanceMode) // включаем режим измерения импеданса
            sendCommand(TriwixCommand.ImpedanceMode, new byte[]{0x2c, 0x01}, true);
        else {
            // For example, 500 Hz gives _rheoDataStep 2 and _accDataStep 5, and 250 Hz gives 1 and
            // 0.
            _rheoDataStep = (int)samplingRate/250;
            _accDataStep = samplingRate > 250 ? (int)samplingRate / 100 : 0;

            TriwixEcgModeSettings settings = new TriwixEcgModeSettings();
            settings.setEcgFrequency(SamplingRateToCode((int) samplingRate));
            // The device's slots are not in _channels order: channel 2 goes to slot 6 and channels
            // 3-6 go to slots 2-5, while 0, 1 and 7 keep their index.
            settings.setEcgChannel(0, isChannelActive(0));
            settings.setEcgChannel(1, isChannelActive(1));
            settings.setEcgChannel(6, isChannelActive(2));
            settings.setEcgChannel(2, isChannelActive(3));
            settings.setEcgChannel(3, isChannelActive(4));
            settings.setEcgChannel(4, isChannelActive(5));
            settings.setEcgChannel(5, isChannelActive(6));
            settings.setEcgChannel(7, isChannelActive(7));

            settings.setChestRheoChannel(isChannelActive(8));
            settings.setAbdominalRheoChannel(isChannelActive(9));

            // A single activity flag is turned on if any one of channels 10-12 is active.
            settings.setPatientActivity(isChannelActive(10) || isChannelActive(11) || isChannelActive(12));

            // Sent without reversal, so the settings bytes go out exactly as ToArray builds them.
            sendCommand(TriwixCommand.EcgMode, settings.ToArray(), false);
        }
    }
    boolean isSamplingRateSupported(int rate)
    {
        for (int supportedSamplingRateValue : supportedSamplingRateValues) {
            if (supportedSamplingRateValue == rate) {
                return true;
            }
        }
        return false;
    }

    /**
     * An instance field initialised before any constructor body runs, so isSamplingRateSupported
     * can read it at any time.
     */
    final int[] supportedSamplingRateValues = new int[] {250, 500, 1000, 2000};

    @Override
    public int[] getSupportedSamplingRates()
    {
        // Returns the same array the support check scans, so writing into it changes which rates
        // setSamplingRate accepts.
        return supportedSamplingRateValues;
    }

    /**
     * <summary>
     * Возвращает индикатор подключения канала
     * </summary>
     * <param name="channelIndex">Номер канала</param>
     * <returns>Флаг подключения канала</returns>
     **/
    private boolean isChannelActive(int channelIndex)
    {
        // ArrayList.get throws IndexOutOfBoundsException if StartMeasuring has not yet filled
        // _channels.
        return _channels.get(channelIndex).isActive;
    }

    private boolean isChannelBroken(int channelIndex){
        // Broken flags are written only by deviceData at the end of a packet and read while
        // decoding the records of later packets.
        return _channels.get(channelIndex).isBroken;
    }

    private void setChannelBreakStatus(int channelIndex, boolean newStatus) {
        _channels.get(channelIndex).isBroken = newStatus;
    }

    // Speed code sent to the device for the current sampling rate
    private byte getSpeedFromSamplingRate()
    {
        // Each code equals the rate divided by 50, e.g. 1000 Hz gives 0x14 = 20; 250 Hz and any
        // unlisted rate give 0x05.
        switch ((int)samplingRate)
        {
            case 500:
                return 0xa;
            case 1000:
                return 0x14;
            case 2000:
                return 0x28;
            case 4000:
                return (byte)0x50;
            case 8000:
                return (byte)0xa0;
            case 250:
            default:
                return 0x05;
        }
    }

    private static TriwixEcgFrequency SamplingRateToCode(int samplingRate)
    {
        // Unlike getSpeedFromSamplingRate, this throws for unlisted rates, so StartMeasuring
        // relies on samplingRate holding a listed value.
        switch (samplingRate)
        {
            case 250:
                return TriwixEcgFrequency.f250Hz;
            case 500:
                return TriwixEcgFrequency.f500Hz;
            case 1000:
                return TriwixEcgFrequency.f1kHz;
            case 2000:
                return TriwixEcgFrequency.f2kHz;
            case 4000:
                return TriwixEcgFrequency.f4kHz;
            case 8000:
                return TriwixEcgFrequency.f8kHz;
            default:
                throw new IllegalArgumentException("Invalid sampling rate value");
        }
    }
    /**
     * Обработка читаемых характеристик
     **/
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Result of the battery read that StartMeasuring requests; other characteristics read here
        // are not handled.
        if (characteristic.getUuid().equals(TriwixBattChargeCharacteristic_UUID))
            setBatteryValue(characteristic.getValue());
    }

    @Override
    public boolean getConnected() {
        return bluetooth.getConnected();
    }

    @Override
    public void StopMeasuring() {
        // Notifications are turned off first, and then the device is told to enter WaitMode.
        bluetooth.setNotify(TriwixBattService_UUID, TriwixBattChargeCharacteristic_UUID, false);
        bluetooth.setNotify(TriwixDeviceMainService_UUID, TriwixAnswerCharacteristic_UUID, false);
        bluetooth.setNotify(TriwixDeviceMainService_UUID, TriwixDataCharacteristic_UUID, false);
        // Empty parameters give a 4-byte frame: the command byte, length 0 and the two checksum
        // bytes.
        sendCommand(TriwixCommand.WaitMode, new byte[]{}, false);
    }

    public String getBatteryValue(){   return batteryValue;    }

    private void setBatteryValue(byte[] value)
    {
        // A null value is skipped; the first byte is taken as a signed Java byte and turned into
        // text.
        if (value != null) {
            batteryValue = String.valueOf(value[0]);
        }
    }

    @Override
    public void setConnectCompleteListener(OnConnectCompleteListener value) {
        connectListener = value;
    }

    @Override
    public void onConnected(BluetoothDevice dev, boolean success, int errCode)
    {
        // Forwards the connection result with this device; it does nothing if no listener is set.
        if(connectListener != null)
            connectListener.onConnectComplete(this, success, errCode);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice dev, boolean success, int errCode) {
    }

    @Override
    public int getChannelsCount() {
        // Matches the 12 rows of curveBuffer, not the 13 entries of _channels.
        return 12;
    }


    /**
     * <Summary>
     * Отправка команды на ЭКГ
     * </Summary>
     * @param cmd Команда
     * @param pars Параметры команды
     * @param reversePars Реверсивный массив параметров
     **/
    private void sendCommand(TriwixCommand cmd, byte[] pars, boolean reversePars )
    {
        // The frame is the command byte, the parameter count, the parameters and then two checksum
        // bytes over everything before them; e.g. SetSpeed with {0x05} becomes 5 bytes: command,
        // 1, 0x05 and the two checksum bytes.
        byte[] reversedPars = pars;
        int szp = pars != null ? pars.length : 0;
        // В некоторых командах параметры нужно передавать в обратном порядке
        if (reversedPars != null && reversePars && szp > 1)
                reversedPars = ArrayUtils.reverse(pars);

        byte[] tx = new byte[szp + 4];
        int bpos = 0;
        tx[bpos++] = (byte) cmd.value;
        tx[bpos++] = (byte) szp;

        if(reversedPars != null && szp > 0)
            System.arraycopy(reversedPars, 0, tx, bpos, szp);
        bpos += szp;

        // putShort writes the checksum's high byte first; reversing it puts the low byte first in
        // the frame.
        byte[] bcc = ArrayUtils.reverse(ByteBuffer.allocate(2).putShort(TriwixCrcCalculator.CalculateCrc(tx, 0, bpos)).array());
        System.arraycopy(bcc, 0, tx, bpos, 2);

        if(bluetooth != null)
            bluetooth.writeCharacteristic(TriwixDeviceMainService_UUID, TriwixCommandCharacteristic_UUID, tx);
    }

    /**
     * Decodes one field of szInBytes bytes and moves the shared cursor pos past it. Width 0 keeps
     * the previous value ch, widths 1 and 2 add a signed low-byte-first delta to ch, and width 3
     * replaces ch with an absolute signed 24-bit value.
     */
    int calcChannelValue(int szInBytes, int ch, AtomicReference<Integer> pos, byte[] data) {
        switch (szInBytes) {
            case 0:
                break; // данные значения пропускаются
            case 1:
                ch += data[pos.get()];
                pos.set(pos.get() + 1); // нужно перемотать указатель как требуется в протоколе
                break;
            case 2:
                // The high byte keeps its sign, so the bytes 0x10, 0xFF give a delta of -240.
                ch += (data[pos.get() + 1] << 8) | (data[pos.get()] & 0xff);
                pos.set(pos.get() + 2);
                break;
            case 3: { // ecg data 24 bit
                // Example: the bytes 0x00, 0x00, 0x80 give 0x800000; bit 23 is set, so the top
                // byte is filled with ones and ch becomes -8388608.
                ch = ((data[pos.get() + 2] & 0xff) << 16) | ((data[pos.get() + 1] & 0xff) << 8) | (data[pos.get()] & 0xff);
                long bit24 = 0x800000;
                if ((ch & bit24) > 0) {
                    long last24 = 0xffffffffff000000L;
                    ch |= last24;
                }
                pos.set(pos.get() + 3);
                break;
            }
        }
        return ch;
    }

    private static short byteArrayToShort(byte[] b, int offset) {
        return ByteBuffer.wrap(ArrayUtils.reverse(ByteBuffer.wrap(b, offset, 2).array())).getShort();
    }

    private static int reversedByteArrayToInt(byte[] b, int offset) {
        // Two bytes at offset read low byte first as an unsigned value, e.g. 0x34, 0x12 gives
        // 0x1234.
        byte[] range = ArrayUtils.reverse(Arrays.copyOfRange(b, offset, offset + 2));
        return ((range[0] << 8) | (range[1] & 0xff)) & 0xffff;
    }

    /**
     * A packet is 3 sequence bytes, 2 rate bytes, any number of records and 2 checksum bytes; each
     * record is a 3-byte header of width codes and flags followed by its fields.
     */
    private void deviceData(byte[] data) {
        int endpos = data.length;
        // Seven bytes is the fixed part alone: 3 sequence bytes, 2 rate bytes and 2 checksum
        // bytes.
        if (endpos < 7) return; // ну нигдеж такой пакет быть не может

        // The checksum covers all but the last two bytes; a mismatch drops the packet before any
        // counter changes, so the next packet is logged as a gap.
        int calcBcc = TriwixCrcCalculator.CalculateCrc(data, 0, endpos - 2);
        short resBcc = byteArrayToShort(data, endpos - 2);
        if (calcBcc != resBcc) return; // что-то пошло не так, нужно как-то это объяснить пользователю

        int needToCheckPacketNumbers = 0;

        // The 24-bit sequence number, low byte first; it should equal the previous packet's number
        // plus that packet's record count.
        int sequenceNumber = ((data[2] & 0xff) << 16) | ((data[1] & 0xff) << 8) | data[0] & 0xff;
        if (sequenceNumber != _numberOfPackets) {
            needToCheckPacketNumbers = 1;
        }

        int packetSamplingRate = reversedByteArrayToInt(data, 3);

        // A cursor shared with calcChannelValue, which moves it past each field; records start
        // right after the 5-byte fixed part.
        AtomicReference<Integer> pos = new AtomicReference<>(5);
        int seqBreaks = 0;
        int ecgPackets = 0;

        try {
            while (pos.get() < endpos - 2) {
                if (pos.get() + 3 > endpos - 2) break; // incomplete record header
                // The first header byte holds four 2-bit width codes, from the top bits down rt2,
                // rt1, rt0 and rt3; each code is a field width of 0-3 bytes.
                int curTypes = data[pos.get()];
                int rt2 = curTypes >> 6 & 0x03;
                int rt1 = curTypes >> 4 & 0x03;
                int rt0 = curTypes >> 2 & 0x03;
                int rt3 = curTypes & 0x03;
                pos.set(pos.get() + 1);
                // The second header byte gives rt6, rt5, rt4 and rt7, from the top bits down.
                curTypes = data[pos.get()];
                int rt6 = curTypes >> 6 & 0x03;
                int rt5 = curTypes >> 4 & 0x03;
                int rt4 = curTypes >> 2 & 0x03;
                int rt7 = curTypes & 0x03;
                pos.set(pos.get() + 1);
                // The third header byte holds the two rheo widths in its top four bits and the
                // flags 0x08, 0x04 and 0x02 for the optional 6-, 2- and 2-byte tails.
                curTypes = data[pos.get()];
                int rt8 = curTypes >> 6 & 0x03;
                int rt9 = curTypes >> 4 & 0x03;

                boolean heartRhythmExists = (data[pos.get()] & 0x08) > 0;
                boolean hasAdditionalInfo1 = (data[pos.get()] & 0x04) > 0;
                boolean hasAdditionalInfo2 = (data[pos.get()] & 0x02) > 0;
                int lltcs = data[pos.get()];

                // Example: width 3 for all eight ECG fields, 2 for both rheo fields and only the
                // 0x04 flag give 24 + 4 + 2 = 30 bytes after the header.
                int recordSize = rt0 + rt1 + rt2 + rt3 + rt4 + rt5 + rt6 + rt7 + rt8 + rt9
                        + (heartRhythmExists ? 6 : 0)
                        + (hasAdditionalInfo1 ? 2 : 0)
                        + (hasAdditionalInfo2 ? 2 : 0);
                // A record that would run into the checksum ends decoding; records already decoded
                // in this packet stay counted.
                if (pos.get() + 1 + recordSize > endpos - 2) break; // record does not fit into the packet

                pos.set(pos.get() + 1);

                // Fields come in this fixed wire order, rt6 first, each going to its own
                // _ecgDataVector slot; reordering these calls would shift every later field.
                _ecgDataVector[7] = calcChannelValue(rt6, _ecgDataVector[7], pos, data);
                _ecgDataVector[2] = calcChannelValue(rt5, _ecgDataVector[2], pos, data);
                _ecgDataVector[6] = calcChannelValue(rt4, _ecgDataVector[6], pos, data);
                _ecgDataVector[5] = calcChannelValue(rt7, _ecgDataVector[5], pos, data);
                _ecgDataVector[4] = calcChannelValue(rt2, _ecgDataVector[4], pos, data);
                _ecgDataVector[3] = calcChannelValue(rt1, _ecgDataVector[3], pos, data);
                _ecgDataVector[1] = calcChannelValue(rt0, _ecgDataVector[1], pos, data);
                _ecgDataVector[0] = calcChannelValue(rt3, _ecgDataVector[0], pos, data);

                float lead1 = _ecgDataVector[0] * EcgDiscrete;
                boolean limbLeadsOff = false;
                // An inactive or broken channel 0 or 1 zeroes its own lead and, through
                // limbLeadsOff, every one of lead3 to lead12.
                if (!isChannelActive(0) || isChannelBroken(0)) {
                    lead1 = 0;
                    limbLeadsOff = true;
                }

                float lead2 = _ecgDataVector[1] * EcgDiscrete;
                if (!isChannelActive(1) || isChannelBroken(1)) {
                    lead2 = 0;
                    limbLeadsOff = true;
                }

                curveBuffer[0][curveBufferPos] = lead1;
                curveBuffer[1][curveBufferPos] = lead2;

                float lead3, lead4, lead5, lead6, lead7, lead8, lead9, lead10, lead11, lead12;
                if (limbLeadsOff) {
                    lead3 = 0;
                    lead4 = 0;
                    lead5 = 0;
                    lead6 = 0;
                    lead7 = 0;
                    lead8 = 0;
                    lead9 = 0;
                    lead10 = 0;
                    lead11 = 0;
                    lead12 = 0;
                } else {
                    // Example: lead1 = 1.0 and lead2 = 0.4 give lead3 = -0.6, lead4 = -0.7, lead5
                    // = 0.8 and lead6 = -0.1.
                    lead3 = lead2 - lead1;
                    lead4 = -(lead1 + lead2) / 2;
                    lead5 = lead1 - lead2 / 2;
                    lead6 = lead2 - lead1 / 2;

                    // A third of lead1 + lead2 (about 0.4667 in the example) is subtracted from
                    // channels 2-7 to form lead7 to lead12, each zeroed on its own if inactive or
                    // broken.
                    float medianIind = (lead1 + lead2) / 3;

                    lead7 = _ecgDataVector[2] * EcgDiscrete - medianIind;
                    if (!isChannelActive(2) || isChannelBroken(2)) lead7 = 0;

                    lead8 = _ecgDataVector[3] * EcgDiscrete - medianIind;
                    if (!isChannelActive(3) || isChannelBroken(3)) lead8 = 0;

                    lead9 = _ecgDataVector[4] * EcgDiscrete - medianIind;
                    if (!isChannelActive(4) || isChannelBroken(4)) lead9 = 0;

                    lead10 = _ecgDataVector[5] * EcgDiscrete - medianIind;
                    if (!isChannelActive(5) || isChannelBroken(5)) lead10 = 0;

                    lead11 = _ecgDataVector[6] * EcgDiscrete - medianIind;
                    if (!isChannelActive(6) || isChannelBroken(6)) lead11 = 0;

                    lead12 = _ecgDataVector[7] * EcgDiscrete - medianIind;
                    if (!isChannelActive(7) || isChannelBroken(7)) lead12 = 0;
                }

                curveBuffer[2][curveBufferPos] = lead3;
                curveBuffer[3][curveBufferPos] = lead4;
                curveBuffer[4][curveBufferPos] = lead5;
                curveBuffer[5][curveBufferPos] = lead6;
                curveBuffer[6][curveBufferPos] = lead7;
                curveBuffer[7][curveBufferPos] = lead8;
                curveBuffer[8][curveBufferPos] = lead9;
                curveBuffer[9][curveBufferPos] = lead10;
                curveBuffer[10][curveBufferPos] = lead11;
                curveBuffer[11][curveBufferPos] = lead12;

                long heartSamples = (_totalEcgSamples + ecgPackets) % _rheoDataStep;

                // The rheo fields follow the eight ECG fields, rt9 before rt8, and must be
                // consumed to keep the cursor aligned.
                _rheoDataVector[0] = calcChannelValue(rt9, _rheoDataVector[0], pos, data);
                _rheoDataVector[1] = calcChannelValue(rt8, _rheoDataVector[1], pos, data);

                if (heartRhythmExists) {
                    for (int i = 0; i < 3; i++) {
                        // Three unsigned low-byte-first 16-bit values, 6 bytes in all, matching
                        // what recordSize counted for the 0x08 flag.
                        _accDataVector[i] = reversedByteArrayToInt(data, pos.get());
                        pos.set(pos.get() + 2);
                    }
                }

                if (hasAdditionalInfo1) { // get sequence break flags
                    // Flags are ORed over every record of the packet, so a break reported by any
                    // record counts for the whole packet.
                    seqBreaks |= reversedByteArrayToInt(data, pos.get());
                    pos.set(pos.get() + 2);
                }

                if (hasAdditionalInfo2)
                    pos.set(pos.get() + 2);  // skip patient activity data

                // Each record fills one sample column; a block goes out when curveBufferPos
                // reaches 18, and filling continues across packet boundaries.
                ecgPackets++;
                curveBufferPos++;
                if (curveBufferPos >= curveBufferTicks) {
                    curveBufferPos = 0;
                    if (dataReceiver != null)
                        dataReceiver.onDataDecoded(curveBuffer);
                }
            }

            // Break states change only for packets that decoded at least one record.
            if (ecgPackets > 0) {
                    // True only when the R1 flag and all eight electrode flags are set together.
                    boolean allBreaks = TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.R1)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.L)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.F)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C1)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C2)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C3)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C4)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C5)
                            && TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.C6);

                    boolean rheoBreaks = (TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.R1)
                            || TriwixEcgBreaks.hasFlag(seqBreaks, TriwixEcgBreaks.R2));
                    // Only active channels 0-7 are updated. Each becomes broken if its own flag,
                    // either rheo flag or the full set of flags is present, and that zeroes its
                    // lead from the next packet on.
                    for (int i = 0; i < s_triwixBreaks.length; i++) {
                        if (isChannelActive(i))
                            setChannelBreakStatus(i, TriwixEcgBreaks.hasFlag(seqBreaks, s_triwixBreaks[i])
                                    || allBreaks || rheoBreaks);
                    }
            }
            // A gap is logged only after the packet is decoded; the records are used either way.
            if (needToCheckPacketNumbers > 0)
                Log.e(TAG, "Lost packages from " + _numberOfPackets + " to " + sequenceNumber);
        }

        finally {
            // Runs even if decoding throws, so the counters advance by the records decoded before
            // the failure. Example: sequence 0xFFFFFE with 3 records gives 0x1000001, which wraps
            // to 1.
            _totalEcgSamples += ecgPackets;
            _numberOfPackets = sequenceNumber + ecgPackets;
            if (_numberOfPackets > MAX_PACKET_NUMBER)
                _numberOfPackets -= MAX_PACKET_NUMBER + 1;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Data and battery notifications go to separate handlers; a value on any other
        // characteristic is not handled here.
        if (characteristic.getUuid().equals(TriwixDataCharacteristic_UUID)) {
            deviceData(characteristic.getValue()); // Метод передачи и декодир данных с ЭКГ
        }
        if (characteristic.getUuid().equals(TriwixBattChargeCharacteristic_UUID)) {
            setBatteryValue(characteristic.getValue()); // уровень заряда
        }
    }
}
