package com.nornedex.positioning;

import java.util.ArrayList;

/**
 * This is a single static queue for the whole process that starts one request at a time. State 0
 * means waiting, 3 means finished, and the worker also moves on from any state above 100.
 */
class QueueManager {

	protected static final String TAG = "QueueManager.java";
	private static ArrayList<Request> requests = new ArrayList<Request>();
	public static volatile long currentRequestId = -1;
	private static volatile boolean isManagerRunning = false;
	private static long lastRequestId = -1;

	/**
	 * A new request's id: the time in milliseconds, or one more than the last id when requests are
	 * built within the same millisecond, so that no two requests share an id.
	 */
	public static synchronized long newRequestId(){
		lastRequestId = Math.max(System.currentTimeMillis(), lastRequestId + 1);
		return lastRequestId;
	}

	/**
	 * Starts the first waiting request in list order, and records its ID before starting it.
	 */
	private static synchronized void next(){
		for (int i = 0; i < requests.size(); i++) {
			int state = requests.get(i).getRequestState();
			if (state == Request.REQUEST_STATE_NEW) {
				currentRequestId = requests.get(i).getRequestId();
				requests.get(i).startProcessingRequest();

				break;
			}
		}
	}
	
	/**Removes finished, failed and timed-out requests from the queue.*/
	public static synchronized void cleanQueue(){

		// Repeats removal passes up to the original size and stops early once one request remains.
		int requestSize = requests.size();
		for (int j = 0 ; j < requestSize; j++) {
			for (int i = 0; i < requests.size(); i++) {
				if (requests.get(i).getRequestState()==Request.REQUEST_STATE_DONE || requests.get(i).getRequestState()>Request.REQUEST_STATE_FAILED_MIN) {
					requests.remove(i);
				}
			}
			if (requests.size() == 1) {
				break;
			}
		}

	}

	public static synchronized void deleteAll(){
		
		requests.clear();
		
	}
	
	public static synchronized boolean removeRequest(long requestId){
			
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestId() == requestId) {
				requests.remove(i);
				return true;
			}
		}
		return false;
	}

	public static synchronized long addRequest(Request req) {

		requests.add(req);
		// -1 means no request has been started yet, so only then is the new request started
		// directly; otherwise the worker advances the queue.
		if (currentRequestId == -1) {
			currentRequestId = req.getRequestId();
			next();
		}
		cleanQueue();
		startWorker();
		return req.getRequestId();
	}
	
	private static void startWorker(){

		// The worker waits 100 ms, then polls every 500 ms while any request is in state 0. It
		// exits once none are waiting, and a later addRequest starts a new worker. The flag is set
		// here, under the queue's lock, so requests added together start only one worker.
		if (isManagerRunning!=true) {
			isManagerRunning = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					while (hasNext()) {
						
						Request currentRequest = QueueManager.getRequestWithId(currentRequestId);
						if (currentRequest == null) {
							next();
						}
						else if (currentRequest.getRequestState()==Request.REQUEST_STATE_DONE) {
							next();
						} else if (currentRequest.getRequestState()>Request.REQUEST_STATE_FAILED_MIN) {
							next();
						} else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}
					isManagerRunning = false;
				}
			}).start();
		}
	}


	public static synchronized Request getRequestAt(int index){
		return requests.get(index);
	}

	public static synchronized boolean setRequestState(long requestId, int requestState) {

		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestId() == requestId) {

				requests.get(i).setRequestState(requestState);
				return true;
			}
		}
		return false;
	}

	public static synchronized Request getRequestWithId(long requestId) {
		for (int i = 0; i < requests.size(); i++){
			if (requests.get(i).getRequestId() == requestId) {
				return requests.get(i);
			}
		}
		return null;
	}

	private static synchronized boolean hasNext(){

		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).getRequestState()==Request.REQUEST_STATE_NEW) {
				return true;
			}
		}
		return false;
	}

	public static Long getCurrentRequestId() {
		return currentRequestId;
	}

	private static void setCurrentRequestId(long currentRequestId) {
		QueueManager.currentRequestId = currentRequestId;
	}

}
