/*
 * Holds the security service UUID shared by SecurityService and ReadStateTask.
 */
package com.zalrirel.android.ble.core.gatt.service.security;

import java.util.UUID;

public class GattUuids {
    public static final UUID SECURITY_SERVICE = UUID.fromString("00008f00-a37d-e411-bedb-50ed7800a5a5");
}
