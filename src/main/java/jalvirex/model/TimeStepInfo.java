/*
 * Parses a step string into a Calendar field and an amount, and applies it to a copy of a time.
 * For example, "90m" becomes MINUTE and 90, and a bare "30" becomes SECOND and 30.
 */
package jalvirex.model;

import java.util.Calendar;

import jalvirex.exception.JalvirexException;

public class TimeStepInfo {
	// value for Calendar.add()
	private int timeStepUnit;
	private int timeStepValue;
	
	/**
	 * Surrounding spaces are trimmed, and a null string throws NullPointerException. Only digits
	 * followed by one unit letter, or digits alone, are accepted, so "-5m", "5 m" and "5x" throw
	 * IllegalArgumentException. A number too large for an int makes parseInt throw
	 * NumberFormatException.
	 */
	public TimeStepInfo(String timeStepString) {
		timeStepString = timeStepString.trim();
		if(timeStepString.matches("[0-9]+[smhdMw]")) {
			char timeUnitChar = timeStepString.charAt(timeStepString.length() - 1);
			if(timeUnitChar == 's') {
				timeStepUnit = Calendar.SECOND;
			} else if(timeUnitChar == 'm') {
				timeStepUnit = Calendar.MINUTE;
			} else if(timeUnitChar == 'h') {
				// Calendar.add with HOUR advances the time by whole hours.
				timeStepUnit = Calendar.HOUR;
			} else if(timeUnitChar == 'd') {
				timeStepUnit = Calendar.DAY_OF_MONTH;
			} else if(timeUnitChar == 'w') {
				// Calendar.add with WEEK_OF_MONTH advances the time by whole weeks.
				timeStepUnit = Calendar.WEEK_OF_MONTH;
			} else if(timeUnitChar == 'M') {
                timeStepUnit = Calendar.MONTH;
            }
			timeStepValue = Integer.parseInt(timeStepString.substring(0, timeStepString.length() - 1));
		} else if(timeStepString.matches("[0-9]+")) {
			timeStepUnit = Calendar.SECOND;
			timeStepValue = Integer.parseInt(timeStepString);
		} else {
			throw new IllegalArgumentException("the time step '" + timeStepString + "' invalid.");
		}
	}
	
	public static TimeStepInfo parse(String timeStepString) {
	  return new TimeStepInfo(timeStepString);
	}

	public int getTimeStepUnit() {
		return timeStepUnit;
	}

	public int getTimeStepValue() {
		return timeStepValue;
	}
	
	/**
	 * The input is cloned, so the caller's Calendar is left unchanged. For example, 10:00 plus
	 * "90m" returns 11:30.
	 */
	public static Calendar add(Calendar time, TimeStepInfo timeStepInfo) throws JalvirexException {
		Calendar newTime = (Calendar) time.clone();
		newTime.add(timeStepInfo.getTimeStepUnit(), timeStepInfo.getTimeStepValue());
		return newTime;
	}
}
