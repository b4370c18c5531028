/*
 * Checks DateUtilities formatting and the error texts of ApiException under Robolectric. One test
 * converts a timestamp in seconds and formats dates both near to and far from now. The other maps
 * upload error codes to their messages and tells permission errors apart from the rest.
 */
package com.zalvono.moments.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvono.moments.network.ApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void datesFormatInGmtWithTheYearOnlyWhenOlderThanThisYear() {
        // Timestamps are in seconds: 86400 s becomes 86400000 ms, the second day of 1970 in GMT,
        // shown as month/day/year.
        Date secondDay = DateUtilities.convertTimestampToDate(86400);
        assertEquals(86400000L, secondDay.getTime());
        assertEquals("01/02/1970", DateUtilities.getDateStringWithYear(secondDay, false));
        // A date from an earlier year keeps its year in the brief text, while tomorrow's brief
        // text is just its time string.
        assertEquals("01/02/1970", DateUtilities.getBriefDateTimeText(secondDay));

        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        assertEquals(DateUtilities.getTimeString(tomorrow), DateUtilities.getBriefDateTimeText(tomorrow));
        // The stamp for now is eight digits, an underscore and six digits.
        assertTrue(DateUtilities.getNowTimestampString().matches("\\d{8}_\\d{6}"));

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        // Formatted in the default zone, the earliest time keeps tomorrow's date and zeroes the
        // time.
        assertEquals(format.format(tomorrow).substring(0, 8) + " 00:00:00.000",
                format.format(DateUtilities.getEarliestTimeInDate(tomorrow)));
    }

    @Test
    public void uploadErrorsHaveTheirTextsAndASessionLossIsAPermissionError() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("There is not enough space on the NAS.",
                ApiException.interpretUploadErrorCode(context, ApiException.WEBAPI_UPLOAD_SPACE_NOTE_ENOUGH));
        assertEquals("The server's certificate is not trusted.",
                ApiException.interpretUploadErrorCode(context, ApiException.SSL_NOT_TRUSTED));
        // A code with no upload text, even SUCCESS, falls back to the unknown-error text.
        assertEquals("An unknown error occurred.", ApiException.interpretUploadErrorCode(context, ApiException.SUCCESS));
        // A missing session id counts as a permission error, but a disabled home folder does not.
        assertTrue(new ApiException(ApiException.CORE_SID_NOT_FOUND).isNoPermissionError());
        assertFalse(ApiException.isNoPermissionError(ApiException.WEBAPI_HOME_FOLDER_DISABLED));
    }
}
