/*
 * Turns a raw BLE scan record into one typed frame object, or null when nothing matches.
 * parseFrame first has parseBlockData split the record into length-type-data blocks. It then walks
 * the blocks in order and hands the first block that fits a known shape to the matching builder.
 * Eddystone service data goes through parseEddystoneFrame, which dispatches on the frame-type
 * byte; a 25-byte manufacturer block becomes an IBeaconFrame; and a 4-byte block of type 0x01
 * becomes a TagFrame. Each builder copies fixed byte ranges out of the block's data and passes
 * them to the frame constructor, along with the caller's device, RSSI and timestamp.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility for parsing advertising frames.
 */
public class AdvertisingFrameParser {

    /**
     * Compared with the block type byte, not with any data byte.
     */
    private static final byte IBEACON_SERVICE_DATA_TYPE_VALUE = (byte) 0xFF;
    /**
     * These four values are matched against the third data byte (index 2) of an Eddystone block in
     * parseEddystoneFrame.
     */
    private static final byte EDDYSTONE_EID_TYPE = 0x30;
    private static final byte EDDYSTONE_TLM_TYPE = 0x20;
    private static final byte EDDYSTONE_URL_TYPE = 0x10;
    private static final byte EDDYSTONE_UID_TYPE = 0x00;
    /**
     * An Eddystone block must start with these two bytes, in this order, at data indices 0 and 1.
     */
    private static final byte EDDYSTONE_UUID_FIRST_BYTE = (byte) 0xAA;
    private static final byte EDDYSTONE_UUID_SECOND_BYTE = (byte) 0xFE;
    private static final byte EDDYSTONE_SERVICE_DATA_TYPE_VALUE = 0x16;

    /**
     * Returns null for a null record, for a record shorter than 3 bytes, or when no block matches.
     * The first matching block decides the result and the loop stops there. Later blocks are never
     * examined, even when the Eddystone path returns null for an unknown or too-short frame.
     */
    public static BaseFrame parseFrame(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, long timestamp) {
        BaseFrame frame = null;
        if (scanRecord != null) {
            ArrayList<BlockData> blockDataList = parseBlockData(scanRecord);
            if (blockDataList != null) {
                for (BlockData blockData : blockDataList) {
                    // check Eddystone Service Data Type
                    if (blockData.type == EDDYSTONE_SERVICE_DATA_TYPE_VALUE
                            && blockData.dataArray.length > 2
                            && blockData.dataArray[0] == EDDYSTONE_UUID_FIRST_BYTE
                            && blockData.dataArray[1] == EDDYSTONE_UUID_SECOND_BYTE) {
                        // The length check above guarantees that index 2, the frame-type byte,
                        // exists before dispatch.
                        frame = parseEddystoneFrame(bluetoothDevice, rssi, blockData, timestamp);
                        break;
                    }

                    //check iBeacon Service Data Type (Manufacturer Data)
                    if (blockData.type == IBEACON_SERVICE_DATA_TYPE_VALUE
                            && blockData.dataArray.length == 25) {
                        // Exactly 25 data bytes are required because parseIBeaconFrame reads up to
                        // index 24.
                        frame = parseIBeaconFrame(bluetoothDevice, rssi, blockData, timestamp);
                        break;
                    }

                    // check Flags
                    if (blockData.type == 0x01
                            && blockData.dataArray.length == 4) {
                        // Only a type 0x01 block carrying exactly 4 data bytes is taken as a tag;
                        // a 1-byte block of that type does not match and the loop moves on.
                        frame = parseTagFrame(bluetoothDevice, rssi, blockData, timestamp);
                        break;
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Returns null when the frame-type byte is none of the four known values or when the data is
     * too short for that type. Each minimum length is one more than the highest index its builder
     * reads; for example, UID reads up to index 19, so it needs 20 bytes.
     */
    private static BaseFrame parseEddystoneFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        BaseFrame frame = null;
        switch (blockData.dataArray[2]) {
            case EDDYSTONE_URL_TYPE:
                if (blockData.dataArray.length >= 4) {
                    frame = parseEddystoneURLFrame(bluetoothDevice, rssi, blockData, timestamp);
                }
                break;
            case EDDYSTONE_TLM_TYPE:
                if (blockData.dataArray.length >= 16) {
                    frame = parseEddystoneTLMFrame(bluetoothDevice, rssi, blockData, timestamp);
                }
                break;
            case EDDYSTONE_UID_TYPE:
                if (blockData.dataArray.length >= 20) {
                    frame = parseEddystoneUIDFrame(bluetoothDevice, rssi, blockData, timestamp);
                }
                break;
            case EDDYSTONE_EID_TYPE:
                if (blockData.dataArray.length >= 12) {
                    frame = parseEddystoneEIDFrame(bluetoothDevice, rssi, blockData, timestamp);
                }
                break;
        }
        return frame;
    }

    /**
     * Byte 3 is a signed byte widened to int for tx power, so 0xEE becomes -18. Bytes from index 4
     * to the end are passed to the URL decoder. With exactly 4 data bytes there is nothing to
     * decode and the URL stays null.
     */
    @NonNull
    private static EddystoneUrlFrame parseEddystoneURLFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        String url = null;
        if (blockData.dataArray.length > 4) {
            url = Utils.decodeBeaconURL(Arrays.copyOfRange(blockData.dataArray, 4, blockData.dataArray.length));
        }
        return new EddystoneUrlFrame(bluetoothDevice, rssi, timestamp, blockData.dataArray[3], url);
    }

    /**
     * Reads fixed ranges: byte 3 as the version, bytes 4–5 and 6–7 through the Utils 16-bit and
     * 8.8 converters, bytes 8–11 as an unsigned 32-bit count, and bytes 12–15 as an unsigned
     * 32-bit value multiplied by 100. The 100L literal makes the product a long, so a raw
     * 4,000,000,000 gives 400,000,000,000 without int overflow. Bytes after index 15 are ignored.
     */
    @NonNull
    private static EddystoneTlmFrame parseEddystoneTLMFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        byte[] d = blockData.dataArray;
        return new EddystoneTlmFrame(
                bluetoothDevice, rssi, timestamp, d[3],
                Utils.byteToInt16(Arrays.copyOfRange(d, 4, 6)),  // voltage
                Utils.byteTo8_8Notation(Arrays.copyOfRange(d, 6, 8)), // temperature
                Utils.byteToUInt32(Arrays.copyOfRange(d, 8, 12)),
                100L * Utils.byteToUInt32(Arrays.copyOfRange(d, 12, 16)));
    }

    /**
     * Byte 3 becomes tx power, the 10 bytes at 4–13 become the namespace and the 6 bytes at 14–19
     * become the instance; anything past index 19 is ignored. copyOfRange makes fresh arrays, so
     * the frame does not share the block's buffer.
     */
    @NonNull
    private static EddystoneUIDFrame parseEddystoneUIDFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        byte[] d = blockData.dataArray;
        return new EddystoneUIDFrame(
                bluetoothDevice, rssi, timestamp,
                d[3],
                Arrays.copyOfRange(d, 4, 14),
                Arrays.copyOfRange(d, 14, 20));
    }

    /**
     * Byte 3 becomes tx power and the 8 bytes at indices 4–11 become the identifier; later bytes
     * are ignored.
     */
    @NonNull
    private static EddystoneEIDFrame parseEddystoneEIDFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        byte[] d = blockData.dataArray;
        return new EddystoneEIDFrame(
                bluetoothDevice, rssi, timestamp,
                d[3],
                Arrays.copyOfRange(d, 4, 12));
    }

    /**
     * ByteBuffer reads big-endian by default, so bytes 20–21 and 22–23 each become a signed short
     * (0x00 0x02 gives 2, 0xFF 0xFE gives -2). Byte 24 is passed as is, and indices 4–19 are
     * copied as a 16-byte array. Indices 0–3 are not read.
     */
    private static IBeaconFrame parseIBeaconFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        return new IBeaconFrame(
                bluetoothDevice, rssi, timestamp,
                ByteBuffer.wrap(Arrays.copyOfRange(blockData.dataArray, 20, 22)).getShort(),
                ByteBuffer.wrap(Arrays.copyOfRange(blockData.dataArray, 22, 24)).getShort(),
                blockData.dataArray[24],
                Arrays.copyOfRange(blockData.dataArray, 4, 20));
    }

    /**
     * getChar reads each pair of bytes as an unsigned big-endian 16-bit value, so 0x12 0x34 gives
     * 0x1234 (4660) and 0xFF 0xFF gives 65535 rather than -1.
     */
    private static TagFrame parseTagFrame(BluetoothDevice bluetoothDevice, int rssi, BlockData blockData, long timestamp) {
        return new TagFrame(
                bluetoothDevice, rssi, timestamp,
                ByteBuffer.wrap(Arrays.copyOfRange(blockData.dataArray, 0, 2)).getChar(),
                ByteBuffer.wrap(Arrays.copyOfRange(blockData.dataArray, 2, 4)).getChar());
    }

    /**
     * Returns null for records under 3 bytes, otherwise the blocks in record order. Each block is
     * a length byte, a type byte and length-1 data bytes; the length counts the type byte but not
     * itself.
     */
    private static ArrayList<BlockData> parseBlockData(byte[] scanRecord) {
        ArrayList<BlockData> blockDataArrayList;
        if (scanRecord.length < 3) {
            blockDataArrayList = null;
        } else {
            blockDataArrayList = new ArrayList<>();
            // The length byte is signed, so a value of 0x80 or above reads as negative and, like
            // 0, ends the loop at once.
            int blockLength = scanRecord[0];
            int scanRecordPos = 0;
            while (blockLength > 0) {
                BlockData blockData = new BlockData();
                // The block's last byte sits at scanRecordPos + blockLength, so this check keeps
                // it inside the array; a block that would run past the end stops parsing and is
                // dropped. Example: record 02 01 06 … at pos 0 with length 2 gives type 0x01, one
                // data byte 0x06, and next pos 3.
                if (scanRecordPos + blockLength < scanRecord.length) {
                    blockData.type = scanRecord[scanRecordPos + 1];
                    blockData.dataArray = new byte[blockLength - 1];
                    System.arraycopy(scanRecord, scanRecordPos + 2, blockData.dataArray, 0, blockLength - 1);
                    blockDataArrayList.add(blockData);
                    scanRecordPos += blockLength + 1;
                    // A zero length byte, or running off the end of the record, ends the walk.
                    blockLength = scanRecordPos < scanRecord.length ? scanRecord[scanRecordPos] : 0;
                } else {
                    blockLength = 0;
                }
            }
        }
        return blockDataArrayList;
    }

    /**
     * One parsed block: its type byte and its data bytes, without the length and type bytes. A
     * length of 1 yields an empty data array.
     */
    private static class BlockData {

        private byte type;
        private byte[] dataArray;
    }
}
