/*
 * Reads and writes Windows registry values under HKEY_LOCAL_MACHINE through JNA's Advapi32Util.
 * readRegistryValues returns all values of one key as a sorted map, or null for another hive or a
 * failed read. writeRegistryValue first creates each missing key along the subkey path, then
 * stores one string or integer value taken from a GxWinRegElement.
 */
package com.gx.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.util.TreeMap;

public class GxJnaRegistryHandler
{

	public static TreeMap<String, Object> readRegistryValues(String hive, String subkey)
	{
		WinReg.HKEY key = null;
		TreeMap<String, Object> valueMap = null;

		// The hive name is matched ignoring case here, whereas writeRegistryValue compares it
		// exactly.
		if(hive.equalsIgnoreCase("HKEY_LOCAL_MACHINE"))
		{
			key=WinReg.HKEY_LOCAL_MACHINE;  
		}
		else
		{
			// only HKLM is supported
			return null;
		}
		System.setProperty("jna.encoding", "UTF-8");

		try
		{
			valueMap = Advapi32Util.registryGetValues(key, subkey);
		}
		catch (Win32Exception e)
		{
			Helper.printlnDebug("GxJnaRegistryHandler:readRegistryValues: could not read Registry-Values for:"+subkey,3);
			return null;
		}
		catch (Exception e)
		{
			// valueMap is still null here, so this path also returns null.
			Helper.printlnDebug("GxJnaRegistryHandler:readRegistryValues:other Error:" + e.getMessage() + "location:"+subkey,9);
		}

		return valueMap;
	}
	

	public static boolean writeRegistryValue(String hive, String subkey, GxWinRegElement winregelem)
	{
		WinReg.HKEY key = null;
		System.setProperty("jna.encoding", "UTF-8");

		if(hive.equals("HKEY_LOCAL_MACHINE"))
		{
			key=WinReg.HKEY_LOCAL_MACHINE;  
		}
		else
		{
			// only HKLM is supported
			return false;
		}

		int iKey_val = 0;
		// For example, "\\A\\B" splits into "", "A" and "B"; the empty part is skipped, so "A" is
		// checked with parent "" and then "A\\B" with parent "A".
		String[] words= subkey.split("\\\\");

		String key_to_verify = "";
		String parent_key="";

		for(int i=0;i<words.length;i++)
		{

			// enter child Key or 
			// create new subentry
			{
				if (0==words[i].length() || "\\".equals(words[i]))
					continue;

				if(0==key_to_verify.length()) // build to full key based on words
				{
					key_to_verify=key_to_verify+words[i];
				}
				else
				{
					key_to_verify=key_to_verify+"\\"+words[i];
				}

				if(!Advapi32Util.registryKeyExists(key, key_to_verify))
				{
					Helper.printlnDebug("trying to create this key:["+parent_key+"\\"+words[i]+"]\n",9);

					Advapi32Util.registryCreateKey(key, parent_key, words[i]);


				}
				// Checked again after creation; returning false here leaves any keys already
				// created higher in the path in place.
				if(!Advapi32Util.registryKeyExists(key, key_to_verify))
				{
					
					Helper.printlnDebug("ERROR: creating Registry key["+key_to_verify+"\\"+words[i]+"] failed!\n",1);

					return false;

				}
				parent_key=key_to_verify;
			}

		}	

		// The value goes under key_to_verify, the path rebuilt without empty segments.
		if (GxWinRegElement.RegType.REG_SZ==winregelem.type)
		{
			String Stringval=winregelem.value;
			Advapi32Util.registrySetStringValue(key, key_to_verify, winregelem.key, Stringval);

		}
		else if (GxWinRegElement.RegType.REG_DWORD == winregelem.type)
		{
			try
			{
				// The DWORD text is parsed as a decimal int, so "12" is stored as 12 and "0x0C" is
				// rejected.
				iKey_val = Integer.parseInt(winregelem.value);
			}catch (NumberFormatException ex )
			{
				Helper.printlnDebug("ERROR: GxJnaRegistryHandler:writeRegistryValue: did not write Registry entry for:["+winregelem.key+":"+winregelem.value+"]!!!!",9);
				return false;
			}
			
			Advapi32Util.registrySetIntValue(key, key_to_verify, winregelem.key, iKey_val);
			
		}
		else
		{
			return false; // no other type is written
		}
		return true;


	}
}
