/*
 * Holds one sensor's state and moves its bytes in both directions. Outgoing commands from
 * sendCommandToSensor go into a 1024-byte ring buffer through dataToSensor. A TX thread drains
 * that buffer in 20-byte chunks to either the socket or the transport listener. Incoming bytes
 * reach the data parser from the socket reader thread or from dataFromSensor, and the parser
 * listeners hand decoded messages to the parent's queues. The parser also calls RespReceived and
 * ReplyKick to update memory figures and wake a waiting sender. Construction starts the TX and
 * auto-connection threads, and close stops them; an optional router socket mirrors traffic.
 */
package com.brirera.xampionapi;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Sensor  {

	  /**
	   * Monitor guarding mReplied; sendCommandToSensor waits on it and ReplyKick notifies it, so
	   * both must hold it when touching the flag.
	   */
	  private final Object mWaitReplyKick = new Object();
	  // set by ReplyKick, cleared when a command is sent
	  private boolean mReplied;
	  
	  protected Info info;
	  protected Config cfg;
	  protected Response lastResponse;
	  protected SensorVal sv;
	  protected AdvertisingInfo advInfo;
	  protected IdentifiedMotion im;
	  protected MotionReport mr;
	  protected EHBatt eh;
	  protected HRresult hr;
	  protected MotionNames motNames;
	  protected IMUScales imuScales;
	  private DaldebexListener mListener=null;
	  private TransportListener mTransportListener=null;
	  private DaldebexApi mParent;
	  private String mName;
	  private byte[] mMac = new byte[6];
	  
	  /**
	   * Stop flag read by the TX and auto-connection threads; close sets it and then notifies both
	   * kick monitors so neither waits out its poll interval. It is volatile because it is written
	   * from other threads.
	   */
	  private volatile boolean aborted;
	  /**
	   * Socket used by the SOCKET_CLIENT and SOCKET_SERVER transports; while it is connected,
	   * chunkToSensor writes to it instead of the transport listener.
	   */
	  private TransportSocket tr;
	  /**
	   * Optional router link: dataFromSensor copies sensor bytes to it, and its reader thread
	   * forwards router bytes to the sensor.
	   */
	  private TransportSocket trRouter;
	  private Parser mAdvDataParser;
	  private Parser mSensorDataParser;
	  private TRANSPORT mTransportType;
	  private String mTransportAddress;
	  private int mTransportPort;
	  
	  private boolean route_enable;
	  private String route_addr;
	  private int route_port;
	  /**
	   * Holds one of Constant.ROUTE_ENABLED, ROUTE_DISABLED, ROUTE_CONNECTING, ROUTE_CONNECTED or
	   * ROUTE_FAIL, as set by the routing methods and the router reader thread.
	   */
	  private int route_state;
	  private Thread socketRouterReader;
	  private Thread socketReader;
	  /**
	   * Last memory figure from a response; RespReceived overwrites it and dataFromSensor counts
	   * it down as bytes arrive.
	   */
	  protected int mMemUsageReported;
	  /**
	   * Last getMemUse value passed to onMemUsageChange, kept so the listener fires only when that
	   * value changes.
	   */
	  private int mMemUsagePercent;
	  protected boolean mConnected;
	  private DfuStatus mDFUStatus;
	  
	  //TX Thread (to sensor)
	  public static final int CHUNK_SIZE=20;
	  public static final int TX_BUFF_SIZE=1024;
	  private byte[] mTxBuffer;
	  /**
	   * Ring indexes into mTxBuffer: dataToSensor writes at mTxHead and the TX thread reads at
	   * mTxTail. Equal indexes mean the buffer is empty.
	   */
	  private int mTxHead,mTxTail;
	  private Thread mTxThread;
	  private final Object mTxThreadKick = new Object();
	  
	  //AutoConnection
	  int mShiftNumber;
	  private boolean mAutoConnEnabled;
	  /**
	   * Minimum advertised memory use for auto-connect; 0 or less turns the check off.
	   */
	  private int mAutoConnMem;
	  /**
	   * Minimum advertised RSSI for auto-connect; 0 or more turns the check off.
	   */
	  private int mAutoConnRssi;
	  private Thread mAutoConnectionThread=null;
	  private final Object mAutoConnThreadKick = new Object();
	  
	  private String mLastError;
	  protected String mProfileData;
	  
	  /**
	   * Set by connect for EXTERNAL and BLE before the info command, so sendCommandToSensor
	   * accepts that command while mConnected is still false.
	   */
	  protected boolean mWaitInfo;
	  
	  // Motion parsed counter
	  protected int mMotionMessageCount;
	  /**
	   * Incremented by both parser listeners for each message put on a parent queue.
	   */
	  protected AtomicInteger mMessagesInQueueCount;
	  
	  public Sensor() {
		    init();
		  }
	  
	  protected int getShiftNumber() {
		  return mShiftNumber;
	  }
	  
	  /**
	   * Free bytes in the ring. With head 100 and tail 40 it returns 1024-60=964, with head 10 and
	   * tail 900 it returns 890, and with equal indexes it returns the full 1024.
	   */
	  private int getTxBuffAvailable() {
		  int space=TX_BUFF_SIZE;
		  if(mTxHead>mTxTail) 
		  {
			  space -= (mTxHead - mTxTail);
		  }
		  else if(mTxHead < mTxTail) 
		  {
			  space = (mTxTail-mTxHead);
		  }
		  return space;
	  }
	  
	  
	  public Response getResponse() {
		  return lastResponse;
	  }
	  
	  public void dataFromSensor(byte[] bytes) {
			mSensorDataParser.bytes_in(bytes);
			if (trRouter.isConnected()) {
				try {
					trRouter.writeData(bytes);
				}
				catch (Exception e) {
					Log("dataFromSensor",e.getMessage());
					disconnectRouter();
				}
			}		
			
			// Calculates remaining memory in the sensor descreasing counter 
			mMemUsageReported = mMemUsageReported - mSensorDataParser.getBytesReceived(true);
			CalcMemUsage();
		}
			  
	  public int getBytesReceivedCount() {
		return mSensorDataParser.getBytesReceived(false);
	  }
	  
	  public int getBytesDiscardedCount() {
		return mSensorDataParser.getBytesDiscarded();
	  }
	  
	  public int getMotionMessageCount() {
		  return mMotionMessageCount;
	  }
	  
	  public int getCountOfMessagesInQueue() {
		  return mMessagesInQueueCount.get();
	  }
	  
	  /**
	   * Copies the whole array into the ring in one pass, or waits 1 ms and retries. After 2000
	   * failed tries it throws IndexOutOfBoundsException. An empty array skips the loop and does
	   * not wake the TX thread.
	   */
	  public void dataToSensor(byte[] bytes) throws Exception {
		//Push data to TX Buffer
			int dataPosition=0;
			int endRequested=0;
			
			while(dataPosition < bytes.length) 
			{
				int availSpace = getTxBuffAvailable();
				
				// The strict comparison keeps at least one slot free, so a write never moves
				// mTxHead onto mTxTail, which would read as empty.
				if(availSpace > bytes.length)
				{
					//Push data to TX buffer
					synchronized (mTxBuffer) {
						// The loop is bounded by availSpace but stops once every byte of the
						// message is copied, wrapping mTxHead at TX_BUFF_SIZE.
						for(int i=0;i<availSpace;i++) {
							mTxBuffer[mTxHead++] = bytes[dataPosition++];
							if(mTxHead >= TX_BUFF_SIZE) mTxHead=0;
							if(dataPosition >= bytes.length) 
								break;
						}
					}
					
					//kick the tx thread
					synchronized (mTxThreadKick) {
						mTxThreadKick.notify();
					}
					//break the loop
					break;
				}
				else
				{
					// Each pass without room counts once; 2000 passes of about 1 ms give the
					// 2-second limit in the message.
					endRequested++;
					if(endRequested>2000)
						throw new IndexOutOfBoundsException ("Tx thread jam. Data not sent within 2 sec");
					
					//tx jam. wait 1ms
					try {
					Thread.sleep(1);
					}
					catch(InterruptedException e)
					{}
				}
			}
				  
	  }
	  
	  protected void setParent(DaldebexApi x) {
		  mParent=x;
	  }
		
	  
	/**
	 * Returns -1 for a non-application update, a blocked version or an older version, 0 for the
	 * same major and minor, and 1 for a newer one. For a sensor at 4.3, an update 4.5 with code 45
	 * gives 1, while code 52 gives -1 because the sensor's major is below 5.
	 */
	public int checkApplicationUpdate(AvailableUpdate update) {
		int state=-1;

		 if(!update.getType().equals("application"))
			  return -1;
		 
		//Updates with version code 50 or above need a sensor with major version 5 or newer
		if(update.getVersionCode() >= 50 && info.getVersionMajor() < 5)
			 return -1;
		
		//Equal versions
		if(update.getVersionMajor()==info.getVersionMajor()) {
			if(update.getVersionMinor() == info.getVersionMinor())
				return 0;
			else if(update.getVersionMinor() > info.getVersionMinor())
				state=1;
		} else if(update.getVersionMajor() > info.getVersionMajor())
			state=1;
		
		
		return state;
	}
	
	/**
	 * Compares the update's version code with the sensor's bootloader version: equal gives 0,
	 * higher gives 1, and lower or a non-bootloader type gives -1.
	 */
	public int checkBootloaderUpdate(AvailableUpdate update) {
		int state=-1;

		 if(!update.getType().equals("bootloader"))
			  return -1;
		 
		 if(update.getVersionCode() == info.getVersionBootloader())
			  state=0;
		 else if(update.getVersionCode() > info.getVersionBootloader())
			  state=1;
		
		return state;
	}

	
	/**
	 * The field initializers for sensorParserListener and advParserListener run before the
	 * constructor body, so both listeners exist when the parsers are built here.
	 */
	private void init() {
		    
			advInfo = new AdvertisingInfo();
		    info = new Info();
		    cfg = new Config();
		    sv = new SensorVal();
		    im = new IdentifiedMotion();
		    mr = new MotionReport();
		    eh = new EHBatt();
		    motNames = new MotionNames();
		    imuScales = new IMUScales();
		    lastResponse=Response.Ok;
		    tr = new TransportSocket();
		    trRouter = new TransportSocket();
		    route_enable=false;
		    route_addr="";
		    route_port=0;
		    mTxBuffer = new byte[TX_BUFF_SIZE];
		    mTxTail=0;
		    mTxHead=0;
		    mConnected=false;
		    mMemUsageReported=0;
		    mMemUsagePercent=0;
		    mMessagesInQueueCount=new AtomicInteger(0);
		    mLastError="";
		    mTransportType=TRANSPORT.NONE;
		    mDFUStatus=DfuStatus.Idle;
		    mWaitInfo=false;
		    mProfileData="";
		    mShiftNumber=0;
		    mSensorDataParser = new Parser(this,TX_BUFF_SIZE,sensorParserListener);
			mAdvDataParser = new Parser(this,128,advParserListener);
		    
			// The TX thread wakes on a kick or after 300 ms and drains every queued byte to
			// chunkToSensor.
			mTxThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
				 
					// Full chunks pass this same array, which is refilled as soon as chunkToSensor
					// returns.
					byte[] sendbuffer = new byte[CHUNK_SIZE];
					int pos=0;
					aborted=false;
					Log("TxThread","Start");
					while(true) 
					{
						synchronized (mTxThreadKick) {
	            		   try {
	            			 
	            			//poll for data every 300ms
	            			mTxThreadKick.wait(300);
	            			
	            			// The buffer lock is held through the sends, so dataToSensor blocks on
	            			// it until the drain finishes.
	            			synchronized (mTxBuffer) 
	            			{
	            				while(mTxHead != mTxTail) {
			            	    	sendbuffer[pos++] = mTxBuffer[mTxTail++];
			            	    	if(mTxTail >= TX_BUFF_SIZE) mTxTail=0;
			            	    	if(pos >= CHUNK_SIZE) {
			            	    		chunkToSensor(sendbuffer);
										pos=0;
			            	    	}
	            				}	
	            				
	            				// A tail shorter than CHUNK_SIZE is copied to an exact-length
	            				// array. For example, 45 queued bytes go out as 20, 20 and 5.
	            				if(pos>0) {
	    	            	    	byte[] buffer = new byte[pos];
	    	            	    	System.arraycopy(sendbuffer, 0, buffer, 0, pos);
	    	            	    	chunkToSensor(buffer);
	    	            	    	pos=0;
	    	            	    }
	            			}
	            	        
	            	    } catch (InterruptedException e) {
	            	    	Log("TxThread","InterruptedException:"+e.getMessage());
	            	    	break;
	            	    }
                       }
					
						 // The flag is checked after each wait, so close's notify ends the loop
						 // within one pass.
						 if(aborted) break;
			        }
					Log("TxThread"," Exit:"+aborted);
				}
			});
			
			//AutoConnection
			mAutoConnectionThread = new Thread(new Runnable() {
				@Override
					public void run() {
					aborted=false;
					Log("AutoConnThread"," Start");
					
					while(true) 
					{				
						// The auto-connection thread tries every 1.5 s, and only while enabled,
						// disconnected and with DFU idle. Any other state resets mShiftNumber to
						// 0.
						synchronized (mAutoConnThreadKick) {
		            		   try {
		            			 
		            			//Try connect every 1.5 seconds
		            			mAutoConnThreadKick.wait(1500);
		            			if(aborted) break;
		            			
		            			if(mAutoConnEnabled) {
		            				if(!mConnected) {
		            					if(getDfuStatus()==DfuStatus.Idle) {
		            						
		            						// With the sensor seen within 5000 ms, an RSSI
		            						// threshold of -70 and a memory threshold of 100, an
		            						// advert at -65 using 120 connects. An advert at -80
		            						// fails the RSSI check and is logged.
		            						boolean okConnect=true;
		            						
		            						//Check last Seen
		            						if(getAdvertisingInfo().getLastSeen()>5000) {
		            							//Not seen lately: connect only in transport connection state 3
		            							mShiftNumber=0;
		            							// The sensor has not been seen for over 5000 ms, so
		            							// RSSI and memory are ignored and only the transport
		            							// connection state decides.
		            							okConnect = mTransportListener.getConnectionState()==3;
		            						}
		            						else {
		            							//Check RSSI
		            							if(mAutoConnRssi>=0 || (getAdvertisingInfo().getRssi() >= mAutoConnRssi)) {
		            								okConnect=true;
		            							}
		            							else {
		            								okConnect=false;
		            								Log("AutoConnThread","..too far: Adv="+getAdvertisingInfo().getRssi()+" Raja="+mAutoConnRssi);
		            							}
		            							
		            							//check Min. Mem Bytes
		            							if(okConnect) {
		            								// A memory threshold also needs the sensor seen
		            								// within 5000 ms; otherwise the attempt is dropped.
		            								if(mAutoConnMem>0) {
		            									if(getAdvertisingInfo().getLastSeen()<5000) {
		            										if(getAdvertisingInfo().getMemUse() >=mAutoConnMem)
		            											okConnect=true;
		            										else {
		            											okConnect=false;
		            											Log("AutoConnThread","..no bytes Adv="+getAdvertisingInfo().getMemUse()+" Raja="+mAutoConnMem);
		            										}
		            									}
		            									else 
		            										okConnect=false;
		            								}
		            							}
		            						}
		            						
		            						if(okConnect) {
		            							// The parent gets the current number and the
		            							// advertised memory use; a nonzero answer defers
		            							// this sensor to a later pass.
		            							mShiftNumber=mParent.connectionRequest(mShiftNumber,getAdvertisingInfo().getMemUse());
		            							if(mShiftNumber==0) {
		            								Log("AutoConnThread","Connecting.."+mShiftNumber);
		            								connect(); //Will try Connect synchronously (Fail in case of transport failure)
		            							}
		            						}
		            						else mShiftNumber=0;
		            							
		            					}
		            					else mShiftNumber=0;
		            						
		            				}
		            			}
		            			else mShiftNumber=0;
		            	        
		            	    } catch (Exception e) {
		            	    	// Any exception, including a failed connect, is only logged, and
		            	    	// the loop keeps polling.
		            	    	Log("AutoConnThread",e.getMessage());
		            	    	
		            	    }
	                       }
						
	                  
						if(aborted) break;
                    }
					Log("AutoConnThread"," Exit:"+aborted);
				}
		 });
			mAutoConnectionThread.start();
		    mTxThread.start();
	  }
	  
	  /**
	   * The sensor ID is Constant.SENSOR_ID_ADDITION plus the CRC16 of the MAC bytes in reverse
	   * order. mMac itself keeps the parsed order.
	   */
	  protected void setMacName(String mac,String friendlyName) {
		  mMac = Util.macToBytes(mac);
		  byte[] reversemac=Arrays.copyOf(mMac, 6);
		  Util.byteReverse(reversemac);
		  mName=friendlyName;
		  int sensorID= Constant.SENSOR_ID_ADDITION + Util.calcCRC16(reversemac);
		  this.info.setSensorID(sensorID);
	  }
	  
	  public String getFriendlyName() {
		  return this.mName;
	  }
	  
	  public void setFriendlyName(String name) {
		  mName=name;
	  }
	  
	  public String getMacString() {
		  return DaldebexApiUtils.getMACString(mMac);
	  }
	  
	  public byte[] getMacByteArray() {
		  return mMac;
	  }
	  
	  public void setLastError(String err) {
		  mLastError = err;
		  System.out.println(mLastError);
	  }
		  
	  public void setTransportExternal() {
		  if(mTransportType==TRANSPORT.EXTERNAL)
			  return;
		  mTransportType=TRANSPORT.EXTERNAL;
	  }
	  
	  /**
	   * The parent's BLE listener is told only when the transport actually changes to BLE.
	   */
	  public void setBleTransport() {
		  if(mTransportType==TRANSPORT.BLE)
			  return;
		  mTransportType=TRANSPORT.BLE;
		  if(mParent.mBleListener!=null)
			  mParent.mBleListener.onSetSensorTransport(this);
	  }
	  
	  public void setTransportSocketClient(String addr,int port) {
		  mTransportType=TRANSPORT.SOCKET_CLIENT;
		  mTransportAddress=addr;
		  mTransportPort=port;
	  }
	  
	  /**
	   * A server waits for the sensor on this port; the address is not used.
	   */
	  public void setTransportSocketServer(int port) {
		  mTransportType=TRANSPORT.SOCKET_SERVER;
		  mTransportPort=port;
	  }
	  
	  /**
	   * Checks run in order: no pending DFU anywhere in the parent, an EXTERNAL or BLE transport,
	   * connected, and a listener present. Only after doDFU returns 0 does the status become
	   * Starting.
	   */
	  public void startDFU(String dfupath) throws Exception {
		  
		  if(mParent.isDFUPending()) {
			  throw (new Exception("Cannot start DFU. Existing DFU process pending."));
		  }
		  
		  if(mTransportType!=TRANSPORT.EXTERNAL && mTransportType!=TRANSPORT.BLE)   {
			  throw (new Exception("Transport type need to be EXTERNAL or BLE"));
		  }
		  
		  if(!mConnected) {
			  throw (new Exception("Transport not connected"));
		  }
		  
		  if(mTransportListener==null) {
			  throw (new Exception("Transport listener not defined"));
		  }
		  
		  if(mTransportListener.doDFU(dfupath)!=0) {
			  throw (new Exception("Error starting DFU"));
		  }
		  	  
		  changeDFUStatus(DfuStatus.Starting);
	  }
	  
	  /**
	   * Synchronized with getDfuStatus so the auto-connection thread reads the latest state.
	   */
	  public synchronized void changeDFUStatus(DfuStatus newState) {
		  mDFUStatus=newState;
		  if(mListener!=null)
			  mListener.onDFUStatusChange(this, newState);
	  }
	  
	  public void changeDFUProgress(int percent) {
		  if(mListener!=null)
			  mListener.onDFUProgressChange(this, percent);
	  }
	  
	  public synchronized DfuStatus getDfuStatus() {
		  return mDFUStatus;
	  }
	  
	  
	  /**
	   * Returns at once if already connected. Socket transports mark the sensor connected and
	   * reset the motion counter once connectToSensor succeeds. EXTERNAL and BLE need doConnect to
	   * return 0 and then an info reply within 3000 ms.
	   */
	  public void connect() throws Exception {
		  
		if (mConnected) return;
		  
		 if(mTransportType==TRANSPORT.SOCKET_CLIENT || mTransportType==TRANSPORT.SOCKET_SERVER) {
				try {
					connectToSensor(mTransportAddress, mTransportPort);
					mConnected=true;
					mMotionMessageCount=0;
					if(mListener!=null) mListener.onConnected(this);
				}catch (Exception e) {
					throw (new Exception(e.getMessage()));
				}
		 }
		 else if (mTransportType==TRANSPORT.EXTERNAL || mTransportType==TRANSPORT.BLE) {
			 int resp=mTransportListener.doConnect();
			 if(resp!=0) {
				 throw (new Exception("Transport Connection fail:"+resp));
			 }
			 
			 //Send getInfo
			 try {
				 // Lets sendCommandToSensor send while mConnected is still false.
				 mWaitInfo=true;
				
				 //Connect to router
					if (route_enable) {
						connectToRouter();
					}
				 
				 // On timeout the transport is closed before the error is rethrown.
				 if(!sendCommandToSensor(CMD.getInfo(),3000)) {
					setLastError("Timeout for info command");
					mTransportListener.doDisconnect();
					throw (new Exception(getLastError()));
				 }
				 
				 // A reply arrived but mWaitInfo is still true, so the link is torn down and
				 // connect fails.
				 if(mWaitInfo) {
					 disconnect();			
					 throw (new Exception("No Info received"));
				 }
			 }
			 catch (Exception e) {
				 throw (new Exception(e.getMessage()));
			 }
		 } 
	  }
	  
	  public String getLastError() {
		  return mLastError;
	  }
	  
	  public void setRouteAddress(String addr, int port) {
		    this.route_addr = addr;
			this.route_port=port;
	  }

	  /**
	   * Any open router link is closed here; a new one opens only during a later EXTERNAL or BLE
	   * connect.
	   */
	  public void enableRouting(boolean enabled) {
		//close if already connected
		if(trRouter.isConnected())
			disconnectRouter();
				
		this.route_enable=enabled;
		  if(enabled)
			  this.route_state=Constant.ROUTE_ENABLED;
		  else
			  this.route_state=Constant.ROUTE_DISABLED;
	  }
	  
	  public int getRoutingState() {
		  return this.route_state;
	  }
	  
	  /**
	   * Opens the router link and a reader thread for it. It returns false without a transport
	   * listener, or with ROUTE_FAIL when the socket connect fails. An open link is closed first,
	   * with a 200 ms pause.
	   */
	  private boolean connectToRouter() {
		  //no transport listener, exit
		  if(mTransportListener == null)
			  return false;
		  
		  //check if already connected
		  if(trRouter.isConnected()) {
			  Log("connectToRouter","already connected. Close it...");
			  trRouter.close();
			  	try {
					Thread.sleep(200);
				} catch (InterruptedException e) { }
		  }
		  
		  Log("connectToRouter","ROUTE_CONNECTING");  
		  this.route_state=Constant.ROUTE_CONNECTING;
		  if(trRouter.connect( this.route_addr, this.route_port)) {
			  // The reader reads up to 256 bytes at a time and forwards them to the sensor through
			  // the transport listener.
			  socketRouterReader = new Thread ( new Runnable() { 
				  Sensor sr;
				  
				  // Hands the enclosing Sensor to the anonymous class so the router callbacks
				  // receive it.
				  public Runnable init( Sensor sr ) {  
					      this.sr = sr;
					      return this;
					    }
				  
				  public void run() {
		        byte[] buffer= new byte[256];
		        byte[] toSensor= new byte[20];
		        int c=0;
		        Log("connectToRouter","ROUTE_CONNECTED");
		        route_state=Constant.ROUTE_CONNECTED;
		        if(mListener!=null) mListener.onRouterConnected(sr);
		        
		        // The loop ends on end of stream, on a read error or when the listener is gone;
		        // each error is stored in mLastError.
		        while (trRouter.isConnected()) {
		                  try {
		                	//Read data from Router and store it in buffer
		                    c=trRouter.in.read(buffer);
		                    //end of stream: router closed the connection
		                    if(c<0) break;
		                                      
		                    if(mTransportListener!=null) {
		            			// Bytes go out in CHUNK_SIZE pieces with a shorter final piece.
		            			// For example, a 45-byte read sends 20, 20 and 5.
		            			int index=0;
		            			
		            			//re-send it the data to sensor
		            			for(int i=0;i<c;i++) {
		            	    	toSensor[index++]=buffer[i];
		            	    	if(index>=CHUNK_SIZE) {
		            	    		if(mTransportListener!=null) mTransportListener.onDataToSensor(toSensor);
									index=0;
		            	    	}
		            			}
		            			if(index>0) {
		            				byte[] tosend = new byte[index];
		            				System.arraycopy(toSensor, 0, tosend, 0, index);
		            				if(mTransportListener!=null) mTransportListener.onDataToSensor(tosend);
		            			}
		            			

		            		}
		                    else break;
		                    
		                  } catch (NullPointerException e) {
		                	  setLastError("NullPointerException:"+e.getMessage());
		                	  break;
		                  } catch (EOFException e) {
		                	  setLastError("EOFException:"+e.getMessage());
		                	  break;
		                  } catch (IOException e) {
		                	  setLastError("IOException:"+e.getMessage());
		                	  break;
		                  }
		            }
		        Log("connectToRouter"," Thread End");
		        trRouter.close();
		        // Restores the state that matches the current enable flag, then reports the
		        // disconnect.
		        if(route_enable) route_state=Constant.ROUTE_ENABLED; else route_state=Constant.ROUTE_DISABLED;
		        if(mListener!=null) mListener.onRouterDisconnect(sr);
				  }
			  }.init(this));
			socketRouterReader.start();
			return true;
		  }
		  else
		  {
			setLastError(trRouter.getLastError());
			Log("socketRouterReader Thread",trRouter.getLastError());
			route_state=Constant.ROUTE_FAIL;
			trRouter.close();
			return false;
		  }
	  }
			  
	/**
	 * Closes the link every time, but reports onRouterDisconnect only if it was connected.
	 */
	public void disconnectRouter() {
		boolean disc=false;
		if(trRouter.isConnected()) disc=true;
		trRouter.close();
		if(disc) {
			if(mListener!=null) mListener.onRouterDisconnect(this);
		}
	}
	
	/**
	 * Opens tr, starts a byte-at-a-time reader that feeds the parser, and then requires an info
	 * reply within 3000 ms. Config is requested without waiting.
	 */
	private void connectToSensor(String addr,int port) throws Exception {
		
		if(tr.isConnected()) {
			Log("socketReader","connectToSensor already connection. Close it...");  
			tr.close();
			  	try {
					Thread.sleep(200);
				} catch (InterruptedException e) { }
		}
		  
		// the last link's reader closes tr when it ends, so it must end before tr is reused
		if(socketReader!=null) socketReader.join(2000);
		Log("socketReader","Connecting to:"+addr+":"+Integer.toString(port));  
		// a server takes the sensor's connection on its port
		if(!(mTransportType==TRANSPORT.SOCKET_SERVER ? tr.accept(port) : tr.connect(addr, port))) {
			setLastError(tr.getLastError());
			throw (new Exception(tr.getLastError()));
		}
		Log("socketReader","Connected!");  
		
		// The reader ends on any read error and closes tr, which also makes chunkToSensor switch
		// to the transport listener.
		socketReader = new Thread ( new Runnable() { 
            public void run() {
               byte b;
               while (tr.isConnected()) {
	                  try {
	                    b = tr.in.readByte();
	                    mSensorDataParser.byte_in(b);
	                  } catch (NullPointerException e) {
	                	  setLastError("NullPointerException:"+e.getMessage());
	                	  break;
	                  } catch (EOFException e) {
	                	  setLastError("EOFException:"+e.getMessage());
	                	  break;
	                  } catch (IOException e) {
	                	  setLastError("IOException:"+e.getMessage());
	                	  break;
	                  }
	            }
        	   
        	   System.out.println("socketReader Thread end.");
        	   tr.close();	   
            }
		}); 
		socketReader.start();
		
		//Send getInfo
		try {
			if(!sendCommandToSensor(CMD.getInfo(), 3000)) {
				setLastError("connectToSensor: no reply received for info command");
				throw (new Exception(getLastError()));
			}
			else //Optional. Send Get Config
			{
				// No timeout is given, so the sender does not wait for the config reply.
				sendCommandToSensor(CMD.getConfig(),0);
			}
		}
		catch (Exception e) {
			setLastError(e.getMessage());
			// closing tr ends the reader, which sets its own error, so the cause is rethrown as caught
			tr.close();
			throw (new Exception(e.getMessage()));
		}
	}
	
	
	/**
	 * Closes the socket and the router in every case. Only a connected sensor resets the parser,
	 * stamps the advert's last-seen time and raises onDisconnect. doDisconnect is called either
	 * way.
	 */
	public void disconnect() {
		tr.close();
		disconnectRouter();
		if(mConnected) {
			mConnected=false;
			mSensorDataParser.reset();
			advInfo.mlastSeenStamp=System.currentTimeMillis();
			if(mTransportListener!=null) {
				System.out.println("XAM_ do disconnect to transport:"+this.getFriendlyName());
				mTransportListener.doDisconnect();
			}
			if(mListener!=null) {
				System.out.println("XAM_ disconnectEVENT to app:"+mConnected);
				mListener.onDisconnect(this);
			}
		}
		else
		{
			if(mTransportListener!=null) 
				mTransportListener.doDisconnect();
		}
			
	}
	
	public boolean isSensorConnection() {
		return mConnected;
	}
	
	
	/**
	 * Thresholds are stored only when enabling; disabling keeps the previous values for the next
	 * enable.
	 */
	public void setAutoConnection(boolean en,int minRssi,int minMemBytes) {
		if(en) {
			mAutoConnRssi=minRssi;
			mAutoConnMem=minMemBytes;
			mAutoConnEnabled=en;
		} else {
			mAutoConnEnabled=en;
		}
	}
	
	/**
	 * Disconnects first, then stops both threads and disposes the transport listener.
	 */
	public void close() {
		disconnect();
		aborted=true;
		
		synchronized (mTxThreadKick) {
			mTxThreadKick.notify();
		}
		
		synchronized (mAutoConnThreadKick) {
			mAutoConnThreadKick.notify();
		}

		if(mTransportListener!=null) {
			mTransportListener.doDispose();
		}	

	}
	
	
	public AdvertisingInfo getAdvertisingInfo() {
		return advInfo;
	}
	
	public MotionReport getMotionReport() {
		return mr;
	}
	
	public Info getInfo() {
		return info;
	}
	
	public Config getConfig() {
		return cfg;
	}
	
	public String getMotionName(int motionID) {
		  return motNames.getMotionName(motionID);
	}
	
	
	public Map<Integer, String> getMotionNameMap() {
		return motNames.getMotionNameMap();
	}
	
	public Config.ACC_SCALE[] getAccScales() {
		return imuScales.getSupportedAcceleratorScales();		
	}
	
	public Config.GYRO_SCALE[] getGyroScales() {
		return imuScales.getSupportedGyroScales();		
	}
	
	public SensorVal getSensorVal() {
		return sv;
	}
	
	public IdentifiedMotion getIdentifiedMotion() {
		return im;
	}
	
	public HRresult getHRresult() {
		return hr;
	}
	
	public EHBatt getEHBatt() {
		return eh;
	}
	
	protected void setListener(DaldebexListener l) {
		mListener=l;
	}

	protected DaldebexListener getListener() {
		return mListener;
	}

	public void setTransportListener(TransportListener tl) {
		mTransportListener=tl;
	}
	
	public TransportListener getTransportListener() {
		return mTransportListener;
	}
	
	protected void Log(String apiName,String msg) {
		if(mListener==null) return;
		mListener.onLog(getFriendlyName()+":"+apiName, msg);
	}
	
	
	/**
	 * Adds an ADVERTISING_SEEN header so advert payloads pass through the same parser framing as
	 * sensor data.
	 */
	protected  void advertising_data_in(byte[] data) {
		mAdvDataParser.bytes_in(Util.addMessageHeader(EVENT.ADVERTISING_SEEN,data));
		
	}
	
	ParserListener sensorParserListener = new ParserListener()
	{
		
		@Override
		public void onSensorMessageData(SensorMessage sm) {
			try {
				
				// The counter belongs to the message's own sensor, which is not necessarily this
				// one.
				sm.mSensor.mMessagesInQueueCount.incrementAndGet();
				
				// MOTION_SHORT to MSR_ACC_GYRO_MAG go to the motion queue
				if(sm.mEvent.getNumVal()>=EVENT.MOTION_SHORT.getNumVal()  && sm.mEvent.getNumVal() <= EVENT.MSR_ACC_GYRO_MAG.getNumVal()) {
					// Event values from MOTION_SHORT to MSR_ACC_GYRO_MAG, plus MOTION, go to
					// smQueue and count as motion messages.
					mParent.smQueue.put(sm);
					mMotionMessageCount++;
				}
				else if(sm.mEvent.getNumVal()==EVENT.MOTION.getNumVal()) {
					// MOTION also goes to the motion queue
					mParent.smQueue.put(sm);
					mMotionMessageCount++;
				}
				else
				{
					// Every other event goes to smInfoQueue and does not touch
					// mMotionMessageCount.
					mParent.smInfoQueue.put(sm);
				}
			}
			catch(InterruptedException e)
			{
				 Log("SENSOR:onSensorMessageData",e.getMessage());
			}
		}

		@Override
		public void onError(String errmsg, int error) {
			Log("sensorMessageParseError",errmsg);
		}
	};
	
	
	/**
	 * Advert messages all go to smInfoQueue.
	 */
	ParserListener advParserListener = new ParserListener()
	{
		
		@Override
		public void onSensorMessageData(SensorMessage sm) {
			try {
				sm.mSensor.mMessagesInQueueCount.incrementAndGet();
				mParent.smInfoQueue.put(sm);
			}
			catch(InterruptedException e)
			{
				 Log("ADV:onSensorMessageData",e.getMessage());
			}
		}

		@Override
		public void onError(String errmsg, int error) {
			Log("advParseError",errmsg);
		}
	};
	
	
	
	// A connected socket carries the chunk; otherwise the transport listener does.
	private void chunkToSensor(byte[] chunk) {
		if (tr.isConnected())
			bytes_to_sensor(chunk);
		else if (mTransportListener != null)
			mTransportListener.onDataToSensor(chunk);
	}

	/**
	 * Write errors are stored in mLastError and not rethrown, so the TX thread keeps running.
	 */
	protected  void bytes_to_sensor(byte[] data) {
		if (tr.isConnected()) {
			try {
				tr.writeData(data);
	 	    } catch (Exception e) {
		    	setLastError(e.getMessage());
	 	    }
		}
	}

	/**
	 * Ignores figures below 0 or above the sensor's capacity, stores the rest in Info, and
	 * notifies the listener with the download speed only when getMemUse changes.
	 */
	protected void CalcMemUsage() {
		
		if(mMemUsageReported < 0 || mMemUsageReported > getInfo().getMemCapacity()) 
			return;
			
		getInfo().setSpiMem(mMemUsageReported);
		int memUsage=getInfo().getMemUse();
		
		if(mMemUsagePercent==memUsage) 
			return;
		
		mMemUsagePercent=memUsage;
		
		if(mListener!=null) 
			mListener.onMemUsageChange(this, memUsage ,mSensorDataParser.getDownloadSpeed());
	}
	
	/**
	 * Setting the flag under the lock means a reply that comes before the sender starts waiting is
	 * still seen.
	 */
	protected void ReplyKick() {
		synchronized (mWaitReplyKick) {
			mReplied=true;
			mWaitReplyKick.notify();
		}
	}
	
	/**
	 * The first payload byte selects the Response. With five or more bytes, bytes 1 to 4 hold the
	 * reported memory usage.
	 */
	protected void RespReceived(byte[] payload) throws Exception {
		
		lastResponse=Response.valueOf(payload[0]);
		
		//response with the reported memory usage
		if(payload.length>=5) {
		
			mMemUsageReported=BitConverter.toInt32(payload, 1);
			CalcMemUsage();
		}
	}

	public double getDownloadSpeed() {
		return mSensorDataParser.getDownloadSpeed();
	}
	
	/**
	 * Appends a newline and queues the command. With a 0 timeout it returns true at once;
	 * otherwise it waits up to the timeout for ReplyKick. It throws when there is neither a
	 * transport listener nor a connected socket, or when disconnected outside the info wait.
	 */
	public boolean sendCommandToSensor(String cmd,int timeOutms) throws Exception {
		
		if(mTransportListener==null && !tr.isConnected())
			 throw (new Exception("Transport not available"));
		
		if(!mConnected && !tr.isConnected()) {
			if(!mWaitInfo) { //ignore not connected in case of waiting for get info on connect
				throw (new Exception("Transport not connected"+":"+ mConnected + " WaitInfo="+mWaitInfo));
			}
		}
			
		synchronized (mWaitReplyKick) {
			// Cleared before queuing, so a reply to an earlier command is not taken for this one.
			mReplied=false;
		}
		dataToSensor((cmd+"\n").getBytes());
		
		//no waiting for reply
		if(timeOutms==0) return true;
		
		boolean res=false;
		try 
		{
			// true only when a reply ended the wait within the timeout
			long end=System.currentTimeMillis()+timeOutms, left;
			synchronized (mWaitReplyKick) {
	            // The loop survives early wakeups by recomputing the time left. With 3000 ms and a
	            // wakeup at 1200 ms, the next wait is 1800 ms.
	            while(!mReplied && (left=end-System.currentTimeMillis())>0)
	            	mWaitReplyKick.wait(left);
	            res=mReplied;
	        }
        } catch (Exception e) {
        }
		return res;
	}
	
}
