/*
 * Starts a background thread per request that sleeps TIMEOUT ms (30 s) and then sets the request
 * to TIMEOUT unless it is DONE. The long-id form looks the request up in QueueManager after the
 * sleep and does nothing if the lookup returns null. The VerificationRequest form writes the
 * volatile requestState field directly. Nothing stops either thread early.
 */
package com.nornedex.positioning;

class TimeToLive {
	private final static int TIMEOUT = 30000;
	protected final static String TAG = "TimeToLive.java";
	public TimeToLive(final long id){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(TIMEOUT);
					if(QueueManager.getRequestWithId(id) != null){
						int requestState = QueueManager.getRequestWithId(id).getRequestState();
						if(requestState!= Request.REQUEST_STATE_DONE){
							QueueManager.getRequestWithId(id).setRequestState(Request.REQUEST_STATE_TIMEOUT);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();		
	}
	public TimeToLive(final VerificationRequest request){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(TIMEOUT);
					int requestState = request.requestState;
					if(requestState!= Request.REQUEST_STATE_DONE){
						request.requestState = Request.REQUEST_STATE_TIMEOUT;
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();		
	}
}
