package com.belvaren.sdk.monetization.base64;

/**
 * Signals that Base64 data could not be decoded.
 */
@SuppressWarnings("serial")
public class Base64DecoderException extends Exception
{

	/**
	 * Creates a new Base64DecoderException with no useful information.
	 */
	public Base64DecoderException()
	{
		super();
	}

	/**
	 * Creates a new Base64DecoderException with the useful information from
	 * {@code Message}.
	 */
	public Base64DecoderException(String Message)
	{
		// The message is handed to Exception unchanged, so getMessage() returns it as given.
		super(Message);
	}

}
