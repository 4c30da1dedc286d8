package at.alletec.vaadin.measureddata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Measured data of sensors.
 */
public class MeasuredDataDB {

	/** The date format of measured values and alerts. */
	public static DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
