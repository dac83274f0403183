/*
 * Turns key events that arrive as text into Android key codes. The constructor loads a table from
 * the asset keyfiles/directmap.txt into keyMap, which getMappedKey then reads. toKeyCodes parses a
 * "code,flags" string and maps the code through a switch, the F-key range or the KeyCharacterMap
 * passed to the constructor. It returns the modifier key codes followed by the main key.
 */
package com.renlano.LANmote;

import android.content.Context;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class DirectKeyMap
{
	/**
	 * Maps each host key to its replacement; when the file lists a key twice, the first entry is
	 * kept.
	 */
	HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
	KeyCharacterMap charMap;
	
	public DirectKeyMap(KeyCharacterMap _charMap, Context _ctx)
	{
		charMap = _charMap;
		loadDirectMap(_ctx);
	}
	
	/**
	 * Looking up an absent key gives null, and unboxing it throws NullPointerException, which is
	 * caught so the method returns 0. A key mapped to 0 cannot be told apart from an unmapped one.
	 */
	public int getMappedKey(int _hostKey)
	{
		int val = 0;
		try
		{
			val = keyMap.get(_hostKey);
		}
		catch(java.lang.NullPointerException e)
		{
			e.printStackTrace();
			val = 0;
			Log.i("AMP", "nullpointer " + String.valueOf(_hostKey));
		}
		
		return val; 
	}
	
	boolean loadDirectMap(Context _ctx)
	{	
		boolean ok = true;
		Scanner directSc;
		String directData;
		InputStream directinputStream;
		
		//*** Load directmap file ***
		try
		{
			// Each line must hold two integers separated by one space. A malformed line throws
			// NumberFormatException or ArrayIndexOutOfBoundsException, and neither is caught here.
			directinputStream = _ctx.getAssets().open("keyfiles/directmap.txt");
			directSc = new Scanner(directinputStream);
			while(directSc.hasNextLine())
			{
				directData = directSc.nextLine();			
				String[] tData = directData.split(" ");
				
				Integer hostKey = Integer.valueOf(tData[0]);
				int newKey = Integer.valueOf(tData[1]);
				
				if(!keyMap.containsKey(hostKey))
					keyMap.put(hostKey, newKey);
				else
					Log.i("AMP", "duplicate " + String.valueOf(hostKey) + " " + newKey );
			}
			directSc.close();
		} catch(IOException e)
		{
			e.printStackTrace();
			ok = false;
		}
		
		// Returns false only when the asset cannot be opened or read.
		return ok;
	}
	
	// Input is "<virtual key code>,<flags>", where the flag characters after the comma are ctrl, shift and alt
	public int[] toKeyCodes(String _data)
	{		
		final char TAB = 9;
		final char ESCAPE = 27;
		final char BACKSPACE_ASCII = 8;
		final char ENTER = 13;
		final char PAGEDOWN = 34;
		final char PAGEUP = 33;
		final char END = 35;
		final char HOME = 36;
		final char INSERT = 45;
		final char DELETE = 46;
		final char SPACE = 32;
		final char L_ARROW = 37;
		final char U_ARROW = 38;
		final char R_ARROW = 39;
		final char D_ARROW = 40;
		
		final char LWIN_KEY = 91;
		final char APPS_KEY = 93;
		
		final char F1_CHAR = 112;
		final char F12_CHAR = 123;
		
		int ch;
		boolean shift;
		boolean ctrl;
		boolean alt;
	
		// At least three characters must follow the comma, or charAt throws. For example, "65,010"
		// gives ch 65 with ctrl off, shift on and alt off. Input without a comma makes indexOf
		// return -1, and substring throws.
		int commaIndex = _data.indexOf(',');
		ch = Integer.valueOf(_data.substring(0, commaIndex));
		shift = _data.charAt(commaIndex + 2) == '1';
		ctrl = _data.charAt(commaIndex + 1) == '1';
		alt = _data.charAt(commaIndex + 3) == '1';
	
		int keyCode = -1;
	
		switch(ch)
		{
			case BACKSPACE_ASCII:
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case TAB:
				keyCode = KeyEvent.KEYCODE_TAB;
				break;
			case HOME:
				keyCode = KeyEvent.KEYCODE_MOVE_HOME;
				break;
			case INSERT:
				keyCode = KeyEvent.KEYCODE_INSERT;
				break;
			case DELETE:
				keyCode = KeyEvent.KEYCODE_FORWARD_DEL;
				break;
			case END:
				keyCode = KeyEvent.KEYCODE_MOVE_END;
				break;
			case PAGEUP:
				keyCode = KeyEvent.KEYCODE_PAGE_UP;
				break;
			case PAGEDOWN:
				keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
				break;
			case ESCAPE:
				keyCode = KeyEvent.KEYCODE_ESCAPE;
				break;
			case ENTER:
				keyCode = KeyEvent.KEYCODE_ENTER;
				break;
			case SPACE:
				keyCode = KeyEvent.KEYCODE_SPACE;
				break;
			case R_ARROW:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case L_ARROW:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case U_ARROW:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case D_ARROW:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case LWIN_KEY:
				keyCode = KeyEvent.KEYCODE_HOME;
				break;
			case APPS_KEY:
				keyCode = KeyEvent.KEYCODE_MENU;
				break;
		}
	
		// The F-key range is checked after the switch and overrides its result. For example, 115
		// gives KEYCODE_F1 + 3, which is F4, because KEYCODE_F1 to KEYCODE_F12 are consecutive.
		if( (ch >= F1_CHAR) && (ch <= F12_CHAR) )
		{
			keyCode = KeyEvent.KEYCODE_F1 + (ch - F1_CHAR);
		}
	
		//lookup in android charmap
		if(keyCode == -1)
		{
			// getEvents returns a down/up sequence that can include modifier events. Index numKeys
			// / 2 - 1 picks the main key's down event: for [shift down, A down, A up, shift up], 4
			// / 2 - 1 = 1. It returns null for a character the map cannot type, and .length then
			// throws.
			KeyEvent[] keyEvents = charMap.getEvents(new char[] {(char)ch});
			int numKeys = keyEvents.length;
			keyCode = keyEvents[numKeys / 2 -1].getKeyCode();
		}
	
		int i = 0;
		ArrayList<Integer> keys = new ArrayList<Integer>();
	
		// The order is always ctrl, alt, shift, then the key, so the array holds between one and
		// four codes. For example, "65,111" yields four codes.
		if(ctrl) 
			keys.add(KeyEvent.KEYCODE_CTRL_LEFT);
	
		if(alt)
			keys.add(KeyEvent.KEYCODE_ALT_LEFT);
	
		if(shift)
			keys.add(KeyEvent.KEYCODE_SHIFT_LEFT);
	
		keys.add(keyCode);
	
		int[] retCodes = new int[keys.size()];
	
		for(i = 0; i < keys.size(); i++)
		{
			retCodes[i] = keys.get(i);
		}
	
		return retCodes;
	}
}
