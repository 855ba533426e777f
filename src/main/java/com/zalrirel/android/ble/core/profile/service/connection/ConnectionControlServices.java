package com.zalrirel.android.ble.core.profile.service.connection;

import java.util.UUID;

/**
 * The OAD connection control service. Only its presence on the connection is checked.
 */
public class ConnectionControlServices {
    /**
     * No characteristic classes here, since nothing on it is read or written.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
}
