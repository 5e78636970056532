/*
 * Static helpers that decode bytes received from a meter over BLE into numbers, unit text and date
 * strings, plus a few encoders and sleep helpers. Most decoders read fixed positions from a
 * caller's byte array without checking its length, so a short array throws
 * ArrayIndexOutOfBoundsException. The byte order is not the same everywhere: arr2float, arr2int,
 * readInt, readShort, byteToShort and shortToByte put the low byte first, while intToByte and
 * byteToInt put the high byte first. The class keeps no state, but DataUnit_String and
 * DataType_to_String are instance methods and need an object.
 */
package kr.fendenex.ble_meter_logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Turns a signed byte value into its unsigned value by adding 256 when it is negative, so -1
     * gives 255 and -128 gives 128; non-negative input comes back unchanged.
     */
    public static int byte_negative_data_convert(int inData) {
        int ret = inData;
        if (ret < 0)
            ret = ret + (0xff + 1);
        return ret;
    }

    /**
     * Copies bytes one by one as characters into a String; size is the end index (exclusive), not
     * a count, so (2, 5, arr) reads arr[2] to arr[4].
     */
    public static String Array_to_String(int start_buffer, int size, byte[] inArr) {
        String ret = "";

        // If start_buffer is not below size the loop does not run and the result is the empty
        // string.
        for (int i = start_buffer; i < size; i++) {
            ret = ret + String.format("%c", inArr[i]);
        }
        return ret;
    }

    /**
     * Same as the overload above, starting at index 0, so here size really is the number of bytes
     * read.
     */
    public static String Array_to_String(int size, byte[] inArr) {
        String ret = "";

        for (int i = 0; i < size; i++) {
            ret = ret + String.format("%c", inArr[i]);
        }
        return ret;
    }

    /**
     * Reads four bytes at start, lowest byte first, and reads their bits as an IEEE 754 float; for
     * example bytes 00 00 80 3F give 1.0f.
     */
    public static float arr2float(byte[] arr, int start) {
        int i = 0;
        int len = 4;
        int cnt = 0;
        byte[] tmp = new byte[len];
        for (i = start; i < (start + len); i++) {
            tmp[cnt] = arr[i];
            cnt++;
        }
        int accum = 0;
        i = 0;
        for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
            // Each byte is masked with 0xff before shifting so that a negative byte does not set
            // the higher bits through sign extension.
            accum |= ((long) (tmp[i] & 0xff)) << shiftBy;
            i++;
        }
        return Float.intBitsToFloat(accum);
    }

    /**
     * Same little-endian assembly as arr2float but returns the raw int, so bytes 01 00 00 00 give
     * 1; it gives the same result as readInt at the same offset.
     */
    public static int arr2int(byte[] arr, int start) {
        int i = 0;
        int len = 4;
        int cnt = 0;
        byte[] tmp = new byte[len];
        for (i = start; i < (start + len); i++) {
            tmp[cnt] = arr[i];
            cnt++;
        }
        int accum = 0;
        i = 0;
        for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
            accum |= ((long) (tmp[i] & 0xff)) << shiftBy;
            i++;
        }
        return accum;
    }

    /**
     * Splits an int into four bytes, highest byte first, so 0x12345678 gives 12 34 56 78;
     * byteToInt reverses it.
     */
    public static byte[] intToByte(int value) {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte) ((value >> 24) & 0xFF);
        byteArray[1] = (byte) ((value >> 16) & 0xFF);
        byteArray[2] = (byte) ((value >> 8) & 0xFF);
        byteArray[3] = (byte) (value & 0xFF);
        return byteArray;
    }

    /**
     * Needs at least four bytes and reads only indexes 0 to 3.
     */
    public static int byteToInt(byte[] byteArray) {
        int value = ((byteArray[0] & 0xFF) << 24) |
                ((byteArray[1] & 0xFF) << 16) |
                ((byteArray[2] & 0xFF) << 8) |
                (byteArray[3] & 0xFF);
        return value;
    }

    /**
     * Writes the low byte first; byteToShort reads this order back, so 0x1234 gives 34 12.
     */
    public static byte[] shortToByte(short a) {
        byte[] data = new byte[2];

        data[0] = (byte)(a & 0xFF);
        data[1] = (byte)((a >> 8) & 0xFF);

        return data;
    }

    /**
     * Decodes a two-byte record, low byte first: bit 15 is the sign, bits 13-14 choose the scale
     * for type 0, bits 0-12 hold the magnitude; type 1 scales by 0.1, type 2 by 0.01, and any
     * other type returns the signed magnitude unscaled.
     */
    public static float BLE_Log_Data_Convert_to_Float(int type, byte[] data) {
        short value;
        float result;
        int temp;
        int dataKind, UnitPara;

        // Example: data {0x34, 0x92} gives 0x9234, sign bit set, scale bits 0 and magnitude 0x1234
        // = 4660, so type 0 yields -4.66.
        value = byteToShort(data);

        // bit 15: sign, bits 13-14: gain, bits 0-12: magnitude
        temp = value & 0x8000;
        // The short is sign-extended when promoted to int, but masking with 0x8000 first keeps
        // only bit 15, so dataKind is always 0 or 1.
        dataKind = (temp >> 15) & 0x1;
        UnitPara = (value & 0x6000) >> 13;

        result = value & 0x1FFF;
        if(dataKind == 1) {
            result = result * (-1);
        }

        switch(type) {
            case 0:
                // A scale field of 3 matches none of these branches, so for type 0 the magnitude
                // is returned without scaling.
                if(UnitPara == 0) {
                    result = result * 0.001f;
                } else if(UnitPara == 1) {
                    result = result * 0.01f;
                } else if(UnitPara == 2) {
                    result = result * 0.1f;
                }
                break;

            case 1:
                result = result * 0.1f;
                break;

            case 2:
                result = result * 0.01f;
                break;

        }

        return result;
    }

    /**
     * Puts data[0] in the low byte and data[1] in the high byte; the cast keeps a result such as
     * 0xFF80 as a negative short (-128).
     */
    public static short byteToShort(byte[] data) {
        short result = 0;

        result = (short)(result + (data[0] & 0xFF));
        result = (short)(result + ((data[1] & 0xFF) << 8));

        return result;
    }

    /**
     * Little-endian int from four bytes at offset, which must have three more bytes after it.
     */
    public static int readInt(byte[] data, int offset) {
        int result;
        result = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
        return result;
    }

    /**
     * Little-endian 16-bit value at offset; the cast keeps only the low 16 bits, so bytes FF FF
     * give -1.
     */
    public static short readShort(byte[] data, int offset) {
        int result;
        result = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        return (short)result;
    }

    /**
     * Masking with 0xFFFF after widening gives the unsigned 16-bit value, so -1 becomes 65535.
     */
    public static int short2ushort(short data) {
        int result = data;
        result = result & 0xFFFF;

        return result;
    }

    /**
     * Same unsigned conversion as short2ushort but returns a float; -1 becomes 65535.0f.
     */
    public static float short2ushortTypeF(short data) {
        float result = data;
        result = ((int) result) & (0xFFFF);

        return result;
    }


    /**
     * Maps a signed power-of-ten code from -15 to 14 to the prefix text shown before a unit, so
     * code 3 gives "k"; any code outside that range gives the empty string, the same as code 0.
     */
    public String DataUnit_String(byte inVal) {
        String sPrx;

        switch (inVal) {
            case (byte) 0xF1:   // -15
                sPrx = "f";
                break;

            case (byte) 0xF2:   // -14
                sPrx = "x0.01p";
                break;

            case (byte) 0xF3:   // -13
                sPrx = "x0.1p";
                break;

            case (byte) 0xF4:   // -12
                sPrx = "p";
                break;


            case (byte) 0xF5:   // -11
                sPrx = "x0.01n";
                break;

            case (byte) 0xF6:   // -10
                sPrx = "x0.1n";
                break;

            case (byte) 0xF7:   // -9
                sPrx = "n";
                break;

            case (byte) 0xF8:   // -8
                sPrx = "x0.01u";
                break;

            case (byte) 0xF9:   // -7
                sPrx = "x0.1u";
                break;

            case (byte) 0xFa:   // -6
                sPrx = "u";
                break;


            case (byte) 0xFb:   // -5
                sPrx = "x0.01m";
                break;

            case (byte) 0xFc:   ///< -4
                sPrx = "x0.1m";
                break;

            case (byte) 0xFd:   ///< -3
                sPrx = "m";
                break;

            case (byte) 0xFe:   ///< -2
                sPrx = "x0.01";
                break;

            case (byte) 0xFf:   ///< -1
                sPrx = "x0.1";
                break;

            case (byte) 0x00:
                sPrx = "";
                break;

            case (byte) 0x01:
                sPrx = "x10";
                break;

            case (byte) 0x02:
                sPrx = "x100";
                break;

            case (byte) 0x03:
                sPrx = "k";
                break;

            case (byte) 0x04:
                sPrx = "x10k";
                break;

            case (byte) 0x05:
                sPrx = "x100k";
                break;

            case (byte) 0x06:
                sPrx = "M";
                break;

            case (byte) 0x07:
                sPrx = "x10M";
                break;

            case (byte) 0x08:
                sPrx = "x100M";
                break;


            case (byte) 0x09:
                sPrx = "G";
                break;

            case (byte) 0x0a:
                sPrx = "x10G";
                break;

            case (byte) 0x0b:
                sPrx = "x100G";
                break;

            case (byte) 0x0c:
                sPrx = "T";
                break;

            case (byte) 0x0d:
                sPrx = "x10T";
                break;

            case (byte) 0x0e:
                sPrx = "x100T";
                break;

            default:
                sPrx = "";
                break;
        }

        return sPrx;
    }


    /**
     * Maps measurement type codes 0 to 5 to unit symbols; any other code gives the empty string.
     */
    public String DataType_to_String(byte inVal) {
        String sUnit = "";

        switch (inVal) {
            case 0x00:
                sUnit = "V";
                break;

            case 0x01:
                sUnit = "A";
                break;

            case 0x02:
                sUnit = "Ohm";
                break;

            case 0x03:
                sUnit = "Hz";
                break;

            case 0x04:
                sUnit = "C";
                break;

            case 0x05:
                sUnit = "%";
                break;
            default:
                sUnit = "";
                break;
        }
        return sUnit;
    }


    /**
     * Blocks the calling thread for 200 ms; an interrupt ends the sleep early and is only printed.
     */
    public static void ms_delay() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as ms_delay() with a delay given in milliseconds.
     */
    public static void ms_delay(int mDelay) {
        try {
            Thread.sleep(mDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds "20yyMMdd_HHmmss" in the default time zone, every field from the same instant.
     */
    public static String timer() {
        Date now = new Date();
        // The "yy" pattern always gives two digits, so the "20" prefix added below makes a
        // four-digit year.
        SimpleDateFormat mDateFormat_year = new SimpleDateFormat("yy");
        String sDate_year = mDateFormat_year.format(now);

        SimpleDateFormat mDateFormat_month = new SimpleDateFormat("MM");
        String sDate_month = mDateFormat_month.format(now);

        SimpleDateFormat mDateFormat_day = new SimpleDateFormat("dd");
        String sDate_day = mDateFormat_day.format(now);

        SimpleDateFormat mDateFormat_HH = new SimpleDateFormat("HH");
        String sDate_HH = mDateFormat_HH.format(now);

        SimpleDateFormat mDateFormat_mm = new SimpleDateFormat("mm");
        String sDate_mm = mDateFormat_mm.format(now);

        SimpleDateFormat mDateFormat_ss = new SimpleDateFormat("ss");
        String sDate_ss = mDateFormat_ss.format(now);

        return "20" + sDate_year + sDate_month + sDate_day + "_" + sDate_HH + sDate_mm + sDate_ss;
    }


    /**
     * Reads six bytes from inData in the order year, month, day, hour, minute, second, and puts
     * "20" before the two-digit year.
     */
    public static String DataTime_Convert_To_String(int key, byte[] inData) {
        String ret = "20";
        int i = 0;
        int add = 0;

        // key 0: six tab-separated fields, otherwise "yy.MM.dd HH:mm:ss"
        switch (key) {
            case 0:
                // Each of the six fields is followed by a tab, so this form ends with a trailing
                // tab.
                for (i = 0; i < 6; i++) {
                    ret = ret + DataTime_Length_Check(inData[add++]) + "\t";
                }
                break;

            default:
                // Example: {24, 5, 7, 9, 3, 1} gives "2024.05.07 09:03:01".
                for (i = 0; i < 2; i++)
                    ret = ret + DataTime_Length_Check(inData[add++]) + ".";

                ret = ret + DataTime_Length_Check(inData[add++]) + " ";

                for (i = 0; i < 2; i++)
                    ret = ret + DataTime_Length_Check(inData[add++]) + ":";

                ret = ret + DataTime_Length_Check(inData[add++]);
                break;
        }

        return ret;
    }


    /**
     * Pads values below 10 with a leading zero so that 7 becomes "07"; larger values are printed
     * as they are.
     */
    public static String DataTime_Length_Check(byte inData){
        String ret;

        if (inData < 10)    ret = "0" + String.format("%d", inData);
        else                ret = String.format("%d", inData);

        return ret;
    }


    /**
     * Fields are printed without zero-padding, so (2024, 5, 7, 9, 3, 1) gives "2024.5.7 9:3:1",
     * unlike the byte-array overload.
     */
    public static String DataTime_Convert_To_String(int year, int mon, int day, int hour, int min, int sec){

        String ret = "";

        ret = ret + String.format("%d", year) + ".";
        ret = ret + String.format("%d", mon) + ".";
        ret = ret + String.format("%d", day) + " ";
        ret = ret + String.format("%d", hour) + ":";
        ret = ret + String.format("%d", min) + ":";
        ret = ret + String.format("%d", sec);

        return ret;


    };
}
