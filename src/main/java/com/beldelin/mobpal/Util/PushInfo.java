/*
 * Plain holder for one notification's timing and display settings, queued by PushService until it
 * is scheduled.
 */
package com.beldelin.mobpal.Util;

public class PushInfo 
{
	public int delayTime;//延迟时间，单位毫秒
	public long repTime;//重复间隔时间，单位毫秒
	public String tickerText;
	public String largeIcon;
	public String smallIcon;
	public String contentTitle;
	public String contentText;
	public int color;
	public String bundle;
	public Boolean lights;
	public Boolean vibrate;
	public Boolean sound;
}
