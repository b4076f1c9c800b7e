/*
 * Delivers connection events and BLE read and write results to their listeners from this handler's
 * message queue, so every callback runs on the thread of the Looper the handler is bound to. Each
 * message's what code picks the callback, obj carries the listener, request or read result, and
 * arg1 carries an error number that WiBeatError.getError turns into an enum value. A message with
 * any other code is only logged.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.os.Handler;
import android.os.Message;

import com.quasavia.wibeat.sdk.utils.Log;

/**
 * WiBeatConnection Handler
 * For internal usage only.
 */
class WiBeatConnectionHandler extends Handler {
    /**
     * Codes 1 to 3 carry a WiBeatConnectionListener in obj.
     */
    static final int CODE_ON_CONNECT = 1;
    static final int CODE_ON_DISCONNECT = 2;
    static final int CODE_ON_ERROR = 3;

    /**
     * Codes 5 to 9 report on a single BLEOperationRequest; 4 has no case and ends up in the
     * default branch.
     */
    static final int CODE_READ_ERROR = 5;
    static final int CODE_WRITE_ERROR = 6;
    static final int CODE_WRITE_SUCCESS = 7;
    static final int CODE_READ_SUCCESS = 8;
    static final int CODE_PW_READ_SUCCESS = 9;

    private static final String TAG = WiBeatConnectionHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CODE_ON_CONNECT: {
                if (msg.obj != null) {  // Nothing to do if message have no object
                    ((WiBeatConnection.WiBeatConnectionListener) msg.obj).onConnect();
                }

                break;
            }

            case CODE_ON_DISCONNECT: {
                if (msg.obj != null) {  // Nothing to do if message have no object
                    ((WiBeatConnection.WiBeatConnectionListener) msg.obj).onDisconnect();
                }

                break;
            }

            // Unlike connect and disconnect, obj must be non-null here. arg1 maps by enum
            // position: 2 gives ERROR_CHARACTERISTIC_NOT_FOUND, while a negative value or anything
            // above 13 gives ERROR.
            case CODE_ON_ERROR: {
                ((WiBeatConnection.WiBeatConnectionListener) msg.obj).onError(WiBeatError.getError(msg.arg1));
                break;
            }

            case CODE_READ_ERROR: {
                BLEOperationRequest readRequest = ((BLEOperationRequest) msg.obj);

                // A plain READ request gets the raw int code on its read listener. Any other type
                // gets the mapped WiBeatError plus the characteristic type on its WiBeat listener.
                // The write branch below splits the same way.
                if (readRequest.getType() == BLEOperationRequest.RequestType.READ) {
                    readRequest.getReadListener().onError(msg.arg1);
                } else {
                    readRequest.getWiBeatReadListener().onError(WiBeatError.getError(msg.arg1), readRequest.getCharacteristicType());
                }

                break;
            }

            case CODE_WRITE_ERROR: {
                BLEOperationRequest writeRequest = ((BLEOperationRequest) msg.obj);

                if (writeRequest.getType() == BLEOperationRequest.RequestType.WRITE) {
                    writeRequest.getWriteListener().onError(msg.arg1);
                } else {
                    writeRequest.getWiBeatWriteListener().onError(WiBeatError.getError(msg.arg1), writeRequest.getCharacteristicType());
                }

                break;
            }

            case CODE_WRITE_SUCCESS: {
                BLEOperationRequest writeRequest = ((BLEOperationRequest) msg.obj);

                if (writeRequest.getType() == BLEOperationRequest.RequestType.WRITE) {
                    writeRequest.getWriteListener().onSuccess();
                } else {
                    writeRequest.getWiBeatWriteListener().onSuccess(writeRequest.getCharacteristicType());
                }

                break;
            }

            case CODE_READ_SUCCESS: {
                // Success for a plain read arrives as a ReadHandlerObject that pairs the request
                // with the raw bytes, not as the request itself.
                final BLEOperationRequest.ReadHandlerObject readHandlerObject = (BLEOperationRequest.ReadHandlerObject) msg.obj;
                readHandlerObject.getBLEOperationRequest().getReadListener().onSuccess(readHandlerObject.getByteArray());
                break;
            }

            case CODE_PW_READ_SUCCESS: {
                final BLEOperationRequest.ReadHandlerObject readHandlerObject = (BLEOperationRequest.ReadHandlerObject) msg.obj;
                // The WiBeat variant hands over the parsed characteristic instead of bytes.
                readHandlerObject.getBLEOperationRequest().getWiBeatReadListener().onSuccess(readHandlerObject.getWiBeatCharacteristic());
                break;
            }

            default:
                Log.w(TAG, "Unsupported message type");
        }
    }
}
