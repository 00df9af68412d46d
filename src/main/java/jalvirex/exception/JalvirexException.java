/*
 * Builds messages that start with "JalvirexException: " and join the code, the message and the
 * cause's text. The code is also stored on its own field, so callers can branch on getErrorCode
 * without parsing the message.
 */
package jalvirex.exception;

/**
 * Checked exception carrying a numeric code from JalvirexExceptionCode; constructors without a code
 * assign OTHER_ERROR (0).
 */
public class JalvirexException extends Exception{
	
	private static final long serialVersionUID = 1L;
	private int errorCode;
	
	/**
	 * With only a code the message is the prefix plus the number, e.g. "JalvirexException: 410".
	 */
	public JalvirexException(int errCode){
		super("JalvirexException: " + errCode);
		setErrorCode(errCode);
	}
	
	/**
	 * The message is kept as given, without the prefix the other constructors add.
	 */
	public JalvirexException(String message){
		super(message);
		setErrorCode(JalvirexExceptionCode.OTHER_ERROR);
	}
	
	/**
	 * innerException must be non-null, since its toString() is called while the message is built.
	 */
	public JalvirexException(String message, Throwable innerException){
		super("JalvirexException: " + message + ", inner exception: " + innerException.toString(), innerException);
		setErrorCode(JalvirexExceptionCode.OTHER_ERROR);
	}
	
	public JalvirexException(int errCode, String message){
		// With errCode 113 and message "x" this reads "JalvirexException: 113, error message: x".
		super("JalvirexException: " + errCode + ", error message: " + message);
		setErrorCode(errCode);
	}

	public JalvirexException(int errCode, Throwable innerException){
		super("JalvirexException: " + errCode + ", inner exception: " + innerException.toString(), innerException);
		setErrorCode(errCode);
	}
	
	public JalvirexException(int errCode, String message, Throwable innerException){
		super("JalvirexException: " + errCode + ", error message: " + message + ", inner exception: " + innerException.toString(), innerException);
		setErrorCode(errCode);
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Private, so the code cannot change after construction.
	 */
	private void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}

}
