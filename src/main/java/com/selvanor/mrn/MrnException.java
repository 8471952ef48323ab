package com.selvanor.mrn;

/**
 * The Class MrnException defines exceptions thrown by the Mrn SDK.
 */
public class MrnException extends Exception {


	/**
	 * Instantiates a new mrn exception.
	 *
	 * @param exceptionCode the exception code, give one of the defined types..
	 * @param message the message
	 */
	public MrnException(int exceptionCode,String message) {
		super(message);
		// Only this constructor sets code.
		code = exceptionCode;
	}
	

	/**
	 * Instantiates a new mrn exception.
	 *
	 * @param cause the cause
	 */
	public MrnException(Throwable cause) {
		// Leaves code at 0, which matches neither E_SUCCESS nor SDK_NOT_INIT.
		super(cause);
	}

	
	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public int getCode(){
		return code;
	}
	
	
	//The generated serial version UID
	private static final long serialVersionUID = 1735869625606298715L;
	
	
	/**
	 * Mrn SDK has successfully completed the operation.
	 */
	public static final int E_SUCCESS = 1000;
	
	
	/**
	 * Make sure to initialize the MRN Sdk.. using MrnManager Activate before
	 * performing any operation.
	 */
	public static final int SDK_NOT_INIT = 2000;
	
	
	/**
	 * Zero unless set by the code-taking constructor.
	 */
	private int code;
	
	

}
