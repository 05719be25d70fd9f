/*
 * Sends log lines as UDP datagrams from a background writer thread. open resolves the target and
 * starts the thread. error, warning and debug filter by the level mask, then queue each line with
 * a level tag, milliseconds since open and the line ending; raw queues text without these. The
 * queue list is also the lock and wait object shared with the writer, and close stops the writer,
 * optionally draining the queue, before closing the socket.
 */
package com.brirera.xampionapi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class UDPDebug {
	public static final int ERR_MASK = 0x0001;
	public static final int WARN_MASK = 0x0002;
	public static final int DBG_MASK = 0x0004;
	private static final int INTERNAL_MASK = ERR_MASK | WARN_MASK | DBG_MASK;

	/**
	 * Enabled levels; by default only errors are sent.
	 */
	private int mMask = ERR_MASK;

	private String mAddress;
	private int mPort;
	private Thread mWriterThread;
	private volatile boolean mRunning = false;
	/**
	 * After close clears mRunning, the writer reads this to decide whether queued lines are still
	 * sent.
	 */
	private volatile boolean mFlushOnExit = true;
	private DatagramSocket mSocket;
	private InetAddress mInetAddress;
	private final ArrayList<String> mMsgQueue = new ArrayList<String>();
	private long mStartMillis;

	/**
	 * Returns false and changes nothing if already running, or returns false if the socket or
	 * address lookup fails. The queue is emptied, so anything queued before open is discarded.
	 */
	public boolean open(String address, int port) {
		synchronized (this) {
			if (mRunning == true)
				return false;

			mAddress = address;
			mPort = port;

			try {
				mSocket = new DatagramSocket();
				mInetAddress = InetAddress.getByName(mAddress);
			} catch (Exception e) {
				e.printStackTrace();
				closeSocket();
				return false;
			}

			mMsgQueue.clear();

			mWriterThread = new Thread(mWriteRunnable);
			mRunning = true;
			mStartMillis = System.currentTimeMillis();
			mWriterThread.start();

			return true;
		}
	}

	/**
	 * Flags change under the queue lock with a notify, so a waiting writer wakes. Joining before
	 * closeSocket keeps the writer from sending on a closed socket. With flush true, the writer
	 * drains the queue first.
	 */
	public void close(boolean flush) {
		synchronized (this) {
			if (mRunning == false)
				return;

			synchronized(mMsgQueue) {
				mFlushOnExit = flush;
				mRunning = false;
				mMsgQueue.notify();
			}

			try {
				mWriterThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}

			closeSocket();
        }
	}

    /**
     * Skips the mask check and adds neither level tag nor line ending.
     */
    public void raw(String prefix, String message) {
        synchronized(mMsgQueue) {
            mMsgQueue.add(prefix + ": " + message);
            mMsgQueue.notify();
        }
    }

    public void flush() {
        // wakes the writer, which sends every queued line
        synchronized (mMsgQueue) {
            mMsgQueue.notify();
        }
    }

    public void clear() {
        synchronized (mMsgQueue) {
            mMsgQueue.clear();
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
	    return mPort;
    }

    /**
     * 0 selects errors only; any other bits are dropped, e.g. 0x0F becomes 0x07.
     */
    public void setMask(int mask) {
        if (mask == 0) {
            mMask = ERR_MASK;
        } else {
            mMask = mask & INTERNAL_MASK;
        }
    }

    public int getMask() {
        return (mMask & INTERNAL_MASK);
    }

    public void enableAll() {
	    mMask = INTERNAL_MASK;
    }

    private boolean checkMask(int mask) {
        return ((mask & mMask) != 0);
    }

    private void closeSocket() {
        try {
            mSocket.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String sinceStart() {
	    return Long.toString(System.currentTimeMillis() - mStartMillis);
    }

    /**
     * Produces a level tag with elapsed milliseconds, e.g. "<W 1530>: " for a warning 1.53 s after
     * open.
     */
    private String maskToPrefix(int mask) {
		String res;

		switch(mask) {
			case ERR_MASK:
				res = "<E " + sinceStart() + ">: ";
				break;
			case WARN_MASK:
				res = "<W " + sinceStart() + ">: ";
				break;
			case DBG_MASK:
				res = "<D " + sinceStart() + ">: ";
				break;
			default:
				res = "<? " + sinceStart() + ">: ";
				break;
		}

		return res;
	}

	/**
	 * Makes null and empty messages visible in the output instead of sending an empty line.
	 */
	private String modify(String s) {
		if (s == null)
			return "(NULL)";
		else if (s.isEmpty())
			return "(EMPTY)";

		return s;
	}

	/**
	 * The writer sleeps on the queue while it is empty, then sends one datagram per line.
	 * remaining is a snapshot of the queue size. With mFlushOnExit set, it is re-read after each
	 * send so lines queued meanwhile also go out; otherwise it counts down, so only the snapshot
	 * is sent before the next check.
	 */
	private Runnable mWriteRunnable =  new Runnable() {
        @Override
        public void run() {
	        byte[] msg;
	        DatagramPacket packet;
	        int remaining;

            while(true) {
                if (mRunning == false)
                    break;

                synchronized (mMsgQueue) {
                    try {
                        // a line queued while the last ones were sent needs no wake-up, and a close
                        // that came after the check above needs none either
                        if (mMsgQueue.isEmpty() && mRunning)
                            mMsgQueue.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeSocket();
                        mRunning = false;
                        break;
                    }
                    remaining = mMsgQueue.size();
                }

                // After close(false), both flags are false and sending stops after the current
                // line. After close(true), the queue is drained and then the outer check ends the
                // thread.
                while(((mRunning == true) || (mFlushOnExit == true)) && (remaining > 0)) {
	                synchronized (mMsgQueue) {
		                if (mMsgQueue.isEmpty()) // cleared meanwhile
			                break;
		                msg = mMsgQueue.remove(0).getBytes();
	                }

                    try {
                        packet = new DatagramPacket(msg, 0, msg.length, mInetAddress, mPort);
                        mSocket.send(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

	                if (mFlushOnExit == true)
		                synchronized (mMsgQueue) {
			                remaining = mMsgQueue.size();
		                }
	                else
		                remaining--;
                }
            }
        }
	};

	/**
	 * The mask is checked under the queue lock, e.g. debug("x") with only ERR_MASK set queues
	 * nothing.
	 */
	private void checkQueueMessage(int mask, String message) {
        synchronized (mMsgQueue) {
            if (checkMask(mask)) {
                mMsgQueue.add(maskToPrefix(mask) + modify(message) + mLineEnding);
                mMsgQueue.notify();
            }
        }
    }

    public enum LINEENDING { CR, LF, CRLF, LFCR }

	private String mLineEnding = "\n";

	/**
	 * Applies only to lines from error, warning and debug; raw lines get no ending.
	 */
	public void setLineEnding(LINEENDING type) {
		switch(type) {
			case CR:
				mLineEnding = "\r";
				break;
			case LF:
				mLineEnding = "\n";
				break;
			case CRLF:
				mLineEnding = "\r\n";
				break;
			case LFCR:
				mLineEnding = "\n\r";
				break;
			default:
				mLineEnding = "\n";
				break;
		}
	}

    public void error(String message) { checkQueueMessage(ERR_MASK, message); }

    public void warning(String message) { checkQueueMessage(WARN_MASK, message); }

    public void debug(String message) { checkQueueMessage(DBG_MASK, message); }
}
