/*
 * Ordered log levels from none(0) to sandbox(5); debug.isEqualOrGreaterThan(info) is true because
 * 4 >= 3.
 */
package com.galvemex.mobile;

public enum LogLevel {
	
	none(0),
	
	error(1),
	
	warning(2),
	
	info(3),
	
	debug(4),
	
	sandbox(5);
	
	private int level;
	
	LogLevel(int level){		
		this.level = level;		
	}
	
	public boolean isEqualOrGreaterThan(LogLevel level){
		return this.level >= level.level;
	}
	
	

}
