package com.galnefen.ane.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Small string helpers: word search, repeated replace, MD5 and Base64.
 */
public class GenericUtils {
	
	/**
	 * Returns true if the text contains any of the filters, ignoring case.
	 * @param text
	 * @param filters
	 * @return
	 */
	public static boolean stringContainsWords(String text,String[] filters)
	{
		// An empty filters array gives false; an empty filter string matches any text.
		boolean contains = false;
		
		//we are going to test all to LowerCase to prevent problems
		String tmpTxt = text.toLowerCase();
		for(int i=0;i< filters.length;i++)
		{
			if(tmpTxt.contains(filters[i].toLowerCase()))
			{
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	/**
	 * Replaces the pattern repeatedly until it no longer occurs in the string.
	 * Matching is case-sensitive.
	 */
	public static String stringReplaceAll(String message,String pattern,String replace)
	{
		String outMessage = message;
		// Repeats because a replacement can form new matches, for example "ab" to "b" turns "aaab"
		// into "aab", "ab", then "b".
		int index = outMessage.indexOf(pattern);
		while( index > -1 )
		{
			outMessage = outMessage.replace(pattern,replace);
			// a replacement containing the pattern would make the pattern reappear forever
			if (replace.contains(pattern)) break;
			index = outMessage.indexOf(pattern);
		}

		return outMessage;
	}
	
	/**
	 * Method to Generate a MD5 string
	 * @param str
	 * @return
	 */
	public static String getMD5(String str)
	{
		String OutMd5 = null;
		 try {
		        // Create MD5 Hash
		        MessageDigest digest = MessageDigest.getInstance("MD5");
		        digest.update(str.getBytes("UTF-8"));
		        byte messageDigest[] = digest.digest();
		 
		        // Create Hex String
		        BigInteger bigInt = new BigInteger(1,messageDigest);
		        // Signum 1 keeps the value positive, and %032x pads leading zeros so the result is
		        // always 32 hex characters.
		        OutMd5 = String.format("%032x", bigInt);
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    // Null when hashing fails.
		    return OutMd5;
	}
	
	/**
	 * Method to Generate a String that is encoded in URL-safe base64 
	 * @param str
	 * @return
	 */

	public static String getBase64String (String str)
	{
		// Uses the default charset. NO_WRAP and NO_PADDING keep line breaks and '=' padding out.
		return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	
	
}
