/*
 * Loads a firmware image, checks its header against the device's reported image type, writes a
 * 12-byte identify header and then hands the image to SetOadBlocksTask. State 0 enables block
 * notifications, state 1 writes the identify header and state 2 sends the blocks. Block sending
 * starts only after both the header write response (onDone in state 1) and a block characteristic
 * notification (handleMessage in state 1) have arrived, in either order; the two wait flags record
 * this. An image that cannot be read or fails the checks reports 100018, and errors from any child
 * pass up with the child's code.
 */
package com.zalrirel.android.a.a.b.task;

import android.net.Uri;
import android.os.Message;

import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.ble.identify.IdentifyCharacteristic.IdentifyInfo;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.MessageAttachments;
import com.zalrirel.android.util.Logger2;

import java.io.IOException;
import java.io.InputStream;

public class SendFirmwareFileTask extends CompositeTask {
    private static final String TAG = "SendFirmwareFileTask";
    private Uri firmwareUri;
    private String firmwareFileName;
    /**
     * Fixed 256 KiB buffer; parseFirmware rejects any image that does not fit.
     */
    private byte[] firmwareBytes = new byte[256 * 1024];
    private boolean waitForHeaderResponse = true;
    private boolean waitForHeaderNotification = true;
    private int totalBlockNumber;
    private IdentifyInfo firmwareInfo;
    private IdentifyInfo firmwareHeader;

    SendFirmwareFileTask(IdentifyInfo identifyInfo, Uri uri) {
        firmwareInfo = identifyInfo;
        firmwareUri = uri;
        Logger2.debug(TAG, "mFirmwareFileUri=" + firmwareUri);
    }

    SendFirmwareFileTask(IdentifyInfo identifyInfo, String fileName) {
        firmwareInfo = identifyInfo;
        // The asset name is the given base name with the device's type char and ".bin" appended;
        // for example "fw" with type 'A' gives "fwA.bin".
        firmwareFileName = fileName + firmwareInfo.getTypeChar() + ".bin";
        Logger2.debug(TAG, "mTargetFirmwareFileName=" + firmwareFileName);
    }

    @Override
    protected String getTaskName() {
        return TAG;
    }

    @Override
    public void start() {
        executeTask(new EnableOadBlockNotifyTask(), 0);
    }

    /**
     * Opens the URI through the content resolver and parses it. An IOException while opening or
     * reading yields false, and the stream is closed whenever it was opened.
     */
    private boolean readFirmwareFromUri(Uri uri) {
        boolean result = false;
        InputStream in = null;
        try {
            in = bleHelper.getContext().getContentResolver().
                    openInputStream(uri);
            result = parseFirmware(in);
        } catch (IOException ex) {
            Logger2.debug(TAG, "", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.debug(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    /**
     * Copies the stream byte by byte into firmwareBytes, then validates the header. The version
     * comes from bytes 4 and 5 and the length from bytes 6 and 7. Example: a 4096-byte file needs
     * a length of 1024, which passes the multiple-of-4 check and gives 256 blocks of 16 bytes.
     */
    private boolean parseFirmware(InputStream in) {
        int count = 0;
        int value = 0;
        try {
            while ((value = in.read()) != -1) {
                if (count >= firmwareBytes.length) {
                    Logger2.debug(TAG, "too big file, wrong");
                    return false;
                }
                firmwareBytes[count++] = (byte) value;
            }
        } catch (IOException e) {
            Logger2.debug(TAG, "", e);
            return false;
        }
        Logger2.debug(TAG, "fileSize=" + count);

        boolean result;
        // Fewer than 8 bytes cannot hold the version and length fields read below.
        if (count < 8) {
            Logger2.debug(TAG, "too small file, wrong");
            result = false;

        } else {
            short header_version = AndroidUtils.bytesToShort(firmwareBytes[5], firmwareBytes[4]);
            short header_length = AndroidUtils.bytesToShort(firmwareBytes[7], firmwareBytes[6]);
            // Bit 0 of the version picks the image type: an odd version is 'B' and an even one is
            // 'A'; for example, version 3 gives 'B'.
            boolean bit_0 = (header_version & 0x01) == 0x01;
            int header_type = bit_0 ? 'B' : 'A';
            Logger2.debug(TAG, "file's version = " + header_version + ", type = " + ((char) header_type)
                    + ", length = " + header_length);

            // The length field counts 4-byte units, so the file size must be exactly four times
            // it.
            if (count != header_length * 4) {
                Logger2.debug(TAG, "file size does not match");
                result = false;

            } else if (header_type != firmwareInfo.getTypeChar()) {
                Logger2.debug(TAG, "same update location, wrong");
                result = false;

            } else if (header_length % 4 != 0) {
                Logger2.debug(TAG, "invalid file length, wrong");
                result = false;

            } else {
                firmwareHeader = new IdentifyInfo(header_version, (char) header_type, header_length);
                // Bytes 8 to 11 of the image become the header's raw bytes, which buildHeaderBytes
                // later sends after the version and length.
                System.arraycopy(firmwareBytes, 8, firmwareHeader.raw, 0, 4);
                // A 16-byte block holds four 4-byte units, hence length / 4 blocks.
                totalBlockNumber = firmwareHeader.length / 4;
                Logger2.debug(TAG, "totalBlockNumber=" + totalBlockNumber);

                result = true;
            }
        }

        return result;
    }

    private boolean readFirmwareFromAssets(String fileName) {
        boolean result = false;
        InputStream in = null;
        try {
            in = bleHelper.getContext().getAssets().open(fileName);
            result = parseFirmware(in);
        } catch (IOException ex) {
            Logger2.debug(TAG, "", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.debug(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // A file name, when given, takes precedence: the image comes from the app's
                // assets, and otherwise from the URI.
                boolean result = firmwareFileName != null ? readFirmwareFromAssets(firmwareFileName) :
                        readFirmwareFromUri(firmwareUri);
                if (result) {
                    executeTask(new WriteOadIdentifyTask(buildHeaderBytes()), 1);
                } else {
                    listener.onError(100018);
                }
                break;
            case 1:
                // The header write has been answered; sendOadBlocks still waits if the header
                // notification has not come yet.
                waitForHeaderResponse = false;
                sendOadBlocks();
                break;
            case 2:
                listener.onDone();
                break;
        }
    }

    /**
     * Starts sending the blocks once the header write has been answered and notified.
     */
    private void sendOadBlocks() {
        Logger2.debug(TAG, "executeSetOadBlocksTask()");
        Logger2.debug(TAG, "mWaitForWriteHeaderNotification=" + waitForHeaderNotification
                + ", mWaitForWriteHeaderResponse=" + waitForHeaderResponse);
        // Whichever of the two events arrives second starts the transfer; the first one only
        // clears its flag.
        if (!waitForHeaderResponse && !waitForHeaderNotification) {
            SetOadBlocksTask setOadBlocksTask = new SetOadBlocksTask();
            // The whole buffer is passed with the block count, so only the first totalBlockNumber
            // * 16 bytes are sent.
            setOadBlocksTask.setBlockData(firmwareBytes, totalBlockNumber);
            executeTask(setOadBlocksTask, 2);
        }
    }

    /**
     * Fills bytes 0 and 1 from the version, bytes 2 and 3 from the length, and bytes 4 to 7 from
     * the raw bytes; bytes 8 to 11 stay zero.
     */
    private byte[] buildHeaderBytes() {
        byte[] data = new byte[12];
        data[0] = AndroidUtils.shortToByte(firmwareHeader.version);
        data[1] = AndroidUtils.highByte(firmwareHeader.version);
        data[2] = AndroidUtils.shortToByte(firmwareHeader.length);
        data[3] = AndroidUtils.highByte(firmwareHeader.length);
        System.arraycopy(firmwareHeader.raw, 0, data, 4, 4);
        return data;
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(errorCode);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The running child sees every message first; only messages it does not consume reach the
        // step check below.
        if (currentTask.handleMessage(msg)) {
            return true;
        }

        boolean isHandled = false;
        switch (state) {
            case 1:
                switch (msg.what) {
                    case 1012: // characteristic changed
                        UuidValue uuidValue = (UuidValue) ((MessageAttachments) msg.obj).get("attachment.gatt.characteristic.data");
                        // applyData's result type identifies the notification; only a block
                        // characteristic notification in state 1 counts as the header answer.
                        if (bleHelper.getTaskController().applyData(uuidValue) instanceof OadBlockCharacteristic) {
                            Logger2.debug(TAG, "receive a notification for BlockCharacteristic when STEP_SEND_FIRMWARE_HEADER");
                            waitForHeaderNotification = false;
                            sendOadBlocks();
                            isHandled = true;
                        }
                        break;
                }
                break;
        }

        return isHandled;
    }
}
