/*
 * Turns a Bluetooth byte stream from a 12-channel ECG device into blocks of float curves and also
 * manages the device's connection, discovery match, serial number and parcelling by address.
 * onDataReceived finds frame headers, gathers each frame in frameBuffer and hands it to a decoder
 * chosen by header bits 4 to 6. The decoders update the shared channel fields (absolute values or
 * deltas) and call Sample once per tick. Sample writes one column of curveBuffer and passes the
 * buffer to dataReceiver every curveBufferTicks samples. StartMeasuring must run before any data
 * arrives, because it allocates both buffers.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * Основной класс прибора PolySpectrum-8/EX
 */


public class PolySpectrum8EX implements BluetoothWrapper.DataListener, BluetoothWrapper.ConnectedReceiver, BaseECGBluetoothDevice {
   /**
    * Prefix that a discovered device name must start with for filterDiscoveredDevice to accept it.
    */
   private static final String btName = "Caltano PS-8/EX";

   private BluetoothWrapper bluetooth;

   /**
    * Значения амплитуд каналов
    */
   private int chL;
   private int chF;
   private int chC1;
   private int chC2;
   private int chC3;
   private int chC4;
   private int chC5;
   private int chC6;
   /**
    * 10-bit unsigned value set by DecodeAbsFrame; Sample does not read it.
    */
   private int chBreath;

   /**
    * bit20 is the top bit of a 21-bit value built from three 7-bit bytes, and bit13 is the top bit
    * of a 14-bit value built from two.
    */
   private static final int bit20 = 0x100000;
   private static final int bit13 = 0x2000;
   /**
    * discrete turns a raw count into a float, and breakLimit is the scaled magnitude above which
    * Sample writes 0 for a channel.
    */
   static final float discrete = 1.33e-06F;
   static final float breakLimit = 0.34831104F;

   /**
    * Column written by the next Sample, from 0 to curveBufferTicks - 1.
    */
   private int curveBufferPos;
   /**
    * Copied from header bit 3 of each absolute frame and kept through later delta and missed
    * frames.
    */
   private boolean disconnectedRN = false;
   private boolean disconnectedI_II = false;

   /**
    * 12 rows by curveBufferTicks columns; the same array object is passed on every flush and then
    * overwritten by later samples.
    */
   private float[][] curveBuffer;
   private byte[] frameBuffer;

   /**
    * Bytes still needed to finish the current frame, header included; 0 means the parser is
    * looking for a header.
    */
   private int frameLeft;

   private int frameBufferPos;

   /**
    * ORing sets every bit above the sign bit; e.g. raw 0x1FFFFF | 0xFFF00000 = 0xFFFFFFFF = -1.
    */
   private static int wideSign = 0xfff00000;
   private static int wideSign13 = 0xffffe000;

   /**
    * Reset only in StartMeasuring; Sample requests the battery level each time it reaches a
    * multiple of 500.
    */
   private long samplesCount;

   /**
    * Static, so every instance shares the last battery text received.
    */
   private static String batteryValue = null;

   BatteryStatusListener batteryStatusListener;

   private int curveBufferTicks;

   private void initBluetooth() {
      bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
      bluetooth.setPin("1234"); // FIXME pin is hardcoded here
      bluetooth.setConnectedReceiver(this);
   }

   public PolySpectrum8EX() {
      initBluetooth();
   }

   public PolySpectrum8EX(String address) {
      initBluetooth();
      bluetooth.setAddress(address);
   }


   /**
    * The new wrapper gets only the connected receiver: it has no pin, address or data listener,
    * unlike one made by initBluetooth.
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
   public void setActive(boolean active) {
      bluetooth.setActive(active);
   }

   public boolean getConnected() throws Exception {
      return bluetooth.getConnected();
   }

   @Override
   public String getAddress() {
      return bluetooth.getDevice().getAddress();
   }

   @Override
   public void setAddress(String address) {
      bluetooth.setAddress(address);
   }

   /**
    * Переменная, содержащая указатель на функцию, которой передадутся раскодированные данные
    */
   protected DecodedDataReceiver dataReceiver;

   /**
    * Frames may be split across calls. frameLeft and frameBufferPos carry the partial frame over,
    * so an absolute frame of 27 bytes arriving as 20 + 7 bytes is decoded at the end of the second
    * call.
    */
   @Override
   public void onDataReceived(byte[] data) {
      int curPos = 0;
      while (curPos < data.length) {
         // Only a byte with bit 7 set can start a frame; other bytes are skipped until one is
         // found.
         if (frameLeft == 0) {
            while ((curPos < data.length) && ((data[curPos] & 0x80) != 0x80)) {
               curPos++;
            }
            if (curPos >= data.length)
               break;
            switch (data[curPos] & 0x70) {
               case 0x0: //AbsFrame
                  frameLeft = 27;
                  break;
               case 0x10://INCFrame
                  frameLeft = 17;
                  break;
               case 0x40: //BattFrame
                  frameLeft = 5;
                  break;
               case 0x50: //MissedFrame
                  frameLeft = 3;
                  break;
               // An unknown type discards only this header byte, and the search resumes at the
               // next byte.
               default: // unknown frame type, skip this byte
                  curPos++;
                  continue;
            }
         }
         int count = frameLeft;
         // Copy no further than the end of this chunk; the rest of the frame comes in the next
         // call.
         if ((curPos + frameLeft) > data.length)
            count = data.length - curPos;
         System.arraycopy(data, curPos, frameBuffer, frameBufferPos, count);
         frameBufferPos += count;
         curPos += count;
         frameLeft -= count;
         if (frameLeft == 0) {
            // frameBuffer[0] is always the header byte, because frameBufferPos is reset to 0 after
            // every complete frame.
            switch (frameBuffer[0] & 0x70) {
               case 0x0: //AbsFrame
                  DecodeAbsFrame();
                  break;
               case 0x10://INCFrame
                  DecodeIncFrame();
                  break;
               case 0x40: //BattFrame
                  DecodeBatteryFrame();
                  break;
               case 0x50: //MissedFrame
                  DecodeMissedFrame();
                  break;
            }
            frameBufferPos = 0;
         }
      }
   }


   public void setBatteryStatusListener(BatteryStatusListener batteryStatusListener) {
      this.batteryStatusListener = batteryStatusListener;
   }

   private void DecodeBatteryFrame() {
      // Bytes 1 to 4 are read as ASCII and '%' is stripped. If the trimmed text is not a plain
      // integer, parseInt throws NumberFormatException out of onDataReceived, after batteryValue
      // has already been stored.
      String batteryStatusS = EncodingUtils.getAsciiString(frameBuffer, 1, 4);
      batteryStatusS = batteryStatusS.replace('%', ' ').trim();
      batteryValue = batteryStatusS;
      if (batteryStatusListener != null)
         batteryStatusListener.onBatteryStatus(Integer.parseInt(batteryStatusS));
   }

   /**
    * Byte 2 gives how many samples to emit with the old values before the new ones are loaded.
    * Each channel is three 7-bit bytes, low byte first, in bytes 3 to 26. E.g. 0x01, 0x00, 0x40
    * gives 0x100001; bit 20 is set, so it becomes 0xFFF00001 = -1048575.
    */
   private void DecodeAbsFrame() {
      for (int j = 0; j < frameBuffer[2]; j++) {
         Sample();
      }

      if ((frameBuffer[0] & 8) == 0x08) {
         disconnectedRN = true;
      } else {
         disconnectedRN = false;
      }

      chL = (frameBuffer[3] & 0x7F) | ((frameBuffer[4] & 0x7F) << 7) | ((frameBuffer[5] & 0x7F) << 14);
      if ((chL & bit20) == bit20)
         chL |= wideSign;
      chF = (frameBuffer[6] & 0x7F) | ((frameBuffer[7] & 0x7F) << 7) | ((frameBuffer[8] & 0x7F) << 14);
      if ((chF & bit20) == bit20)
         chF |= wideSign;
      chC1 = (frameBuffer[9] & 0x7F) | ((frameBuffer[10] & 0x7F) << 7) | ((frameBuffer[11] & 0x7F) << 14);
      if ((chC1 & bit20) == bit20)
         chC1 |= wideSign;
      chC2 = (frameBuffer[12] & 0x7F) | ((frameBuffer[13] & 0x7F) << 7) | ((frameBuffer[14] & 0x7F) << 14);
      if ((chC2 & bit20) == bit20)
         chC2 |= wideSign;
      chC3 = (frameBuffer[15] & 0x7F) | ((frameBuffer[16] & 0x7F) << 7) | ((frameBuffer[17] & 0x7F) << 14);
      if ((chC3 & bit20) == bit20)
         chC3 |= wideSign;
      chC4 = (frameBuffer[18] & 0x7F) | ((frameBuffer[19] & 0x7F) << 7) | ((frameBuffer[20] & 0x7F) << 14);
      if ((chC4 & bit20) == bit20)
         chC4 |= wideSign;
      chC5 = (frameBuffer[21] & 0x7F) | ((frameBuffer[22] & 0x7F) << 7) | ((frameBuffer[23] & 0x7F) << 14);
      if ((chC5 & bit20) == bit20)
         chC5 |= wideSign;
      chC6 = (frameBuffer[24] & 0x7F) | ((frameBuffer[25] & 0x7F) << 7) | ((frameBuffer[26] & 0x7F) << 14);
      if ((chC6 & bit20) == bit20)
         chC6 |= wideSign;
      // The 7 bits of byte 1 plus the low 3 header bits give a value from 0 to 1023.
      chBreath = (frameBuffer[1] & 0x7F) | ((frameBuffer[0] & 0x07) << 7);
      Sample();
   }

   /**
    * Low 4 header bits give 0 to 15 held samples. Bytes 1 to 16 then give eight signed 14-bit
    * deltas that are added to the running channel values, so an absolute frame must come first to
    * set the base. E.g. 0x7F, 0x7F gives 0x3FFF, which sign-extends to -1. This frame leaves
    * disconnectedRN and chBreath unchanged.
    */
   private void DecodeIncFrame() {
      for (int j = 0; j < (frameBuffer[0] & 0xF); j++) {
         Sample();
      }
      int temp = (frameBuffer[1] & 0x7F) | ((frameBuffer[2] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chL += temp;
      temp = (frameBuffer[3] & 0x7F) | ((frameBuffer[4] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chF += temp;
      temp = (frameBuffer[5] & 0x7F) | ((frameBuffer[6] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC1 += temp;
      temp = (frameBuffer[7] & 0x7F) | ((frameBuffer[8] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC2 += temp;
      temp = (frameBuffer[9] & 0x7F) | ((frameBuffer[10] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC3 += temp;
      temp = (frameBuffer[11] & 0x7F) | ((frameBuffer[12] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC4 += temp;
      temp = (frameBuffer[13] & 0x7F) | ((frameBuffer[14] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC5 += temp;
      temp = (frameBuffer[15] & 0x7F) | ((frameBuffer[16] & 0x7F) << 7);
      if ((temp & bit13) == bit13)
         temp |= wideSign13;
      chC6 += temp;
      Sample();
   }

   private void DecodeMissedFrame() {
      // 16-bit count: byte 1 is bits 0 to 6, byte 2 is bits 7 to 13 and header bits 0 to 1 are
      // bits 14 to 15, so up to 65535 samples repeat the current values.
      int count = (frameBuffer[1] & 0x7F) | ((frameBuffer[2] & 0x7F) << 7) | ((frameBuffer[0] & 0x03) << 14);
      for (int k = 0; k < count; k++) {
         Sample();
      }
   }

   /**
    * Row 0 comes from chL and row 1 from chF. Rows 2 to 5 are F - L, -(L+F)/2, L - F/2 and F -
    * L/2, and rows 6 to 11 are C1 to C6 minus (L+F)/3. E.g. L = 0.3 and F = 0.6 give 0.3, -0.45,
    * 0.0 and 0.45, with 0.3 subtracted from each C row.
    */
   private void Sample() {
      if (disconnectedRN) {
         for (int i = 0; i < 12; i++) {
            curveBuffer[i][curveBufferPos] = 0;
         }
      } else {
         float tmp;
         disconnectedI_II = false;
         tmp = ((float) chL) * discrete;
         // A scaled value beyond breakLimit is written as 0 and sets disconnectedI_II. That flag
         // then zeroes rows 2 to 11 for this sample.
         if (Math.abs(tmp) > breakLimit) {
            tmp = 0;
            disconnectedI_II = true;
         }
         curveBuffer[0][curveBufferPos] = tmp;
         tmp = ((float) chF) * discrete;
         if (Math.abs(tmp) > breakLimit) {
            tmp = 0;
            disconnectedI_II = true;
         }
         curveBuffer[1][curveBufferPos] = tmp;

         if (disconnectedI_II) {
            for (int i = 2; i < 12; i++) {
               curveBuffer[i][curveBufferPos] = 0;
            }
         } else {
            curveBuffer[2][curveBufferPos] = curveBuffer[1][curveBufferPos] - curveBuffer[0][curveBufferPos];
            curveBuffer[3][curveBufferPos] = -(curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 2;
            curveBuffer[4][curveBufferPos] = curveBuffer[0][curveBufferPos] - curveBuffer[1][curveBufferPos] / 2;
            curveBuffer[5][curveBufferPos] = curveBuffer[1][curveBufferPos] - curveBuffer[0][curveBufferPos] / 2;

            float sum_I_II = (curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 3;
            tmp = ((float) chC1) * discrete;
            // A C channel above the limit zeroes only its own row and leaves disconnectedI_II
            // unchanged.
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[6][curveBufferPos] = tmp;
            tmp = ((float) chC2) * discrete;
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[7][curveBufferPos] = tmp;
            tmp = ((float) chC3) * discrete;
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[8][curveBufferPos] = tmp;
            tmp = ((float) chC4) * discrete;
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[9][curveBufferPos] = tmp;
            tmp = ((float) chC5) * discrete;
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[10][curveBufferPos] = tmp;
            tmp = ((float) chC6) * discrete;
            if (Math.abs(tmp) > breakLimit)
               tmp = 0;
            else
               tmp = tmp - sum_I_II;
            curveBuffer[11][curveBufferPos] = tmp;

         }
      }
      curveBufferPos++;
      samplesCount++;
      // After 16 samples the full buffer is handed on and writing restarts at column 0.
      if (curveBufferPos == curveBufferTicks) {
         if (dataReceiver != null)
            dataReceiver.onDataDecoded(curveBuffer);
         curveBufferPos = 0;

      }
      // The count is incremented before this test, so the first request is sent at sample 500,
      // from inside data decoding.
      if (samplesCount % 500 == 0)
         RequestBattery();
   }

   @Override
   public void setDataReceiver(DecodedDataReceiver receiver){
      dataReceiver = receiver;
   }

   /**
    * Начать измерения сигналов на устройстве
    */
   @Override
   public void StartMeasuring() {
      Log.d("PSMOB", "PolySpectrum8EX.StartMeasuring");
      // Reallocating here drops any partial frame and unflushed samples left from a previous run.
      frameBuffer = new byte[32];
      frameBufferPos = 0;
      frameLeft = 0;
      curveBuffer = new float[12][];
      curveBufferTicks = 16;
      curveBufferPos = 0;

      samplesCount = 0;
      for (int i = 0; i < 12; i++)
         curveBuffer[i] = new float[curveBufferTicks];

      // The listener is set before the start command is sent, so the parser is ready for the
      // reply.
      bluetooth.setDataListener(this);
      bluetooth.sendCommand("EBX_ON_8000_250");
      Log.d("PSMOB", "PolySpectrum8EX.StartMeasuring — command sent");
   }

   @Override
   public void StopMeasuring() {
      // Detaches first, so bytes still arriving are not parsed; the buffers are kept.
      bluetooth.setDataListener(null);
      bluetooth.sendCommand("EBX_OFF");
   }

   public void RequestBattery() {
      bluetooth.sendCommand("EBX_BATT");
   }

   public void SendCommand(String command) {
      bluetooth.sendCommand(command);
   }

   public static void FindDevices(Context context, BluetoothAdapter bluetoothAdapter, BluetoothWrapper.BluetoothDiscoveryFinishedReceiver bluetoothDiscoveryFinishedReceiver) {
      // The wrapper that runs discovery is separate from the wrapper owned by the new
      // PolySpectrum8EX instance passed in the one-element array.
      BluetoothWrapper bluetooth = new BluetoothWrapper(bluetoothAdapter);
      bluetooth.setDiscoveryReceiver(bluetoothDiscoveryFinishedReceiver);

      bluetooth.findDevices(context, new PolySpectrum8EX[]{new PolySpectrum8EX()});
   }

   @Override
   public String getName() {
      return bluetooth.getDevice().getName();
   }

   @Override
   public String getBatteryValue() {
      return batteryValue;
   }

   private OnConnectCompleteListener connectListener;
   @Override
   public void setConnectCompleteListener(OnConnectCompleteListener onConnectCompleteListener) {
      connectListener = onConnectCompleteListener;
   }

   @Override
   public void onConnected(BluetoothDevice dev, boolean success, int exception) {
      // Passes this object instead of dev, and the call is skipped when no listener is set.
      if (connectListener != null)
         connectListener.onConnectComplete(this, success, exception);
   }

   @Override
   public boolean filterDiscoveredDevice(String name) {
      // A null name is rejected, and the prefix match is case-sensitive.
      if(name == null)
         return false;
      return name.startsWith(btName);
   }

   @Override
   public String getTitle() {
      // If no serial number is found, the title ends with a trailing space.
      return PSApplication.getAppContext().getString(R.string.devname_ps8ex) + " " + getSerialNumber();
   }

   @Override
   public BaseBluetoothDevice createDevice(String address) {
      return new PolySpectrum8EX(address);
   }

   @Override
   public String getSerialNumber() {
      String dName = getName();
      String serialNo = "";
      Pattern p = Pattern.compile("SN-(\\d+)");
      Matcher m = p.matcher(dName);
      if (m.find()) {
         serialNo = m.group(1);
      }
      return serialNo;
   }

   @Override
   public int getChannelsCount() {
      return 12;
   }

   /**
    * Only the address survives parcelling; listeners, buffers and channel state are made fresh.
    */
   public static final Parcelable.Creator<PolySpectrum8EX> CREATOR = new Parcelable.Creator<PolySpectrum8EX>() {
      @Override
      public PolySpectrum8EX[] newArray(int size) {
         return new PolySpectrum8EX[size];
      }

      @Override
      public PolySpectrum8EX createFromParcel(Parcel source) {
         return new PolySpectrum8EX(source);
      }
   };

   /**
    * Reads the single string that writeToParcel writes.
    */
   public PolySpectrum8EX(Parcel in) {
      initBluetooth();
      bluetooth.setAddress(in.readString());
   }
   @Override
   public int describeContents() {
      return 0;
   }



   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(getAddress());
   }

   @Override
   public String getPin() {
      return "1234"; // FIXME Pin is hardcoded
   }

   public interface BatteryStatusListener {
      /**
       * Receives the integer parsed from a battery frame, after '%' has been stripped.
       */
      void onBatteryStatus(int percentage);
   }
}
