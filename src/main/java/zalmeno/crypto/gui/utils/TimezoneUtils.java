/*
 * Picks the TimeZone the application uses from the stored GMT offset setting. When automatic
 * daylight saving is enabled and the region mapped to that offset is observing it at this moment,
 * the offset is moved one hour east.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimezoneUtils {

	/**
	 * Keys are the offset strings stored under TIME_ZONE; each value names one region, used only
	 * to ask whether daylight saving is in effect now.
	 */
	private static final Map<String, String> timezoneIdsByOffset = new HashMap<>();
	static {
		timezoneIdsByOffset.put("GMT+0", "Europe/London");
		timezoneIdsByOffset.put("GMT+1", "Europe/Rome");
		timezoneIdsByOffset.put("GMT+2", "Europe/Kaliningrad");
		timezoneIdsByOffset.put("GMT+3", "Europe/Moscow");
		timezoneIdsByOffset.put("GMT+3:30", "Asia/Tehran");
		timezoneIdsByOffset.put("GMT+4", "Asia/Tbilisi");
		timezoneIdsByOffset.put("GMT+4:30", "Asia/Kabul");
		timezoneIdsByOffset.put("GMT+5", "Asia/Yekaterinburg");
		timezoneIdsByOffset.put("GMT+5:30", "Asia/Calcutta");
		timezoneIdsByOffset.put("GMT+5:45", "Asia/Kathmandu");
		timezoneIdsByOffset.put("GMT+6", "Asia/Almaty");
		timezoneIdsByOffset.put("GMT+7", "Asia/Bangkok");
		timezoneIdsByOffset.put("GMT+8", "Asia/Singapore");
		timezoneIdsByOffset.put("GMT+9", "Asia/Tokyo");
		timezoneIdsByOffset.put("GMT+9:30", "Australia/Adelaide");
		timezoneIdsByOffset.put("GMT+10", "Pacific/Guam");
		timezoneIdsByOffset.put("GMT+11", "Asia/Magadan");
		timezoneIdsByOffset.put("GMT+12", "Pacific/Auckland");
		timezoneIdsByOffset.put("GMT-1", "Atlantic/Azores");
		timezoneIdsByOffset.put("GMT-2", "Atlantic/South_Georgia");
		timezoneIdsByOffset.put("GMT-3", "America/Argentina/Buenos_Aires");
		timezoneIdsByOffset.put("GMT-3:30", "Canada/Newfoundland");
		timezoneIdsByOffset.put("GMT-4", "America/La_Paz");
		timezoneIdsByOffset.put("GMT-5", "America/Bogota");
		timezoneIdsByOffset.put("GMT-6", "Pacific/Easter");
		timezoneIdsByOffset.put("GMT-7", "America/Phoenix");
		timezoneIdsByOffset.put("GMT-8", "America/Tijuana");
		timezoneIdsByOffset.put("GMT-9", "America/Juneau");
		timezoneIdsByOffset.put("GMT-10", "Pacific/Honolulu");
		timezoneIdsByOffset.put("GMT-11", "Pacific/Pago_Pago");
		timezoneIdsByOffset.put("GMT-12", "Pacific/Kwajalein");

	}

	private TimezoneUtils() {
	}

	public static TimeZone getTimezone() {
		String storedOffset = ClientProperties.getInstance().get(UserProperties.TIME_ZONE, "GMT+0");
		// The map lookup happens only when AUTOMATIC_HOUR is "true"; a stored offset that is not a
		// key then gives null, and ZoneId.of throws NullPointerException on it.
		if ("true".equals(ClientProperties.getInstance().get(UserProperties.AUTOMATIC_HOUR))
				&& ZoneId.of(timezoneIdsByOffset.get(storedOffset)).getRules().isDaylightSavings(Instant.now())) {
			String minutes = ":00";
			int hourEnd = storedOffset.length();
			// An eight-character value carries minutes: "GMT+5:30" gives minutes ":30" and hour
			// text "+5", so it becomes "GMT+6:30". "GMT+10" has no minutes, so hour 10 becomes
			// "GMT+11:00", and "GMT-1" becomes "GMT+0:00".
			if (storedOffset.length() == 8) {
				minutes = storedOffset.substring(5, 8);
				hourEnd = 5;
			}
			// signed hour part, so that daylight saving moves the offset one hour east
			int hour = Integer.parseInt(storedOffset.substring(3, hourEnd));
			++hour;
			String offset = storedOffset.substring(0, 3) + (hour < 0 ? "-" : "+") + Math.abs(hour) + minutes;
			return TimeZone.getTimeZone(offset);
		}
		// Without the daylight saving shift, the stored string, "GMT+0" by default, is passed on
		// unchanged.
		return TimeZone.getTimeZone(storedOffset);
	}
}
