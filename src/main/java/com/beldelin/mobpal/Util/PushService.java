/*
 * Queues notification requests in a static list and hands them to this service, which shows each
 * one after a delay and then repeatedly. Callers set m_Activity, call pushNotification once per
 * entry, and then call startNotification. That method packs the whole queue into one Intent as
 * indexed extras. onStartCommand unpacks the Intent and schedules one repeating task per entry on
 * a shared static Timer. cleanAllNotification removes shown notifications, stops the timer and
 * empties the queue.
 */
package com.beldelin.mobpal.Util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PushService extends Service {
    /**
     * Each entry's position in this list becomes its notification id. Entries stay here across
     * startNotification calls until cleanAllNotification clears the list.
     */
    private static Vector<PushInfo> pushInfos = new Vector<PushInfo>();
    public static int index = 0;  
    /**
     * startNotification and cleanAllNotification both use this for context calls, so it must be
     * set before either runs.
     */
    public static Activity m_Activity;
    static Timer timer;
	
	public static void cleanAllNotification()
	{
		// Cancelling the shown notifications, stopping the timer and clearing the queue together
		// keep anything from reappearing later.
		NotificationManager nm = (NotificationManager)m_Activity.getSystemService(NOTIFICATION_SERVICE);  	  
		nm.cancelAll();
		if(timer!=null)
		{			
			timer.cancel();
			timer = null;
		}
		if(pushInfos!=null)
		{		
			pushInfos.clear();
		}
	}
	/**
	 * Only queues the entry; nothing shows until startNotification. tickerText fills both ticker
	 * and body text, content becomes the title.
	 */
	public static void pushNotification(int delayTime,long repTime,String tickerText,String content,String appName,String smallIcon,String bundle)
	{
		PushInfo info = new PushInfo();
		
		info.delayTime = delayTime;
		info.tickerText = tickerText;
		info.contentTitle = content;
		info.contentText = tickerText;
		info.smallIcon = smallIcon;
		info.bundle = bundle;	
		info.repTime = repTime;
		if(pushInfos == null)
		{
			pushInfos = new Vector<PushInfo>();
		}
		pushInfos.add(info);
	}
	
	public static void startNotification()
	{
		if(pushInfos == null)
		{
			return;
		}
        Intent i = new Intent(m_Activity, PushService.class);
        // Each field is stored under its name plus the entry index. With two queued entries, count
        // is 2 and the delays travel as "delayTime0" and "delayTime1".
        i.putExtra("count", pushInfos.size());
        for (int j = 0; j < pushInfos.size(); j++) 
        {
        	PushInfo data = pushInfos.elementAt(j);
        	i.putExtra("id" + j, j);
            i.putExtra("delayTime" + j, data.delayTime);
            i.putExtra("tickerText" + j, data.tickerText);
            i.putExtra("contentTitle" + j, data.contentTitle);
            i.putExtra("contentText" + j, data.contentText);
            i.putExtra("smallIcon"+j,data.smallIcon);
            i.putExtra("bundle"+j,data.bundle);
            i.putExtra("repTime"+j,data.repTime);
		}
        // The whole queue is sent every time, so entries from an earlier call are scheduled again.
        m_Activity.startService(i);
	}
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		if(intent == null)
		{
			return 0;
		}
		// cleanAllNotification nulls the timer after cancelling it, and a cancelled Timer accepts
		// no new tasks, so a fresh one is built here.
		if(timer==null)
		{
			timer = new Timer();
		}
		// If count is missing it defaults to 0, and nothing is scheduled.
		int count = intent.getIntExtra("count",0);
		
		for(int i=0; i<count; i++)
		{
			// This copies the loop value so each task reads its own entry's extras on every run.
			final int index = i;
			 timer.schedule(new TimerTask() {			              
		    	  // The manager is looked up once, when the task is created, and reused on each
		    	  // run.
		    	  NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    	
		    	@Override
		        public void run() {                  
		    		Log.e("addNotification","===========onStartCommand=======" + " run===================");
					Resources resources = getResources();

					// The bundle extra is used as a package name, and that package's launch intent
					// opens the app when the notification is tapped.
					Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("bundle"+index)); 

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(PushService.this);
	                stackBuilder.addNextIntent(notificationIntent);

					PendingIntent pendingIntent = PendingIntent.getActivity(PushService.this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder builder   = new NotificationCompat.Builder(PushService.this);
					builder.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setContentTitle(intent.getStringExtra("contentTitle"+index))
					.setContentText(intent.getStringExtra("contentText"+index));
					builder.setTicker(intent.getStringExtra("tickerText"+index));
					// The icon is found at run time by its drawable resource name in this package.
					builder.setSmallIcon(resources.getIdentifier(intent.getStringExtra("smallIcon"+index), "drawable", getPackageName()));
					builder.setDefaults(Notification.DEFAULT_ALL);
					Notification notification = builder.build();
					// Each entry keeps the same id, so every repeat replaces that entry's earlier
					// notification instead of adding a new one.
					notificationManager.notify(intent.getIntExtra("id"+index, 0),notification);		
		        }
		    }, intent.getIntExtra("delayTime"+i, 0),intent.getLongExtra("repTime"+i, 0));
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onCreate() {
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
