package com.zalrirel.android.ble.characteristic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 8e0a envelope: a notification that is too short or of an unknown type carries no content,
 * so a waiting task cannot take the previous notification's answer again.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCharacteristicTest {

    @Test
    public void unknownOrShortNotificationLeavesNoContent() {
        NotificationCharacteristic n = new NotificationCharacteristic();
        // Type 0x05 decodes to a preset value, and 0x23 in the third byte reads as index 3.
        n.setValue(new byte[] {0x05, 0, 0x23});
        assertEquals(3, ((PresetValueCharacteristic) n.getContent()).getIndex());
        // An unknown type clears the content rather than keeping the previous preset.
        n.setValue(new byte[] {0x0c, 0, 1});
        assertNull(n.getContent());
        // Two bytes are too short for any content.
        n.setValue(new byte[] {0x05, 0});
        assertNull(n.getContent());
    }
}
