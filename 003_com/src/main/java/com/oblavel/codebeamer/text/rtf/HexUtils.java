/*
 * Converts between bytes and lowercase hex text. Encoding looks up each byte's high and low nibble
 * in a digit table. Decoding looks up each character in a 256-entry reverse table, where -1 marks
 * a character that is not a hex digit. HexStringParser builds a byte buffer from hex text that
 * arrives in pieces, holding an odd trailing digit until its partner arrives.
 */
package com.oblavel.codebeamer.text.rtf;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class HexUtils
{
	static final byte[] HEX_CHAR_TABLE =
																			 {
    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
  };
	/**
	 * Indexed by character code; upper-case and lower-case digits map to the same value.
	 */
	static final byte[] CHAR_HEX_TABLE = new byte[256];
	static
	{
		for( int i = 0; i < CHAR_HEX_TABLE.length; ++i )
			CHAR_HEX_TABLE[i] = -1;
		CHAR_HEX_TABLE['0'] = 0;
		CHAR_HEX_TABLE['1'] = 1;
		CHAR_HEX_TABLE['2'] = 2;
		CHAR_HEX_TABLE['3'] = 3;
		CHAR_HEX_TABLE['4'] = 4;
		CHAR_HEX_TABLE['5'] = 5;
		CHAR_HEX_TABLE['6'] = 6;
		CHAR_HEX_TABLE['7'] = 7;
		CHAR_HEX_TABLE['8'] = 8;
		CHAR_HEX_TABLE['9'] = 9;
		CHAR_HEX_TABLE['a'] = 10;
		CHAR_HEX_TABLE['b'] = 11;
		CHAR_HEX_TABLE['c'] = 12;
		CHAR_HEX_TABLE['d'] = 13;
		CHAR_HEX_TABLE['e'] = 14;
		CHAR_HEX_TABLE['f'] = 15;
		CHAR_HEX_TABLE['A'] = 10;
		CHAR_HEX_TABLE['B'] = 11;
		CHAR_HEX_TABLE['C'] = 12;
		CHAR_HEX_TABLE['D'] = 13;
		CHAR_HEX_TABLE['E'] = 14;
		CHAR_HEX_TABLE['F'] = 15;
	}

	public static String byteArrToHexString( byte[] array )
	{
		// Two characters per byte, so a byte of -1 becomes "ff".
		byte[] hex = new byte[2 * array.length];
		int index = 0;

	 	for( int v : array )
	 	{
			// The byte widens to int with sign extension; the mask keeps it in 0..255, so v >>> 4
			// stays within 0..15.
			v &= 0xFF;
	    hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	    hex[index++] = HEX_CHAR_TABLE[v & 0x0F];
	  }

		String res = null;
		try
		{
			res = new String( hex, "ASCII" );
		}
		catch( UnsupportedEncodingException e )
		{
			System.err.println( e );
		}
		return res;
	}

	public static byte[] hexStringToByteArr( String hexString )
	{
		// An odd final character is dropped, so "abc" yields the single byte 0xab.
		byte[] byteReturn = new byte[hexString.length() / 2];
		int k = 0;
		for( int j = 0; j < byteReturn.length * 2; j += 2 )
			try
			{
				// k is incremented before the lookup runs, so a failed lookup leaves that byte as
				// 0 and the loop moves on.
				byteReturn[k++] = (byte)( CHAR_HEX_TABLE[hexString.charAt( j )] << 4
																| CHAR_HEX_TABLE[hexString.charAt( j + 1 )] );
			}
			catch( Exception e )
			{
				System.err.println( e );
			}
		return byteReturn;
	}

	public static boolean isHexChar( char ch )
	{
		// Checking the length first returns false for characters above 255 instead of indexing
		// past the table.
		return ch < CHAR_HEX_TABLE.length && CHAR_HEX_TABLE[ch] != -1;
	}

	public static class HexStringParser
	{
		private ByteArrayOutputStream buf = new ByteArrayOutputStream();
		/**
		 * 0 means no digit is waiting for its partner.
		 */
		private char pendingChar = 0;

		public void appendHexString( String hexString )
		{
			if( hexString == null || hexString.length() == 0 )
				return;

			int i = 0;
			// Pairs the digit left over from the previous call with the first character of this
			// piece.
			if( pendingChar != 0 )
			{
				buf.write
				(
					(byte)( CHAR_HEX_TABLE[pendingChar] << 4
								 | CHAR_HEX_TABLE[hexString.charAt( 0 )] )
				);
				pendingChar = 0;
				++i;
			}

			for( ; i < hexString.length()-1; i += 2)
				try
				{
					buf.write
					(
						(byte)( CHAR_HEX_TABLE[hexString.charAt( i )] << 4
									 | CHAR_HEX_TABLE[hexString.charAt( i + 1 )] )
					);
				}
				catch( Exception e )
				{
					System.err.println( e );
				}
			// With no pending digit, "abc" writes 0xab and keeps 'c'; with 'a' pending, "bcd"
			// writes 0xab and 0xcd and keeps nothing.
			if( i < hexString.length() )
				pendingChar = hexString.charAt( hexString.length() - 1 );
		}

		/**
		 * Alternates between storing a digit and writing a byte built from the stored digit and
		 * ch.
		 */
		public void appendHexChar( char ch )
		{
			if( pendingChar != 0 )
			{
				buf.write
				(
					(byte)( CHAR_HEX_TABLE[pendingChar] << 4
								 | CHAR_HEX_TABLE[ch] )
				);
				pendingChar = 0;
			}
			else
				pendingChar = ch;
		}

		public void clear()
		{
			buf = new ByteArrayOutputStream();
			pendingChar = 0;
		}

		public byte[] getByteArray()
		{
			// The digit still pending is not included.
			return buf.toByteArray();
		}
	}

}
