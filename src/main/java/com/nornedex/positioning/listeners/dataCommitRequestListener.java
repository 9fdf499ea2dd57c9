/*
 * Callbacks for a block-wise data commit, reporting processed and total block counts, success, or
 * failure with the blocks done so far.
 */
package com.nornedex.positioning.listeners;

public interface dataCommitRequestListener {
	public void updateProgress(int nTotalBlocksProcessed, int nTotalBlocks);
	public void didCommitData(int nTotalBlocksProcessed);
	public void failedToCommitData(int resultCode, String resultMessage, int nTotalBlocksProcessed);
}
