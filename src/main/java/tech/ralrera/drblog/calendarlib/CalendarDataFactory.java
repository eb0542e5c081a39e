package tech.ralrera.drblog.calendarlib;

import java.util.Date;
import java.util.Locale;

/**
 * Factory for the visible months data of the calendar
 */
public abstract class CalendarDataFactory {

	/**
	 * A new factory is created on every call and nothing is cached.
	 */
	public static CalendarDataFactory getInstance(final Locale locale) {
		return new CalendarDataFactoryImpl(locale);
	}

	public abstract VisibleMonths create(final Date initialDate, int rows);

}
