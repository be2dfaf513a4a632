package com.lormelia;

class LogLevel {
	/// With logging off there is no reporting to the local console.
	public static final int OFF = 0;
	/// Only log errors to the local console.
	public static final int ERRORS = 1;
	/// Log errors and informational messages to the local console.
	public static final int INFO = 2;
	/// Verbose logging, everything to the local console.
	public static final int DEBUG = 3;
}
