package com.siemens.mp.game;

/**
 * Device stand-in for the Siemens phone's backlight API (com.siemens.mp.game.Light).
 * The emulator has no backlight: this only keeps and reports the state PicUp asks for.
 */
public class Light
{
	public static boolean on;

	public static void setLightOn()
	{
		on = true;
		System.out.println("Light: backlight on");
	}

	public static void setLightOff()
	{
		on = false;
		System.out.println("Light: backlight off");
	}
}
