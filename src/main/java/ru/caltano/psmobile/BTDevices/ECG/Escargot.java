/*
 * Drives a Bluetooth ECG device through a BluetoothWrapper and turns its byte stream into blocks
 * of 12 float curves. onDataReceived is a resumable parser: it hunts for a 0xC0 marker, copies
 * each frame into frameBuffer across as many data chunks as needed, and passes absolute,
 * incremental, battery and pacemaker frames to their decoders. The decoders keep eight running
 * channel values, and Sample scales them, derives the 12 curves and hands every 16 samples to the
 * DecodedDataReceiver. StartMeasuring must run before data arrives, since it allocates the buffers
 * and resets the parser state that onDataReceived relies on. Instances travel through a Parcel as
 * just their address.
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

public class Escargot
    implements
    BluetoothWrapper.DataListener,
    BluetoothWrapper.ConnectedReceiver,
    BaseECGBluetoothDevice
{
  /**
   * All connection work goes through this wrapper; UpdateDevice replaces it with a fresh one.
   */
  private BluetoothWrapper bluetooth;

  private static final String btName = "";

  /**
   * Sign bit of a 16-bit delta; with wideSign15, 0x8001 becomes 0xFFFF8001, which is -32767.
   */
  private static final int bit15 = 0x8000;
  // Sign bit of a 24-bit sample
  private static final int bit24 = 0x800000;
  private static final int wideSign15 = 0xFFFF0000;
  /**
   * Used with bit24: 0xFFFFFE becomes 0xFFFFFFFE, which is -2.
   */
  private static int wideSign24 = 0xFF000000;

  // Scale factor for raw ADC samples
  static final float discrete = 7.947287e-08F;

  public interface BatteryStatusListener
  {
    void onBatteryStatus(int value);
  }

  /**
   * Shared by the default, address and Parcel constructors: builds the wrapper on the default
   * adapter, sets the same PIN that getPin returns, and routes connection results to onConnected.
   */
  private void initBluetooth()
  {
    bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
    bluetooth.setPin("1234");
    bluetooth.setConnectedReceiver(this);
  }

  public Escargot()
  {
    initBluetooth();
  }

  public Escargot(String address)
  {
    initBluetooth();
    bluetooth.setAddress(address);
  }

  /**
   * Deactivates the current wrapper and swaps in a new one on the default adapter that reports to
   * onConnected; unlike initBluetooth, it gives the new wrapper no PIN and no address.
   */
  public void UpdateDevice()
  {
    bluetooth.setActive(false);
    bluetooth = null;
    bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
    bluetooth.setConnectedReceiver(this);
  }

  public boolean getActive()
  {
    return bluetooth.getActive();
  }

  public void setActive(boolean value)
  {
    bluetooth.setActive(value);
  }

  public boolean getConnected()
  {
    return bluetooth.getConnected();
  }

  public String getAddress()
  {
    return bluetooth.getDevice().getAddress();
  }

  public void setAddress(String value)
  {
    bluetooth.setAddress(value);
  }

  /**
   * Reads the single string that writeToParcel writes, so the two must stay in step.
   */
  public Escargot(Parcel in)
  {
    initBluetooth();
    bluetooth.setAddress(in.readString());
  }

  /**
   * Holds the frame being assembled, starting with its type byte; StartMeasuring allocates 1024
   * bytes.
   */
  private byte[] frameBuffer;

  /**
   * -1 while an absolute frame is being read, a positive count of blocks still due in the current
   * packet (the last one being the CRC), and 0 when the parser must hunt for the next marker.
   */
  int packetFramesLeft = -1; // -2 for non-ECG frames
  /**
   * Bytes of the current frame already stored in frameBuffer.
   */
  private int frameBufferPos;
  /**
   * Bytes still to copy before the current frame is complete; a nonzero value stops the parser
   * from resynchronising, so one frame can span several calls.
   */
  private int frameLeft;

  /**
   * Counts samples in the packet: 1 for the absolute frame, then one more for each incremental
   * frame.
   */
  int frameNumber = -1;
  /**
   * Set when a chunk ended after the first of the two bitfield bytes of an incremental frame; that
   * byte waits in frameBuffer[0].
   */
  private boolean incSubFrameTorn = false;
  /**
   * Set while a 2-byte block that follows every 20th sample is copied; the block is skipped
   * without decoding.
   */
  boolean breathInBuffer = false;

  protected DecodedDataReceiver dataReceiver;

  /**
   * Parses one chunk and resumes wherever the previous chunk left a frame; all progress lives in
   * the fields above, so chunks must arrive in order.
   */
  public void onDataReceived(byte[] data)
  {
    int buffPos = 0;
    int i;
    while (true)
    {
      if (buffPos >= data.length)
        break;
      // Only between frames and outside a packet: skip past the next 0xC0 marker to the byte after
      // it, which is the frame type.
      if (packetFramesLeft <= 0 && frameLeft == 0)
      {
        while (buffPos < data.length && data[buffPos] != (byte)0xC0)
        {
          buffPos++;
        }
        buffPos++;
        if (buffPos < data.length)
        {
          // The lengths include the type byte, because copying starts at it; a '$' frame, for
          // example, is the type byte plus 33 more bytes.
          switch (data[buffPos])
          {
            case (byte)0x24: // $
              frameLeft = 34;
              packetFramesLeft = -1;
              break;
            case (byte)0x26: // &
              packetFramesLeft = -2;
              frameLeft = 7;
              break;
            case (byte)0x29: // pacemaker
              packetFramesLeft = -2;
              frameLeft = 9;
              break;
            default:
              // an unknown frame is skipped: nothing is decoded until the next header
              packetFramesLeft = 0;
              frameLeft = 0;
              break;
          }
        }
      }
      // Copies frames back to back; only a packet (a positive count) keeps this loop running, so a
      // single frame sends control back to the marker hunt.
      if (buffPos < data.length)
      do
      {
        if (frameLeft == 0 && packetFramesLeft > 0)
        {
          // The block read when the count has reached 1 is the 2-byte CRC.
          if (packetFramesLeft == 1)
          {
            frameLeft = 2;
          }
          else
          {
            int byte1,byte2;
            // Completes the torn bitfield with the first byte of this chunk; frameBufferPos 1
            // tells the length step that one byte is already stored.
            if(incSubFrameTorn)
            {
              byte1 = frameBuffer[0];
              byte2 = data[buffPos];
              frameBufferPos = 1;
              incSubFrameTorn = false;
            }
            else
            {
              // Only one byte is left: stash it and leave the loop until the next chunk arrives.
              if(buffPos >= data.length-1)
              {
                frameBuffer[0] = data[buffPos];
                incSubFrameTorn = true;
                buffPos++;
                break;
              }
              byte1 = data[buffPos];
              byte2 = data[buffPos+1];
            }
            // Two bits per channel give that channel's payload size in bytes (0 to 3), so their
            // sum plus the 2 bitfield bytes is the frame length; bytes 0x01, 0xC0 give 0xC001,
            // codes 3 and 1, and a length of 3+1+2 = 6.
            int bitfield = (byte2&0xFF)<<8 | byte1&0xFF;
            byte cnt = 0;
            int mask = 3; //0b11
            for (i = 0; i < 8; i++)
            {
              byte val = (byte)((bitfield&mask)>>(2*i));
              cnt += val;
              mask = mask<<2;
            }
            cnt+=2;
            // The bitfield bytes are not consumed here; the copy below stores them at the start of
            // the frame.
            frameLeft = cnt - frameBufferPos;
          }
        }
        // Copy only as much as this chunk holds; the rest follows on the next call while frameLeft
        // stays positive.
        int copyLen = frameLeft;
        if (copyLen + buffPos > data.length)
          copyLen = data.length-buffPos;
        System.arraycopy(data, buffPos, frameBuffer, frameBufferPos, copyLen);
        frameBufferPos += copyLen;
        buffPos += copyLen;
        frameLeft -= copyLen;
        if (frameLeft == 0)
        {
          // A finished breath block is dropped and does not count toward packetFramesLeft.
          if(breathInBuffer)
          {
            breathInBuffer = false;
          }
          else
          if (packetFramesLeft == -1)
          {
            // The count byte of the absolute frame sets how many blocks follow.
            packetFramesLeft = DecodeAbsFrame();
            frameNumber = 1;
          }
          else if (packetFramesLeft > 0)
          {
            if (packetFramesLeft == 1)
              CheckCRC16();
            else
            {
              DecodeIncFrame();
              frameNumber++;
              // Once frameNumber reaches 20, 40 and so on (every 20 samples, counting the absolute
              // one), a 2-byte block is read before the next frame.
              if((frameNumber%20)==0)
              {
                frameLeft = 2;
                breathInBuffer = true;
              }
            }
            // The CRC block counts too, so the count reaches 0 right after it and the parser goes
            // back to the marker hunt.
            packetFramesLeft--;
          }
          else if (packetFramesLeft == -2)
          {

            if(frameBuffer[0] == (byte)0x26)
            {
              DecodeBatteryFrame();
            }
            else if(frameBuffer[0] == (byte)0x29)
            {
              // A pacemaker frame is read in two steps: the 9-byte header, then a payload whose
              // length is twice the little-endian word count in bytes 7 and 8; bytes 0x03, 0x00
              // give 6 bytes.
              if(frameBufferPos == 9)
              {
                frameLeft = frameBuffer[7]&0xFF | (frameBuffer[8]&0xFF)<<8;
                frameLeft = 2*frameLeft;
                // continue skips the reset of frameBufferPos, so the payload lands after the
                // header; it also ends the inner loop, and the outer loop resumes copying because
                // frameLeft is nonzero.
                if (frameLeft <= frameBuffer.length - frameBufferPos)
                  continue;
                // Frame does not fit into the buffer: drop it and resync
                frameLeft = 0;
              }
              else
                DecodePacemaker();
            }
          }
          // The next frame starts at the front of the buffer.
          frameBufferPos = 0;
        }
      } while (buffPos < data.length && packetFramesLeft > 0);
    }
  }

  BatteryStatusListener batteryStatusListener;
  public void setBatteryStatusListener(BatteryStatusListener value)
  {
    batteryStatusListener = value;
  }
  public void RequestBattery()
  {
  }

  private void DecodeBatteryFrame()
  {
    // Bytes 1 to 4 hold the level as ASCII: "85% " becomes "85  " and then "85" after trimming;
    // Integer.parseInt throws NumberFormatException if anything but a number is left.
    String batString = EncodingUtils.getAsciiString(frameBuffer,1,4);
    batString = batString.replace('%',' ');
    batString = batString.trim();
    if(batteryStatusListener != null)
    {
      batteryStatusListener.onBatteryStatus(Integer.parseInt(batString));
    }
  }

  /**
   * One flag bit per channel, taken from the absolute frame; a set bit zeroes that channel at each
   * sample.
   */
  private byte disconnects;
  private int chBreath;
  /**
   * Running raw values; incremental frames add deltas to them or overwrite them.
   */
  private int chL, chF, chC1, chC2, chC3, chC4, chC5, chC6;

  /**
   * Because the channels are running values, zeroing one also resets the base that later deltas
   * add to.
   */
  private void ZeroOutDisconnected()
  {
    if ((disconnects & 0x80) == 0x80) chF = 0;
    if ((disconnects & 0x40) == 0x40) chL = 0;
    if ((disconnects & 0x20) == 0x20) chC1 = 0;
    if ((disconnects & 0x10) == 0x10) chC6 = 0;
    if ((disconnects & 0x08) == 0x08) chC2 = 0;
    if ((disconnects & 0x04) == 0x04) chC3 = 0;
    if ((disconnects & 0x02) == 0x02) chC5 = 0;
    if ((disconnects & 0x01) == 0x01) chC4 = 0;
  }

  private int DecodeAbsFrame()
  {
    // Layout from the type byte on: disconnect nibbles at bytes 3 and 4, the packet block count at
    // byte 9, then eight 24-bit little-endian samples at bytes 10 to 33 in the order L, F, C1 to
    // C6, which fills all 34 bytes.
    int i = 3;
    // The high nibble of byte 3 and the low nibble of byte 4 together form the flags.
    disconnects = (byte)(frameBuffer[i] & 0xF0 | frameBuffer[i+1] & 0xF);
    i += 7;
    chL  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chL & bit24) == bit24) chL  |= wideSign24;
    i += 3;
    chF  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chF & bit24) == bit24) chF  |= wideSign24;
    i += 3;
    chC1 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC1 & bit24) == bit24) chC1 |= wideSign24;
    i += 3;
    chC2 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC2 & bit24) == bit24) chC2 |= wideSign24;
    i += 3;
    chC3 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC3 & bit24) == bit24) chC3 |= wideSign24;
    i += 3;
    chC4 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC4 & bit24) == bit24) chC4 |= wideSign24;
    i += 3;
    chC5 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC5 & bit24) == bit24) chC5 |= wideSign24;
    i += 3;
    chC6 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
    if ((chC6 & bit24) == bit24) chC6 |= wideSign24;
    Sample();
    // The block count for the packet, read as unsigned (0 to 255).
    return frameBuffer[9]&0xFF;
  }

  /**
   * Bitfield bits 15-14 belong to L, 13-12 to F, and so on down to bits 1-0 for C6, and the
   * payloads follow in that order. Code 0 keeps the value, 1 adds a signed byte, 2 adds a signed
   * 16-bit delta and 3 replaces the value with a 24-bit one.
   */
  private void DecodeIncFrame()
  {
    int i = 0;
    int bitfield0  = (frameBuffer[i] & 0xFF) | (frameBuffer[i+1] & 0xFF) << 8;
    i += 2;
    switch((bitfield0&0xC000)>>14)// L channel
    {
      case 1:
        // A Java byte is signed, so 0xFF adds -1.
        chL  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chL += add;
        i += 2;
        break;
      case 3:
        chL  = (frameBuffer[i] & 0xFF) | (frameBuffer[i+1] & 0xFF) << 8 | (frameBuffer[i+2] & 0xFF) << 16;
        if ((chL & bit24) == bit24) chL  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0x3000)>>12)// F channel
    {
      case 1:
        chF  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chF += add;
        i += 2;
        break;
      case 3:
        chF  = (frameBuffer[i] & 0xFF) | (frameBuffer[i+1] & 0xFF) << 8 | (frameBuffer[i+2] & 0xFF) << 16;
        if ((chF & bit24) == bit24) chF  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0xC00)>>10)// C1 channel
    {
      case 1:
        chC1  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chC1 += add;
        i += 2;
        break;
      case 3:
        chC1  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC1 & bit24) == bit24) chC1  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0x300)>>8)// C2 channel
    {
      case 1:
        chC2  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + (frameBuffer[i+1] << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chC2 += add;
        i += 2;
        break;
      case 3:
        chC2  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC2 & bit24) == bit24) chC2  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0xC0)>>6)// C3 channel
    {
      case 1:
        chC3  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chC3 += add;
        i += 2;
        break;
      case 3:
        chC3  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC3 & bit24) == bit24) chC3  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0x30)>>4)// C4 channel
    {
      case 1:
        chC4  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chC4 += add;
        i += 2;
        break;
      case 3:
        chC4  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC4 & bit24) == bit24) chC4  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    switch((bitfield0&0xC)>>2)// C5 channel
    {
      case 1:
        chC5  += frameBuffer[i++];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add |= wideSign15;
        chC5 += add;
        i += 2;
        break;
      case 3:
        chC5  = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC5 & bit24) == bit24) chC5  |= wideSign24;
        i += 3;
        break;
      default:
        break;
    }
    // C6 is the last payload, so i need not advance.
    switch(bitfield0&0x3)// C6 channel
    {
      case 1:
        chC6 += frameBuffer[i];
        break;
      case 2:
        int add = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8);
        if ((add & bit15) == bit15) add = add|wideSign15;
        chC6 += add;
        break;
      case 3:
        chC6 = (frameBuffer[i] & 0xFF) + ((frameBuffer[i+1] & 0xFF) << 8) + ((frameBuffer[i+2] & 0xFF) << 16);
        if ((chC6 & bit24) == bit24) chC6 |= wideSign24;
        break;
      default:
        break;
    }
    Sample();
  }

  private void DecodeMissedFrame()
  {
    // Builds the count from two 7-bit groups and the low two bits of byte 0: bytes 0x01, 0x05,
    // 0x01 give 5 + 128 + 16384 = 16517.
    int count = (frameBuffer[1] & 0x7F | (frameBuffer[2] & 0x7F) << 7 | ((frameBuffer[0] &0x03) << 14));
    // Repeat the current sample count times
    for(int k = 0; k < count; k++)
    {
      Sample();
    }
  }

  private void DecodePacemaker()
  {
  }

  /**
   * 12 curves of curveBufferTicks samples each; the same arrays go to the receiver and are
   * overwritten by the next samples.
   */
  private float[][] curveBuffer;

  private int curveBufferPos;
  /**
   * Samples per block handed to the receiver; StartMeasuring sets it to 16.
   */
  private int curveBufferTicks;
  /**
   * Samples produced since construction; drives the periodic command in Sample.
   */
  private int totalTicks;

  /**
   * Scales the running channel values to floats and writes one column of all 12 curves at
   * curveBufferPos.
   */
  private void Sample()
  {
    ZeroOutDisconnected();
    int i = curveBufferPos;
    curveBuffer[0][i] = chL * discrete;
    curveBuffer[1][i] = chF * discrete;
    // Curves 2 to 5 derive from the first two: with L = 1.0 and F = 2.0 they come out as 1.0,
    // -1.5, 0.0 and 1.5.
    curveBuffer[2][i] = curveBuffer[1][i]-curveBuffer[0][i];
    curveBuffer[3][i] = -(curveBuffer[0][i] + curveBuffer[1][i]) / 2;
    curveBuffer[4][i] = curveBuffer[0][i] - curveBuffer[1][i] / 2;
    curveBuffer[5][i] = curveBuffer[1][i] - curveBuffer[0][i] / 2;
    // Curves 6 to 11 subtract a third of L + F from each C channel; with the values above, cTerm
    // is 1.0.
    float cTerm = (curveBuffer[0][i] + curveBuffer[1][i]) / 3;
    curveBuffer[6][i] = chC1 * discrete - cTerm;
    curveBuffer[7][i] = chC2 * discrete - cTerm;
    curveBuffer[8][i] = chC3 * discrete - cTerm;
    curveBuffer[9][i] = chC4 * discrete - cTerm;
    curveBuffer[10][i] = chC5 * discrete - cTerm;
    curveBuffer[11][i] = chC6 * discrete - cTerm;
    curveBufferPos++;
    totalTicks++;
    // A full block is delivered and writing restarts at 0, so a receiver that keeps the data must
    // copy it first.
    if(curveBufferPos == curveBufferTicks)
    {
      if(dataReceiver != null)
      {
        dataReceiver.onDataDecoded(curveBuffer);
      }
      curveBufferPos = 0;
    }
    // An empty raw command goes out every 500 samples, which is every two seconds at the rate of
    // 250 listed by getSupportedSamplingRates.
    if((totalTicks%500)==0)
    {
      bluetooth.sendRawCommand(new byte[]{});
    }
  }

  public void setDataReceiver(DecodedDataReceiver value)
  {
    dataReceiver = value;
  }
  public void setSamplingRate(int samplingRate) {}

  /**
   * Allocates the buffers and resets parser state before registering the listener, so
   * onDataReceived never sees a null frameBuffer or leftover frame state; it blocks the calling
   * thread for about 100 ms between the two commands.
   */
  public void StartMeasuring()
  {
    Log.d("PSMOB", "Escargot.StartMeasuring");
    frameBuffer = new byte[1024];
    frameBufferPos = 0;
    frameLeft = 0;
    // a new stream starts with a packet of its own, not in the middle of the last one
    packetFramesLeft = -1;
    incSubFrameTorn = false;
    breathInBuffer = false;
    curveBuffer = new float[12][];
    curveBufferTicks = 16;
    for(int i = 0; i < 12; i++)
    {
      curveBuffer[i] = new float[curveBufferTicks];
    }
    bluetooth.setDataListener(this);
    bluetooth.sendRawCommand(new byte[]{});

    try {
        Thread.sleep(100);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }

    bluetooth.sendRawCommand(new byte[]{});
    Log.d("PSMOB", "Escargot.StartMeasuring — command sent");
  }

  /**
   * Detaching the listener first stops decoding before the stop command goes out.
   */
  public void StopMeasuring()
  {
    bluetooth.setDataListener(null);
    bluetooth.sendRawCommand(new byte[]{});
  }

  public String getBatteryValue()
  {
    return null;
  }

  public void SendCommand(String command)
  {
    bluetooth.sendCommand(command);
  }

  /**
   * Discovery runs on a throwaway wrapper on the given adapter; the Escargot in the array is a
   * prototype instance, and building it also creates its own wrapper on the default adapter.
   */
  public static void FindDevices(
      Context context,
      BluetoothAdapter adapter,
      BluetoothWrapper.BluetoothDiscoveryFinishedReceiver discoveryReceiver)
  {
    BluetoothWrapper wrapper = new BluetoothWrapper(adapter);
    wrapper.setDiscoveryReceiver(discoveryReceiver);
    Escargot[] devices = {new Escargot()};
    wrapper.findDevices(context, devices);
  }

  public String getName()
  {
    return bluetooth.getDevice().getName();
  }

  private BaseECGBluetoothDevice.OnConnectCompleteListener connectListener;

  @Override
  public void setConnectCompleteListener(OnConnectCompleteListener value)
  {
    connectListener = value;
  }

  /**
   * Passes the result to the registered listener, with this device in place of btDev.
   */
  @Override
  public void onConnected(BluetoothDevice btDev, boolean success, int code)
  {
    if(connectListener != null)
    {
      connectListener.onConnectComplete(this, success, code);
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * Rejects null names and names that do not start with btName.
   */
  @Override
  public boolean filterDiscoveredDevice(String devName)
  {
    if(devName==null)
      return false;

    // Check prefix
    if (!devName.startsWith(btName))
      return false;

    return true;
  }

  /**
   * The localized device name, a space, then the serial number parsed from the Bluetooth name.
   */
  @Override
  public String getTitle()
  {
    String result = PSApplication.getAppContext().getString(R.string.devname_escargot);
    result += " ";
    result += getSerialNumber();
    return result;
  }

  @Override
  public int getChannelsCount()
  {
    return 12;
  }

  @Override
  public BaseBluetoothDevice createDevice(String address)
  {
    return new Escargot(address);
  }

  /**
   * Returns the first capture group of the first match in the Bluetooth name, or an empty string
   * when nothing matches.
   */
  @Override
  public String getSerialNumber()
  {
    Pattern pattern = Pattern.compile("");
    Matcher matcher = pattern.matcher(getName());
    if(matcher.find())
      return matcher.group(1);
    return "";
  }

  @Override
  public String getPin()
  {
    return "1234";
  }

  @Override
  public int[] getSupportedSamplingRates()
  {
    return new int[]{250};
  }

  /**
   * Rebuilds instances through the Parcel constructor, which reads the address back.
   */
  public static final Parcelable.Creator<Escargot> CREATOR = new Parcelable.Creator<Escargot>()
  {
    public Escargot createFromParcel(Parcel source)
    {
      return new Escargot(source);
    }

    public Escargot[] newArray(int size)
    {
      return new Escargot[size];
    }
  };

  /**
   * Writes only the address, which the Parcel constructor reads back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(getAddress());
  }

  private void CheckCRC16()
  {
  }
}
