/*
 * Checked exception for definition documents that end early or hold an unknown type, a bad array
 * spec or an undefined enum.
 */
package com.galravan.uav.data.mavlink;

public class DefinitionException extends Exception
{
	private static final long serialVersionUID = 1880490372779418150L;

	public DefinitionException(String message)
	{
		super(message);
	}
}
