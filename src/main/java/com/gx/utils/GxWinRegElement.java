/*
 * Holds one Windows registry entry: a key, its value and a registry type tag.
 */
package com.gx.utils;

public class GxWinRegElement
{
	public String key;
	/**
	 * The value is stored as text whatever its type.
	 */
	public String value;
	public RegType type;
	
	public GxWinRegElement() {}
	
	public GxWinRegElement(String key,String value,RegType type)
	{
		this.key 	= key;
		this.value 	= value;
		this.type 	= type;
	}
	
	public static enum RegType
	{
		REG_SZ,
		REG_MULTI_SZ,
		REG_EXPAND_SZ,
		REG_DWORD,
		REG_QWORD,
		REG_BINARY,
		REG_NONE
	};
    
}
