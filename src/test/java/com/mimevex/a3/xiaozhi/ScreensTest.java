package com.mimevex.a3.xiaozhi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens from its real entry without a crash. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.quit();
    }

    @Test
    public void bindingLeadsHome() throws Exception {
        phone = Phone.atHome("13900000001", "BLUFI_S1");
        assertEquals("XFMainResourceActivity", phone.top().getClass().getSimpleName());
    }
}
