package com.solnofen.facion.gui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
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

    private GoogleApiClient client = null;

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
    			if(!client.isConnecting() && !client.isConnected())
    			{
    				client.connect();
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
		
		client = new GoogleApiClient.Builder(activity.getApplicationContext()).addApi(Fitness.API).addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write")).addConnectionCallbacks(new FitConnectionCallbacks(this)).addOnConnectionFailedListener(new ConnectionFailedListener(this, activity)).build();
	}
	
	/**
	 * The heart rate is stored as a single one-value data point stamped with the current time.
	 */
	public void insertHeartRate(Activity activity, float heartRate)
	{
		// Timestamp the data point with the current time
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		long endTime = cal.getTimeInMillis();
		

		// Create a data set on a new heart rate data source
		DataSet heartRateDataSet = DataSet.create(
		        new DataSource.Builder()
		                .setAppPackageName(activity.getApplicationContext())
		                .setDataType(DataType.TYPE_HEART_RATE_BPM)
		                .setStreamName("BasicRecordingApi - beat per minute")
		                .setType(0)
		                .build());
		// Add a single data point holding the heart rate at the current time
		heartRateDataSet.add(heartRateDataSet.createDataPoint()
		        .setTimestamp(endTime, TimeUnit.MILLISECONDS)
		        .setFloatValues(new float[] {heartRate}));

		// Insert the data through the History API and wait up to one minute for the result
		Log.i("BasicRecordingApi", "Inserting the dataset in the History API");
		// This waits up to a minute for the result, so it should not run on the UI thread. client
		// must already be built.
		Status insertStatus = (Status) Fitness.HistoryApi.insertData(client,heartRateDataSet).await(1L, TimeUnit.MINUTES);

		if (!insertStatus.isSuccess()) {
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
		client.connect();
	}
	  
	public void disconnect()
	{
		 // Also needs a built client, or it throws NullPointerException.
		 if(client.isConnected())
		 {
		    client.disconnect();
			Log.i("BasicRecordingApi", "Disconnected...");
		 }
	}

	   public void subscribeHeartRate()
	   {
		   // Needs a built client. Results go to SubscribeResultCallback.
		   Fitness.RecordingApi.subscribe(client,DataType.TYPE_HEART_RATE_BPM).setResultCallback(new SubscribeResultCallback(this));
	   }
	
}
