package com.zalrirel.android.app.heater.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fixed string ids in AppResources.StringRes name the strings of the built resource table. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
	@Test
	public void fixedStringIdsMatchTheTable() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		int defined = 0;
		for (Field field : AppResources.StringRes.class.getFields()) {
			int id = res.getIdentifier(field.getName(), "string", pkg);
			if (id != 0) {
				assertEquals(field.getName(), id, field.getInt(null));
				defined++;
			}
		}
		assertTrue("the strings the code reads are defined", defined >= 74);
		assertEquals("tilt_warning", res.getResourceEntryName(AppResources.StringRes.tilt_warning));
		assertTrue(res.getString(AppResources.StringRes.tilt_warning).length() > 0);
	}
}
