package com.brirera.xampionapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

//for list and access api functions use this class (there is unique correlation - 1 parent : n childs)
public class DaldebexApi {    
    
	public DaldebexApi() {
				
		mSensorList = new ArrayList<Sensor>();

	    mProfile = new Profile(this, mSensorList);
	    mProfile.name = "Profile_default";
	    mNtpDiff = 0;
	    mProfileName = "Profile_default";
	    mMaxConcurrentConnections = 0;
	    mCurShiftNumber = new  AtomicInteger(0);
	    
		// smInfoQueue is always drained before smQueue. The loop polls with isEmpty and sleeps 100
		// ms instead of blocking on take, so the aborted flag is still rechecked while both queues
		// are empty.
		sensorMessageThread = new Thread(new Runnable() {
		      @Override
		      public void run() {
		    	  // aborted is shared by both threads, so setting it in close() ends both loops.
		    	  aborted = false;
		    	  do {
		    		   // info queue has priority, wait some time when both queues are empty
		    		   try {
					      	    SensorMessage sm;
					      	    if (smInfoQueue.isEmpty()) {
						      	    	if (smQueue.isEmpty()) {
						      	    		Thread.sleep(100);
						      	    		// continue in a do-while jumps to the aborted check,
						      	    		// so an idle thread exits within about 100 ms of
						      	    		// close().
						      	    		continue;     						      	    	    	
						      	    	}
						      	    	else
						      	    	    sm = smQueue.take();
						      }
						      else
					    	      sm = smInfoQueue.take();    
					      
					      ParseFrame(sm);
		    		   }
				        catch (Exception e) {
				        		Log("sensorMessageThread", e.getMessage());
				       }
		    	  } while (aborted == false);
		    	  Log("sensorMessageThread", " Exit:" + aborted);
		      }
		});   	
		advLostCheckThread = new Thread(new Runnable() {
		      @Override
		      public void run() {
		    	  aborted = false;
		    	  do {
		    		   try {
		    			   advertisingLostCheck();
						   Thread.sleep(1000);
		    		   } catch (Exception e)
		    		   {
		    			   Log("advLostCheckThread", e.getMessage());
		    		   }					       
		    	 } while (aborted == false);
		    	  Log("advLostCheckThread", " Exit:" + aborted);
		      }
		});   

	}
	
	
	
	

	public int getMaxConcurrentConnections() {
		return mMaxConcurrentConnections;
	}




	public void setMaxConcurrentConnections(int maxConcurrentConnections) {
		mMaxConcurrentConnections = maxConcurrentConnections;
	}

/**
 *     NTP request time and store the difference to system time
 *     @return false if NTP time is unavailable
**/

    public boolean isNet() {
    	
     	long sysTime = System.currentTimeMillis();
	        long v =  DaldebexApiUtils.getNtpTime();

	    	
            // A result of 0 means NTP is unavailable. mNtpDiff then keeps its previous value (0
            // after construction).
            if (v == 0)
            	return false;
	    	else
	    		mNtpDiff = v - sysTime;
            Log("onNtpTime=", Long.toString(v) + " systime=" +  Long.toString(sysTime) + " Diff=" + Long.toString(mNtpDiff));
		return true;
    }
    
  /**

    	@param  zeroSecW - X.000 when return 
   **/	
   
   public long getTimeEpochMilliseconds(boolean zeroSecW) {
	   // This blocks in 1 ms steps until the second rolls over, so it can wait up to about a
	   // second. Interrupts are ignored.
	   if (zeroSecW) {
		   long sec = (System.currentTimeMillis() + mNtpDiff)/1000;
		   long cursec = sec;
		   while (cursec == sec) {
	 		  try {
	 			  Thread.sleep(1);
	 			} catch (InterruptedException e) {
	 			}
			  cursec = (System.currentTimeMillis() + mNtpDiff)/1000;
		   }
	   }
	   return System.currentTimeMillis() + mNtpDiff;
   }
   
protected void Log(String tag, String message) {
	if (mListener == null)
		return; 

	mListener.onLog("DaldebexAPI:" + tag, message);
}
	

	
    // The complete listener list 
	public void setListener(DaldebexListener listener) 
	{ 
		// Both worker threads start here, and Thread.start throws IllegalThreadStateException on a
		// second call, so call this only once. Sensors created earlier keep the listener they were
		// given when they were added.
		this.mListener = listener; 
		// start message queue jobs
		sensorMessageThread.start();
		advLostCheckThread.start();
	}
	

	public DaldebexListener getListener() {
	    return mListener;
	}
	    
	public void setDaldebexBleListener(DaldebexBleListener  bleListener)
	{
		mBleListener = bleListener;
	}
	    
   /** 
	    @return version number 
	**/
	   
    public String getVersionString() {
		return Integer.toString(VER_MAJOR) + "." + Integer.toString(VER_MINOR) + "." +  Integer.toString(VER_PATCH);
	}
	   
	 /**	   
     * @return if the entire SensorMessage Queue is Empty 
	 **/	   
	   
	public boolean isSensorMessageQueueEmpty() {
		// Only smQueue is checked. Pending smInfoQueue messages are not counted.
		if (smQueue.isEmpty() == false)
			return false;
		
		return true;
	}
	 /**	   
     * Adds sensor in internal sensor list 
     
	 **/
	synchronized void addSensorToList(Sensor sensor) {
	      // under the list's own lock, which its iterations take
	      synchronized (mSensorList) {
	          mSensorList.add(sensor);
	      }
	      if (mListener != null) {
		      mListener.onSensorAdded(sensor);
		  }
	}

    /** 
     * @return number of sensors in list  
     * 
    **/

	public int getSensorCount() {
		return mSensorList.size();
	}
	
    /** 
     * @return a sensor object with the give index. 
     * <p>
     * This can throw an Exception if listIndex is not a valid index within
     * the list of sensors.
     * @param listIndex index of the object to retrieve.
     * @throws Exception 
     * 
    **/

	public synchronized Sensor getSensorByIndex(int listIndex) throws Exception {
	   Sensor sensor = null;
		if (listIndex >= mSensorList.size() || listIndex < 0) {
	      throw new Exception("listIndex out of bounds");
		}else {
	      sensor = mSensorList.get(listIndex);
		}
		return sensor;
	}
	
    /** 
     * @param friendlyName progressed name string.
     * @return an instance of Sensor with friendlyname else null  
     * 
    **/
	public synchronized Sensor getSensorByFriendlyName(String friendlyName) {
		  for (int i= 0; i< getSensorCount(); i++) {
		      // A null friendlyName throws NullPointerException. The first exact match wins.
		      if (friendlyName.equals(mSensorList.get(i).getFriendlyName())) {
		        return mSensorList.get(i);
		      }
		    }
		return null;
	}
	
  /** 
     * @param mac a MAC string (i.e. "d5:33:15:42:3:0")
     * @return an instance of Sensor with matching macString else null 
     * 
  **/
	public synchronized Sensor getSensorByMac(String mac) {
	    for (int i= 0; i< getSensorCount(); i++) {
		    // This match is case-sensitive, unlike addSensor.
		    if (mac.equals(mSensorList.get(i).getMacString())) {
		        return mSensorList.get(i);
		    }
		}
		return null;
	}

	public synchronized Sensor getSensorByID(int id) {
	    // Only the first 6 bytes are copied and reversed in the copy, so the sensor's own MAC
	    // array is not modified. A shorter array makes arraycopy throw.
	    byte[] mac_r = new byte [6];
	    for (int i= 0; i< getSensorCount(); i++) {
		    byte[] m = mSensorList.get(i).getMacByteArray();
		    System.arraycopy(m, 0, mac_r, 0, 6);
		    Util.byteReverse(mac_r);
		    if (id == Util.getSensorId(mac_r)) {
		        return mSensorList.get(i);
		    }
		}
		return null;
	}

	
  /** 
     * Adds one sensor
     * @param mac  ia a MAC string (i.e. "d5:33:15:42:3:0") 
	 * @param friendlyName progressed name string.
     * @return an instance of Sensor object when is added or get Sensor object when already exist
     * 
  **/
	public Sensor addSensor(final String mac, String friendlyName) {
		
		synchronized (mSensorList) {
			  for (int i= 0; i< mSensorList.size(); i++) {
			      Sensor sensor = mSensorList.get(i);
			      // The MAC is matched ignoring case, so an existing sensor only gets its friendly
			      // name updated and no duplicate is added.
			      if (sensor.getMacString().equalsIgnoreCase(mac)) {
			    	  sensor.setFriendlyName(friendlyName);
			          return sensor;
			      }
			  }
		}
		Sensor sensor = new Sensor();
		sensor.setMacName(mac, friendlyName);
		sensor.setListener(mListener);
		sensor.setParent(this);
		sensor.setBleTransport();
		addSensorToList(sensor);
		return sensor;
	}

	
	 /** 
	   * Adds one sensor
	   * @param sensorID  sensor ID assigned by this protocol
	   * @param friendlyName progressed name string.
	   * @return an instance of Sensor object when is added or get Sensor object when already exist

	 **/
	public Sensor addSensor(int sensorID, String friendlyName) {
		AdvertisingInfo adv =  getAdvInfoBySensorID(sensorID);
		if (adv != null) {
			synchronized (mSensorList) {
				  for (int i= 0; i< mSensorList.size(); i++) {
				      Sensor sensor = mSensorList.get(i);
				      if (sensor.getMacString().equalsIgnoreCase(adv.getMACString())) {
				    	  System.out.println("XAM_ addSensor already in list MAC match=" + adv.getMACString());
				    	  sensor.setFriendlyName(friendlyName);
				          return sensor;
				      }
				  } //for
			}
			//not seen for more than 10 sec
			if (adv.getLastSeen() > 10000) {
				return null;
			}
			
			//create new sensor
			Sensor sensor = new Sensor();
			sensor.setMacName(DaldebexApiUtils.getMACString(adv.getMAC()), friendlyName);
			sensor.setListener(mListener);
			sensor.setParent(this);
			sensor.setBleTransport();
			addSensorToList(sensor);
			System.out.println("XAM_ addSensor new sensor=" + adv.getMACString());

			return sensor;
		} //advertisings
		else {
			//check sensorID and friendlyname pair
			synchronized (mSensorList) {
			 
				  // Without a matching advertisement, an existing sensor is returned only when
				  // both ID and friendly name match. No sensor is created on this path.
				  for (int i= 0; i< mSensorList.size(); i++) {
				      Sensor sensor = mSensorList.get(i);
				      if (sensor.getInfo().getSensorID() == sensorID) {
				    	  if (sensor.getFriendlyName().equals(friendlyName)) {
				    		  System.out.println("XAM_addSensor already added sensorid and Friendlyname match");
					          return sensor;
				    	  }
				      }
				  } //for

			} //sync
		}
		 
		return null;
	}
	
	/**

    	@return isDFUPending - return true if any DFU status is not idle for all sensors   
   **/	
	public boolean isDFUPending() {
		
		synchronized (mSensorList) {
	    	for (int i = 0; i < mSensorList.size(); i++) 
	    		if (mSensorList.get(i).getDfuStatus() != DfuStatus.Idle) 
	    			return true;
		}
  		return false;
	}
	
 	
	/** 
	    Scanner for sensor advertising, called from SDK
	**/
	
	public void scannerStart(int maxTime) {
        if (mBleListener != null)
        	mBleListener.onScannerStart(maxTime);
	}
	/** 
	    Disonnect all sensors
	**/
	
	public void disconnectAll() {
		synchronized (mSensorList) {
	    	for (int i = 0; i < mSensorList.size(); i++) 
	    		mSensorList.get(i).disconnect();
		}
	}
	/** 
	    Scanner for sensor advertising, called from SDK
	**/
	public void scannerStop() {
		if (mBleListener != null)
        	mBleListener.onScannerStop();
	}
	
	/** 
	    is Scanner started
	 * @return 
	**/
	
	public boolean isScanning() {
		if (mBleListener != null)
        	return mBleListener.isScanning();
		else
			return false;
	}
	    
    /**
     * Set profilename
     * @param profileName	     Name of profile
     */
	public void setProfileName(String profileName) {
		mProfileName = profileName;
	}
	
	    /**Get profile name
	     * @return profilename
	**/
	 public String getProfileName() {
		 return mProfileName;
	}
	    
/* Json Format: 
   {
    	"Name": "foo",
    	"Author": "foo",
	    "Sensors": [	
			{"mac": "e2:12:3e:2b:d5:f7", "name": "NIN01ta1"},
			{"mac": "d5:33:15:42:3:0", "name": "NIN02bm2"}
		    ]
 }

*/	    
    /**
	     *decode string and store config in sensors
	 	
	 	@param  the input string in Json format
	     
	**/
    public void setProfile(String profileJson) throws Exception {
    	

    		JSONObject item = new JSONObject(profileJson);
    		JSONArray jArray = item.getJSONArray("Sensors");
    		// Both checks run before anything is cleared, so a profile with an empty Sensors array
    		// or a null Name leaves the current sensors intact.
    		if (jArray.length() <= 0)
    			throw new Exception("No items on Sensor array");
    		if (item.isNull("Name"))
    			throw new Exception("No profile name specified");
			// All sensors are closed and the advertising map emptied before the new entries are
			// added. A later entry missing "mac" or "name" throws and leaves only the entries
			// before it.
			synchronized (mSensorList) {
				for (int i = 0; i < mSensorList.size(); i++) 
					mSensorList.get(i).close();
				mSensorList.clear();
			}
			//advertising info get
			synchronized (this) {
				advInfoMap.clear();
			}
			//
    		 mProfileName = item.getString("Name");
    		for (int i = 0; i < jArray.length(); i++) {
    		    JSONObject jb = jArray.getJSONObject(i);
    		    System.out.println("XAM_iterating.. i=" + i + " jb=" + jb);
				addSensor(jb.getString("mac"), jb.getString("name"));
    		} 
	}
	
    /** 
	     * Removes one or all sensors
	     * @param listIndex the index of the object to be removed. To remove
	     * all sensors enter -1.
     */
   public synchronized void removeSensor(int listIndex) {
	   try {
	      // -1 closes and removes every sensor.
	      if (listIndex == -1) {
	        synchronized (mSensorList) {
		    	for (int i = 0; i < mSensorList.size(); i++) 
		    	     mSensorList.get(i).close();
		        mSensorList.clear();
	        }
	      } else {
	    	  // An invalid index throws here. The exception is caught, so nothing is removed.
	    	  getSensorByIndex(listIndex).close();
	    	  mSensorList.remove(listIndex);
	      }
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
   }

   public synchronized void removeSensorByID(int sensorid) {
	   try {
		synchronized (mSensorList) {
	    	// Only the first match is removed. The break also avoids skipping an element after the
	    	// indices shift.
	    	for (int i = 0; i < mSensorList.size(); i++)
	    	{
	    	     if (mSensorList.get(i).getInfo().getSensorID() == sensorid) {
	    	    	 mSensorList.get(i).close();
	    		     mSensorList.remove(i);
	    		     break;
	    	     }
	    	 }
	      }
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
   }

   public synchronized void removeSensorByObject(Sensor sensor) {
	   try {
		synchronized (mSensorList) {
	    	for (int i = 0; i < mSensorList.size(); i++)
	    	{
	    	     if (mSensorList.get(i).getMacString().equals(sensor.getMacString())) {
	    	    	 mSensorList.get(i).close();
	    		     mSensorList.remove(i);
	    		     break;
	    	     }
	    	}
		}
    } catch (Exception e) {
	   e.printStackTrace();
    }
   }
   
   /* 
    Json Format: 
     
    	{
    	"Name": "My new profile",
    	"Author": "foo",
    	"Sensors": [	
    		    {"mac": "e2:12:3e:2b:d5:f7", "name": "NIN01ta1"},
    		    {"mac": "d5:33:15:42:3:0", "name": "NIN02bm2"}
    		    ]
    }
   */
	    
/**
	 *get profile from sensors
 		@return string (profile) in Json format
 	@throws Exception
	     
	**/
	public synchronized String getProfile() throws Exception {

    	JSONObject jb =  new JSONObject();

    	jb.put("Name",mProfileName);
    	// Author is always written as this fixed value, whatever profile was loaded.
    	jb.put("Author", "ExampleVendor");
    	JSONArray jarr = new JSONArray();

		for (int i = 0; i < mSensorList.size(); i++) {
		    JSONObject item = new JSONObject();
		    item.put("mac", mSensorList.get(i).getMacString());
		    item.put("name", mSensorList.get(i).getFriendlyName());
		    jarr.put(item);
		}
		jb.put("Sensors", jarr);
    	
		return jb.toString();
 	 }
    	/**
	     * 
		 
		@return array list of sensors
	**/
   public synchronized ArrayList<Sensor> getSensorList() {
	 // The live list is returned, not a copy. Iterate it under its own lock.
	 return mSensorList;	   
   }
   
   public synchronized ArrayList<AdvertisingInfo> getAdvertisers(int key) {
	   ArrayList<AdvertisingInfo> aic = new ArrayList<AdvertisingInfo>();
	   
	   // Any other key returns an empty list.
	   if (key != 19651970)
		   return aic;  
	   Set<Entry<String, AdvertisingInfo>> set = advInfoMap.entrySet();
       Iterator<Entry<String, AdvertisingInfo>> it = set.iterator();
       while (it.hasNext()) {
           Map.Entry<String, AdvertisingInfo> entry = it.next();
           aic.add(entry.getValue());
       }    
     return aic;
   }
   
   private synchronized void UpdateAdvertisingInfoMap(AdvertisingInfo advInfo) {
       String mac = DaldebexApiUtils.getMACString(advInfo.getMAC());    	   
	   // Keyed by MAC string, so a newer advertisement replaces the older one from the same
	   // device.
	   advInfoMap.put(mac, advInfo);
   }
   
	private synchronized AdvertisingInfo getAdvInfoBySensorID(int sensorID) {
	   Set<Entry<String, AdvertisingInfo>> set = advInfoMap.entrySet();
	   Iterator<Entry<String, AdvertisingInfo>> it = set.iterator();
	   while (it.hasNext()) {
           Map.Entry<String, AdvertisingInfo> entry = it.next();
           // The first match in HashMap iteration order is returned, and that order is
           // unspecified.
           if (entry.getValue().getSensorID() == sensorID)
        	   return entry.getValue();
           
       } 
		return null;
	}   
   /** 
	    route method for matching advertising data to maching sensors
	    @param advData - 21 bytes of advertising data
	    
	**/
	    
	public boolean advertisingData(byte [] advData, int rssi) {

		// Only 21-byte frames starting with 'P','G','D' are accepted. Anything else returns false.
		if (advData.length != 21) {
			return false;
		}

		if ((advData[0] == 'P') && (advData[1]== 'G') && (advData[2] == 'D')) {
			AdvertisingInfo adv = new AdvertisingInfo();
			try {
				adv.setRssi(rssi);
				adv.deserialize(advData);  
				// The map is updated before the sensor lookup, so advertisers not in the list are
				// still recorded for addSensor(int, String).
				UpdateAdvertisingInfoMap(adv);  
			}
			catch (Exception e) {
				// A frame that fails to deserialize leaves the map unchanged.
				return false;
			}
			byte [] macBaData;
			
			synchronized (mSensorList) {
	    	for (int i = 0; i < mSensorList.size(); i++) {
	    		Sensor sensor = mSensorList.get(i);
	    		AdvertisingInfo advSensor = sensor.getAdvertisingInfo();
	    		macBaData = sensor.getMacByteArray();
				// Only the first listed sensor with a matching MAC receives the frame. The result
				// is true only in that case.
				if (Util.compareMAC(macBaData, adv.getMAC())) {
			        advSensor.setRssi(rssi);	    			
					sensor.advertising_data_in(advData);
    			    return true;
				}
	    	}
			} //synch
		}
		return false;
		
	}

	/** 
	    make check for advertising lost for all sensors
	    but prevent for activly connected sensors
	**/
	private void advertisingLostCheck() {
		synchronized (mSensorList) {
		for (int i = 0; i < mSensorList.size(); i++) {
    		Sensor sensor = mSensorList.get(i);
    		AdvertisingInfo advSensor = sensor.getAdvertisingInfo();
    		// Connected sensors are skipped. The event goes to the priority queue, and put blocks
    		// while that 256-slot queue is full, with mSensorList still locked.
    		if (sensor.isSensorConnection() == false) {
    			if (advSensor.getSeeingStatusChange() == 1) {
    				SensorMessage sm = new SensorMessage(sensor,  EVENT.ADVERTISING_LOST, advSensor.getLastSeen(), advSensor.getMAC());	    					 			
    				try {
						smInfoQueue.put(sm);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    		}
    	} //loop
		} //synch
	}

	private void parseException(SensorMessage sensorMessage, Exception e) {
		if (mListener != null)
    		mListener.onParseError(sensorMessage, e);
	}

    
    /** 
	    Parse all kind of input data - from advertising only, UART, Bluetooth
	    * @param sensorMessage
	    
	**/
	    
	 private void ParseFrame(final SensorMessage sensorMessage) {
		 
		 ERROR error = ERROR.NONE;
		 // The sensor's queued-message count is decremented before parsing, so it drops even when
		 // parsing throws.
		 sensorMessage.mSensor.mMessagesInQueueCount.decrementAndGet();
		 try { 
			switch (sensorMessage.mEvent) {
				case CFG:
					 sensorMessage.mSensor.cfg.deserialize(sensorMessage.mMsg, sensorMessage.mSensor.info);
					 sensorMessage.mSensor.RespReceived(sensorMessage.mMsg);
					 sensorMessage.mSensor.ReplyKick();
					 if (mListener != null )
					      mListener.onConfig(sensorMessage.mSensor, sensorMessage.mSensor.cfg);
					 break;
				case MOTION_NAMES:
					 sensorMessage.mSensor.motNames.deserialize(sensorMessage.mMsg, sensorMessage.mMsg.length);
					 sensorMessage.mSensor.ReplyKick();
					 break;
				case MOTION:
					sensorMessage.mSensor.im.deserialize_long(sensorMessage.mMsg);
					if (mListener != null)
						mListener.onIdentifiedMotion(sensorMessage.mSensor, sensorMessage.mSensor.im);
					break;
				case MOTION_SHORT:
					sensorMessage.mSensor.im.deserialize_short(sensorMessage.mMsg,sensorMessage.mSensor.motNames);
					if (mListener != null)
						mListener.onIdentifiedMotion(sensorMessage.mSensor, sensorMessage.mSensor.im);
					break;
				case MOTION_REPORT:
					sensorMessage.mSensor.mr.deserialize(sensorMessage.mMsg, sensorMessage.mSensor.cfg);
					if (mListener != null) {
						mListener.onMotionReport(sensorMessage.mSensor, sensorMessage.mSensor.mr);
					}
					break;
				case INFO:
					sensorMessage.mSensor.info.deserialize(sensorMessage.mMsg);
					// The whole INFO handling runs only when a listener is set. Without one,
					// mWaitInfo is never cleared and the sensor is never marked connected.
					if (mListener != null) {
					
						// The first INFO after a connect attempt completes the connection. It
						// resets the motion count, clears advertising info and fires onConnected.
						// Later INFO frames are reported through onInfo instead.
						if (sensorMessage.mSensor.mWaitInfo) {
							sensorMessage.mSensor.mWaitInfo = false;
							if (sensorMessage.mSensor.mConnected == false) {
								sensorMessage.mSensor.mConnected = true;
								sensorMessage.mSensor.mMotionMessageCount = 0;
								sensorMessage.mSensor.ReplyKick();
								sensorMessage.mSensor.getAdvertisingInfo().clear();
								mListener.onConnected(sensorMessage.mSensor);
							}
						}
						else {
							 sensorMessage.mSensor.ReplyKick();
							 mListener.onInfo(sensorMessage.mSensor, sensorMessage.mSensor.info);
							 sensorMessage.mSensor.mMemUsageReported = sensorMessage.mSensor.info.getMemUsage();
							 sensorMessage.mSensor.CalcMemUsage();
						}
					}
					break;
				case RESPONSE:
					sensorMessage.mSensor.RespReceived(sensorMessage.mMsg);
					sensorMessage.mSensor.ReplyKick();
					break;
				case MSR_ACC:
				case MSR_ACC_GYRO:
				case MSR_ACC_MAG:
				case MSR_ACC_GYRO_MAG:
					sensorMessage.mSensor.sv.deserialize(sensorMessage.mMsg, sensorMessage.mEvent, sensorMessage.mSensor.cfg);
					if (mListener != null)
					      mListener.onSensorValues(sensorMessage.mSensor, sensorMessage.mSensor.sv);
					break;
				case MSR_BATT_VOLTAGE:
					error = sensorMessage.mSensor.eh.deserialize(sensorMessage.mMsg);
					if (error != ERROR.NONE) {
						if (mListener != null)
					           mListener.onError(sensorMessage.mSensor, "Parse MSR_BATT_VOLTAGE:" + sensorMessage.mSensor.getFriendlyName(), sensorMessage.mSensor.eh.deserializeError, 0);
					
					}
					else
						if (mListener != null)
						   mListener.onEnergyHarvesting(sensorMessage.mSensor, sensorMessage.mSensor.eh);
					break;
				case SUPPORTED_IMUSCALES:
					sensorMessage.mSensor.imuScales.deserialize(sensorMessage.mMsg);
					sensorMessage.mSensor.ReplyKick();
					break;  
				case ADVERTISING_SEEN:
					sensorMessage.mSensor.advInfo.deserialize(sensorMessage.mMsg);
					sensorMessage.mSensor.info.setFWInfo(sensorMessage.mSensor.advInfo.getFwVersion());
					if (mListener != null)
						mListener.onAdvertisingSeen(sensorMessage.mSensor, sensorMessage.mSensor.advInfo);
					break;
				case ADVERTISING_LOST:
					if (mListener != null)
						mListener.onAdvertisingLost(sensorMessage.mSensor);
					break;
		    default:
		        break;
			};
		 }
		 catch (Exception e) {
			 parseException(sensorMessage, e);
			 // A parse failure while still waiting for the first INFO aborts the connection
			 // attempt.
			 if (sensorMessage.mSensor.mWaitInfo) {
				 Log("ParceException while connecting", "Force disconnect..");
				 sensorMessage.mSensor.disconnect();
			 }
		 }
	}

		
	    /**
	     * Clean up the listener list and removing all the sensor elements from 
	     * the list as well.
         */
	public void close() {
		synchronized (mSensorList) {
		for (int i = 0; i < mSensorList.size(); i++) 
		     mSensorList.get(i).close();
		}
		// The flag is set after the sensors are closed. The advertising-check thread may take up
		// to a second to notice it.
		aborted = true;
	}

	/**
	 * Returns 0 when no connection limit is set (mMaxConcurrentConnections <= 0), or when a slot
	 * is free and the caller passes the shift or memory checks below. Otherwise it returns a
	 * nonzero shift number for the caller to keep and pass back on its next request.
	 */
	public synchronized int connectionRequest(int shiftNumber, int sensorMemUse) {
		//max limit
		if (mMaxConcurrentConnections  <= 0)
			return 0;
		// The sentinel minimum is lowered by any positive shift number. Sensors with shift <= 0
		// still count as connections but take no part in the minimum or the memory maximum.
		int minShiftNumberInList = 99999999;
		int curConnectionCount = 0;
		int maxMemUse = 0;
		synchronized (mSensorList) {
		for (int i = 0; i < mSensorList.size(); i++) {
	   			   //calculating current connection count
				   Sensor  sen = mSensorList.get(i);
				   // Any nonzero connection state, not only a fully established one, counts
				   // against the limit.
				   if (sen.getTransportListener().getConnectionState() != 0)
					   curConnectionCount++; 
	    		   
		           if (sen.getShiftNumber() <= 0) 
		        	   continue;
		           if (sen.getShiftNumber() < minShiftNumberInList)
		        	   minShiftNumberInList = sen.getShiftNumber();
		           if (sen.getAdvertisingInfo().getMemUse() > maxMemUse)
		        	   maxMemUse = sen.getAdvertisingInfo().getMemUse();
		}
		}
		if (curConnectionCount >= mMaxConcurrentConnections)//disconnected limit
		{
			//register connection and give a shift number (for sensor connection independent requeset)
			if (shiftNumber	== 0)//not reconnection request, just register
			{
				// incrementAndGet yields 1, 2, 3, ..., so a new registration never receives 0,
				// which callers would read as "go ahead".
				shiftNumber = mCurShiftNumber.incrementAndGet();
			}
			return shiftNumber;
		} 
		
		// With a slot free, a caller at or below the lowest shift number in the list gets 0. With
		// shifts 3 and 5 listed, caller 3 gets 0 and caller 5 gets 5 back. If no sensor has a
		// positive shift, the minimum stays 99999999 and any caller gets 0.
		if (shiftNumber <= minShiftNumberInList)
		   return 0;
         
		// A caller whose memory use equals the highest advertised memory use in the list also gets
		// 0.
		if (sensorMemUse == maxMemUse)
			return 0;

		return shiftNumber;
	}

	    ArrayList<Sensor> mSensorList; // list of single sensors 
	    HashMap<String, AdvertisingInfo> advInfoMap = new HashMap<String, AdvertisingInfo>();
	    private long mNtpDiff;    
	    Profile mProfile;
	    private String mProfileName;
		Thread downloadThread;
		private volatile boolean aborted;
		Thread sensorMessageThread;
		Thread advLostCheckThread;
		private DaldebexListener mListener = null;
		protected DaldebexBleListener mBleListener = null;
		
		/**
		 * put on a full queue blocks the producer. smQueue holds 8192 messages and smInfoQueue
		 * holds 256.
		 */
		BlockingQueue<SensorMessage> smQueue = new ArrayBlockingQueue<SensorMessage>(8192);  // standard 
		BlockingQueue<SensorMessage> smInfoQueue = new ArrayBlockingQueue<SensorMessage>(256);  // motion, info
		private int mMaxConcurrentConnections;
		private AtomicInteger mCurShiftNumber;
		    
// api and fw version
	public static final int VER_MAJOR = 1;
	public static final int VER_MINOR = 7;
	public static final int VER_PATCH = 5;
	
}
