/*
 * Turns the byte stream of a 12-lead ECG device on Bluetooth into float samples, handed over in
 * blocks of 16. onDataReceived finds frame headers, collects each frame in frameBuffer (even when
 * it spans several calls), and sends it to one of four decoders. The absolute, incremental and
 * missed decoders update the shared running channel values chL…chC6. Each one calls Sample, which
 * scales those values, derives the twelve leads and fills curveBuffer. StartMeasuring must run
 * first because it allocates the buffers and sends the start command; StopMeasuring detaches
 * decoding and sends EBX_OFF.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.BTDevices.BluetoothWrapper;
import ru.caltano.psmobile.PSApplication;
import ru.caltano.psmobile.R;

public class PolySpectrum8EX implements BluetoothWrapper.DataListener, BluetoothWrapper.ConnectedReceiver, BaseECGBluetoothDevice {

    // Значащие разряды АЦП
    private static final int bit20 = 0x100000;
    /**
     * bit20 is the top bit of a 21-bit value built from three 7-bit bytes, so it works as the sign
     * bit; bit13 does the same for the 14-bit deltas of incremental frames.
     */
    private static final int bit13 = 0x02000;
    // Расширение знака
    private static int wideSign = 0xFFFFFFFF - (bit20 - 1);// 0xfff00000;
    private static int wideSign13 = 0xFFFFFFFF - (bit13 - 1); // 0xffffe000;
    // Вес младшего разряда АЦП
    static final float discrete = 1.33e-06F;
    // Порог, выше которого отведение считается оборванным
    static final float breakLimit = 0.34831104F;
    /**
     * setSamplingRate accepts only these rates; getSupportedSamplingRates returns this array
     * itself.
     */
    int[] supportedSamplingRateValues = {250, 500, 1000};
    private static final String btName = "Caltano PS-8/EX";
    /**
     * Rebuilds an instance from a parcel that holds only the device address, the one string
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<PolySpectrum8EX> CREATOR
            = new Parcelable.Creator<PolySpectrum8EX>() {
        public PolySpectrum8EX createFromParcel(Parcel in) {
            return new PolySpectrum8EX(in);
        }

        public PolySpectrum8EX[] newArray(int size) {
            return new PolySpectrum8EX[size];
        }
    };
    /**
     * Static, so getBatteryValue on every instance returns the last battery text decoded by any
     * instance; it is null until a battery frame arrives.
     */
    private static String batteryValue;
    private int samplingRate = 250;
    BatteryStatusListener batteryStatusListener;
    protected DecodedDataReceiver dataReceiver;
    private BluetoothWrapper bluetooth;
    /**
     * Holds one frame with its header byte; StartMeasuring allocates it with 32 bytes, which
     * covers the longest frame of 27.
     */
    private byte[] frameBuffer;
    private int frameBufferPos;
    /**
     * Bytes still missing from the current frame; zero means the parser is looking for the next
     * header.
     */
    private int frameLeft;
    /**
     * Running raw ADC counts, set by absolute frames and moved by incremental deltas; Sample only
     * reads them, so repeated Sample calls emit identical values.
     */
    private int chL, chF, chC1, chC2, chC3, chC4, chC5, chC6; // Значения каналов
    private int chBreath;
    private boolean disconnectedI_II, disconnectedRN; // Обрыв отведений

    /**
     * Twelve rows, one per output lead: 0 I, 1 II, 2 III, 3 aVR, 4 aVL, 5 aVF, 6–11 V1–V6. Each
     * row is curveBufferTicks long.
     */
    private float[][] curveBuffer;            // Массив для декодированных значений
    private int curveBufferPos, curveBufferTicks;

    /**
     * Counts every sample emitted since StartMeasuring and decides when the battery is requested.
     */
    private long samplesCount;

    private BaseECGBluetoothDevice.OnConnectCompleteListener connectListener;

    public PolySpectrum8EX() {
        initBluetooth();
    }

    public PolySpectrum8EX(String newAddress) {
        initBluetooth();
        bluetooth.setAddress(newAddress);
    }

    public PolySpectrum8EX(Parcel in) {
        initBluetooth();
        bluetooth.setAddress(in.readString());
    }

    /**
     * Every constructor starts here, so each instance owns its own wrapper with PIN 1234 and gets
     * connection results in onConnected.
     */
    private void initBluetooth() {
        bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setPin("1234");
        bluetooth.setConnectedReceiver(this);
    }

    /**
     * Stops the current wrapper and puts in a new one that has only the connected receiver set;
     * address, PIN and data listener are not carried over and must be set again.
     */
    public void UpdateDevice() {
        bluetooth.setActive(false);
        bluetooth = null;
        bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setConnectedReceiver(this);
    }

    @Override
    public boolean getActive() {
        return bluetooth.getActive();
    }

    @Override
    public void setActive(boolean value) {
        bluetooth.setActive(value);
    }

    @Override
    public boolean getConnected() {
        return bluetooth.getConnected();
    }

    @Override
    public String getAddress() {
        return bluetooth.getDevice().getAddress();
    }

    @Override
    public void setAddress(String value) {
        bluetooth.setAddress(value);
    }

    /**
     * A frame may be split across calls, because frameBufferPos and frameLeft carry the partial
     * frame forward. With no frame open, bytes without bit 7 are skipped. A byte with bit 7 is a
     * header, and its bits 4–6 pick the full length including the header: absolute 27, incremental
     * 17, battery 5, missed 3. Example: a 17-byte incremental frame that arrives as 10 bytes then
     * 7 is copied 10 at a time with frameLeft left at 7, then finished and decoded on the next
     * call.
     */
    @Override
    public void onDataReceived(byte[] data) {
        int bi = 0;
        while (bi < data.length) {
            if (frameLeft == 0) {
                // The byte is sign-extended before masking, so a header byte yields -128, which
                // equals (byte) 0x80.
                while (bi < data.length && (data[bi] & (byte) 0x80) != (byte) 0x80) {
                    bi++;
                }
                if (bi < data.length) {
                    switch (data[bi] & (byte) 0x70) {
                        case (byte) 0x00:
                            frameLeft = 27;
                            break;
                        case (byte) 0x10:
                            frameLeft = 17;
                            break;
                        case (byte) 0x40:
                            frameLeft = 5;
                            break;
                        case (byte) 0x50:
                            frameLeft = 3;
                            break;
                        default:
                            // Неизвестный тип фрейма — пропускаем байт
                            bi++;
                            continue;
                    }
                } else {
                    break;
                }
            }
            int leftToCopy = frameLeft;
            if (bi + leftToCopy > data.length) {
                leftToCopy = data.length - bi;
            }
            // Copies as much of the frame as this chunk holds, header included, so the decoders
            // find the header at frameBuffer[0]. Bytes inside an open frame are not checked for
            // bit 7.
            System.arraycopy(data, bi, frameBuffer, frameBufferPos, leftToCopy);
            frameBufferPos += leftToCopy;
            bi += leftToCopy;
            frameLeft -= leftToCopy;
            if (frameLeft == 0) { // Фрейм готов
                // Обработка полученных данных.
                switch (frameBuffer[0] & (byte) 0x70) {
                    case (byte) 0x00:
                        DecodeAbsFrame();
                        break;
                    case (byte) 0x10:
                        DecodeIncFrame();
                        break;
                    case (byte) 0x40:
                        DecodeBatteryFrame();
                        break;
                    case (byte) 0x50:
                        DecodeMissedFrame();
                        break;
                }
                // Reset only after a complete frame, so the next header lands at index 0.
                frameBufferPos = 0;
            }
        }
    }

    public void setBatteryStatusListener(BatteryStatusListener value) {
        batteryStatusListener = value;
    }

    /**
     * Reads the four ASCII bytes after the header, replaces '%' with a space and trims; for
     * example " 87%" becomes "87" and the listener gets 87. The text is stored even with no
     * listener. Text that is not a plain integer makes parseInt throw NumberFormatException out of
     * onDataReceived.
     */
    private void DecodeBatteryFrame() {
        batteryValue = EncodingUtils.getAsciiString(frameBuffer, 1, 4).replace('%', ' ').trim();
        if (batteryStatusListener != null) {
            batteryStatusListener.onBatteryStatus(Integer.parseInt(batteryValue));
        }
    }

    /**
     * First emits frameBuffer[2] samples that still use the old values and break state; a byte
     * with bit 7 set reads as negative, so the loop then does not run. Next, header bit 3 sets the
     * RN break flag and bytes 3–26 give eight 21-bit channels, low bits first. Breath takes bits
     * 0–6 from byte 1 and bits 7–9 from the header. One sample with the new values ends the frame.
     */
    private void DecodeAbsFrame() {
        int i;
        for (i = 0; i < frameBuffer[2]; i++) {
            Sample();
        }

        if ((frameBuffer[0] & (byte) 0x08) == (byte) 0x08) {
            disconnectedRN = true;
        } else {
            disconnectedRN = false;
        }

        // Example: bytes 0x01, 0x02, 0x00 give 1 | 2<<7 = 257; bytes 0x7F, 0x7F, 0x7F give
        // 0x1FFFFF, which sign extension turns into -1.
        chL = (frameBuffer[3] & 0x7F) | (frameBuffer[4] & 0x7F) << 7 | (frameBuffer[5] & 0x7F) << 14;
        // Если есть значащий разряд расширим знак
        if ((chL & bit20) == bit20) {
            chL = chL | wideSign;
        }

        chF = (frameBuffer[6] & 0x7F) | (frameBuffer[7] & 0x7F) << 7 | (frameBuffer[8] & 0x7F) << 14;
        if ((chF & bit20) == bit20) {
            chF = chF | wideSign;
        }

        chC1 = (frameBuffer[9] & 0x7F) | (frameBuffer[10] & 0x7F) << 7 | (frameBuffer[11] & 0x7F) << 14;
        // Если есть значащий разряд расширим знак
        if ((chC1 & bit20) == bit20) {
            chC1 = chC1 | wideSign;
        }

        chC2 = (frameBuffer[12] & 0x7F) | (frameBuffer[13] & 0x7F) << 7 | (frameBuffer[14] & 0x7F) << 14;
        if ((chC2 & bit20) == bit20) {
            chC2 = chC2 | wideSign;
        }

        chC3 = (frameBuffer[15] & 0x7F) | (frameBuffer[16] & 0x7F) << 7 | (frameBuffer[17] & 0x7F) << 14;
        if ((chC3 & bit20) == bit20) {
            chC3 = chC3 | wideSign;
        }

        chC4 = (frameBuffer[18] & 0x7F) | (frameBuffer[19] & 0x7F) << 7 | (frameBuffer[20] & 0x7F) << 14;
        if ((chC4 & bit20) == bit20) {
            chC4 = chC4 | wideSign;
        }

        chC5 = (frameBuffer[21] & 0x7F) | (frameBuffer[22] & 0x7F) << 7 | (frameBuffer[23] & 0x7F) << 14;
        if ((chC5 & bit20) == bit20) {
            chC5 = chC5 | wideSign;
        }

        chC6 = (frameBuffer[24] & 0x7F) | (frameBuffer[25] & 0x7F) << 7 | (frameBuffer[26] & 0x7F) << 14;
        // Если есть значащий разряд расширим знак
        if ((chC6 & bit20) == bit20) {
            chC6 = chC6 | wideSign;
        }

        chBreath = (frameBuffer[1] & 0x7F) | ((frameBuffer[0] & 0x07) << 7);

        Sample();
    }

    /**
     * The header's low four bits give how many samples (0–15) to emit with the old values first.
     * Starting at byte 1, each channel in the order L, F, C1–C6 then gets a 14-bit signed delta
     * added to its running value. The result depends on the base from the last absolute frame, and
     * StartMeasuring does not reset the channel values.
     */
    private void DecodeIncFrame() {
        for (int i = 0; i < (frameBuffer[0] & 0x0f); i++) {
            Sample();
        }

        int dChannel;

        // Example: bytes 0x05, 0x00 give +5; bytes 0x7B, 0x7F give 0x3FFB, which sign extension
        // makes -5.
        dChannel = (frameBuffer[1] & 0x7F) | ((frameBuffer[2] & 0x7F) << 7);
        // Расширим знак у дельты
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chL += dChannel;


        dChannel = (frameBuffer[3] & 0x7F) | ((frameBuffer[4] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chF += dChannel;

        dChannel = (frameBuffer[5] & 0x7F) | ((frameBuffer[6] & 0x7F) << 7);
        // Расширим знак у дельты
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC1 += dChannel;


        dChannel = (frameBuffer[7] & 0x7F) | ((frameBuffer[8] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC2 += dChannel;

        dChannel = (frameBuffer[9] & 0x7F) | ((frameBuffer[10] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC3 += dChannel;

        dChannel = (frameBuffer[11] & 0x7F) | ((frameBuffer[12] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC4 += dChannel;

        dChannel = (frameBuffer[13] & 0x7F) | ((frameBuffer[14] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC5 += dChannel;

        dChannel = (frameBuffer[15] & 0x7F) | ((frameBuffer[16] & 0x7F) << 7);
        if ((dChannel & bit13) == bit13) {
            dChannel = dChannel | wideSign13;
        }
        chC6 += dChannel;

        Sample();
    }

    /**
     * Fills the gap by emitting the given number of samples, each repeating the last channel
     * values. The count has 16 bits: bytes 1 and 2 give bits 0–13 and header bits 0–1 give bits
     * 14–15, so header 0xD1 with two zero bytes gives 16384.
     */
    private void DecodeMissedFrame() {
        // Количество пропущенных сэмплов
        int missedSamples = (frameBuffer[1] & 0x7F) | ((frameBuffer[2] & 0x7F) << 7) | (frameBuffer[0] & 0x03) << 14;
        for (int i = 0; i < missedSamples; i++) {
            Sample();
        }
    }

    private void Sample() {
        float value;

        if (disconnectedRN) {
            for (int ci = 0; ci < 12; ci++) {
                curveBuffer[ci][curveBufferPos] = 0.0f;
            }
        } else {

            // A break is judged afresh for every sample, so the leads come back once I and II do.
            disconnectedI_II = false;
            // Вывод отведения I
            value = chL * discrete;
            // breakLimit is about 261888 counts at 1.33e-6 per count.
            if (Math.abs(value) > breakLimit) {
                disconnectedI_II = true;
                value = 0.0f;
            }
            curveBuffer[0][curveBufferPos] = value;

            // Отведения II
            value = chF * discrete;
            if (Math.abs(value) > breakLimit) {
                disconnectedI_II = true;
                value = 0.0f;
            }
            curveBuffer[1][curveBufferPos] = value;

            if (disconnectedI_II) {
                for (int ci = 2; ci < 12; ci++) {
                    curveBuffer[ci][curveBufferPos] = 0.0f;
                }
            } else {
                // Отведение III
                curveBuffer[2][curveBufferPos] = curveBuffer[1][curveBufferPos] - curveBuffer[0][curveBufferPos];
                // Отведение aVR
                curveBuffer[3][curveBufferPos] = -(curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 2;
                // Отведение aVL
                curveBuffer[4][curveBufferPos] = curveBuffer[0][curveBufferPos] - curveBuffer[1][curveBufferPos] / 2;
                // Отведение aVF
                curveBuffer[5][curveBufferPos] = curveBuffer[1][curveBufferPos] - curveBuffer[0][curveBufferPos] / 2;

                // Example: I = 0.00133 (chL 1000) and II = 0.00399 (chF 3000) give III 0.00266,
                // aVR -0.00266, aVL -0.000665, aVF 0.003325 and wilson about 0.00177.
                float wilson = (curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 3;

                // Отведения V1...V6
                value = chC1 * discrete;
                // A chest channel past the limit zeroes only its own lead; I, II and the other
                // leads keep their values.
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[6][curveBufferPos] = value;

                value = chC2 * discrete;
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[7][curveBufferPos] = value;

                value = chC3 * discrete;
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[8][curveBufferPos] = value;

                value = chC4 * discrete;
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[9][curveBufferPos] = value;

                value = chC5 * discrete;
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[10][curveBufferPos] = value;

                value = chC6 * discrete;
                if (Math.abs(value) > breakLimit) {
                    value = 0.0f;
                } else {
                    value = value - wilson;
                }
                curveBuffer[11][curveBufferPos] = value;
            }
        }

        curveBufferPos++;
        samplesCount++;
        // After 16 samples the block goes to the receiver and writing starts again at column 0.
        // The same arrays are passed every time and the next block overwrites them, so a receiver
        // that keeps the data must copy it.
        if (curveBufferPos == curveBufferTicks) {
            if (dataReceiver != null) {
                dataReceiver.onDataDecoded(curveBuffer);
            }
            curveBufferPos = 0;
        }
        // Каждые 500 сэмплов запрашиваем статус батареи.
        if (samplesCount % 500 == 0) {
            // At 250 Hz this happens every 2 s, and at 1000 Hz every 0.5 s.
            RequestBattery();
        }
    }

    @Override
    public void setDataReceiver(DecodedDataReceiver value) {
        dataReceiver = value;
    }

    boolean isSamplingRateSupported(int SamplingRate) {
        for (int fr : supportedSamplingRateValues) {
            if (fr == SamplingRate) return true;
        }
        return false;
    }

    /**
     * A rate not in supportedSamplingRateValues is ignored and the old rate kept; the new rate is
     * used at the next StartMeasuring, which sends its start command.
     */
    @Override
    public void setSamplingRate(int samplingRate) {
        if (isSamplingRateSupported(samplingRate))
            this.samplingRate = samplingRate;
    }

    /**
     * Must run before any data is decoded, since onDataReceived and Sample write into the buffers
     * allocated here. Buffers and counters are reset before the data listener is attached, so the
     * first bytes meet a fresh state. Then the start command for the chosen rate is sent and
     * connection monitoring begins.
     */
    @Override
    public void StartMeasuring() {
        Log.d("PSMOB", "PolySpectrum8EX.StartMeasuring");
        frameBuffer = new byte[32];
        frameBufferPos = 0;
        frameLeft = 0;

        curveBuffer = new float[12][];
        curveBufferTicks = 16;
        curveBufferPos = 0;
        samplesCount = 0;
        for (int ci = 0; ci < 12; ci++) {
            curveBuffer[ci] = new float[curveBufferTicks];
        }
        bluetooth.setDataListener(this);
        bluetooth.sendCommand(SamplingRateToCode(samplingRate).value);
        Log.d("PSMOB", "PolySpectrum8EX.StartMeasuring — command sent");
        bluetooth.startConnectionMonitoring(PSApplication.getAppContext());
    }

    /**
     * The data listener is detached before EBX_OFF is sent, so bytes that still arrive are not
     * decoded.
     */
    @Override
    public void StopMeasuring() {
        bluetooth.stopConnectionMonitoring(PSApplication.getAppContext());
        bluetooth.setDataListener(null);
        bluetooth.sendCommand("EBX_OFF");
    }

    public void RequestBattery() {
        bluetooth.sendCommand("EBX_BATT");
    }

    public void SendCommand(String command) {
        bluetooth.sendCommand(command);
    }

    /**
     * Runs the search on a separate wrapper, giving it the receiver and one fresh, unconnected
     * instance of this class.
     */
    public static void FindDevices(Context context, BluetoothAdapter adapter, BluetoothWrapper.BluetoothDiscoveryFinishedReceiver receiver) {
        BluetoothWrapper bw = new BluetoothWrapper(adapter);
        bw.setDiscoveryReceiver(receiver);
        bw.findDevices(context, new PolySpectrum8EX[]{new PolySpectrum8EX()});
    }

    @Override
    public String getName() {
        return bluetooth.getDevice().getName();
    }

    @Override
    public String getBatteryValue() {
        return batteryValue;
    }

    @Override
    public void setConnectCompleteListener(OnConnectCompleteListener value) {
        this.connectListener = value;
    }

    /**
     * Forwards the result with this device in place of the BluetoothDevice argument, which is not
     * used.
     */
    @Override
    public void onConnected(BluetoothDevice device, boolean Secure, int errorCode) {
        if (connectListener != null) {
            connectListener.onConnectComplete(this, Secure, errorCode);
        }
    }

    /**
     * A null name is rejected; any other name matches when it starts with btName.
     */
    @Override
    public boolean filterDiscoveredDevice(String devName) {
        if (devName == null)
            return false;
        return devName.startsWith(PolySpectrum8EX.btName);
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext()
                .getString(R.string.devname_ps8ex) + " " + getSerialNumber();
    }

    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return new PolySpectrum8EX(address);
    }

    /**
     * Returns the digits after the first "SN-" in the Bluetooth name, so a name ending "SN-1234"
     * gives "1234", or an empty string when there is no match; getTitle adds this to the localized
     * device name.
     */
    @Override
    public String getSerialNumber() {
        Pattern pattern = Pattern.compile("SN-(\\d+)");
        Matcher matcher = pattern.matcher(getName());

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    @Override
    public String getPin() {
        return "1234";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the address is written; the Parcel constructor reads it back and builds a new wrapper
     * around it.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(getAddress());
    }

    @Override
    public int[] getSupportedSamplingRates() {
        return supportedSamplingRateValues;
    }

    @Override
    public int getChannelsCount() {
        return 12;
    }

    /**
     * setSamplingRate stores only listed rates and this method is called only from StartMeasuring,
     * so the default branch is never reached there.
     */
    private static PS8EXEcgFrequency SamplingRateToCode(int samplingRate) {
        switch (samplingRate) {
            case 250:
                return PS8EXEcgFrequency.f250Hz;
            case 500:
                return PS8EXEcgFrequency.f500Hz;
            case 1000:
                return PS8EXEcgFrequency.f1kHz;
            default:
                throw new IllegalArgumentException("Invalid sampling rate value");
        }
    }

    /**
     * Each constant carries the ASCII command that starts streaming at its rate.
     */
    enum PS8EXEcgFrequency {
        f250Hz("EBX_ON_8000_250"), f500Hz("EBX_ON_8000_500"), f1kHz("EBX_ON_8000_1000");

        public final String value;

        PS8EXEcgFrequency(String value) {
            this.value = value;
        }
    }

    public interface BatteryStatusListener {
        public void onBatteryStatus(int value);
    }
}
