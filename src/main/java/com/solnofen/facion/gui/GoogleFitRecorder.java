package com.solnofen.facion.gui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GoogleFitRecorder 
{
	/**
	 * Eagerly created singleton. client stays null until buildClient or restoreState runs.
	 */
	private static GoogleFitRecorder instance = new GoogleFitRecorder();

	/**
	* Whether an authorization request is pending; kept across saved instance state.
	*/
	boolean authStatePending = false;

    private com.google.android.gms.common.api.n client = null;

	  private GoogleFitRecorder() {
		 
	  }

	  public static GoogleFitRecorder getInstance() {
		    return instance;
		  }
	  
    /**
     * Only requestCode 1 is handled. The pending flag clears for any result code, and a reconnect
     * is tried only when resultCode is -1.
     */
    public void onActivityResult(int requestCode, int resultCode)
    {
    	if(requestCode == 1)
    	{
    		authStatePending = false;
    		if(resultCode == -1)
    		{
    			// Make sure the app is not already connected or attempting to connect
    			if(!client.d() && !client.c())
    			{
    				client.a();
    				Log.i("BasicRecordingApi", "Try to reconnect");
    			}
    		}
    	}
    }

	/**
	 * Replaces any existing client and is built on the application context. Only the failure
	 * listener receives the activity.
	 */
	public void buildClient(Activity activity) {
		// Create the Google API Client
		
		client = new com.google.android.gms.common.api.o(activity.getApplicationContext()).a(com.google.android.gms.fitness.c_2.b).a(new com.google.android.gms.common.api.w("https://www.googleapis.com/auth/fitness.body.write")).a(new FitConnectionCallbacks(this)).a(new ConnectionFailedListener(this, activity)).b();
	}
	
	/**
	 * The heart rate is stored as a single one-value data point stamped with the current time.
	 */
	public void insertHeartRate(Activity activity, float HeartRate)
	{
		// Timestamp the data point with the current time
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		long endTime = cal.getTimeInMillis();
		

		// Create a data set on a new heart rate data source
		DataSet heartRateDataSet = DataSet.a(
		        new com.google.android.gms.fitness.data.c_2()
		                .a(activity.getApplicationContext())
		                .a(DataType.k)
		                .a("BasicRecordingApi - beat per minute")
		                .a(0)
		                .a());
		// Add a single data point holding the heart rate at the current time
		heartRateDataSet.a(heartRateDataSet.a()
		        .a(endTime, TimeUnit.MILLISECONDS)
		        .a(new float[] {HeartRate}));

		// Insert the data through the History API and wait up to one minute for the result
		Log.i("BasicRecordingApi", "Inserting the dataset in the History API");
		// This waits up to a minute for the result, so it should not run on the UI thread. client
		// must already be built.
		Status insertStatus = (Status) com.google.android.gms.fitness.c_2.f.a(client,heartRateDataSet).a(1L, TimeUnit.MINUTES);

		if (!insertStatus.e()) {
			Log.i("BasicRecordingApi", insertStatus.toString());
			FacionUtils.showToastById(R.string.data_fail_to_send_to_Google_Fit);
		}
		else
		{
			Log.i("BasicRecordingApi", "Data insert was successful!");
			FacionUtils.showToastById(R.string.data_sent_to_Google_Fit);
		}
	}
	
	public void saveState(Bundle bundle) {
		bundle.putBoolean("auth_state_pending", authStatePending);
	}
	
	/**
	 * Rebuilds the client on every call. A null bundle keeps the current pending flag.
	 */
	public void restoreState(Bundle savedInstanceState, Activity activity) {
		 if (savedInstanceState != null) {
		        authStatePending = savedInstanceState.getBoolean("auth_state_pending");
		    }
		 buildClient(activity);
	}
	
	public boolean isConnected() {
		// True once a client exists, even if it has never connected.
		return client != null;
	}
	 public void connect()
	{
		// Connect to the Fitness API
		Log.i("BasicRecordingApi", "Connecting...");
		// Needs buildClient or restoreState first. Before that, client is null and this throws.
		client.a();
	}
	  
	public void disconnect()
	{
		 // Also needs a built client, or it throws NullPointerException.
		 if(client.c())
		 {
		    client.b();
			Log.i("BasicRecordingApi", "Disconnected...");
		 }
	}

	   public void subscribeHeartRate()
	   {
		   // Needs a built client. Results go to SubscribeResultCallback.
		   com.google.android.gms.fitness.c_2.d.a(client,DataType.k).a(new SubscribeResultCallback(this));
	   }
	
}
