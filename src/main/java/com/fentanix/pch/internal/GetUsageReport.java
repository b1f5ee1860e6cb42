package com.fentanix.pch.internal;

/**
 * Interface implemented by Listener for reporting and for find Java listener implementing listener
 */
public interface GetUsageReport 
{
	/**
	 * Return a license usage report
	 * @param startTime start time in milliseconds (epoch)
	 * @param endTime end time in milliseconds (epoch)
	 * @param output class to handle setting data
	 */
	public void getUsageReport
		(
		long startTime,
		long endTime, 
		Sender output
		);
	
	/**
	 * Return a list of users for which we have saved license data, and statistics on each user</br>
	 * Output format is a Java Properties dump.</br>
	 * If there are user accounts, the first property is always the session count</br>
	 * which is the number of user IDs encountered</br>
	 * Each user then has an accumulating record in the following format:</br>
	 * <tt>Userid=(resv's / idle's / periodic's) max_simultaneous [,multimode's(key)] time_in_use_secs duration_of_student_secs</tt>
	 * @param output class to handle setting data
	 * @see #getUserHistory getUserHistory
	 */
	public void getUserList
		(
		Sender output
		);
		
	/**
	 * Return a list of users for which we have saved license data, and history records for each</br>
	 * The status record for each user is the same as that reported by <tt>getUserList</tt></br>
	 * Each user history record has the following format:</br>
	 * <tt>"user"(distinct_key)=(resv+/-) (seatkey_1) start_time duration_in_secs associated_mode</tt></br>
	 * where <tt>seatkey_1</tt> is the reserved mode, if applicable.</br>
	 * I.e. the reserved mode is the first mode reported when the seat is reserved,
	 * and<tt>duration_in_secs</tt> is 0 if the reservation is still in effect.</br>
	 * If the reservation has expired, the duration will be the specified number of seconds,
	 * and additional records describe what modes the seat held and for how long.</br>
	 * Such details will begin with the same starting time as the reservation record.</br>
	 * @param output class to handle setting data
	 * @see #getUserList getUserList
	 * @see #getUserOpsInternal getUserOpsInternal
	 */
	public void getUserHistory
		(
		Sender output
		);
		
	/**
	 * Report user services consumed for this month and last month as properties</br>
	 * The property name is the service type, the value is the number of uses of that service
	 *
	 */
	public void getUserOpsInternal
		(
		Sender output
		);
		
	/**
	 * Find and return the Java object in the listener
	 * @param name name of the object to find
	 * @return the Java object or null if object not found
	 */
	public Object lookupChild(String name);
	
	/**
	 * Returns the names of active counters
	 * @param simpleStrings return simple names only
	 * @return the active counter names
	 */
	public String listCounters(boolean simpleStrings);
	
	/**
	 * Returns the current counts for the specified counter
	 * @param counterName the name of the counter to return
	 * @return the current counts for the specified counter in the format "name\bdate\n" where * "name" is the name of the counter
	 * "date" is the date if report is for the current date or -1 if for the previous day
	 * "\n" is followed by a line of the form "dim_count" for each dimension and
	 * a line of the form "by_time" where is the index for the count and is a time in milliseconds since the start of * the day
	 *  "OVERFLOW" is substituted for values that have overflowed the internal dimension or time counter. 
	 * The closing "\n" is omitted while counters are running
	 */
	
	public String returnCounters(String counterName);

}
