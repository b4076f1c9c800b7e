/*
 * Reasons a scan cycle fails or ends, sent to LeScannerListener.onError through
 * BaseLeScanner.sendError.
 */
package com.quasavia.wibeat.sdk.monitoring.service;

/**
 * Определяет возможные ошибки сканирования
 */
public enum ScanError {
    BLUETOOTH_NOT_AVAILABLE,
    BLUETOOTH_NOT_ENABLE,
    SCAN_FAILED,
    SCAN_UNSUPPORTED,
    SERVICE_INTERNAL_ERROR,
    LOCATION_PERMISSION_NOT_ALLOWED,
    SCAN_STOPPED
}
